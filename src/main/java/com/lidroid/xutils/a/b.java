/*
 * Builds a log tag from a stack trace element and sends error messages either to the pluggable
 * handler h or to Android's Log.e, only while the static flag c_3 is true.
 */
package com.lidroid.xutils.a;

import android.text.TextUtils;
import android.util.Log;

public class b {
    public static a_2 h;
    public static String a = "";

    public static boolean b = true;
    public static boolean c_3 = true;
    public static boolean d = true;
    public static boolean e = true;
    public static boolean f = true;
    public static boolean g = true;


    public interface a_2 {
        void a(String tag, String msg, Throwable e);
    }

    private static String a(StackTraceElement location) {
        String className = location.getClassName();
        // When the class name has no dot, lastIndexOf returns -1, so the substring starts at 0 and
        // keeps the whole name.
        String fileName = className.substring(className.lastIndexOf(".") + 1);
        String methodName = location.getMethodName();
        int lineNumber = location.getLineNumber();

        String ret = String.format("%s.%s(L:%d)", fileName, methodName, lineNumber);
        if (!TextUtils.isEmpty(a)) {
            ret = a + ":" + ret;
        }

        return ret;
    }

    public static void a(String msg, Throwable e) {
        if (c_3) {
            String tag = a(c.a());
            // When h is set it takes the place of Log.e entirely, so nothing reaches logcat from
            // this method.
            if (h != null) {
                h.a(tag, msg, e);
            } else {
                Log.e(tag, msg, e);
            }
        }
    }

}
