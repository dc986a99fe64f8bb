/*
 * Loads the app's package and application info when constructed and exposes manifest meta-data and
 * version details. The version and package fields are static, so each new instance overwrites the
 * values that all instances return.
 */
package com.melberex.finance.a0000.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageInfoHelper {
	private PackageManager packageManager;
	private PackageInfo packageInfo;
	private ApplicationInfo appInfo;
	private static int versionCode;
	private static String versionName;
	private static String packageName;

	public PackageInfoHelper(Context context) {
		try {
			packageManager = context.getPackageManager();
			packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
			appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		versionCode = packageInfo.versionCode;
		versionName = packageInfo.versionName;
		packageName = context.getPackageName();
	}

	/**
	 * The unchecked cast takes its type from the caller, so getMetaString throws
	 * ClassCastException if the entry is not a string; a missing entry returns null.
	 */
	@SuppressWarnings("unchecked")
    private <T> T getMetaData(String name) {
		return (T) appInfo.metaData.get(name);
	}

	public String getMetaString(String name) {
		return getMetaData(name);
	}

	public int getVersionCode() {
		return versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public String getPackageName() {
		return packageName;
	}
}
