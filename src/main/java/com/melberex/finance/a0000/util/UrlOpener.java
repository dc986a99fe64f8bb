/*
 * Opens links either with X5WebLauncher or through an ACTION_VIEW intent, first recording a
 * MobclickAgent event when an event id is given; empty or null ids record nothing.
 */
package com.melberex.finance.a0000.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.umeng.analytics.MobclickAgent;

public class UrlOpener {
    public static void openLink(Context context, String url, String title) {
        openLinkWithEvent(context, "", url, title);
    }

    public static void openLinkWithEvent(Context context, final String rid, final String url, final String title) {
        if (!TextUtils.isEmpty(rid)) {
            MobclickAgent.onEvent(context, rid);
        }
        // The argument order here is rid, title, url, unlike this method's own url, title.
        X5WebLauncher.open(context, rid, title, url);
    }

    public static void openUrlPlain(Context context, String url) {
        openUrlWithEvent(context, null, url);
    }

    public static void openUrlWithEvent(Context context, final String rid, String url) {
        if (!TextUtils.isEmpty(rid)) {
            MobclickAgent.onEvent(context, rid);
        }

        // Only http: and https: URLs launch anything; other schemes return silently, after the
        // event has already been recorded.
        if (url.startsWith("http:") || url.startsWith("https:")) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
        }
    }
}
