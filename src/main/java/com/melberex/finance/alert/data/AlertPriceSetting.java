package com.melberex.finance.alert.data;

import java.io.Serializable;

/**
 * One price alert of a product: the exchange key, the code, the name ("exchangeName-codeName"),
 * the decimal digits and the above, below and change-% thresholds, each with its on/off state. A
 * row of the alertprice table, passed in intents to ChargeAlertPriceIS and AlertPriceR.
 */
public class AlertPriceSetting implements Serializable {

	private String key;
	private String code;
	private String name;
	private String df;
	private String alertAbove;
	private boolean alertAboveState;
	private String alertBelow;
	private boolean alertBelowState;
	private String alertChange100;
	private boolean alertChange100State;

	public String getKey() { return key; }
	public void setKey(String key) { this.key = key; }
	public String getCode() { return code; }
	public void setCode(String code) { this.code = code; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getDf() { return df; }
	public void setDf(String df) { this.df = df; }
	public String getAlertAbove() { return alertAbove; }
	public void setAlertAbove(String alertAbove) { this.alertAbove = alertAbove; }
	public boolean isAlertAboveState() { return alertAboveState; }
	public void setAlertAboveState(boolean alertAboveState) { this.alertAboveState = alertAboveState; }
	public String getAlertBelow() { return alertBelow; }
	public void setAlertBelow(String alertBelow) { this.alertBelow = alertBelow; }
	public boolean isAlertBelowState() { return alertBelowState; }
	public void setAlertBelowState(boolean alertBelowState) { this.alertBelowState = alertBelowState; }
	public String getAlertChange100() { return alertChange100; }
	public void setAlertChange100(String alertChange100) { this.alertChange100 = alertChange100; }
	public boolean isAlertChange100State() { return alertChange100State; }
	public void setAlertChange100State(boolean alertChange100State) { this.alertChange100State = alertChange100State; }

	// Other names AlertPriceR uses for the same fields: high = above, low = below, reach = change %.
	public void setHighPrice(String price) { this.alertAbove = price; }
	public void setHighAlert(boolean on) { this.alertAboveState = on; }
	public void setLowPrice(String price) { this.alertBelow = price; }
	public void setLowAlert(boolean on) { this.alertBelowState = on; }
	public void setReachPrice(String price) { this.alertChange100 = price; }
	public void setReachAlert(boolean on) { this.alertChange100State = on; }
	public String getExchange() { return key; }
	public String getDecimal() { return df; }
}
