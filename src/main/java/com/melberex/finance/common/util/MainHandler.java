package com.melberex.finance.common.util;

import android.os.Handler;
import android.os.Looper;

/**
 * A Handler on the main thread, for work that must run on the UI thread.
 */
public class MainHandler {

	public static Handler get() {
		return new Handler(Looper.getMainLooper());
	}
}
