package com.melberex.finance.alert.sync;

import android.content.Context;

import com.melberex.finance.a0000.util.RequestSigner;
import com.melberex.finance.a1004.db.CustomPriceDao;
import com.melberex.finance.alert.data.MarketConfig;
import com.melberex.finance.mxxxx.util.ThemeUtil;

/**
 * Fetches the quotes of the custom list (custom.php) on a background thread and stores the JSON
 * array under settings/"widget_data", where ThemeUtil.getWidgetData and the widget read it.
 */
public class AlertSyncManager {

	private static final String FLAG = "hq";

	public void start(Context context) {
		final Context appContext = context.getApplicationContext();
		new Thread() {
			@Override
			public void run() {
				sync(appContext);
			}
		}.start();
	}

	private void sync(Context context) {
		CustomPriceDao customPriceDao = new CustomPriceDao(context, FLAG);
		// "EX|CODE,EX|CODE", in the order the widget pairs the quotes with their keys.
		String customs = customPriceDao.joinExAndCode();
		customPriceDao.close();
		String data = "";
		if (!"".equals(customs)) {
			String time = RequestSigner.getTimestamp(context);
			String sign = RequestSigner.sign("custom" + RequestSigner.sign(time)
					+ MarketConfig.getAppSecret(FLAG) + MarketConfig.getMarketKey(FLAG));
			String url = MarketConfig.getBaseUrl(FLAG) + "custom.php?excode=custom&code="
					+ customs.replace("|", "%7C") + "&time=" + time + "&token="
					+ MarketConfig.getAppSecret(FLAG) + "&key=" + sign;
			data = new QuoteClient().fetchRawText(url);
			if ("".equals(data)) {
				// A failed fetch keeps the quotes of the last sync.
				return;
			}
		}
		context.getSharedPreferences(ThemeUtil.PREFS_NAME, Context.MODE_MULTI_PROCESS).edit()
				.putString("widget_data", data).commit();
	}
}
