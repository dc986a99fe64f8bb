/*
 * Drives a pushed article end to end under Robolectric. A UMessage carrying extra "id" and "oid"
 * goes to the push agent's click handler, and the intent it starts is used to build
 * PushNewsDetailFA. The test then checks the loaded page URL, keeping the article through the
 * options menu, and what a back press does. Each step uses the activity or intent the step before
 * it produced, so the order cannot change.
 */
package com.melberex.finance.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.melberex.finance.R;
import com.melberex.finance.core.ui.MainA;
import com.melberex.finance.m1010.ui.PushNewsDetailFA;
import com.melberex.finance.news.storage.NewsDao;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.time.Duration;
import java.util.HashMap;

import standin.StandInServer;

/** A pushed article, opened by a tap on its notification. */
@RunWith(RobolectricTestRunner.class)
public class PushArticleTest {

    @Before
    public void setUp() throws Exception {
        // setUp only calls StandInServer.shared() before each test.
        StandInServer.shared();
    }

    @Test
    public void aTappedPushOpensItsArticleWhichCanBeKeptAndLeavesToTheMainTabs() {
        Application app = RuntimeEnvironment.getApplication();
        UMessage msg = new UMessage();
        msg.title = "头条：早盘要闻一览（40）";
        msg.extra = new HashMap<>();
        msg.extra.put("id", "100040");
        msg.extra.put("oid", "1");
        // The click handler starts an activity rather than returning one, so the intent is read
        // back from the application's shadow.
        PushAgent.getInstance(app).getNotificationClickHandler().handleMessage(app, msg);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PushNewsDetailFA.class.getName(), intent.getComponent().getClassName());

        PushNewsDetailFA push = Robolectric.buildActivity(PushNewsDetailFA.class, intent).setup().get();
        // Idling the main looper lets posted work, such as the WebView load, run before the URL is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        String url = shadowOf(NewsArticleTest.page(push, "100040")).getLastLoadedUrl();
        // The id must appear as "&nid=100040&", with an ampersand on each side, so a longer id
        // such as 1000401 would not pass.
        assertTrue(url, url.contains("/melberex/17/news/detail.php?") && url.contains("&nid=100040&"));

        RoboMenu menu = new RoboMenu(push);
        push.onCreateOptionsMenu(menu);
        push.onPrepareOptionsMenu(menu);
        // Advancing the looper by 200 ms lets delayed tasks posted while the menu was set up run
        // before the keep item is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        push.onOptionsItemSelected(menu.findItem(R.id.menu_keep_news));
        assertEquals("取消收藏", menu.findItem(R.id.menu_keep_news).getTitle().toString());
        // The DAO is opened with "1", the oid the push carried, and its first kept entry must have
        // the message's title.
        assertEquals("头条：早盘要闻一览（40）", new NewsDao(push, "1").getKeptNews().get(0).getNewsTitle());

        push.onBackPressed();
        // A back press on a pushed article starts MainA and finishes this activity, rather than
        // only closing it.
        assertEquals(MainA.class.getName(), shadowOf(push).getNextStartedActivity().getComponent().getClassName());
        assertTrue(push.isFinishing());
    }
}
