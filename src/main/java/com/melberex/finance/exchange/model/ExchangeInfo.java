/*
 * Plain mutable holder of one exchange's details with no logic: each field is written through its
 * setter and read back through its getter, with no checks or defaults, so any field is null until
 * it is set. Every value, the hot flag included, is kept as a String.
 */
package com.melberex.finance.exchange.model;

/**
 * One exchange's details as ExchangeDetail shows them: id, banner, name, phone, website,
 * address, WeChat account, products and the hot flag ("1" shows the badge).
 */
public class ExchangeInfo {

    private String id;
    private String banner;
    private String name;
    private String phone;
    private String website;
    private String address;
    private String wechat;
    private String products;
    /**
     * A String rather than a boolean: test it with "1".equals(...), which also copes with null,
     * instead of parsing it.
     */
    private String hotFlag;

    public void setId(String id) {
        this.id = id;
    }

    public String getBanner() {
        return banner;
    }

    public void setBanner(String banner) {
        this.banner = banner;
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

    public String getWechat() {
        return wechat;
    }

    public void setWechat(String wechat) {
        this.wechat = wechat;
    }

    public String getProducts() {
        return products;
    }

    public void setProducts(String products) {
        this.products = products;
    }

    public String getHotFlag() {
        return hotFlag;
    }

    public void setHotFlag(String hotFlag) {
        this.hotFlag = hotFlag;
    }
}
