/*
 * Carries one binary-option order as plain strings plus an int direction, with only getters and
 * setters, so the one class serves two shapes of data: the fields set when an order is placed and
 * those filled when orders are read back from the list. Nothing here checks or converts a value.
 * Prices, amounts and times stay as the text they arrive in, and parsing them is left to whoever
 * reads them. A field that is never set stays null, or 0 for direction.
 */
package com.melberex.finance.m2005.model;

/**
 * A binary option order. Placed from the main screen with code, name, market, direction (0 up,
 * 1 down), expiry time (epoch seconds), price, amount and potential output; read back from the
 * order list with its id, order price and time, investment, the current or settle price and the
 * payout. decimalIndex is the product's number of decimals ("0" to "4").
 */
public class Order {

    private String code;
    private String name;
    private String marketCode;
    private String marketName;
    /**
     * 0 means up and 1 means down; any other int is stored as given, since the setter checks
     * nothing.
     */
    private int direction;
    /**
     * Epoch seconds held as text and not parsed here.
     */
    private String expiryTime;
    private String price;
    private String amount;
    /**
     * Stored as text like amount and price, so no rounding or number formatting happens in this
     * class.
     */
    private String potentialOutput;
    /**
     * Filled only for orders read back from the list; on an order built for placing, this and the
     * fields below stay null unless set.
     */
    private String orderId;
    private String codeName;
    private String orderPrice;
    private String orderTime;
    private String currentPrice;
    private String settlePrice;
    private String payout;
    private String investment;
    /**
     * A count of decimals kept as a string, "0" to "4", so readers must parse it before using it
     * to format a price.
     */
    private String decimalIndex;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMarketCode() {
        return marketCode;
    }

    public void setMarketCode(String marketCode) {
        this.marketCode = marketCode;
    }

    public void setMarketName(String marketName) {
        this.marketName = marketName;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public String getExpiryTime() {
        return expiryTime;
    }

    public void setExpiryTime(String expiryTime) {
        this.expiryTime = expiryTime;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getPotentialOutput() {
        return potentialOutput;
    }

    public void setPotentialOutput(String potentialOutput) {
        this.potentialOutput = potentialOutput;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getCodeName() {
        return codeName;
    }

    public void setCodeName(String codeName) {
        this.codeName = codeName;
    }

    public String getOrderPrice() {
        return orderPrice;
    }

    public void setOrderPrice(String orderPrice) {
        this.orderPrice = orderPrice;
    }

    public String getOrderTime() {
        return orderTime;
    }

    public void setOrderTime(String orderTime) {
        this.orderTime = orderTime;
    }

    public String getCurrentPrice() {
        return currentPrice;
    }

    public void setCurrentPrice(String currentPrice) {
        this.currentPrice = currentPrice;
    }

    public String getSettlePrice() {
        return settlePrice;
    }

    public void setSettlePrice(String settlePrice) {
        this.settlePrice = settlePrice;
    }

    public String getPayout() {
        return payout;
    }

    public void setPayout(String payout) {
        this.payout = payout;
    }

    public String getInvestment() {
        return investment;
    }

    public void setInvestment(String investment) {
        this.investment = investment;
    }

    public String getDecimalIndex() {
        return decimalIndex;
    }

    public void setDecimalIndex(String decimalIndex) {
        this.decimalIndex = decimalIndex;
    }
}
