/*
 * Starts X5WebviewA with the title and URL as the "web_title" and "web_url" extras.
 */
package com.melberex.finance.a0000.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.melberex.finance.core.ui.X5WebviewA;

public class X5WebLauncher {
	public static void open(Context context, String come4, String title, String url) {
		Intent intent = new Intent(context, X5WebviewA.class);
		// The come4 extra is set only when non-empty, so for null or "" the receiving screen finds
		// it absent.
		if(!TextUtils.isEmpty(come4)) {
			intent.putExtra("come4", come4);
		}
		intent.putExtra("web_title", title);
		intent.putExtra("web_url", url);
		context.startActivity(intent);
	}
}
