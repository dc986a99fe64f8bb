/*
 * Sends one heartbeat with the market, user and token taken from the intent, and stores nothing.
 */
package com.melberex.finance.trading.tservice;

import android.app.IntentService;
import android.content.Intent;

import com.melberex.finance.trading.errors.TradingClient;

/**
 * 心跳: TMainA 每 7 秒启动一次。服务器答复会话已结束 (登录过期、未登录或 token 错误) 时, 广播
 * ".tmainclose" 关闭交易界面 (TMainA、TPlaceOrderA、TCloseOrderA), 回到其下的登录界面。
 */
public class THeartBeatIS extends IntentService {

	public THeartBeatIS() {
		super("THeartBeatIS");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String result = new TradingClient(this, intent.getStringExtra("marketcode"))
				.heartBeat(intent.getStringExtra("username"), intent.getStringExtra("token"));
		// Any other answer, including "OK" and the null of a network failure, leaves the screens
		// open.
		if ("-1019".equals(result) || "-1020".equals(result) || "-1022".equals(result)) {
			sendBroadcast(new Intent("android.intent.action.fx678trading.tmainclose"));
		}
	}
}
