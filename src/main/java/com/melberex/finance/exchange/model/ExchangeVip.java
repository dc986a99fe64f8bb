/*
 * Mutable holder of one exchange member, filled field by field through setters and read by
 * VipAdapter; every field is a String that stays null until set, and the hot flag is compared as
 * text with "1", never parsed.
 */
package com.melberex.finance.exchange.model;

/**
 * One member of an exchange: its id (eid), hot flag, name, website and phone (number).
 */
public class ExchangeVip {

    private String eid;
    private String hot;
    private String name;
    private String website;
    private String number;

    public void setEid(String eid) {
        this.eid = eid;
    }

    public String getHot() {
        return hot;
    }

    public void setHot(String hot) {
        this.hot = hot;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
