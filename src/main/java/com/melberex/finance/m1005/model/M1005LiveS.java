/*
 * A background service that opens a UDP client when it is created and closes it when destroyed.
 * Each string the client delivers reaches onResult through the StringCallback interface. It is
 * rebroadcast under the "liveudp" action with the "onUDP_push" extra, but only if it parses into a
 * FreshNews. START_STICKY asks the system to restart the service after it is killed.
 */
package com.melberex.finance.m1005.model;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.melberex.finance.MyApplication;
import com.melberex.finance.common.callback.StringCallback;
import com.melberex.finance.a0000.util.FreshNewsParser;
import com.melberex.finance.m1005.net.LiveServiceHelper;
import com.melberex.finance.m1005.udp.UdpClient;

public class M1005LiveS extends Service implements StringCallback {

	private UdpClient udpClient;

	private StringCallback listener;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		MyApplication.tracker.log("--onCreate->");
		listener = this;
		// The service passes itself as the result callback, so every UDP string comes back through
		// onResult.
		udpClient = new UdpClient(null, listener, null, null);

		// The helper is initialised before connect, so it is ready before any data can arrive.
		LiveServiceHelper.init();
		udpClient.connect();// 打开udp 连接
	}

	@Override
	public void onDestroy() {
		udpClient.disconnect();
		MyApplication.tracker.log("--onDestroy");
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		return START_STICKY;//被系统关闭会重新运行
	}

	@Override
	public void onResult(String result) {
		// The result is trimmed before use, so a null result would throw here.
		sendLiveBroadcast(result.trim());
	}

	private void sendLiveBroadcast(String result) {
		Intent intent = new Intent();// 创建Intent对象
		intent.setAction("com.melberex.finance.broadcastreceiver.liveudp");
		intent.putExtra("onUDP_push", result);

		FreshNews newsContent = null;
		// Parsing here only decides whether to send the broadcast. The parsed object is discarded,
		// and the raw trimmed string is what receivers get and must parse again.
		if (result.trim().indexOf("{") >= 0 && result.trim().indexOf("}") >= 0) {
			FreshNewsParser parser = new FreshNewsParser();
			try {
				newsContent = parser.parse(result.trim());
			} catch (Exception e) {
				MyApplication.tracker.log("onUDP_push 解析异常");
			}
		}
		if (newsContent != null) {
			MyApplication.tracker.log("sendBroadcast 222");
			sendBroadcast(intent);
		}
	}

}
