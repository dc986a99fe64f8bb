/*
 * Sends one logout request with the market, user and token from the intent; the answer, or null on
 * failure, is ignored.
 */
package com.melberex.finance.trading.tservice;

import android.app.IntentService;
import android.content.Intent;

import com.melberex.finance.trading.errors.TradingClient;

/**
 * 退出交易登录 (TMainA 两秒内两次返回时启动)。
 */
public class TLogoutIS extends IntentService {

	public TLogoutIS() {
		super("TLogoutIS");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		new TradingClient(this, intent.getStringExtra("marketcode")).logout(intent.getStringExtra("username"),
				intent.getStringExtra("token"));
	}
}
