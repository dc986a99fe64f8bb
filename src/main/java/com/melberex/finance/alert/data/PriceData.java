/*
 * Holds one quote as a bean with no behaviour of its own. Callers fill it field by field through
 * the setters and read it back through the matching getters or through the alias getters at the
 * end, which return the very same fields under other names. No getter converts anything, so every
 * price stays the string it was set as and is null if never set. Every field is part of the
 * serialized form.
 */
package com.melberex.finance.alert.data;

import java.io.Serializable;

/**
 * One product's quote as the quote pages and the UDP feed give it: prices as formatted strings,
 * and the direction codes PriceInt1..12 (0 up, 1 down, 2 unchanged). ExtraText1..7 are the
 * extra figures: 1 last settle, 2 turnover, 3 volume, 4 decimal places, 5 buy, 6 sell,
 * 7 amplitude.
 */
public class PriceData implements Serializable {

	/**
	 * Pinned so the serialized form keeps one ID as members change; without it Java derives the ID
	 * from the class shape, and copies written before a change would fail to read.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Written by both setPriceExcode and setCustomKey and read by both getPriceExcode and
	 * getExchange, so the two name pairs share one value.
	 */
	private String priceExcode;
	private String code;
	private String name;
	/**
	 * Also returned by getTime, unchanged and in whatever format the source set it.
	 */
	private String quoteTime;
	/**
	 * Also returned by getPrice, so a caller asking for the price gets the last trade string, not
	 * close.
	 */
	private String last;
	private String open;
	private String high;
	private String low;
	private String close;
	private String lastClose;
	/**
	 * Also returned by getUpDown; updownRate below is likewise returned by getUpDownRate.
	 */
	private String updown;
	private String updownRate;
	private String average;
	private String extraText1;
	private String extraText2;
	private String extraText3;
	/**
	 * Decimal places kept as text; getDecimal returns this same string, so any caller that parses
	 * it has to handle null or non-numeric values itself.
	 */
	private String extraText4;
	private String extraText5;
	private String extraText6;
	private String extraText7;
	/**
	 * start, middle, end and draw are also read through getPStart, getPMiddle, getPEnd and
	 * getPDraw.
	 */
	private String start;
	private String middle;
	private String end;
	private String draw;
	/**
	 * An int starts at 0, which the direction coding reads as up, so a quote whose codes were
	 * never set reports every direction as up rather than unchanged (2).
	 */
	private int priceInt1;
	private int priceInt2;
	private int priceInt3;
	private int priceInt4;
	private int priceInt5;
	private int priceInt6;
	private int priceInt7;
	private int priceInt8;
	private int priceInt9;
	private int priceInt10;
	private int priceInt11;
	private int priceInt12;
	private boolean flag;

	public String getPriceExcode() { return priceExcode; }
	public void setPriceExcode(String priceExcode) { this.priceExcode = priceExcode; }
	public String getCode() { return code; }
	public void setCode(String code) { this.code = code; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getQuoteTime() { return quoteTime; }
	public void setQuoteTime(String quoteTime) { this.quoteTime = quoteTime; }
	public String getLast() { return last; }
	public void setLast(String last) { this.last = last; }
	public String getOpen() { return open; }
	public void setOpen(String open) { this.open = open; }
	public String getHigh() { return high; }
	public void setHigh(String high) { this.high = high; }
	public String getLow() { return low; }
	public void setLow(String low) { this.low = low; }
	public String getClose() { return close; }
	public void setClose(String close) { this.close = close; }
	public String getLastClose() { return lastClose; }
	public void setLastClose(String lastClose) { this.lastClose = lastClose; }
	public String getUpdown() { return updown; }
	public void setUpdown(String updown) { this.updown = updown; }
	public String getUpdownRate() { return updownRate; }
	public void setUpdownRate(String updownRate) { this.updownRate = updownRate; }
	public String getAverage() { return average; }
	public void setAverage(String average) { this.average = average; }
	public String getExtraText1() { return extraText1; }
	public void setExtraText1(String extraText1) { this.extraText1 = extraText1; }
	public String getExtraText2() { return extraText2; }
	public void setExtraText2(String extraText2) { this.extraText2 = extraText2; }
	public String getExtraText3() { return extraText3; }
	public void setExtraText3(String extraText3) { this.extraText3 = extraText3; }
	public String getExtraText4() { return extraText4; }
	public void setExtraText4(String extraText4) { this.extraText4 = extraText4; }
	public String getExtraText5() { return extraText5; }
	public void setExtraText5(String extraText5) { this.extraText5 = extraText5; }
	public String getExtraText6() { return extraText6; }
	public void setExtraText6(String extraText6) { this.extraText6 = extraText6; }
	public String getExtraText7() { return extraText7; }
	public void setExtraText7(String extraText7) { this.extraText7 = extraText7; }
	public String getStart() { return start; }
	public void setStart(String start) { this.start = start; }
	public String getMiddle() { return middle; }
	public void setMiddle(String middle) { this.middle = middle; }
	public String getEnd() { return end; }
	public void setEnd(String end) { this.end = end; }
	public String getDraw() { return draw; }
	public void setDraw(String draw) { this.draw = draw; }
	/**
	 * Each priceIntN setter stores its value as given; nothing here limits it to 0..2.
	 */
	public int getPriceInt1() { return priceInt1; }
	public void setPriceInt1(int priceInt1) { this.priceInt1 = priceInt1; }
	public int getPriceInt2() { return priceInt2; }
	public void setPriceInt2(int priceInt2) { this.priceInt2 = priceInt2; }
	public int getPriceInt3() { return priceInt3; }
	public void setPriceInt3(int priceInt3) { this.priceInt3 = priceInt3; }
	public int getPriceInt4() { return priceInt4; }
	public void setPriceInt4(int priceInt4) { this.priceInt4 = priceInt4; }
	public int getPriceInt5() { return priceInt5; }
	public void setPriceInt5(int priceInt5) { this.priceInt5 = priceInt5; }
	public int getPriceInt6() { return priceInt6; }
	public void setPriceInt6(int priceInt6) { this.priceInt6 = priceInt6; }
	public int getPriceInt7() { return priceInt7; }
	public void setPriceInt7(int priceInt7) { this.priceInt7 = priceInt7; }
	public int getPriceInt8() { return priceInt8; }
	public void setPriceInt8(int priceInt8) { this.priceInt8 = priceInt8; }
	public int getPriceInt9() { return priceInt9; }
	public void setPriceInt9(int priceInt9) { this.priceInt9 = priceInt9; }
	public int getPriceInt10() { return priceInt10; }
	public void setPriceInt10(int priceInt10) { this.priceInt10 = priceInt10; }
	public int getPriceInt11() { return priceInt11; }
	public void setPriceInt11(int priceInt11) { this.priceInt11 = priceInt11; }
	public int getPriceInt12() { return priceInt12; }
	public void setPriceInt12(int priceInt12) { this.priceInt12 = priceInt12; }
	public boolean isFlag() { return flag; }
	public void setFlag(boolean flag) { this.flag = flag; }

	// Other names the callers use for the same fields.
	public String getUpDown() { return updown; }
	public String getUpDownRate() { return updownRate; }
	public String getTime() { return quoteTime; }
	public String getPrice() { return last; }
	public String getDecimal() { return extraText4; }
	public String getPStart() { return start; }
	public String getPMiddle() { return middle; }
	public String getPEnd() { return end; }
	public String getPDraw() { return draw; }
	/** The exchange key of a custom-list entry (the part before "|" of "EX|CODE"). */
	public void setCustomKey(String key) { this.priceExcode = key; }
	public String getExchange() { return priceExcode; }
}
