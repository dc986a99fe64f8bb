/*
 * Carries one order as text fields, set and read through plain accessors with no parsing or
 * checks, so each field stays null until set. The first eleven fields, from id through takeProfit,
 * have the same names as the first eleven in PositionItem. frozenMargin and frozenCommission also
 * appear under the same names in UserDataItem.
 */
package com.melberex.finance.trading.data;

public class OrderItem {
	private String id;
	private String tradeId;
	private String ticketId;
	private String orderType;
	private String openTime;
	private String code;
	private String buySell;
	/**
	 * Units, prices, margin and commission are all kept as text. Callers that need numbers must
	 * parse them and handle null or non-numeric values themselves.
	 */
	private String units;
	private String limitPrice;
	private String stopLoss;   //sl
	private String takeProfit;  //tp
	private String frozenMargin;
	private String frozenCommission;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getTradeId() {
		return tradeId;
	}
	public void setTradeId(String tradeId) {
		this.tradeId = tradeId;
	}
	public String getTicketId() {
		return ticketId;
	}
	public void setTicketId(String ticketId) {
		this.ticketId = ticketId;
	}
	public String getOrderType() {
		return orderType;
	}
	public void setOrderType(String orderType) {
		this.orderType = orderType;
	}
	public String getOpenTime() {
		return openTime;
	}
	public void setOpenTime(String openTime) {
		this.openTime = openTime;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getBuySell() {
		return buySell;
	}
	public void setBuySell(String buySell) {
		this.buySell = buySell;
	}
	public String getUnits() {
		return units;
	}
	public void setUnits(String units) {
		this.units = units;
	}
	public String getLimitPrice() {
		return limitPrice;
	}
	public void setLimitPrice(String limitPrice) {
		this.limitPrice = limitPrice;
	}
	public String getStopLoss() {
		return stopLoss;
	}
	public void setStopLoss(String stopLoss) {
		this.stopLoss = stopLoss;
	}
	public String getTakeProfit() {
		return takeProfit;
	}
	public void setTakeProfit(String takeProfit) {
		this.takeProfit = takeProfit;
	}
	public String getFrozenMargin() {
		return frozenMargin;
	}
	public void setFrozenMargin(String frozenMargin) {
		this.frozenMargin = frozenMargin;
	}
	public String getFrozenCommission() {
		return frozenCommission;
	}
	public void setFrozenCommission(String frozenCommission) {
		this.frozenCommission = frozenCommission;
	}
	/**
	 * Labels the output TOrderitem with lower-case keys and prints stopLoss and takeProfit as sl
	 * and tp, matching the field comments. Any log search has to use these exact keys.
	 */
	@Override
	public String toString() {
		return "TOrderitem [id=" + id + ", tradeid=" + tradeId + ", ticketid="
				+ ticketId + ", ordertype=" + orderType + ", opentime="
				+ openTime + ", code=" + code + ", buysell=" + buySell
				+ ", units=" + units + ", limitprice=" + limitPrice + ", sl="
				+ stopLoss + ", tp=" + takeProfit + ", frozenmargin="
				+ frozenMargin + ", frozencommission=" + frozenCommission + "]";
	}
}
