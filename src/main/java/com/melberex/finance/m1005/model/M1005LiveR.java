/*
 * Turns a pushed flash-news payload into a system notification. The raw string arrives in the
 * "onUDP_push" extra, is parsed into a FreshNews, and its id, title and time are packed as
 * one-element lists into an intent for NewsDetailViewFA. That intent is wrapped in a
 * PendingIntent, which a notification then carries. If the payload is not parsed, nothing is
 * shown.
 */
package com.melberex.finance.m1005.model;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;

import com.melberex.finance.R;
import com.melberex.finance.a0000.util.FreshNewsParser;
import com.melberex.finance.m1010.ui.NewsDetailViewFA;
import com.melberex.finance.mxxxx.util.ThemeUtil;

import java.util.ArrayList;

//实时直播广播接收
public class M1005LiveR extends BroadcastReceiver {

	@SuppressLint("ServiceCast")
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// getStringExtra returns null when the extra is absent, and the trim below then throws, so
		// the broadcast must carry "onUDP_push".
		String onUDP_push = intent.getStringExtra("onUDP_push");
		
		FreshNews newsContent = null;
		// Parsing is tried only when the trimmed payload contains both "{" and "}"; otherwise
		// newsContent stays null and nothing is posted.
		if (onUDP_push.trim().indexOf("{") >= 0 && onUDP_push.trim().indexOf("}") >= 0) {
			FreshNewsParser parser = new FreshNewsParser();
			try {
				newsContent = parser.parse(onUDP_push.trim());
			} catch (Exception e) {
			}
		}
		if (newsContent == null) {
			return;
		}
		
		// Each list holds a single entry, so the detail screen receives a one-item list. images
		// gets an empty string so that all five lists stay the same length and index 0 is valid in
		// each.
		ArrayList<String> ids = new ArrayList<String>();
		ids.add(newsContent.getNewsId());
		ArrayList<String> titles = new ArrayList<String>();
		titles.add(newsContent.getNewsTitle());
		ArrayList<String> times = new ArrayList<String>();
		times.add(newsContent.getPublishTime());
		ArrayList<String> images = new ArrayList<String>();
		images.add("");
		ArrayList<String> colums = new ArrayList<String>();
		colums.add("NEWS_KUAI_XUN");
		
		Intent detailIntent = new Intent(context, NewsDetailViewFA.class);
		// list<string> ids
		detailIntent.putStringArrayListExtra("newsData_ids", ids);
		detailIntent.putStringArrayListExtra("newsData_titles", titles);
		detailIntent.putStringArrayListExtra("newsData_times", times);
		detailIntent.putStringArrayListExtra("newsData_images", images);
		detailIntent.putStringArrayListExtra("newsData_columns", colums);
		// string 第几个
		detailIntent.putExtra("news_position", "0");
		detailIntent.putExtra("oid", "1");
		// 复用栈顶已有的实例，并清除其上面的Activity
		detailIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// 启动一个新的Activity (immutable, which Android 12 and later require to be stated)
		PendingIntent pi = PendingIntent.getActivity(context, 131618, detailIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		// Built here and posted below, under the id clearLiveNotify cancels, so the newest item
		// replaces the last one.
		Notification notification = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ht_default_notify).setTicker(newsContent.getNewsTitle())
				.setContentTitle(context.getResources().getString(R.string.app_name) + "-快讯直播")
				.setContentText(newsContent.getNewsTitle()).setContentIntent(pi)
				.setAutoCancel(true).setLights(Color.BLUE, 300, 2000)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(newsContent.getNewsTitle()))
				.setAutoCancel(true).build();
		
		ThemeUtil.clearLiveNotify(context);
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(131618, notification);
    }

}
