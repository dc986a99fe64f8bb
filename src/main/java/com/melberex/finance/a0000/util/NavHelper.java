/*
 * Starts the app's screens and external apps through intents, records analytics events with
 * MobclickAgent before some launches, and binds advertisement buttons and images to entries in a
 * shared preferences file. An ad for a key is shown only when the stored value under "keyADVERT_"
 * plus the key equals "ADVERT_" plus the key; its URL, title and image URL come from sibling
 * entries, and a click reports the event "ADVERT_" plus the key and opens the URL with
 * WebViewLauncher. Launch failures become toasts only in openUrl, rateApp and dial.
 */
package com.melberex.finance.a0000.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.melberex.finance.R;
import com.melberex.finance.a1005.ui.RssNewsA;
import com.melberex.finance.m1010.ui.NewsDetailViewFA;
import com.melberex.finance.share.ShareHelper;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;

public class NavHelper {

	/**
	 * 展示新闻详情页面
	 */
	public static void openNewsDetail(Context context, String newsId, String title, String time, String imageUrl,
									  String oid, String nc) {
		// The detail screen takes parallel lists, so a single article is wrapped as one-element
		// lists; for example newsId "42" becomes newsData_ids ["42"], and news_position "0"
		// selects that only entry.
		ArrayList<String> data_id = new ArrayList<String>(); // 新闻数据源ID集合
		ArrayList<String> data_title = new ArrayList<String>(); // 新闻数据源标题集合
		ArrayList<String> data_time = new ArrayList<String>(); // 新闻数据源时间集合
		ArrayList<String> data_image = new ArrayList<String>(); // 新闻数据源图片集合
		ArrayList<String> data_column = new ArrayList<String>(); // 新闻数据源栏目集合
		data_id.add(newsId);
		data_title.add(title);
		data_time.add(time);
		data_image.add(imageUrl);
		// The column is the same fixed value for every call, whatever list the article came from.
		data_column.add("NEWS_TOU_TIAO");
		Intent intent = new Intent(context, NewsDetailViewFA.class);
		intent.putStringArrayListExtra("newsData_ids", data_id); // 新闻数据源ID集合
		intent.putStringArrayListExtra("newsData_titles", data_title); // 新闻数据源标题集合
		intent.putStringArrayListExtra("newsData_times", data_time); // 新闻数据源时间集合
		intent.putStringArrayListExtra("newsData_images", data_image); // 新闻数据源图片集合
		intent.putStringArrayListExtra("newsData_columns", data_column); // 新闻数据源栏目集合
		intent.putExtra("news_position", "0"); // 首次装载的新闻位置
		intent.putExtra("come4", "home2015");

		intent.putExtra("oid", oid);
		intent.putExtra("nc", nc);

		context.startActivity(intent);
	}

	/**
	 * "oid" is always "1".
	 */
	public static void openRssNews(Context context, String excode, String code, String nc, String name) {
		Intent bIntent = new Intent(context, RssNewsA.class);
		bIntent.putExtra("oid", "1");
		bIntent.putExtra("excode", excode);
		bIntent.putExtra("code", code);
		bIntent.putExtra("nc", nc);
		bIntent.putExtra("name", name);
		context.startActivity(bIntent);
	}

	public static void openNewsColumn(Context context, String oid, String cid, String cname) {
		// Unlike openRssNews, no excode or code extras are set, and the column id goes under
		// "cid".
		Intent bIntent = new Intent(context, RssNewsA.class);
		bIntent.putExtra("oid", oid);
		bIntent.putExtra("cid", cid);
		bIntent.putExtra("name", cname);
		context.startActivity(bIntent);
	}

	public static void trackAndStart(Context context, String label, Class activityClass) {
		// The event name gets an "M_" prefix, so label "SETTINGS" records "M_SETTINGS";
		// trackAndOpenWeb records its label unchanged.
		MobclickAgent.onEvent(context, "M_" + label);
		context.startActivity(new Intent(context, activityClass));
	}

	/**
	 * 展示应用activity
	 */
	public static void startWithExtras(Context context, Bundle data, Class cls) {
		Intent intent = new Intent(context, cls);
		// A null bundle is allowed and simply adds no extras.
		if (data != null) {
			intent.putExtras(data);
		}
		context.startActivity(intent);
	}

	public static void startActivity(Context context, Class activityClass) {
		context.startActivity(new Intent(context, activityClass));
	}

	public static void trackAndOpenWeb(Context context, String label, String title, String url) {
		MobclickAgent.onEvent(context, label);
		new WebViewLauncher().open(context, url, title);
	}

	public static void openNewsColumnByName(Context context, String title, String url) {
		// Records no analytics event; WebViewLauncher.open takes the URL before the title, the
		// reverse of this method's parameters.
		new WebViewLauncher().open(context, url, title);
	}

	/**
	 * With no handler for the URL, a toast is shown instead of starting an activity.
	 */
	public static void openUrl(Context context, String url) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException err) {
			Toast.makeText(context, "抱歉，设备上没有找到可以打开链接的软件", Toast.LENGTH_SHORT).show();
		}
	}

	public static void rateApp(Context context) {
		// The event is recorded before the launch, so it counts even when no store app is
		// installed and the toast is shown.
		MobclickAgent.onEvent(context, "M_SCORE");
		Intent in = new Intent(Intent.ACTION_VIEW);
		Uri url = Uri.parse("market://details?id=com.melberex.finance");
		in.setData(url);
		try {
			context.startActivity(in);
		} catch (Exception catchErr) {
			Toast.makeText(context, "抱歉，设备上没有找到可以打分的软件", Toast.LENGTH_SHORT).show();
		}
	}

	public static void shareApp(Context context) {
		MobclickAgent.onEvent(context, "M_SHARE");
		// The target URL is set on the helper before its dialog is shown.
		ShareHelper mShareHelper = new ShareHelper(context, 10003,
				"星河资讯 - 找人才 找渠道 招会员 选平台 尽在星河资讯APP", true);
		mShareHelper.setTargetUrl("http://www.finance-app.example/app/index.html");
		mShareHelper.showShareDialog();
	}

	/**
	 * 广告位
	 *
	 * @param btn
	 */
	public static void setupAdButton(final Context context, final Button btn, final String key) {
		if (null != btn) {
			// Hidden first so a button whose ad entry is absent or does not match stays hidden; a
			// null button makes the whole call a no-op.
			btn.setVisibility(View.GONE);

			SharedPreferences prefs = context.getSharedPreferences("com.melberex.finance.ad",
					Context.MODE_MULTI_PROCESS);
			if (("ADVERT_" + key).equals(prefs.getString("keyADVERT_" + key, "")))
			{
				btn.setVisibility(View.VISIBLE);

				// A missing URL becomes the empty string and a missing title falls back to the
				// default label, so a matching key entry alone is enough to show the button.
				final String caseUrl = prefs.getString("urlADVERT_" + key, "");
				final String caseTitle = prefs.getString("titleADVERT_" + key, "广告位");
				btn.setText(caseTitle);
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						NavHelper.trackAndOpenWeb(context, "ADVERT_" + key, caseTitle, caseUrl);
					}
				});
			}
		}
	}

	/**
	 * 广告位
	 */
	public static void bindAdButtonFromActivity(final Context context, final String key) {
		// The context must be an Activity whose current layout contains R.id.openAD, because the
		// cast and the lookup assume both.
		Button btn = (Button) (((Activity) context).findViewById(R.id.openAD));
		btn.setVisibility(View.GONE);

		SharedPreferences prefs = context.getSharedPreferences("com.melberex.finance.ad", Context.MODE_MULTI_PROCESS);
		if (("ADVERT_" + key).equals(prefs.getString("keyADVERT_" + key, ""))) {
			btn.setVisibility(View.VISIBLE);

			final String caseUrl = prefs.getString("urlADVERT_" + key, "");
			final String caseTitle = prefs.getString("titleADVERT_" + key, "广告位");
			btn.setText(caseTitle);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					NavHelper.trackAndOpenWeb(context, "ADVERT_" + key, caseTitle, caseUrl);
				}
			});
		}
	}

	public static void bindAdButton(final Context context, View view, final String key) {
		// Same rules as setupAdButton, but the button is looked up inside the given view, which
		// must contain R.id.openAD.
		Button btn = (Button) view.findViewById(R.id.openAD);
		btn.setVisibility(View.GONE);

		SharedPreferences prefs = context.getSharedPreferences("com.melberex.finance.ad", Context.MODE_MULTI_PROCESS);
		if (("ADVERT_" + key).equals(prefs.getString("keyADVERT_" + key, ""))) {
			btn.setVisibility(View.VISIBLE);

			final String caseUrl = prefs.getString("urlADVERT_" + key, "");
			final String caseTitle = prefs.getString("titleADVERT_" + key, "广告位");
			btn.setText(caseTitle);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					NavHelper.trackAndOpenWeb(context, "ADVERT_" + key, caseTitle, caseUrl);
				}
			});
		}
	}

	/**
	 * 图片广告位
	 */
	public static void bindAdImage(final Context context, View view, final String key) {
		ImageView btn = (ImageView) view.findViewById(R.id.openImgAD);
		btn.setVisibility(View.GONE);

		SharedPreferences prefs = context.getSharedPreferences("com.melberex.finance.ad", Context.MODE_MULTI_PROCESS);
		if (("ADVERT_" + key).equals(prefs.getString("keyADVERT_" + key, ""))) {
			btn.setVisibility(View.VISIBLE);
			btn.setFocusable(true);

			final String caseUrl = prefs.getString("urlADVERT_" + key, "");
			final String imageUrl = prefs.getString("image_urlADVERT_" + key, "");
			final String caseTitle = prefs.getString("titleADVERT_" + key, "广告位");

			// Glide loads the stored image URL into the view; with no image entry the empty string
			// is passed, while the view is still shown and clickable.
			Glide.with(context).load(imageUrl).into(btn);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					NavHelper.trackAndOpenWeb(context, "ADVERT_" + key, caseTitle, caseUrl);
				}
			});
		}
	}

	/**
	 * 图片广告位
	 */
	public static void bindAdImageWithSuffix(final Context context, View view, final String key, final String suffix) {
		ImageView btn = (ImageView) view.findViewById(R.id.openImgAD);
		btn.setVisibility(View.GONE);

		SharedPreferences prefs = context.getSharedPreferences("com.melberex.finance.ad", Context.MODE_MULTI_PROCESS);
		// The suffix joins the key in every lookup and in the click event; for key "HOME" and
		// suffix "_2" the check compares the value under "keyADVERT_HOME_2" with "ADVERT_HOME_2".
		if (("ADVERT_" + key + suffix).equals(prefs.getString("keyADVERT_" + key + suffix, ""))) {
			btn.setVisibility(View.VISIBLE);
			btn.setFocusable(true);

			final String caseUrl = prefs.getString("urlADVERT_" + key + suffix, "");
			final String imageUrl = prefs.getString("image_urlADVERT_" + key + suffix, "");
			final String caseTitle = prefs.getString("titleADVERT_" + key + suffix, "广告位");

			Glide.with(context).load(imageUrl).into(btn);

			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					NavHelper.trackAndOpenWeb(context, "ADVERT_" + key + suffix, caseTitle, caseUrl);
				}
			});
		}
	}

	public static void dial(Context context, String telNumber) {
		// ACTION_DIAL opens the dialer with the number filled in and does not place the call
		// itself.
		Intent intent = new Intent(Intent.ACTION_DIAL);
		Uri data = Uri.parse("tel:" + telNumber);
		intent.setData(data);
		try {
			context.startActivity(intent);
		} catch (Exception err) {
			Toast.makeText(context.getApplicationContext(), "(｡•ˇ‸ˇ•｡) 您的设备貌似不能打电话...",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 清理缓存
	 *
	 * @param context
	 */
	public static void clearCache(Context context) {
		// Only direct children of the cache directory are deleted; File.delete fails on a
		// non-empty subdirectory, so nested directories and their contents remain.
		deleteFiles(context.getCacheDir());
	}

	private static void deleteFiles(File f) {
		if (null != f && f.exists() && f.isDirectory()) {
			File[] files = f.listFiles();
			for (File file : files) {
				file.delete();
			}
		}
	}
}
