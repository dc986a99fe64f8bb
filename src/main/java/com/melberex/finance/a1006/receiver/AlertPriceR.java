/*
 * Turns a price-alert broadcast into a user-visible alert and a saved record. The "alerttype"
 * extra (0 high, 1 low, 2 reach) picks the label in the message and which threshold of the
 * AlertPriceSetting is cleared and written back through AlertPriceDao. A notification is then
 * posted whose tap and first action open PriceFA with the quote snapshot from the "priceData"
 * extra, and whose second action opens MessageBoxA. The same title, content and time are stored
 * through AlertMsgDao, and finally AlertPriceS is stopped and started again.
 */
package com.melberex.finance.a1006.receiver;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.melberex.finance.R;
import com.melberex.finance.a0000.util.RequestSigner;
import com.melberex.finance.alert.data.AlertMsg;
import com.melberex.finance.alert.data.AlertPriceSetting;
import com.melberex.finance.alert.data.PriceData;
import com.melberex.finance.a1006.db.AlertMsgDao;
import com.melberex.finance.a1006.db.AlertPriceDao;
import com.melberex.finance.a1006.services.AlertPriceS;
import com.melberex.finance.a1006.ui.MessageBoxA;
import com.melberex.finance.a1006.ui.PriceFA;

import java.text.DecimalFormat;

/**
 * 推送消息接收器
 */
public class AlertPriceR extends BroadcastReceiver {
	/**
	 * Shared, public formatter for the percentage change; for example 2.5 becomes "2.50" and 1.234
	 * becomes "1.23".
	 */
	public static final DecimalFormat priceFormat = new DecimalFormat("0.00");// 默认两位小数

	/**
	 * Indexed directly by the "alerttype" extra, so that extra must be 0, 1 or 2, matching the
	 * branches below.
	 */
	private String[] alertTypeNames = { "高于", "低于", "达到" };
	private AlertPriceDao alertDb;
	private AlertMsgDao recordStore;

	@SuppressLint("ServiceCast")
	@Override
	public void onReceive(Context context, Intent intent) {
		// Both DAOs are rebuilt from the incoming context on every broadcast; the fields hold
		// nothing between broadcasts.
		alertDb = new AlertPriceDao(context);
		recordStore = new AlertMsgDao(context);

		// A missing extra defaults to 0 and is handled as a high-price alert.
		int alertResult = intent.getIntExtra("alerttype", 0);
		String last = intent.getStringExtra("last");
		String chang100 = intent.getStringExtra("chang100");
		String alertPrice = intent.getStringExtra("alertprice");
		String alertTimeStr = intent.getStringExtra("time");
		AlertPriceSetting apset = (AlertPriceSetting) intent
				.getSerializableExtra("alertPrice");

		PriceData priceData = (PriceData) intent
				.getSerializableExtra("priceData");

		// Formatted once and reused for the notification text and the stored record, so both show
		// the same time.
		String formatAlertTime = RequestSigner.formatTime(alertTimeStr);
		// "chang100" must parse as a double; for example "1.5" yields "涨跌幅1.50%," followed by the
		// label and the alert price.
		String msgContent = "涨跌幅" + priceFormat.format(Double.parseDouble(chang100))+ "%," + alertTypeNames[alertResult] + "设置的" + alertPrice + ",时间:"
				+ formatAlertTime;
		String msgTitle = "[" + apset.getName() + "],最新" + last;

		// Only the triggered threshold is reset to "0" and disabled; the other two alerts of the
		// same setting keep their values when the setting is written back.
		if (alertResult == 0) { // 高于价
			apset.setHighPrice("0");
			apset.setHighAlert(false);
		} else if (alertResult == 1) { // 低于价
			apset.setLowPrice("0");
			apset.setLowAlert(false);
		} else if (alertResult == 2) { // 达到价
			apset.setReachPrice("0");
			apset.setReachAlert(false);
		}
		alertDb.open();
		// The row is located by the setting's code, so the update affects whichever stored setting
		// has that code.
		alertDb.update(apset.getCode(), apset); // 更新数据库
		alertDb.close();

		// The id is later parsed with Integer.valueOf as both the PendingIntent request code and
		// the notification id, so it must be a decimal string within int range.
		String infoId = RequestSigner.createId("" + System.currentTimeMillis()); // 基于时间戳来生成一个唯一变化的id

		Intent go2hqI = new Intent(context, PriceFA.class);
		go2hqI.putExtra("flag", "hq");
		go2hqI.putExtra("code", apset.getCode()); // 代码
		go2hqI.putExtra("name", apset.getName()); // 名
		go2hqI.putExtra("selected", apset.getExchange());
		go2hqI.putExtra("ex", apset.getExchange());
		go2hqI.putExtra("decimal", apset.getDecimal());
		go2hqI.putExtra("come4", "notification");

		// These extras copy the quote snapshot carried in "priceData" onto the intent that PriceFA
		// is opened with.
		go2hqI.putExtra("lastclose", priceData.getLastClose()); // 昨收价
		go2hqI.putExtra("p_start", priceData.getPStart());
		go2hqI.putExtra("p_middle", priceData.getPMiddle());
		go2hqI.putExtra("p_end", priceData.getPEnd());
		go2hqI.putExtra("p_draw", priceData.getPDraw());
		go2hqI.putExtra("last", priceData.getLast());
		go2hqI.putExtra("open", priceData.getOpen());
		go2hqI.putExtra("high", priceData.getHigh());
		go2hqI.putExtra("low", priceData.getLow());
		go2hqI.putExtra("updown", priceData.getUpDown());
		go2hqI.putExtra("updownrate", priceData.getUpDownRate());
		go2hqI.putExtra("time", priceData.getTime());

		// With CLEAR_TOP and SINGLE_TOP, an existing PriceFA at the top of the task receives the
		// intent instead of a new instance being stacked.
		go2hqI.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// A per-alert request code with FLAG_CANCEL_CURRENT gives each notification its own
		// PendingIntent, so an older notification keeps its own extras instead of sharing the
		// newest ones.
		PendingIntent go2hqPI = PendingIntent.getActivity(context,
				Integer.valueOf(infoId), go2hqI,
				PendingIntent.FLAG_CANCEL_CURRENT);

		Intent notifyI = new Intent(context, MessageBoxA.class);
		notifyI.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 with no flags makes every notification share one PendingIntent; this
		// intent carries no extras.
		PendingIntent notifyPI = PendingIntent.getActivity(context, 0,
				notifyI, 0);

		// The content tap and the first action both use go2hqPI, so both open the same quote
		// screen.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context).setSmallIcon(R.drawable.ht_default_notify)
				.setContentText(msgContent) // 摘要
				.setTicker(msgContent) // 提示语
				.setAutoCancel(true) // 设置这个标志当用户单击面板就可以让通知将自动取消
				.setContentTitle(msgTitle) // 标题
				.setStyle(new NotificationCompat.BigTextStyle().bigText(msgContent)) // 手机长摘要
				.setContentIntent(go2hqPI) // 意图
				.setDefaults(Notification.DEFAULT_ALL)// 设置默认，下面还会附加自定义效果
				.addAction(R.drawable.ic_notify_hangqing,
						context.getString(R.string.home_btn_hq), go2hqPI)
				// 行情
				.addAction(R.drawable.homeimg_13,
						context.getString(R.string.home_btn_pricealert),
						notifyPI); // 报警

		Notification notification = builder.build();
		// Set after build() so the custom blue blink replaces the default light from DEFAULT_ALL.
		notification.defaults &= ~Notification.DEFAULT_LIGHTS;
		// The LED fields only take effect together with FLAG_SHOW_LIGHTS below; the LED blinks 300
		// ms on and 1000 ms off.
		notification.ledARGB = Color.BLUE;
		notification.ledOnMS = 300;
		notification.ledOffMS = 1000;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;

		NotificationManagerCompat notificationManager = NotificationManagerCompat
				.from(context);
		// Using the per-alert id keeps each alert as a separate notification rather than replacing
		// the previous one.
		notificationManager.notify(Integer.valueOf(infoId), notification);
		/**
		 * 消息存储
		 */
		recordStore.open(); // 打开recordStore并进行写操作
		AlertMsg amsg = new AlertMsg();
		amsg.setTitle(msgTitle);
		amsg.setContent(msgContent);
		amsg.setTime(formatAlertTime);
		// The type is stored as the text "0", "1" or "2", the same code that chose the message
		// label.
		amsg.setType(alertResult + "");
		recordStore.insert(amsg);
		recordStore.close();

		/**
		 * 推送消息时需要把服务重启一下
		 */
		restartService(context);
	}

	/**
	 * Calling stopService before startService makes the service go through startup again instead
	 * of only receiving another start command, as long as nothing is bound to it.
	 */
	private void restartService(Context context) {
		Intent alertService = new Intent(context, AlertPriceS.class);
		context.stopService(alertService); // 停止
		context.startService(new Intent(context, AlertPriceS.class)); // 重启
	}
}
