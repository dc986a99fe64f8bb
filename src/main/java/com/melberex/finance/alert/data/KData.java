package com.melberex.finance.alert.data;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * One bar of a chart (time-share point or K-line bar): the time in epoch seconds (TimeLong), its
 * display date, open, high, low, close, volume and the average price, all as the quote pages send
 * them; Extra1/Extra2 carry a caller's own values.
 */
public class KData {

	private String timeLong;
	private String date;
	private String open;
	private String high;
	private String low;
	private String close;
	private String volume;
	private String average;
	private String extra1;
	private String extra2;

	public String getTimeLong() { return timeLong; }
	public void setTimeLong(String timeLong) { this.timeLong = timeLong; }
	public String getDate() { return date; }
	public void setDate(String date) { this.date = date; }
	public String getOpen() { return open; }
	public void setOpen(String open) { this.open = open; }
	public String getHigh() { return high; }
	public void setHigh(String high) { this.high = high; }
	public String getLow() { return low; }
	public void setLow(String low) { this.low = low; }
	public String getClose() { return close; }
	public void setClose(String close) { this.close = close; }
	public String getVolume() { return volume; }
	public void setVolume(String volume) { this.volume = volume; }
	public String getAverage() { return average; }
	public void setAverage(String average) { this.average = average; }
	public String getExtra1() { return extra1; }
	public void setExtra1(String extra1) { this.extra1 = extra1; }
	public String getExtra2() { return extra2; }
	public void setExtra2(String extra2) { this.extra2 = extra2; }

	/**
	 * Makes the bar ready to be merged into a chart: a missing date is made from TimeLong (epoch
	 * seconds, shown in UTC+8 as "yyyy-MM-dd HH:mm", as the quote parsers do).
	 */
	public void prepare() {
		if ((date == null || date.length() == 0) && timeLong != null && timeLong.length() > 0) {
			try {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
				date = format.format(new Date(Long.parseLong(timeLong) * 1000L));
			} catch (NumberFormatException e) {
				// leaves the date empty
			}
		}
	}
}
