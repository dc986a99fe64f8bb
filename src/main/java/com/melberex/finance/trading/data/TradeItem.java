/*
 * Carries one closed trade as text: identifiers, close time, instrument, side, units, open and
 * close prices, profit or loss, commission and keepPrice. It keeps id, tradeId, ticketId,
 * orderType, code, buySell and units under the same names as PositionItem. In place of openTime it
 * has closeTime, and in place of limitPrice it has openPrice and closePrice. Fields are set and
 * read through plain accessors with no checks, so any may be null.
 */
package com.melberex.finance.trading.data;

public class TradeItem {
	private String id;   //id
	private String tradeId;  //委托号
	private String ticketId; //成交单号
	private String orderType;  //委托类型
	private String closeTime;  //平仓时间
	private String code;  //品种代码
	private String buySell; //买卖方向
	private String units; //数量
	private String openPrice;  //开仓价
	private String closePrice; //平仓价
	/**
	 * Kept as text, so totalling profit or commission over several trades means parsing each
	 * value, and a null or non-numeric entry fails there.
	 */
	private String profitLoss; //盈亏
	private String commission;  //手续费
	private String keepPrice;
	
	
	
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
	public String getCloseTime() {
		return closeTime;
	}
	public void setCloseTime(String closeTime) {
		this.closeTime = closeTime;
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
	public String getOpenPrice() {
		return openPrice;
	}
	public void setOpenPrice(String openPrice) {
		this.openPrice = openPrice;
	}
	public String getClosePrice() {
		return closePrice;
	}
	public void setClosePrice(String closePrice) {
		this.closePrice = closePrice;
	}
	public String getProfitLoss() {
		return profitLoss;
	}
	public void setProfitLoss(String profitLoss) {
		this.profitLoss = profitLoss;
	}
	public String getCommission() {
		return commission;
	}
	public void setCommission(String commission) {
		this.commission = commission;
	}
	public String getKeepPrice() {
		return keepPrice;
	}
	public void setKeepPrice(String keepPrice) {
		this.keepPrice = keepPrice;
	}
	/**
	 * Labels the output Tradeitem and writes commission under the key commision, so a log parser
	 * must match those exact strings.
	 */
	@Override
	public String toString() {
		return "Tradeitem [id=" + id + ", tradeid=" + tradeId + ", ticketid="
				+ ticketId + ", ordertype=" + orderType + ", closetime="
				+ closeTime + ", code=" + code + ", buysell=" + buySell
				+ ", units=" + units + ", openprice=" + openPrice
				+ ", closeprice=" + closePrice + ", profitloss=" + profitLoss
				+ ", commision=" + commission + ", keepprice=" + keepPrice
				+ "]";
	}        
}
