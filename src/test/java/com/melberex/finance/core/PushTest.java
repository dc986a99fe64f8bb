/*
 * Feeds hand-built UMessage objects straight to the push agent's handlers and checks what the app
 * does. A custom message shows a toast, and a tap on a notification starts either the pushed
 * article screen or MainA. The news switch in settings disables and re-enables the agent, and a
 * custom-layout notification gets its title and channel. tap() passes a message to the click
 * handler and builds whatever activity it starts, so later checks run on a live screen.
 */
package com.melberex.finance.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.view.View;

import com.melberex.finance.R;
import com.melberex.finance.core.ui.MainA;
import com.melberex.finance.m1010.ui.PushNewsDetailFA;
import com.melberex.finance.mxxxx.ui.MXXXXListA;
import com.melberex.finance.mxxxx.ui.MXXXXSettingA;
import com.melberex.finance.mxxxx.util.ThemeUtil;
import com.melberex.finance.news.NewsArticleTest;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void customMessageShowsItsToastAndATapOpensThePushedArticleOrTheMainTabs() throws Exception {
        StandInServer.shared();
        Application app = RuntimeEnvironment.getApplication();
        PushAgent push = PushAgent.getInstance(app);

        UMessage custom = new UMessage();
        custom.custom = "白银突破前高";
        // The toast is read only after the main looper is idled, so work queued by the handler has
        // run.
        push.getMessageHandler().dealWithCustomMessage(app, custom);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("白银突破前高", ShadowToast.getTextOfLatestToast());

        // Two different ids are pushed in turn, which shows that the loaded url follows each
        // message's id.
        for (String id : new String[]{"100040", "100041"}) {
            UMessage article = new UMessage();
            article.title = "头条：" + id;
            article.extra = new HashMap<>();
            article.extra.put("id", id);
            article.extra.put("oid", "1");
            PushNewsDetailFA screen = (PushNewsDetailFA) tap(app, article);
            // "&nid=" + id + "&" matches only when nid sits between other query parameters.
            String url = shadowOf(NewsArticleTest.page(screen, id)).getLastLoadedUrl();
            assertTrue(url, url.contains("&nid=" + id + "&"));
        }

        UMessage bare = new UMessage();
        bare.title = "白银";
        bare.extra = new HashMap<>();
        // A message with no id extra, only a code, opens MainA instead of an article.
        bare.extra.put("code", "AG");
        assertTrue(tap(app, bare) instanceof MainA);
    }

    /** Opens the screen that a tap on the message's notification starts. */
    @SuppressWarnings("unchecked")
    private static Activity tap(Application app, UMessage msg) throws Exception {
        PushAgent.getInstance(app).getNotificationClickHandler().handleMessage(app, msg);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The started class is loaded by name so any activity the handler picks can be built; the
        // cast is unchecked, which the suppression covers.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // The handler's intent is passed on so the screen sees the extras the handler put in it.
        Activity screen = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** The token that the start registers with is the one settings reads, so each "on" enables the agent. */
    @Test
    public void newsPushSwitchOffThenOnEnablesTheAgentEachTime() throws Exception {
        StandInServer.shared();
        Application app = RuntimeEnvironment.getApplication();
        PushAgent push = PushAgent.getInstance(app);
        ActivityController<MainA> main = Robolectric.buildActivity(MainA.class).setup();
        // The casts below fail if tab 6 holds another activity or if its setting entry starts
        // another screen.
        main.get().getTabHost().setCurrentTab(6);
        shadowOf(Looper.getMainLooper()).idle();
        MXXXXListA hub = (MXXXXListA) main.get().getCurrentActivity();
        hub.findViewById(R.id.layout_setting).performClick();
        MXXXXSettingA settings = Robolectric.buildActivity(MXXXXSettingA.class,
                shadowOf(hub).getNextStartedActivity()).setup().get();
        SwitchCompat news = settings.findViewById(R.id.switch_news_notify);
        // The switch starts on, so the first click turns it off.
        assertTrue(news.isChecked());

        // Running the off-and-on pair twice catches a re-enable that only works the first time.
        for (int i = 0; i < 2; i++) {
            news.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(push.isEnabled());
            // Off also clears the stored setting and shows the tv_notifyswitch hint, and on hides
            // the hint again.
            assertFalse(ThemeUtil.isNewsNotifyOn(app));
            assertEquals(View.VISIBLE, settings.findViewById(R.id.tv_notifyswitch).getVisibility());

            news.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(push.isEnabled());
            assertEquals(View.GONE, settings.findViewById(R.id.tv_notifyswitch).getVisibility());
        }
    }

    /** A message for the custom layout gets a fixed title when it has none, and its channel the sound and vibration. */
    @Test
    public void customNotificationTakesSoundAndVibrationFromSettings() {
        Application app = RuntimeEnvironment.getApplication();
        UMessage msg = new UMessage();
        // builder_id 1 selects the custom layout, and the message has no title, so the fixed title
        // is expected.
        msg.builder_id = 1;
        msg.text = "美联储维持利率不变";
        Notification notification = PushAgent.getInstance(app).getMessageHandler().getNotification(app, msg);

        assertEquals("资讯", notification.extras.getString(Notification.EXTRA_TITLE));
        // The channel is fetched from NotificationManager by the same id the notification names,
        // because its sound and vibration live on the channel.
        assertEquals("678", notification.getChannelId());
        NotificationChannel channel = ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("678");
        // Android vibration patterns start with an off delay, so this means wait 100 ms, then
        // vibrate 1000 ms.
        assertArrayEquals(new long[]{100L, 1000L}, channel.getVibrationPattern());
        assertNotNull(channel.getSound());
    }
}
