/*
 * Data holder that Gson fills from JSON using the keys in the SerializedName annotations. The
 * three price getters replace a null or empty value with "--", so a caller can display the result
 * directly.
 */
package com.melberex.finance.m1006.calendar;

import com.google.gson.annotations.SerializedName;

import java.util.Calendar;

public class EconomicRelease {
	@SerializedName("PUBLISH_TIME")
	private String publishTime;
	@SerializedName("IDX_DESC_CN")
	private String indexDescription;
	@SerializedName("PREVIOUS_PRICE")
	private String previousPrice;
	@SerializedName("SURVEY_PRICE")
	private String surveyPrice;
	@SerializedName("ACTUAL_PRICE")
	private String actualPrice;
	@SerializedName("next_publish_time")
	private String nextPublishTime;
	private int year = Calendar.getInstance().get(Calendar.YEAR);

	/**
	 * Returned as parsed, so it is null when the JSON had no such key.
	 */
	public String getPublishTime() {
		return publishTime;
	}

	public String getIndexDescription() {
		return indexDescription;
	}

	public String getPreviousPrice() {
		// Only null and "" are replaced; a string of spaces is returned unchanged.
		if (previousPrice == null || previousPrice.equals("")) {
			return "--";
		}
		return previousPrice;
	}

	public String getSurveyPrice() {
		if (surveyPrice == null || surveyPrice.equals("")) {
			return "--";
		}
		return surveyPrice;
	}

	public String getActualPrice() {
		if (actualPrice == null || actualPrice.equals("")) {
			return "--";
		}
		return actualPrice;
	}

	public String getNextPublishTime() {
		return nextPublishTime;
	}

}
