/*
 * Statement screen with the same bound views and rows as the About screen, minus the
 * version-update flow. It fills fixed app text and routes taps to the feature intro, the
 * disclaimer page and external sites. It also counts taps for a hidden debug toast and reports
 * page sessions to the analytics SDK.
 */
package com.melberex.finance.m1011.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.melberex.finance.R;
import com.melberex.finance.core.ui.BaseActivity;
import com.melberex.finance.a0000.util.ActivityHelper;
import com.melberex.finance.a0000.util.AppMetaInfo;
import com.melberex.finance.a0000.util.NavHelper;
import com.melberex.finance.alert.data.MarketConfig;
import com.umeng.analytics.MobclickAgent;

/**
 * 关于
 *
 */
public class ShenMingA extends BaseActivity {

	/**
	 * ShenMingA$$ViewInjector fills these during ButterKnife.inject, so they must not be private.
	 */
	@InjectView(R.id.tv_copyrights)
	TextView tv_copyrights;
	@InjectView(R.id.app_info1)
	TextView tv_htURL1;
	@InjectView(R.id.app_info2)
	TextView tv_htURL2;
	@InjectView(R.id.app_version)
	TextView appVersion;

	/**
	 * Never reset, so only the tenth tap on the hidden debug view shows the toast.
	 */
	private int tapCount;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m1011_shenming_a);
		// Runs after setContentView so the required views exist, and before showAppInfo, which
		// writes to them.
		ButterKnife.inject(this);
		ActivityHelper.initActivity(this);
		showAppInfo();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Dispatches by view id; any other id does nothing.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.about_new:// 版本新功能介绍
			NavHelper.startActivity(getContext2(), FunctionIntroFA.class);
			break;
		case R.id.about_shengming:// 免责声明
			NavHelper.trackAndOpenWeb(getContext2(), "ABOUT_STATEMENT", "声明条款",
					"http://data.example/static/disclaimer/finance.html");
			break;
		case R.id.secret:
			showDebugInfo();
			break;
		case R.id.app_info1:
			NavHelper.openUrl(getContext2(), "http://www.quotes.example");
			break;
		case R.id.app_info2:
			NavHelper.openUrl(getContext2(), "http://www.news.example");
			break;
		default:
			break;
		}
	}

	/** 显示应用信息 */
	private void showAppInfo() {
		// Fixed strings; the version shown is not read from the package.
		tv_copyrights.setText("Copyright©2015 Example Inc.All Rights Reserved.");
		tv_htURL1.setText("示例行情网 QUOTES.example");
		tv_htURL2.setText("示例资讯网 NEWS.example");
		// 显示版本号
		appVersion.setText("V1.1.0");
	}

	private void showDebugInfo() {
		tapCount++;
		// Equality means later taps show nothing more.
		if (tapCount == 10) {
			AppMetaInfo appMetaInfo = new AppMetaInfo();

			String youmengKey = AppMetaInfo.getMetaString(getApplicationContext(), "UMENG_APPKEY");
			String youmengSecret = AppMetaInfo.getMetaString(getApplicationContext(), "UMENG_MESSAGE_SECRET");

			int versionCode = appMetaInfo.getVersionCode();
			String packageName = appMetaInfo.getPackageName();
			String versionName = appMetaInfo.getVersionName();
			// Builds the same debug message as the About screen: package, version name, version
			// name without dots, version code, platform and manifest metadata, shown as a long
			// toast.
			String str = "包名：" + packageName + "\n" + "token：" + MarketConfig.getAppSecret("") + "\n" + "s：YOUR_SECRET_KEY" + "\n" + "版本号："
					+ versionName + "\n" + "升级版本号：" + versionName.replace(".", "") + "\n" + "版本code：" + versionCode + "\n" + "平台：android" + "\n"
					+ "友盟key：" + youmengKey + "\n" + "友盟secret：" + youmengSecret;
			Toast.makeText(getApplicationContext(), str, Toast.LENGTH_LONG).show();
		}

	}

}
