package com.melberex.finance.a1006.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.melberex.finance.R;
import com.melberex.finance.a0000.util.RequestSigner;
import com.melberex.finance.a1006.db.AlertPriceDao;
import com.melberex.finance.a1006.services.AlertPriceS;
import com.melberex.finance.alert.data.AlertPriceSetting;
import com.melberex.finance.core.ui.BaseActivity;
import com.melberex.finance.mxxxx.util.ThemeUtil;
import com.melberex.finance.network2.ApiClient;
import com.melberex.finance.network2.RestModel;
import com.melberex.finance.network2.RxUtils;

import rx.Subscriber;

/**
 * Sets the price alert of one product: above a price, below a price and a change of more than a
 * percentage, each on or off ("0" = off on the server). Saves to the server (save.php) and, once it
 * accepts, to the alertprice table, then restarts AlertPriceS so the new thresholds are checked.
 * Extras: code, ex, name, ex_name and, from PriceFA, df, price, change, change100.
 */
public class AlertPriceA extends BaseActivity {

	private String code;
	private String ex;
	private String name;
	private String exName;
	private String df;
	private EditText aboveEt;
	private EditText belowEt;
	private EditText change100Et;
	private CheckBox aboveCb;
	private CheckBox belowCb;
	private CheckBox change100Cb;
	private AlertPriceDao alertDb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a1006_alertprice_a);
		Bundle extras = getIntent().getExtras();
		code = extras.getString("code");
		ex = extras.getString("ex");
		name = extras.getString("name");
		exName = extras.getString("ex_name");
		df = extras.getString("df", "2");
		((TextView) findViewById(R.id.title)).setText("价格预警");
		((TextView) findViewById(R.id.tv_name)).setText(exName + "-" + name);
		((TextView) findViewById(R.id.tv_price)).setText(extras.getString("price", "--"));
		((TextView) findViewById(R.id.tv_change)).setText(extras.getString("change", "--"));
		((TextView) findViewById(R.id.tv_change100)).setText(extras.getString("change100", "--"));
		aboveEt = (EditText) findViewById(R.id.et_above);
		belowEt = (EditText) findViewById(R.id.et_below);
		change100Et = (EditText) findViewById(R.id.et_change100);
		aboveCb = (CheckBox) findViewById(R.id.cb_above);
		belowCb = (CheckBox) findViewById(R.id.cb_below);
		change100Cb = (CheckBox) findViewById(R.id.cb_change100);

		alertDb = new AlertPriceDao(getContext2());
		AlertPriceSetting stored = alertDb.findByCode(code);
		alertDb.close();
		if (stored.getCode() != null) {
			showThreshold(aboveEt, aboveCb, stored.getAlertAbove(), stored.isAlertAboveState());
			showThreshold(belowEt, belowCb, stored.getAlertBelow(), stored.isAlertBelowState());
			showThreshold(change100Et, change100Cb, stored.getAlertChange100(), stored.isAlertChange100State());
		}
		findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveAlert();
			}
		});
	}

	private void showThreshold(EditText et, CheckBox cb, String value, boolean on) {
		cb.setChecked(on);
		if (on) {
			et.setText(value);
		}
	}

	/**
	 * "0" (off) when the box is not ticked, else the typed threshold if it is a number above zero;
	 * otherwise null, after a toast that names the value.
	 */
	private String thresholdOf(EditText et, CheckBox cb, String label) {
		if (!cb.isChecked()) {
			return "0";
		}
		String value = et.getText().toString().trim();
		try {
			if (Double.parseDouble(value) > 0) {
				return value;
			}
		} catch (NumberFormatException e) {
			// not a number: told below
		}
		showToast(label + "：请输入大于0的数值");
		return null;
	}

	/** Saves nothing and keeps the screen open while a ticked value is wrong. */
	private void saveAlert() {
		final String up = thresholdOf(aboveEt, aboveCb, "价格高于");
		final String down = up == null ? null : thresholdOf(belowEt, belowCb, "价格低于");
		final String rate = down == null ? null : thresholdOf(change100Et, change100Cb, "涨跌幅超过");
		if (rate == null) {
			return;
		}
		String appName = getPackageName();
		String platform = "android";
		String channel = ThemeUtil.getChannel(getContext2());
		String time = RequestSigner.getTimestamp(getContext2());
		// Signed as AlertBoxA signs its save: the thresholds between the code and the time.
		String auth = RequestSigner.sign(appName + platform + channel + ex + code + up + down + rate + time);
		RxUtils.subscribeTo(ApiClient.getInstance().getApiService(getContext2()).saveWarn("YOUR_APP_KEY",
				appName, platform, channel, ex, exName, code, name, up, down, rate, time, auth),
				new Subscriber<RestModel.CommonResponse>() {
					@Override
					public void onCompleted() {
					}

					@Override
					public void onError(Throwable e) {
						showToast("价格预警设置失败");
					}

					@Override
					public void onNext(RestModel.CommonResponse response) {
						if ("0".equals(response.getCode())) {
							storeAlert(up, down, rate);
							showToast("价格预警设置成功");
							finish();
						} else {
							showToast(response.getMsg());
						}
					}
				});
	}

	private void storeAlert(String up, String down, String rate) {
		AlertPriceSetting setting = new AlertPriceSetting();
		setting.setKey(ex);
		setting.setCode(code);
		setting.setName(exName + "-" + name);
		setting.setDf(df);
		setting.setAlertAbove(up);
		setting.setAlertAboveState(!"0".equals(up));
		setting.setAlertBelow(down);
		setting.setAlertBelowState(!"0".equals(down));
		setting.setAlertChange100(rate);
		setting.setAlertChange100State(!"0".equals(rate));
		alertDb.open();
		if (alertDb.exists(code)) {
			alertDb.update(code, setting);
		} else {
			alertDb.insert(setting);
		}
		alertDb.close();
		// AlertPriceS reads the table once, on create.
		stopService(new Intent(this, AlertPriceS.class));
		startService(new Intent(this, AlertPriceS.class));
	}
}
