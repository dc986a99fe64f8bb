/*
 * Exercises the RSS subscription screens against a server whose address comes from the
 * finance.server system property. The subscription order lives in the "prefs_rss_order"
 * preferences as a string of "1|pid," entries, and serverStatus reads each column's state back
 * from the server. The first test goes from MainA's menu to my subscriptions and keeps an article.
 * It then subscribes column 14 in the centre and unsubscribes it on the column's page. The second
 * test checks that the last remaining subscription cannot be dropped. Server-side checks poll with
 * Waits.until because the app's requests finish asynchronously.
 */
package com.melberex.finance.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.melberex.finance.R;
import com.melberex.finance.Waits;
import com.melberex.finance.core.ui.MainA;
import com.melberex.finance.m1010.data.NewsModel;
import com.melberex.finance.m1010.data.RssList;
import com.melberex.finance.m1010.ui.NewsDetailViewA;
import com.melberex.finance.m1010.ui.RssDetailA;
import com.melberex.finance.m1010.ui.RssOrderCenterA;
import com.melberex.finance.m1010.ui.RssOrderedListA;
import com.melberex.finance.news.storage.NewsDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import standin.StandInServer;

/** RSS columns: my subscriptions, the subscription centre, a column's page and an RSS article. */
@RunWith(RobolectricTestRunner.class)
public class RssTest {

    /**
     * Opens the same preferences file the app uses; the second test seeds it before any activity
     * is built.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        StandInServer.shared();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("prefs_rss_order", Context.MODE_PRIVATE);
    }

    /** The server's subscription state of column pid ("1" subscribed). */
    static String serverStatus(String pid) throws Exception {
        // Fetches list.php once per call and scans its "list" array for the entry whose pid
        // matches, returning that entry's status string. It returns null when no entry has the
        // pid, and network or parse errors propagate to the caller.
        try (InputStream in = new URL(System.getProperty("finance.server") + "/15/content/paper/list.php").openStream()) {
            for (JsonElement e : JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("list")) {
                if (pid.equals(e.getAsJsonObject().get("pid").getAsString())) {
                    return e.getAsJsonObject().get("status").getAsString();
                }
            }
        }
        return null;
    }

    static String text(View row, int id) {
        // Casts the view found by id to TextView and returns its text as a String.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void mySubscriptionsTheCentreAColumnAndAnArticle() throws Exception {
        MainA main = Robolectric.buildActivity(MainA.class).setup().get();
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        Intent intent = null;
        // Selects each menu item in turn and stops at the first one that starts RssOrderedListA.
        // Every item tried must start some activity, because the started intent's component is
        // read directly.
        for (int i = 0; i < menu.size() && intent == null; i++) {
            main.onOptionsItemSelected(menu.getItem(i));
            Intent next = shadowOf((Activity) main).getNextStartedActivity();
            intent = next.getComponent().getClassName().equals(RssOrderedListA.class.getName()) ? next : null;
        }
        RssOrderedListA mine = Robolectric.buildActivity(RssOrderedListA.class, intent).setup().get();
        ListView columns = mine.findViewById(R.id.newslistview);
        // Three subscribed columns are expected, matching the saved order of pids 11, 12 and 13.
        Waits.until("my columns", () -> columns.getAdapter().getCount() == 3);
        assertEquals("1|11,1|12,1|13,", prefs.getString("order_rss_id", ""));
        assertEquals("财经周刊", text(columns.getChildAt(0), R.id.tv_rss_name));
        // Each column row holds its own nested ListView of articles.
        ListView articles = columns.getChildAt(0).findViewById(R.id.item_listview);
        assertEquals(3, articles.getAdapter().getCount());

        // an article of a column, kept in the magazine store
        articles.performItemClick(null, 0, 0);
        // Clicking the first article starts an intent that carries a serializable NewsModel under
        // "news_model".
        Intent open = shadowOf(mine).getNextStartedActivity();
        NewsModel model = (NewsModel) open.getSerializableExtra("news_model");
        assertEquals("125035", model.getNews_id());
        NewsDetailViewA article = Robolectric.buildActivity(NewsDetailViewA.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String url = shadowOf(NewsArticleTest.page(article, "125035")).getLastLoadedUrl();
        // The detail URL carries oid 1, the first column's pid 11 and the article's nid.
        assertTrue(url, url.contains("/15/content/paper/detail.php?") && url.contains("&oid=1&pid=11&nid=125035&"));
        RoboMenu articleMenu = new RoboMenu(article);
        article.onCreateOptionsMenu(articleMenu);
        article.onPrepareOptionsMenu(articleMenu);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        article.onOptionsItemSelected(articleMenu.findItem(R.id.menu_keep_news));
        // The kept ids must print exactly as "[125035]", so store "3" may hold no other kept
        // article at this point.
        assertEquals("[125035]", new NewsDao(article, "3").getKeptNewsIds().toString());

        // the centre: subscribe a column there, then unsubscribe on its page
        mine.findViewById(R.id.btn_order_center).performClick();
        // The centre is built from the intent that the btn_order_center click started.
        RssOrderCenterA centre = Robolectric.buildActivity(RssOrderCenterA.class,
                shadowOf(mine).getNextStartedActivity()).setup().get();
        ListView all = centre.findViewById(R.id.newslistview);
        // Five columns in all: row 0 is already subscribed, and row 3, pid 14, is not.
        Waits.until("the columns", () -> all.getAdapter().getCount() == 5);
        assertEquals("已订阅", text(all.getChildAt(0), R.id.btn_order));
        assertEquals("理财课堂", text(all.getChildAt(3), R.id.newsHead));
        assertEquals("订阅", text(all.getChildAt(3), R.id.btn_order));
        all.getChildAt(3).findViewById(R.id.btn_order).performClick();
        // Idling lets the subscribe request's result post its toast and update the button label.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("订阅成功！", ShadowToast.getTextOfLatestToast());
        assertEquals("已订阅", text(all.getChildAt(3), R.id.btn_order));
        // A new subscription is put in front of the existing ones, so "1|14," comes before 11, 12
        // and 13.
        assertEquals("1|14,1|11,1|12,1|13,", prefs.getString("order_rss_id", ""));
        Waits.until("the subscription on the server", () -> {
            try {
                // Exceptions are rethrown as AssertionError so that Waits fails with the real
                // cause rather than a checked exception.
                return "1".equals(serverStatus("14"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        // A plain item click on row 3 opens RssDetailA with an RssList whose pid is 14.
        all.performItemClick(null, 3, 3);
        Intent columnIntent = shadowOf(centre).getNextStartedActivity();
        assertEquals("14", ((RssList) columnIntent.getSerializableExtra("rss_news")).pid);
        RssDetailA column = Robolectric.buildActivity(RssDetailA.class, columnIntent).setup().get();
        ListView list = column.findViewById(R.id.newslistview);
        // The adapter count includes footer views, so ten articles plus the footers must be
        // present.
        Waits.until("the column's articles", () -> list.getAdapter().getCount() == 10 + list.getFooterViewsCount());
        assertEquals(View.VISIBLE, column.findViewById(R.id.btn_cancel_order).getVisibility());
        // Unsubscribing on the column page swaps the cancel button for the subscribe button and
        // removes "1|14," from the saved order, which restores the original string.
        column.findViewById(R.id.btn_cancel_order).performClick();
        assertEquals("已退订该栏目", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, column.findViewById(R.id.btn_order).getVisibility());
        assertEquals("1|11,1|12,1|13,", prefs.getString("order_rss_id", ""));
        Waits.until("the unsubscription on the server", () -> {
            try {
                return "0".equals(serverStatus("14"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void theLastSubscriptionCannotBeDropped() throws Exception {
        // commit() writes the single subscription synchronously, so it is stored before
        // RssOrderedListA reads it.
        prefs.edit().putString("order_rss_id", "1|11,").commit();
        RssOrderedListA mine = Robolectric.buildActivity(RssOrderedListA.class).setup().get();
        ListView columns = mine.findViewById(R.id.newslistview);
        // This wait checks the child view count, because the row itself is clicked next.
        Waits.until("my column", () -> columns.getChildCount() == 1);
        // Tapping the row's ll_relative area opens that column's page.
        columns.getChildAt(0).findViewById(R.id.ll_relative).performClick();
        RssDetailA column = Robolectric.buildActivity(RssDetailA.class, shadowOf(mine).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        column.findViewById(R.id.btn_cancel_order).performClick();
        // With one subscription left, the cancel is refused: the button stays visible and the
        // preferences are unchanged.
        assertEquals("已是最后一个订阅栏目，无法退订该栏目", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, column.findViewById(R.id.btn_cancel_order).getVisibility());
        assertEquals("1|11,", prefs.getString("order_rss_id", ""));
        // After 500 ms of looper time for any request to go out, the server must still report
        // column 11 as subscribed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("1", serverStatus("11"));
    }
}
