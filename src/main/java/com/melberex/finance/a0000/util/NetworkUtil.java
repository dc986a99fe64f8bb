package com.melberex.finance.a0000.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;

import java.io.InputStream;

public class NetworkUtil {

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * GETs the URL (through HttpUtil, so through MarketConfig.resolve) and returns the body as
	 * UTF-8 text; null when the status is not 200.
	 */
	public static String getContent(String url) throws Exception {
		InputStream inputStream = HttpUtil.openStream(url);
		if (inputStream == null) {
			return null;
		}
		return new String(HttpUtil.readAllBytes(inputStream), "UTF-8");
	}

	/** Bytes free on the storage that holds the app's data. */
	public static long getAvailableStorage() {
		StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
		return statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
	}
}
