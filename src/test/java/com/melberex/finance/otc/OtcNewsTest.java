/*
 * Tests the news channel pages under MainA's tabs against OtcEndpoints. OtcEndpoints records each
 * list request in otcRequests as "channel:cursor", and its refreshSeconds setting is changed and
 * restored by one test. The helpers find the channel fragment inside InterfaceListA, pick a child
 * page by its "news_position" argument, and count list rows without footers. The tests cover
 * articles, links and older-item paging; moving channels between the edit grids; loading on first
 * show and reloading once due; the offline reload button; and the fixed channel tabs 1 and 2.
 */
package com.melberex.finance.otc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.melberex.finance.R;
import com.melberex.finance.Served;
import com.melberex.finance.alert.data.MarketConfig;
import com.melberex.finance.Waits;
import com.melberex.finance.a1005.model.OTCNewsResponse;
import com.melberex.finance.a1005.ui.InterfaceListA;
import com.melberex.finance.core.ui.MainA;
import com.melberex.finance.core.ui.X5WebviewA;
import com.melberex.finance.m1010.data.NewsConfig;
import com.melberex.finance.m1010.ui.NewsDetailViewFA;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;

import standin.OtcEndpoints;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class OtcNewsTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.shared();
    }

    /** MainA's home tab (资讯) with its channel pages. */
    static InterfaceListA home() {
        MainA main = Robolectric.buildActivity(MainA.class).setup().get();
        // Each call builds a new MainA; its current activity on start is the home tab, cast to
        // InterfaceListA.
        return (InterfaceListA) main.getCurrentActivity();
    }

    static Fragment channels(InterfaceListA home) {
        // The fragment in fragment_container holds the channel pages as its child fragments.
        return home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static View page(InterfaceListA home, int position, int id) {
        // Only pages present in the child fragment manager are searched, so a position without a
        // created page throws.
        for (Fragment f : channels(home).getChildFragmentManager().getFragments()) {
            if (f.getArguments().getInt("news_position") == position) {
                return f.getView().findViewById(id);
            }
        }
        throw new AssertionError("no page " + position);
    }

    static ListView page(InterfaceListA home, int position) {
        return (ListView) page(home, position, R.id.newslistview);
    }

    static int rows(ListView list) {
        // getCount includes the footer views; for example, 32 entries with one footer give 31
        // rows, and position 31 is the footer.
        return list.getCount() - list.getFooterViewsCount();
    }

    static OTCNewsResponse.News row(ListView list, int position) {
        return (OTCNewsResponse.News) list.getItemAtPosition(position);
    }

    static String title(ListView list, int position) {
        // Builds a fresh row view from the adapter instead of reading an on-screen child, so any
        // position works.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.newsHead)).getText().toString();
    }

    static void tap(ListView list, int position) {
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void channelPageListsOpensArticleAndLinkAndLoadsOlderItems() {
        // The saved read ids ",11001" check that read state matches whole ids, not substrings.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs_read_news", Context.MODE_PRIVATE)
                .edit().putString("read_news_id", ",11001").commit();
        InterfaceListA home = home();
        ListView list = page(home, 0);
        Waits.until("the first page of 头条", () -> rows(list) == 31);

        tap(list, 0);
        Intent article = shadowOf(home).getNextStartedActivity();
        assertEquals(NewsDetailViewFA.class.getName(), article.getComponent().getClassName());
        // Row 0 opens NewsDetailViewFA with id 1036 and channel code OBT2.
        assertEquals(Collections.singletonList("1036"), article.getStringArrayListExtra("newsData_ids"));
        assertEquals("OBT2", article.getStringExtra("nc"));
        NewsDetailViewFA detail = Robolectric.buildActivity(NewsDetailViewFA.class, article).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = detail.findViewById(R.id.webview);
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains("nid=1036"));
        assertTrue(Served.page(shadowOf(web).getLastLoadedUrl()).contains("<h2>" + row(list, 0).getTitle() + "</h2>"));

        // Row 2 is a link item that opens X5WebviewA; its URL goes through MarketConfig.resolve
        // before Served.page fetches it.
        tap(list, 2);
        Intent link = shadowOf(home).getNextStartedActivity();
        assertEquals(X5WebviewA.class.getName(), link.getComponent().getClassName());
        assertEquals("http://www.finance-app.example/otc/guide.html", link.getStringExtra("web_url"));
        assertTrue(Served.page(MarketConfig.resolve(link.getStringExtra("web_url"))).contains("<h2>星河资讯开户指引</h2>"));
        assertEquals("ADVERT_OTC_GUIDE", link.getStringExtra("come4"));

        // The channel code plus the last row's nid is the key the endpoint records for this
        // older-items request.
        String cursor = "OBT2:" + row(list, 30).getNid();
        int before = Collections.frequency(OtcEndpoints.otcRequests, cursor);
        // The footer is tapped twice without idling in between; the request count for the cursor
        // must grow by exactly one.
        list.performItemClick(null, 31, 31);
        tap(list, 31);
        Waits.until("the older items", () -> rows(list) == 37);
        assertEquals("a second tap while loading asks for nothing", before + 1, Collections.frequency(OtcEndpoints.otcRequests, cursor));
        // Older items are appended after row 30, nids 1006 down to 1001, six rows in all, giving
        // 37.
        assertEquals("1006", row(list, 31).getNid());
        assertEquals("1001", row(list, 36).getNid());
        assertEquals("11001 read is not 1001 read", 0, row(list, 36).getReadState());
    }

    /** A tap in edit mode: the channel moves to the other grid once its animation ends. */
    static void move(GridView grid, int position) {
        // The on-screen child is passed as the view; idling 500 ms lets the move animation end and
        // the item change grids.
        grid.performItemClick(grid.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void channelEditingMovesChannelsBetweenTheGridsAndSavesTheOrder() {
        InterfaceListA home = home();
        View root = channels(home).getView();
        ViewPager pager = root.findViewById(R.id.viewpager);
        // 25 channel pages are shown before editing.
        assertEquals(25, pager.getAdapter().getCount());

        root.findViewById(R.id.my_category_text_sub).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View panel = root.findViewById(R.id.channelpicklayout);
        assertEquals(View.VISIBLE, panel.getVisibility());

        GridView user = root.findViewById(R.id.userGridView);
        GridView other = root.findViewById(R.id.otherGridView);
        // A long press on a user-grid item enters edit mode, which shows the editsubmit button.
        user.getOnItemLongClickListener().onItemLongClick(user, user.getChildAt(1), 1, 1);
        assertEquals(View.VISIBLE, root.findViewById(R.id.editsubmit).getVisibility());
        // The moves run in order: channel 1 leaves the 25 (24 and 1); moving it back appends it
        // last as 外汇 (25); then the channel now at 1 leaves (24).
        move(user, 1);
        assertEquals(24, user.getCount());
        assertEquals(1, other.getCount());
        move(other, 0);
        assertEquals(25, user.getCount());
        assertEquals("外汇", ((NewsConfig) user.getItemAtPosition(24)).getNews_name());
        move(user, 1);
        assertEquals(24, user.getCount());

        // Submitting applies the new order to the pager: 24 pages, with 期权 moved up to index 1 and
        // 外汇 last at 23.
        root.findViewById(R.id.editsubmit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(24, pager.getAdapter().getCount());
        assertEquals("期权", pager.getAdapter().getPageTitle(1));
        assertEquals("外汇", pager.getAdapter().getPageTitle(23));

        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, panel.getVisibility());
        // A new home built from a fresh MainA also shows 24 pages, so the edited order outlives
        // this activity.
        assertEquals(24, ((ViewPager) channels(home()).getView().findViewById(R.id.viewpager)).getAdapter().getCount());
    }

    @Test
    public void aPageLoadsWhenFirstShownAndReloadsOnlyOnceItsRefreshIsDue() {
        InterfaceListA home = home();
        ListView first = page(home, 0);
        Waits.until("the first page", () -> rows(first) == 31);
        ViewPager pager = channels(home).getView().findViewById(R.id.viewpager);
        // A 1 s refresh interval makes 外汇 due again soon; the finally block resets it to 0.
        OtcEndpoints.refreshSeconds = 1;
        try {
            pager.setCurrentItem(1);
            ListView second = page(home, 1);
            Waits.until("外汇 shown first", () -> rows(second) == 31);
            long loaded = System.currentTimeMillis();
            assertEquals("外汇", ((TextView) home.findViewById(R.id.title)).getText().toString());

            pager.setCurrentItem(0);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("not due (600 s): kept", 31, rows(first));

            // Waits more than 2.1 s after the load, which is well past the 1 s interval.
            Waits.until("a refresh of 1 s to pass", () -> System.currentTimeMillis() - loaded > 2100);
            // "OB30:0" is the key for a fresh 外汇 load at cursor 0; showing the page again must add
            // exactly one such request.
            int before = Collections.frequency(OtcEndpoints.otcRequests, "OB30:0");
            pager.setCurrentItem(1);
            Waits.until("the reload of 外汇", () -> Collections.frequency(OtcEndpoints.otcRequests, "OB30:0") == before + 1);
        } finally {
            OtcEndpoints.refreshSeconds = 0;
        }
    }

    @Test
    public void offlineTheListOffersAReloadThatLoadsOnceOnline() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // No active network is set before home is built, so the first load sees the device
        // offline; the online info is kept to restore it later.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        InterfaceListA home = home();
        ListView list = page(home, 0);
        View reload = page(home, 0, R.id.reload_re);
        assertEquals(View.VISIBLE, reload.getVisibility());
        assertEquals(0, rows(list));

        shadowOf(connectivity).setActiveNetworkInfo(online);
        reload.performClick();
        // After the network is back, reload loads 31 rows and then hides itself.
        Waits.until("the page after reload", () -> rows(list) == 31);
        assertEquals(View.GONE, reload.getVisibility());
    }

    @Test
    public void fixedChannelTabsListTheirChannelOpenItemsAndLoadOlderOnes() {
        MainA main = Robolectric.buildActivity(MainA.class).setup().get();
        // Tabs 1 and 2 show fixed channels OB90 and OB08, whose titles carry their own prefixes.
        main.getTabHost().setCurrentTab(1);
        Activity talent = main.getCurrentActivity();
        ListView list = talent.findViewById(R.id.newslistview);
        Waits.until("人才 (OB90)", () -> rows(list) == 31);
        assertTrue(title(list, 0).startsWith("人才："));
        tap(list, 0);
        Intent article = shadowOf(talent).getNextStartedActivity();
        assertEquals(NewsDetailViewFA.class.getName(), article.getComponent().getClassName());
        assertEquals("OB90", article.getStringExtra("nc"));
        NewsDetailViewFA detail = Robolectric.buildActivity(NewsDetailViewFA.class, article).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String url = shadowOf((WebView) detail.findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(url, Served.page(url).contains("<h2>" + title(list, 0) + "</h2>"));
        tap(list, 31);
        Waits.until("older 人才 items", () -> rows(list) == 37);

        main.getTabHost().setCurrentTab(2);
        Activity business = main.getCurrentActivity();
        ListView list2 = business.findViewById(R.id.newslistview);
        Waits.until("招商 (OB08)", () -> rows(list2) == 31);
        assertTrue(title(list2, 0).startsWith("商机："));
        tap(list2, 2);
        // Row 2 on this tab is also a link item with the same come4 value.
        assertEquals("ADVERT_OTC_GUIDE", shadowOf(business).getNextStartedActivity().getStringExtra("come4"));
        tap(list2, 31);
        Waits.until("older 招商 items", () -> rows(list2) == 37);
    }
}
