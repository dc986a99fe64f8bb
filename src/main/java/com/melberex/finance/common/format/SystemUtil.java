/*
 * Copies text to the system clipboard and checks whether the app may post notifications.
 */
package com.melberex.finance.common.format;

import android.app.AppOpsManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class SystemUtil {

	public static void copyToClipboard(Context context, String data) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("text", data));
	}

	/**
	 * 推送通知权限状态[支持android 4.3及以上]
	 *
	 * @param context
	 * @return true表示允许通知,反之为非.Android 4.3以下默认返回true
	 */
	public static boolean isNotificationEnabled(Context context) {
		// From API 18 the checkOpNoThrow method and the OP_POST_NOTIFICATION constant are found by
		// name through reflection and invoked with the app's uid and package name.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
			ApplicationInfo appInfo = context.getApplicationInfo();
			String pkg = context.getApplicationContext().getPackageName();
			int uid = appInfo.uid;
			Class appOpsClass = null;
			try {
				appOpsClass = Class.forName(AppOpsManager.class.getName());
				Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE,
						String.class);
				Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");
				// The field is static, so the argument to get is ignored; the constant's int value
				// is the operation code passed to checkOpNoThrow.
				int value = (Integer) opPostNotificationValue.get(Integer.class);
				// Only MODE_ALLOWED counts as enabled; any reflection failure is printed and
				// reported as false.
				return ((Integer) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		} else {
			return true;
		}
	}

}
