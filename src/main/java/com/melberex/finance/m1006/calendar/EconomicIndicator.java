/*
 * A data holder whose public string fields Gson fills from short snake-case keys. There is a
 * country and seven indicators, and each indicator has a "_val" key and a matching "_time" key. No
 * value is parsed or converted.
 */
package com.melberex.finance.m1006.calendar;

import com.google.gson.annotations.SerializedName;

public class EconomicIndicator {

	@SerializedName("country")
	public String country;

	/**
	 * Keys must match exactly; a missing key leaves its field null.
	 */
	@SerializedName("gdp_val")
	public String gdpValue;

	@SerializedName("cpi_val")
	public String cpiValue;

	@SerializedName("ppi_val")
	public String ppiValue;

	@SerializedName("une_val")
	public String unemploymentValue;

	@SerializedName("ind_val")
	public String industrialValue;

	@SerializedName("ret_val")
	public String retailValue;

	@SerializedName("tra_val")
	public String tradeValue;

	@SerializedName("gdp_time")
	public String gdpTime;

	@SerializedName("cpi_time")
	public String cpiTime;

	@SerializedName("ppi_time")
	public String ppiTime;

	@SerializedName("une_time")
	public String unemploymentTime;

	@SerializedName("ind_time")
	public String industrialTime;

	@SerializedName("ret_time")
	public String retailTime;

	@SerializedName("tra_time")
	public String tradeTime;

}
