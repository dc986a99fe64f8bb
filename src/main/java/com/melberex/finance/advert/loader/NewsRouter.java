/*
 * Opens an ad link through UrlOpener, and uses the event variant only when a linkId is given.
 */
package com.melberex.finance.advert.loader;

import android.content.Context;
import android.text.TextUtils;

import com.melberex.finance.a0000.util.UrlOpener;

public class NewsRouter {

    public static void openAd(Context context, String linkId, String url, String title) {

        // 没有linkId时只按链接和标题打开
        if (TextUtils.isEmpty(linkId)) {
            UrlOpener.openLink(context, url, title);
        } else {// 带上linkId打开
            UrlOpener.openLinkWithEvent(context, linkId, url, title);
        }
    }
}
