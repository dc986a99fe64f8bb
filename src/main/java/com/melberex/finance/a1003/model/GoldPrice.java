/*
 * Holds one product's values as plain strings, with a getter and a setter for each field; nothing
 * is parsed or checked here, so callers must parse the price, the change and the times themselves.
 */
package com.melberex.finance.a1003.model;

/**
 * One product of a gold-price XML feed (a QUOTE element), as QuoteUtils.fetchProducts reads it.
 */
public class GoldPrice {

	/**
	 * All eight fields stay null until their setter runs, so a value that was never set reads back
	 * as null, not as empty text.
	 */
	private String id;
	private String brandid;
	private String product;
	private String price;
	private String degree;
	private String updatetime;
	private String createtime;
	private String change;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getBrandid() { return brandid; }
	public void setBrandid(String brandid) { this.brandid = brandid; }
	public String getProduct() { return product; }
	public void setProduct(String product) { this.product = product; }
	public String getPrice() { return price; }
	public void setPrice(String price) { this.price = price; }
	public String getDegree() { return degree; }
	public void setDegree(String degree) { this.degree = degree; }
	public String getUpdatetime() { return updatetime; }
	public void setUpdatetime(String updatetime) { this.updatetime = updatetime; }
	public String getCreatetime() { return createtime; }
	public void setCreatetime(String createtime) { this.createtime = createtime; }
	public String getChange() { return change; }
	public void setChange(String change) { this.change = change; }
}
