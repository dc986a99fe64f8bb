/*
 * Follows live news from MainA's fifth menu item. FreshNewsFA loads its list and starts
 * M1005LiveS, which the test creates by hand. OtcEndpoints then pushes an item over the socket
 * held in LiveServiceHelper.socket. The test checks that the list grows and that a notification
 * for the top row is posted with an intent to NewsDetailViewFA. It then taps rows of two news
 * types and toggles the beep checkbox. The service is destroyed in a finally block so it does not
 * outlive a failed assertion.
 */
package com.melberex.finance.otc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.melberex.finance.R;
import com.melberex.finance.Served;
import com.melberex.finance.Waits;
import com.melberex.finance.core.ui.MainA;
import com.melberex.finance.m1005.model.FreshNews;
import com.melberex.finance.m1005.model.M1005LiveS;
import com.melberex.finance.m1005.net.LiveServiceHelper;
import com.melberex.finance.m1005.ui.FreshNewsFA;
import com.melberex.finance.m1010.ui.NewsDetailViewFA;
import com.melberex.finance.mxxxx.util.ThemeUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import standin.OtcEndpoints;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LiveNewsTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.shared();
    }

    static FreshNews row(ListView list, int position) {
        // Casts the entry at a list position to FreshNews; callers pass only row positions.
        return (FreshNews) list.getItemAtPosition(position);
    }

    @Test
    public void theMenusLiveNewsListsGetsPushedItemsNotifiesAndSavesTheBeep() throws Exception {
        MainA main = Robolectric.buildActivity(MainA.class).setup().get();
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        assertEquals("快讯直播", menu.getItem(4).getTitle().toString());
        main.onOptionsItemSelected(menu.getItem(4));
        FreshNewsFA live = Robolectric.buildActivity(FreshNewsFA.class, shadowOf((Activity) main).getNextStartedActivity()).setup().get();
        ListView list = live.findViewById(R.id.newslistview);
        // More than one entry is needed because the count includes a trailing entry, which the
        // scan below skips by starting at getCount() - 2.
        Waits.until("the live list", () -> list.getCount() > 1);
        // The count before the push, used to detect growth.
        int shown = list.getCount();

        Intent start = shadowOf(live).getNextStartedService();
        assertEquals(M1005LiveS.class.getName(), start.getComponent().getClassName());
        // Robolectric records started services without running them, so the service is built from
        // the recorded intent and created here.
        ServiceController<M1005LiveS> service = Robolectric.buildService(M1005LiveS.class, start).create();
        try {
            // Waits until the service has opened its socket and the feed lists that socket's local
            // port as subscribed, so the pushed item reaches this client.
            Waits.until("the feed to hear the service", () -> LiveServiceHelper.socket != null
                    && OtcEndpoints.subscribed(LiveServiceHelper.socket.getLocalPort()));
            String title = OtcEndpoints.pushLiveItem();
            // The feed also pushes on its own every 30 s, so the item may already be second.
            Waits.until("the pushed item on top", () -> list.getCount() > shown
                    && (title.equals(row(list, 0).getNewsTitle()) || title.equals(row(list, 1).getNewsTitle())));
            NotificationManager notifications = (NotificationManager) live.getSystemService(Context.NOTIFICATION_SERVICE);
            // The first posted notification must describe the row now on top of the list.
            Notification posted = shadowOf(notifications).getAllNotifications().get(0);
            assertEquals("星河资讯-快讯直播", shadowOf(posted).getContentTitle().toString());
            assertEquals(row(list, 0).getNewsTitle(), shadowOf(posted).getContentText().toString());
            // The notification's PendingIntent holds an intent to NewsDetailViewFA carrying oid
            // "1".
            Intent open = shadowOf(posted.contentIntent).getSavedIntent();
            assertEquals(NewsDetailViewFA.class.getName(), open.getComponent().getClassName());
            assertEquals("1", open.getStringExtra("oid"));
        } finally {
            service.destroy();
        }

        // The scan walks upward, so each index ends at the topmost row of its kind: type 118 marks
        // a release, and any type other than 118 or 119 marks a text item. For example, rows of
        // type 119, 118, 7, 118 give release 1 and text 2.
        int release = -1;
        int text = -1;
        for (int i = list.getCount() - 2; i >= 0; i--) {
            String type = row(list, i).getNewsType();
            if ("118".equals(type)) {
                release = i;
            } else if (!"119".equals(type)) {
                text = i;
            }
        }
        list.performItemClick(null, release, release);
        shadowOf(Looper.getMainLooper()).idle();
        // A type 118 row starts no activity, even after the looper is idled.
        assertNull("a data release opens nothing", shadowOf(live).getNextStartedActivity());
        list.performItemClick(null, text, text);
        shadowOf(Looper.getMainLooper()).idle();
        Intent article = shadowOf(live).getNextStartedActivity();
        assertEquals(NewsDetailViewFA.class.getName(), article.getComponent().getClassName());
        // The detail intent carries one-element lists of ids and column names.
        assertEquals(Collections.singletonList(row(list, text).getNewsId()), article.getStringArrayListExtra("newsData_ids"));
        assertEquals(Collections.singletonList("NEWS_KUAI_XUN"), article.getStringArrayListExtra("newsData_columns"));
        NewsDetailViewFA detail = Robolectric.buildActivity(NewsDetailViewFA.class, article).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String url = shadowOf((WebView) detail.findViewById(R.id.webview)).getLastLoadedUrl();
        // The page that Served.page returns for the loaded URL must contain the row's title as an
        // h2 heading.
        assertTrue(url, Served.page(url).contains("<h2>" + row(list, text).getNewsTitle() + "</h2>"));

        CheckBox beep = live.findViewById(R.id.beep);
        assertTrue(beep.isChecked());
        // Beep starts checked; one click turns it off, so ThemeUtil.isBeepOn reports false and a
        // toast is shown.
        beep.performClick();
        assertFalse(ThemeUtil.isBeepOn(live));
        assertEquals("已打开静音", ShadowToast.getTextOfLatestToast());
    }
}
