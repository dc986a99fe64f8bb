package com.melberex.finance.a1024.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of the stock news flash (/15/capture/stock_news_flash.php): one batch of items in
 * "list", newest first.
 */
public class A1024NewsResponse {

    public int code;
    public List<A1024News> list;

    public List<A1024News> getList() {
        return list;
    }

    public static class A1024News {
        public String id;
        public String title;
        /** Publish time in Unix seconds. */
        @SerializedName("unixtime_publish")
        public String unixtimePublish;

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getUnixtimePublish() {
            return unixtimePublish;
        }
    }
}
