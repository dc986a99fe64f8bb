/*
 * Holds one instrument's quote settings as text. Every value is set and read through plain setters
 * and getters with no parsing or checks, so any field stays null until it is set.
 */
package com.melberex.finance.trading.data;

public class ConfigItem {
	
    private String code;  //品种代码
    private String buy;  //买入价
    private String sell; //卖出价
    private String high;  //最高
    private String low;  //最低
    private String quoteTime;  //报价时间
    private String limitPoint;  //限制点
    /**
     * Like the price fields, this is stored as text. Any arithmetic needs parsing first, and a
     * null or non-numeric value fails at that point, not when it is set.
     */
    private String buySellDc; //买/卖价格偏差控制
    
    
    
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getBuy() {
		return buy;
	}
	public void setBuy(String buy) {
		this.buy = buy;
	}
	public String getSell() {
		return sell;
	}
	public void setSell(String sell) {
		this.sell = sell;
	}
	public String getHigh() {
		return high;
	}
	public void setHigh(String high) {
		this.high = high;
	}
	public String getLow() {
		return low;
	}
	public void setLow(String low) {
		this.low = low;
	}
	public String getQuoteTime() {
		return quoteTime;
	}
	public void setQuoteTime(String quoteTime) {
		this.quoteTime = quoteTime;
	}
	public String getLimitPoint() {
		return limitPoint;
	}
	public void setLimitPoint(String limitPoint) {
		this.limitPoint = limitPoint;
	}
	public String getBuySellDc() {
		return buySellDc;
	}
	public void setBuySellDc(String buySellDc) {
		this.buySellDc = buySellDc;
	}
	/**
	 * Prints every field under the label TConfigitem with lower-case keys such as quotetime and
	 * buyselldc, not the class or field names, so log searches must use these spellings.
	 */
	@Override
	public String toString() {
		return "TConfigitem [code=" + code + ", buy=" + buy + ", sell=" + sell
				+ ", high=" + high + ", low=" + low + ", quotetime="
				+ quoteTime + ", limitpoint=" + limitPoint + ", buyselldc="
				+ buySellDc + "]";
	}    
    
}
