package com.melberex.finance.trading.errors;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads the product lists that TConfigIS stores per market in the "ttrade_config" preferences:
 * "codes" + market and "names" + market, each a comma-separated list in the price list's order.
 */
public class PrefsHelper {

	public static final String PREFS = "ttrade_config";

	/** The product codes of the market, e.g. {"AG", "PT"}; empty when none is stored. */
	public static String[] readSettingKeys(Context context, String key) {
		return split(prefs(context).getString("codes" + key, ""));
	}

	/** The product names, index-aligned with readSettingKeys. */
	public static String[] readSettingValues(Context context, String key) {
		return split(prefs(context).getString("names" + key, ""));
	}

	/** The name of one product of the market; the code itself when it is not listed. */
	public static String readSetting(Context context, String marketCode, String code) {
		String[] codes = readSettingKeys(context, marketCode);
		String[] names = readSettingValues(context, marketCode);
		for (int i = 0; i < codes.length && i < names.length; i++) {
			if (codes[i].equals(code)) {
				return names[i];
			}
		}
		return code;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_MULTI_PROCESS);
	}

	private static String[] split(String list) {
		return list.length() == 0 ? new String[0] : list.split(",");
	}
}
