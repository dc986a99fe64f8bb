package com.melberex.finance.m1006.calendar;

import com.google.gson.annotations.SerializedName;

/**
 * One central-bank row of worldbank.php as parsed by Gson. The country is the Chinese name that
 * CountryMap knows; both dates are "yyyy-MM-dd HH:mm" (the list shows the part before the space).
 */
public class WorldBankData {

	@SerializedName("country")
	private String country;

	@SerializedName("item_name")
	private String itemName;

	@SerializedName("current")
	private String current;

	@SerializedName("publish_date")
	private String publishDate;

	@SerializedName("next_publish_date")
	private String nextPublishDate;

	@SerializedName("previous")
	private String previous;

	@SerializedName("rate")
	private String rate;

	@SerializedName("forecast")
	private String forecast;

	@SerializedName("cpi")
	private String cpi;

	public String getCountry() {
		return country;
	}

	public String getItemName() {
		return itemName;
	}

	public String getCurrent() {
		return current;
	}

	public String getPublishDate() {
		return publishDate;
	}

	public String getNextPublishDate() {
		return nextPublishDate;
	}

	public String getPrevious() {
		return previous;
	}

	public String getRate() {
		return rate;
	}

	public String getForecast() {
		return forecast;
	}

	public String getCpi() {
		return cpi;
	}
}
