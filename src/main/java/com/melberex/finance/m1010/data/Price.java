/*
 * Holds a full quote record in public fields that are also reachable through getters and setters.
 * Besides the price levels it keeps Buy, Sell, Order and Volume, all as strings except the decimal
 * count.
 */
package com.melberex.finance.m1010.data;

public class Price {

  /**
   * No field has a serialized-name annotation, so any JSON mapping under default naming must match
   * these capitalised names exactly.
   */
  public String Code;
  /**
   * A primitive int, so it is 0 when never set, while the String fields default to null.
   */
  public int Decimal;
  public String Buy;
  public String Draw;
  public String End;
  public String ExName;
  public String High;
  public String Last;
  public String LastClose;
  public String Low;
  public String Middle;
  public String Name;
  public String Open;
  public String Order;
  public String QuoteTime;
  public String Sell;
  public String Start;
  public String Volume;
  /**
   * Stored like the other fields; no change or rate is computed from Last and LastClose in this
   * class.
   */
  public String UpDown;
  public String UpDownRate;


  public String getExName() {
    return ExName;
  }

  public void setExName(String exName) {
    ExName = exName;
  }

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

  public String getBuy() {
    return Buy;
  }

  public void setBuy(String buy) {
    Buy = buy;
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

  /**
   * Order is kept as text; nothing in this class interprets it or sorts by it.
   */
  public String getOrder() {
    return Order;
  }

  public void setOrder(String order) {
    Order = order;
  }

  public String getQuoteTime() {
    return QuoteTime;
  }

  public void setQuoteTime(String quoteTime) {
    QuoteTime = quoteTime;
  }

  public String getSell() {
    return Sell;
  }

  public void setSell(String sell) {
    Sell = sell;
  }

  public String getStart() {
    return Start;
  }

  public void setStart(String start) {
    Start = start;
  }

  public String getUpDown() {
    return UpDown;
  }

  public void setUpDown(String upDown) {
    UpDown = upDown;
  }

  public String getUpDownRate() {
    return UpDownRate;
  }

  public void setUpDownRate(String upDownRate) {
    UpDownRate = upDownRate;
  }

  /**
   * Volume is a String as well, so callers must parse it before any arithmetic.
   */
  public String getVolume() {
    return Volume;
  }

  public void setVolume(String volume) {
    Volume = volume;
  }
}
