/*
 * Opens the WebView_baseA screen for a URL, passing the URL and title as the "web_url" and
 * "web_title" extras.
 */
package com.melberex.finance.a0000.util;

import android.content.Context;
import android.content.Intent;

import com.melberex.finance.core.ui.WebView_baseA;

public class WebViewLauncher {
	/**
	 * Null or empty titles are passed through unchanged as the extra, so the receiving screen has
	 * to handle them.
	 */
	public void open(Context context, String url, String title) {
		if ("".equals(title) || title == null) {
			Intent intent = new Intent(context, WebView_baseA.class);
			intent.putExtra("web_url", url);
			intent.putExtra("web_title", title);
			context.startActivity(intent);
		} else {
			Intent intent = new Intent(context, WebView_baseA.class);
			intent.putExtra("web_url", url);
			intent.putExtra("web_title", title);
			context.startActivity(intent);
		}
	}
}
