// Stand-in for the Weibo share SDK: a web page share. Nothing is sent.
package com.sina.weibo.sdk.api;

public class WebpageObject extends MediaObject {
    public String identify;
    public String title;
    public String description;
    public String actionUrl;
    public String defaultText;
}
