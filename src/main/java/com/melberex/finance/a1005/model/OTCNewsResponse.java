package com.melberex.finance.a1005.model;

import java.util.List;

/**
 * Gson model of the OTC news list (/tradeapp/17/news/list.php): code 0 on success, refresh the
 * reload interval in seconds, and one page of news in "list".
 */
public class OTCNewsResponse {

    public int code;
    public int refresh;
    public List<News> list;

    public List<News> getList() {
        return list;
    }

    /**
     * One row. An item with nid "0" is a link entry: it opens url and shows flag in place of a time.
     */
    public static class News {
        public String nid;
        public String title;
        public String picture;
        public String flag;
        public String viewnum;
        public String publish;
        public String oid;
        public String url;
        public String key;
        /** 1 once the item was opened; kept on the device, not sent by the server. */
        public int readState;

        public String getNid() {
            return nid;
        }

        public String getTitle() {
            return title;
        }

        public String getPicture() {
            return picture;
        }

        public void setPicture(String picture) {
            this.picture = picture;
        }

        public String getFlag() {
            return flag;
        }

        public String getViewnum() {
            return viewnum;
        }

        public String getPublish() {
            return publish;
        }

        public String getOid() {
            return oid;
        }

        public void setOid(String oid) {
            this.oid = oid;
        }

        public String getUrl() {
            return url;
        }

        public String getKey() {
            return key;
        }

        public int getReadState() {
            return readState;
        }

        public void setReadState(int readState) {
            this.readState = readState;
        }
    }
}
