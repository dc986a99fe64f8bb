package com.melberex.finance.alert.sync;

import android.content.Context;
import android.content.Intent;

import com.melberex.finance.a0000.util.RequestSigner;
import com.melberex.finance.a1006.db.AlertPriceDao;
import com.melberex.finance.a1006.services.AlertPriceS;
import com.melberex.finance.alert.data.AlertPrice2;
import com.melberex.finance.alert.data.AlertPriceSetting;
import com.melberex.finance.mxxxx.util.ThemeUtil;
import com.melberex.finance.network2.ApiClient;
import com.melberex.finance.network2.RestModel;
import com.melberex.finance.network2.RxUtils;

import java.util.List;

import rx.Subscriber;

/**
 * Mirrors the server's price alerts (list.php) into the alertprice table, then (re)starts
 * AlertPriceS, which checks them every 20 s. When the list can't be fetched the stored alerts are
 * checked.
 */
public class AlertPriceLoader {

	public void load(Context context) {
		final Context appContext = context.getApplicationContext();
		String appName = appContext.getPackageName();
		String platform = "android";
		String channel = ThemeUtil.getChannel(appContext);
		String time = RequestSigner.getTimestamp(appContext);
		// Signed and sent as AlertBoxA asks for the same list.
		String auth = RequestSigner.sign(appName + platform + channel + time);
		RxUtils.subscribeTo(ApiClient.getInstance().getApiService(appContext)
				.getWarnList("YOUR_APP_KEY", appName, platform, channel, time, auth),
				new Subscriber<RestModel.PriceWarn>() {
					@Override
					public void onCompleted() {
						restartAlertService(appContext);
					}

					@Override
					public void onError(Throwable e) {
						restartAlertService(appContext);
					}

					@Override
					public void onNext(RestModel.PriceWarn warn) {
						if ("0".equals(warn.code)) {
							storeAlerts(appContext, warn.warn);
						}
					}
				});
	}

	private void storeAlerts(Context context, List<AlertPrice2> warnings) {
		AlertPriceDao alertDb = new AlertPriceDao(context);
		alertDb.deleteAll();
		if (warnings != null) {
			for (AlertPrice2 warn : warnings) {
				// The same row AlertBoxA builds: "0" means that check is off.
				AlertPriceSetting setting = new AlertPriceSetting();
				setting.setKey(warn.excode);
				setting.setCode(warn.code);
				setting.setName(warn.excode_name + "-" + warn.code_name);
				setting.setDf("2");
				setting.setAlertAbove(warn.up);
				setting.setAlertAboveState(!"0".equals(warn.up));
				setting.setAlertBelow(warn.down);
				setting.setAlertBelowState(!"0".equals(warn.down));
				setting.setAlertChange100(warn.rate);
				setting.setAlertChange100State(!"0".equals(warn.rate));
				alertDb.insert(setting);
			}
		}
		alertDb.close();
	}

	/**
	 * Stopped first, so a running AlertPriceS reads the table again (it reads it once, on create).
	 */
	private void restartAlertService(Context context) {
		context.stopService(new Intent(context, AlertPriceS.class));
		context.startService(new Intent(context, AlertPriceS.class));
	}
}
