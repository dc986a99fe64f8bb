/*
 * Reads a named entry from the app manifest's meta-data and, as a side effect of the same lookup,
 * caches the version code, version name and package name in static fields. The instance getters
 * return those statics, so they hold zero or null until a getMetaString call has succeeded in this
 * process.
 */
package com.melberex.finance.a0000.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppMetaInfo {
    private static int versionCode;
    private static String versionName;
    private static String packageName;

    private static Object getMetaData(Context context, String name) {
        Object data = null;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            data = appInfo.metaData.get(name);
            versionCode = packageInfo.versionCode;
            versionName = packageInfo.versionName;
            packageName = context.getPackageName();
        } catch (PackageManager.NameNotFoundException e) {
            data = null;
        }

        return data;
    }

    public static String getMetaString(Context context, String name) {
        // The cast requires the meta-data entry to be a string value; a null result from a failed
        // lookup passes through as null.
        return (String) getMetaData(context, name);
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
