/*
 * Maps a feed-list reply; the JSON key default goes to default_str because default is a Java
 * keyword.
 */
package com.melberex.finance.m1010.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RssOrderNews {
    @SerializedName("code")
    public String code;
    @SerializedName("msg")
    public String msg;
    @SerializedName("default")
    public String default_str;
    @SerializedName("timestamp")
    public String timestamp;
    @SerializedName("rss")
    public List<RssList> rss;

}
