/*
 * An economic-calendar entry whose fields Gson fills from upper-case keys such as "PUBLISH_TIME"
 * and "ACTUAL_PRICE". Price getters return placeholders for empty values. getPublishTimeSeconds
 * converts the publish time, read as GMT+8, into epoch seconds, accepting either a date-time or a
 * date-only string. The extra strings and the flagged mark have no explicit key and are set
 * through their setters.
 */
package com.melberex.finance.m1006.calendar;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * [日历事件]
 * 
 */
public class CalendarEvent {

	@SerializedName("PUBLISH_TIME")
	private String publishTime;

	@SerializedName("COUNTRY_CN")
	private String countryCn;

	@SerializedName("TITLE")
	private String title;

	@SerializedName("IDX_RELEVANCE")
	private String indexRelevance;

	@SerializedName("PREVIOUS_PRICE")
	private String previousPrice;

	@SerializedName("SURVEY_PRICE")
	private String surveyPrice;

	@SerializedName("ACTUAL_PRICE")
	private String actualPrice;

	@SerializedName("Res")
	private String result;

	private String extra1;
	private String extra2;
	private String extra3;
	private String extra4;

	private int year;

	public String getPublishTime() {
		return publishTime;
	}

	public String getCountryCn() {
		return countryCn;
	}

	public String getTitle() {
		return title;
	}

	public String getIndexRelevance() {
		return indexRelevance;
	}

	/**
	 * An empty value becomes "--". A null value throws NullPointerException, because equals is
	 * called on the field; the survey and actual getters behave the same way.
	 */
	public String getPreviousPrice() {
		return previousPrice.equals("") ? "--" : previousPrice;
	}

	public String getSurveyPrice() {
		return surveyPrice.equals("") ? "--" : surveyPrice;
	}

	public String getActualPrice() {
		// A missing actual value shows "待公布" instead of "--".
		return actualPrice.equals("") ? "待公布" : actualPrice;
	}

	public String getResult() {
		return result;
	}

	/**
	 * Gson uses this no-argument constructor when one exists, so year is also set on deserialized
	 * events, from the device's current calendar.
	 */
	public CalendarEvent() {
		// 当前年份
		year = Calendar.getInstance().get(Calendar.YEAR);

	}

	public String getExtra1() {
		return extra1;
	}

	public void setExtra1(String extra1) {
		this.extra1 = extra1;
	}

	public String getExtra2() {
		return extra2;
	}

	public void setExtra2(String extra2) {
		this.extra2 = extra2;
	}

	public String getExtra3() {
		return extra3;
	}

	public void setExtra3(String extra3) {
		this.extra3 = extra3;
	}

	public String getExtra4() {
		return extra4;
	}

	public void setExtra4(String extra4) {
		this.extra4 = extra4;
	}

	/**
	 * Marked transient so Gson leaves it out. Each call to getPublishTimeSeconds replaces it with
	 * a new formatter.
	 */
	private transient SimpleDateFormat dateFormat;

	public long getPublishTimeSeconds() {
		long seconds = 0;

		// A null or empty publish time yields 0 seconds.
		if (publishTime == null || "".equals(publishTime)) {
			seconds = 0;
		} else if (publishTime.indexOf(" ") > 0) {
			// "HH" is the 0-23 hour, so "2016-01-01 13:00:00" comes out as 13:00 and
			// "2016-01-01 12:00:00" as noon.
			dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			// parse the time as GMT+8
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));

			Date datetime = null;
			try {
				datetime = dateFormat.parse(publishTime);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			seconds = datetime.getTime() / 1000;
		} else {
			// With no space after the first character, the string is read as a date only, which is
			// midnight GMT+8. The result is then 28800 seconds earlier than the same date read as
			// UTC midnight.
			dateFormat = new SimpleDateFormat("yyyy-MM-dd");

			// parse the time as GMT+8
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));

			Date datetime = null;
			try {
				datetime = dateFormat.parse(publishTime);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// If parsing failed, datetime is still null and getTime throws NullPointerException.
			// Dividing by 1000 drops the milliseconds.
			seconds = datetime.getTime() / 1000;
		}

		return seconds;
	}

	/**
	 * Has no serialized name and defaults to false until setFlagged is called.
	 */
	private boolean flagged;

	public boolean isFlagged() {
		return flagged;
	}

	public void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}
}
