package com.melberex.finance.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.melberex.finance.a1006.ui.PriceFA;
import com.melberex.finance.m1010.ui.PushNewsDetailFA;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void customMessageShowsItsToastAndAClickOpensItsScreen() {
        Application app = RuntimeEnvironment.getApplication();
        PushAgent push = PushAgent.getInstance(app);

        UMessage custom = new UMessage();
        custom.custom = "白银突破前高";
        push.getMessageHandler().dealWithCustomMessage(app, custom);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("白银突破前高", ShadowToast.getTextOfLatestToast());

        UMessage quote = new UMessage();
        quote.extra = new HashMap<>();
        quote.extra.put("code", "AG");
        quote.extra.put("ex", "TJPME");
        quote.extra.put("name", "白银");
        push.getNotificationClickHandler().handleMessage(app, quote);
        Intent price = shadowOf(app).getNextStartedActivity();
        assertEquals(PriceFA.class.getName(), price.getComponent().getClassName());
        assertEquals("AG", price.getStringExtra("code"));
        assertEquals("notification", price.getStringExtra("come4"));

        UMessage article = new UMessage();
        article.title = "头条：本周要点回顾";
        article.extra = new HashMap<>();
        article.extra.put("id", "100040");
        article.extra.put("oid", "1");
        push.getNotificationClickHandler().handleMessage(app, article);
        Intent news = shadowOf(app).getNextStartedActivity();
        assertEquals(PushNewsDetailFA.class.getName(), news.getComponent().getClassName());
        assertEquals("100040", news.getStringArrayListExtra("newsData_ids").get(0));
    }

    /** A message for the custom layout gets a fixed title when it has none, and its channel the sound and vibration. */
    @Test
    public void customNotificationTakesSoundAndVibrationFromSettings() {
        Application app = RuntimeEnvironment.getApplication();
        UMessage msg = new UMessage();
        msg.builder_id = 1;
        msg.text = "美联储维持利率不变";
        Notification notification = PushAgent.getInstance(app).getMessageHandler().getNotification(app, msg);

        assertEquals("资讯", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("678", notification.getChannelId());
        NotificationChannel channel = ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("678");
        assertArrayEquals(new long[]{100L, 1000L}, channel.getVibrationPattern());
        assertNotNull(channel.getSound());
    }
}
