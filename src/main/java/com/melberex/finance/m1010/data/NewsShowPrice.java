/*
 * Carries one quote for display next to news, filled by Gson from compact JSON keys and completed
 * through setters. Prices and times stay as strings, and only the decimal count is numeric.
 */
package com.melberex.finance.m1010.data;

import com.google.gson.annotations.SerializedName;

public class NewsShowPrice {

    /**
     * Single-letter keys map to readable fields: d to Code, c to Last, p to LastClose, h to High,
     * l to Low, o to Open and t to QuoteTime.
     */
    @SerializedName("d")
    private String Code;
    /**
     * An int, so a reply without decimal leaves it at 0 rather than null.
     */
    @SerializedName("decimal")
    private int Decimal;
    @SerializedName("draw")
    private String Draw;
    @SerializedName("end")
    private String End;
    @SerializedName("h")
    private String High;
    @SerializedName("c")
    private String Last;
    @SerializedName("p")
    private String LastClose;
    @SerializedName("l")
    private String Low;
    @SerializedName("middle")
    private String Middle;
    @SerializedName("name")
    private String Name;
    @SerializedName("o")
    private String Open;
    @SerializedName("t")
    private String QuoteTime;
    @SerializedName("start")
    private String Start;

    private String UpDown;
    private String UpDownRate;
    private String ExName;
    private String exCode;

    public String getExName() {
        return ExName;
    }

    public void setExName(String exName) {
        ExName = exName;
    }

    public String getExCode() {
        return exCode;
    }

    public void setExCode(String exCode) {
        this.exCode = exCode;
    }

    /**
     * Returns the value read from key d, not from a key named code.
     */
    public String getCode() {
        return Code;
    }

    public void setCode(String code) {
        Code = code;
    }

    public int getDecimal() {
        return Decimal;
    }

    public void setDecimal(int decimal) {
        Decimal = decimal;
    }

    public String getDraw() {
        return Draw;
    }

    public void setDraw(String draw) {
        Draw = draw;
    }

    public String getEnd() {
        return End;
    }

    public void setEnd(String end) {
        End = end;
    }

    public String getHigh() {
        return High;
    }

    public void setHigh(String high) {
        High = high;
    }

    public String getLast() {
        return Last;
    }

    public void setLast(String last) {
        Last = last;
    }

    public String getLastClose() {
        return LastClose;
    }

    public void setLastClose(String lastClose) {
        LastClose = lastClose;
    }

    public String getLow() {
        return Low;
    }

    public void setLow(String low) {
        Low = low;
    }

    public String getMiddle() {
        return Middle;
    }

    public void setMiddle(String middle) {
        Middle = middle;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getOpen() {
        return Open;
    }

    public void setOpen(String open) {
        Open = open;
    }

    public String getQuoteTime() {
        return QuoteTime;
    }

    public void setQuoteTime(String quoteTime) {
        QuoteTime = quoteTime;
    }

    public String getStart() {
        return Start;
    }

    public void setStart(String start) {
        Start = start;
    }

    /**
     * Returned as stored; nothing here derives it from Last and LastClose.
     */
    public String getUpDown() {
        return UpDown;
    }

    public void setUpDown(String upDown) {
        UpDown = upDown;
    }

    /**
     * Also stored text; no percentage is computed in this class.
     */
    public String getUpDownRate() {
        return UpDownRate;
    }

    public void setUpDownRate(String upDownRate) {
        UpDownRate = upDownRate;
    }
}
