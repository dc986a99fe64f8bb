/*
 * Holds one ad entry from the parsed ad list as plain strings set through setters. StartupTask
 * reads it when caching the list and stores each value under a name made of a prefix and the key.
 */
package com.melberex.finance.advert.model;

/**
 * 作用：广告项
 */

public class AdItem {

    /**
     * 时间戳
     */
    private String time;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * 用于识别是否是重复的广告
     */
    private String identify;

    /**
     * Cached under flag plus the key.
     */
    public String getIdentify() {
        return identify;
    }

    public void setIdentify(String identify) {
        this.identify = identify;
    }

    /**
     * 版本号
     **/
    private String startAdVersion;

    /**
     * Stored under v plus the key, and built into the cached image file name by ChannelInitTask.
     */
    public String getStartAdVersion() {
        return startAdVersion;
    }


    public void setStartAdVersion(String startAdVersion) {
        this.startAdVersion = startAdVersion;
    }


    /**
     * 图片地址
     */
    private String imageUrl;

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * 广告标题
     */
    private String title;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }


    /**
     * Suffix of every preferences name for this ad, and also the value stored under key plus
     * itself, which ChannelUtil compares with the screen-size key.
     */
    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    // 广告跳转地址
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Debug text listing all fields, including type and jsonKey.
     */
    @Override
    public String toString() {
        return "HT_AD2{" +
                "jsonkey='" + jsonKey + '\'' +
                ", key='" + key + '\'' +
                ", title='" + title + '\'' +
                ", url='" + url + '\'' +
                ", type='" + type + '\'' +
                ", image_url='" + imageUrl + '\'' +
                ", identify='" + identify + '\'' +
                ", start_ad_v='" + startAdVersion + '\'' +
                '}';
    }

    private String type;
    private String jsonKey;
}
