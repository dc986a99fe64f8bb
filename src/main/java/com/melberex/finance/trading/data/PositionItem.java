/*
 * Carries one open position as text. It holds the order fields it shares by name with OrderItem,
 * then keepPrice, the latest price, floating profit and loss, the earnings ratio and used margin.
 * Fields are set and read through plain accessors with no parsing or checks, so each stays null
 * until set.
 */
package com.melberex.finance.trading.data;

public class PositionItem {
	private String id;   //id
	private String tradeId; //委托号
	private String ticketId; //成交单号
	private String orderType;    //委托类型
	private String openTime;     //开仓时间
	private String code;           //品种代码
	private String buySell;      //买卖方向
	/**
	 * Units and every price here are text. Computing floating profit or margin from them requires
	 * parsing, and a null or non-numeric value fails only at that point.
	 */
	private String units;        //数量
	private String limitPrice;      //开仓价
	private String stopLoss;        //止损价
	private String takeProfit;      //盈利价
	private String keepPrice;
	private String lastPrice;       //最新市价
	/**
	 * floatPl and usedMargin have the same names as fields in UserDataItem; keepPrice also appears
	 * in TradeItem.
	 */
	private String floatPl;        //浮动盈亏
	private String earnRstCoef;     //收益率
	private String usedMargin;      //已用保证金
	
	
	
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
	public String getKeepPrice() {
		return keepPrice;
	}
	public void setKeepPrice(String keepPrice) {
		this.keepPrice = keepPrice;
	}
	public String getLastPrice() {
		return lastPrice;
	}
	public void setLastPrice(String lastPrice) {
		this.lastPrice = lastPrice;
	}
	public String getFloatPl() {
		return floatPl;
	}
	public void setFloatPl(String floatPl) {
		this.floatPl = floatPl;
	}
	public String getEarnRstCoef() {
		return earnRstCoef;
	}
	public void setEarnRstCoef(String earnRstCoef) {
		this.earnRstCoef = earnRstCoef;
	}
	public String getUsedMargin() {
		return usedMargin;
	}
	public void setUsedMargin(String usedMargin) {
		this.usedMargin = usedMargin;
	}
	
	/**
	 * Labels the output TPositionitem with lower-case keys and prints stopLoss and takeProfit as
	 * sl and tp. The fields it shares with OrderItem therefore appear under the same keys in both
	 * logs.
	 */
	@Override
	public String toString() {
		return "TPositionitem [id=" + id + ", tradeid=" + tradeId
				+ ", ticketid=" + ticketId + ", ordertype=" + orderType
				+ ", opentime=" + openTime + ", code=" + code + ", buysell="
				+ buySell + ", units=" + units + ", limitprice=" + limitPrice
				+ ", sl=" + stopLoss + ", tp=" + takeProfit + ", keepprice="
				+ keepPrice + ", lastprice=" + lastPrice + ", floatpl="
				+ floatPl + ", earnrstcoef=" + earnRstCoef + ", usedmargin="
				+ usedMargin + "]";
	}     
}
