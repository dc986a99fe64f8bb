// Stand-in for the Umeng push SDK: a push message as the app's handlers read it. Nothing leaves
// the machine.
package com.umeng.message.entity;

import java.util.Map;

public class UMessage {
    public String custom;
    public String title;
    public String text;
    public String ticker;
    public int builder_id;
    public String sound;
    public Map<String, String> extra;
    public String after_open;
    public String activity;
    public String url;

    public UMessage() {
    }
}
