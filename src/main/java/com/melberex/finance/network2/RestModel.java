/*
 * Plain data holders that Gson fills from the JSON bodies of ApiService calls. The generic
 * wrappers share string code and msg fields and differ in the key that carries the payload: data
 * for RestData and RestPriceData, news for RestNews, list for RestList. A field whose key is
 * absent stays null, or 0 for int and float, so callers must null-check lists before iterating.
 */
package com.melberex.finance.network2;

import com.google.gson.annotations.SerializedName;
import com.melberex.finance.alert.data.AlertPrice2;
import com.melberex.finance.alert.data.PriceChange;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RestModel {

    public static class Ranking {
        public String realname;
        public String img;
        public String totalprofit;
    }

    /**
     * 通用数据类
     */
    public static class RestData<T> {
        /**
         * Each SerializedName equals its field name, so renaming a field in Java keeps the JSON
         * key unchanged.
         */
        @SerializedName("code")
        public String code;

        @SerializedName("msg")
        public String msg;

        @SerializedName("data")
        public ArrayList<T> data;
    }

    public static class RestNews<T> {
        @SerializedName("code")
        public String code;

        @SerializedName("msg")
        public String msg;

        @SerializedName("news")
        public List<T> news;

        @SerializedName("timestamp")
        public String timestamp;
    }

    /***
     * 通用数据类
     */
    public static class RestList<T> {
        @SerializedName("code")
        public String code;

        @SerializedName("msg")
        public String msg;

        @SerializedName("list")
        public List<T> list;
    }

    public static class RestPriceData<T> {
        @SerializedName("code")
        public String code;

        @SerializedName("msg")
        public String msg;

        @SerializedName("timestamp")
        public String timestamp;

        @SerializedName("data")
        public ArrayList<T> data;

        /**
         * No annotation, so Gson maps it from the key refresh, and it is 0 when that key is
         * missing.
         */
        public int refresh;

    }


    public static class NewsModel {
        public String code;
        public String msg;
        public String nid;
        public String title;
        public String oid;
        public String image;
        public String publish;
    }

    public static class WarnNotice {
        public String code;
        public String msg;
        public List<AlertPrice2> notice;
    }


    public static class PriceWarn {
        public String code;
        public String msg;
        public List<AlertPrice2> warn;
    }


    public static class PriceSingleWarn {

        public String code;
        public String msg;
        public PriceChange warn;
    }


    public static class RssNews implements Serializable {

        public String oid;
        public String nid;
        public String title;
        public String media;
        public String picture;
        public String publish;
        /**
         * As an int this defaults to 0 when the key is absent, so 0 cannot be told apart from
         * missing.
         */
        public int readState;

    }

    /**
     * 人民币行情
     */
    public static class RMBprice {
        public String code;
        public String name;
        public String rmb;
        public String money;
        public float rate;
    }

    /**
     * 版本更新
     */
    public static class VersionInfo {
        public String msg;
        public int app;
        public String url;
        public String info;
        /**
         * Unlike the String code in the other models, this is an int. A non-numeric value makes
         * Gson fail the whole parse, which reaches the subscriber's onError.
         */
        public int code;
    }


    /**
     * Gson writes the private fields directly by reflection, so the setters are not called during
     * parsing.
     */
    public static class CommonResponse {

        private String msg;
        private String code;

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getMsg() {
            return msg;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }
    }

}
