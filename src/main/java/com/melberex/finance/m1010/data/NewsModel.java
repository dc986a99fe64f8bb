/*
 * Mutable holder of one article, written and read through accessor pairs with no checks. Every
 * field is a String except the int read state, so default Java serialization covers the whole
 * object when it is put into an Intent extra.
 */
package com.melberex.finance.m1010.data;

import java.io.Serializable;

/**
 * The article a detail screen shows, kept as a favourite by NewsDao; Serializable so it can travel
 * in the "news_model" extra.
 */
public class NewsModel implements Serializable {
    /**
     * Kept as text, like oid, pid and nc, so ids with leading zeros or letters pass through
     * unchanged.
     */
    private String news_id;
    private String news_title;
    private String news_time;
    private String news_image;
    private String news_column;
    private String oid;
    private String pid;
    private String nc;
    /**
     * An int, unlike the other fields; it takes no part in toString.
     */
    private int readState;

    public String getNews_id() {
        return news_id;
    }

    public void setNews_id(String news_id) {
        this.news_id = news_id;
    }

    public String getNews_title() {
        return news_title;
    }

    public void setNews_title(String news_title) {
        this.news_title = news_title;
    }

    public String getNews_time() {
        return news_time;
    }

    public void setNews_time(String news_time) {
        this.news_time = news_time;
    }

    public String getNews_image() {
        return news_image;
    }

    public void setNews_image(String news_image) {
        this.news_image = news_image;
    }

    public String getNews_column() {
        return news_column;
    }

    public void setNews_column(String news_column) {
        this.news_column = news_column;
    }

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getNc() {
        return nc;
    }

    public void setNc(String nc) {
        this.nc = nc;
    }

    public void setReadState(int readState) {
        this.readState = readState;
    }

    /**
     * Lists the ids, title and column for logging; time, image and read state are left out, so two
     * models differing only there print the same.
     */
    @Override
    public String toString() {
        return "NewsModel{news_id='" + news_id + "', news_title='" + news_title + "', news_column='"
                + news_column + "', oid='" + oid + "', pid='" + pid + "', nc='" + nc + "'}";
    }
}
