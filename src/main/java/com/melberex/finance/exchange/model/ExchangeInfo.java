package com.melberex.finance.exchange.model;

/**
 * One exchange's details as ExchangeDetail shows them: id, banner (hot), name, phone, website,
 * address, WeChat account (logo), products (description) and the hot flag (time, "1" shows the
 * badge).
 */
public class ExchangeInfo {

    private String id;
    private String hot;
    private String name;
    private String phone;
    private String website;
    private String address;
    private String logo;
    private String description;
    private String time;

    public void setId(String id) {
        this.id = id;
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

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
