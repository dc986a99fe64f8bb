/*
 * Runs as a sticky background service that loads the saved price alerts once and then repeatedly
 * hands them to ChargeAlertPriceIS for checking. onCreate reads the database on a new thread and
 * then starts a Timer whose task only posts a message. The Handler is built on the main thread, so
 * its handler code runs there. It puts the list into the checker's intent and starts the checker,
 * or stops this service when the list is empty. onDestroy cancels the timer and nulls the shared
 * fields.
 */
package com.melberex.finance.a1006.services;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.melberex.finance.alert.data.AlertPriceSetting;
import com.melberex.finance.a1006.db.AlertPriceDao;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class AlertPriceS extends Service {

	private Timer timer;
	private TimerTask refreshTask;
	private AlertPriceDao alertDb;
	private ArrayList<AlertPriceSetting> alertList;
	private Intent alertIntent;
	private Bundle alertBundle;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		new Thread() {
			@Override
			public void run() {
				super.run();
				alertIntent = new Intent(AlertPriceS.this,
						ChargeAlertPriceIS.class);
				alertBundle = new Bundle();
				alertDb = new AlertPriceDao(getApplicationContext());
				alertList = alertDb.findAll();
				alertDb.close();
				alertDb = null;
				refreshTask = new RefreshTask();
				timer = new Timer();
				// A delay of 0 runs the first check at once, and the period of 20 * 1000 ms
				// repeats it every 20 seconds.
				timer.schedule(refreshTask, 0, 20 * 1000);
			}
		}.start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (refreshTask != null) {
			refreshTask.cancel();
		}
		if (timer != null) {
			timer.cancel();
		}
		timer = null;
		refreshTask = null;
		alertDb = null;
		alertList = null;
		alertIntent = null;
		alertBundle = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// 服务被系统杀掉后会重新启动
		return START_STICKY;
	}

	/**
	 * 每隔时间段执行一次
	 * 
	 */
	class RefreshTask extends TimerTask {
		@Override
		public void run() {
			refreshHandler.sendEmptyMessage(927);

		}
	}

	/**
	 * 启动价格检查的Handler
	 */
	private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 更新数据
			case 927:
				// These fields are nulled in onDestroy, so a message still queued after the
				// service is destroyed ends here without starting anything.
				if (alertBundle == null || alertIntent == null) {
					break;
				}
				alertBundle.putSerializable("list", alertList);
				alertIntent.putExtras(alertBundle);
				if (alertList != null && alertList.size() <= 0) {
					stopSelf();
				} else {
					startService(alertIntent);
				}
				break;
			}
		}
	};
}
