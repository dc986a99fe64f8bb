package com.melberex.finance.alert.data;

/**
 * The one alert of a product in single.php's reply (RestModel.PriceSingleWarn): its thresholds,
 * "0" = off.
 */
public class PriceChange {
	public String excode;
	public String code;
	public String up;
	public String down;
	public String rate;
}
