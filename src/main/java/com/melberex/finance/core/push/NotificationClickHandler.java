/*
 * Turns a tapped push message into an activity launch. dealWithCustomAction picks the target from
 * the message's extras: with an "id" extra it opens PushNewsDetailFA on a one-entry news list at
 * position "0", otherwise it opens MainA. single wraps each value in a one-element list, because
 * the detail screen's extras are put as string lists.
 */
package com.melberex.finance.core.push;

import android.content.Context;
import android.content.Intent;

import com.melberex.finance.core.ui.MainA;
import com.melberex.finance.m1010.ui.PushNewsDetailFA;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import java.util.ArrayList;
import java.util.Map;

/**
 * Opens what a tapped push notification points at: the pushed article (extras "id", "time",
 * "oid") in PushNewsDetailFA, or the main screen when the push names no article.
 */
public class NotificationClickHandler extends UmengNotificationClickHandler {

    @Override
    public void dealWithCustomAction(Context context, UMessage msg) {
        Map<String, String> extra = msg.extra;
        Intent intent;
        // A null extras map and a missing "id" both fall back to the main screen.
        if (extra == null || extra.get("id") == null) {
            intent = new Intent(context, MainA.class);
        } else {
            intent = new Intent(context, PushNewsDetailFA.class);
            intent.putStringArrayListExtra("newsData_ids", single(extra.get("id")));
            intent.putStringArrayListExtra("newsData_titles", single(msg.title));
            intent.putStringArrayListExtra("newsData_times", single(extra.get("time")));
            intent.putStringArrayListExtra("newsData_images", single(""));
            intent.putStringArrayListExtra("newsData_columns", single("NEWS_TOU_TIAO"));
            intent.putExtra("news_position", "0");
            intent.putExtra("come4", "xg_push");
            intent.putExtra("oid", extra.get("oid"));
        }
        // The context here need not be an activity, and starting an activity from one that isn't
        // requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static ArrayList<String> single(String value) {
        ArrayList<String> list = new ArrayList<String>();
        list.add(value);
        return list;
    }
}
