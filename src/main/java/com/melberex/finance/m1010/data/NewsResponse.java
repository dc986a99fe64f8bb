/*
 * Holds a news-list reply whose JSON is mapped onto public fields, with each News item carrying
 * display data plus a local read flag. Callers get the items through getList, which returns the
 * very list object the response holds, so any change to it shows in the response too.
 */
package com.melberex.finance.m1010.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class NewsResponse implements Serializable {

    public String code;
    public List<News> news;
    public String msg;
    public String timestamp;

    /**
     * Returns the field as is, so the result is null if the reply had no news array; no empty list
     * is substituted.
     */
    public List<News> getList() {
        return news;
    }
    public static class News implements Serializable {
        @SerializedName("oid")
        public String oid;
        @SerializedName("nid") // 表示newsID
        public String NewsID;
        @SerializedName("title")
        public String NewsTitle;            //新闻标题
        @SerializedName("publish")
        public String NewsTime;
        @SerializedName("picture")
        public String FirstColImage;
        @SerializedName("viewnum")
        public String viewnum;              // 浏览量

        /**
         * pid, nc and NewsColumn carry no annotation, so under Gson's default naming they bind
         * only to keys spelled exactly like the field names.
         */
        public String pid;
        public String nc;
        public String NewsColumn;

        public String getNc() {
            return nc;
        }

        public void setNc(String nc) {
            this.nc = nc;
        }

        /**
         * Starts at 0 unless a readState key in the JSON or a call to setReadState changes it.
         */
        public int readState = 0;           //阅读状态

        public String getNewsID() {
            return NewsID;
        }

        public String getNewsTitle() {
            return NewsTitle;
        }

        public String getNewsTime() {
            return NewsTime;
        }

        public String getFirstColImage() {
            return FirstColImage;
        }

        public String getViewnum() {
            // Null and empty both yield "0", so display code always gets a string, while a value
            // such as "12" passes through unchanged. The equals call is made on the literal, so a
            // null field cannot throw here.
            if ("".equals(viewnum) || viewnum == null) {
                return "0";
            }
            return viewnum;
        }

        public void setViewnum(String viewnum) {
            this.viewnum = viewnum;
        }

        public int getReadState() {
            return readState;
        }

        public String getNewsColumn() {
            return NewsColumn;
        }


        public void setReadState(int readState) {
            this.readState = readState;
        }

        public void setNewsColumn(String newsColumn) {
            NewsColumn = newsColumn;
        }

        public void setNewsID(String newsID) {
            NewsID = newsID;
        }

        public void setNewsTitle(String newsTitle) {
            NewsTitle = newsTitle;
        }

        public void setNewsTime(String newsTime) {
            NewsTime = newsTime;
        }

        public void setFirstColImage(String firstColImage) {
            FirstColImage = firstColImage;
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

        @Override
        public String toString() {
            return "News{" +
                    "oid='" + oid + '\'' +
                    ", NewsID='" + NewsID + '\'' +
                    ", NewsTitle='" + NewsTitle + '\'' +
                    ", NewsTime='" + NewsTime + '\'' +
                    ", FirstColImage='" + FirstColImage + '\'' +
                    ", readState=" + readState +
                    ", NewsColumn='" + NewsColumn + '\'' +
                    ", viewnum='" + viewnum + '\'' +
                    '}';
        }
    }
}
