package com.melberex.finance.m1010.data;

/**
 * One news channel as stored in the newsconfig table: its type code (e.g. "OBT2"), its name, its
 * place in the user's order and whether the user shows it as a tab.
 */
public class NewsConfig {
    private int id;
    private String news_type;
    private String news_name;
    private int position;
    private boolean checked;

    public void setId(int id) {
        this.id = id;
    }

    public String getNews_type() {
        return news_type;
    }

    public void setNews_type(String news_type) {
        this.news_type = news_type;
    }

    public String getNews_name() {
        return news_name;
    }

    public void setNews_name(String news_name) {
        this.news_name = news_name;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
