/*
 * Exercises MainA's news tab (tab 3). It checks the headlines list with its load-more footer, pull
 * to refresh and read colouring. It also checks the channel panel, where channels are reordered by
 * drag, moved between the user and other grids by tapping, and kept for the next MainA. The list
 * of the shown channel page is looked up again through shownList() whenever it is needed, because
 * the pages are fragments that the pager creates. Timed UI work (the panel animation, long press
 * and flying cells) is moved along by advancing the main looper by fixed amounts, and server loads
 * are awaited with Waits.until.
 */
package com.melberex.finance.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.melberex.finance.R;
import com.melberex.finance.Waits;
import com.melberex.finance.core.ui.MainA;
import com.melberex.finance.m1010.fragment.NewsListFragment3;
import com.melberex.finance.m1010.fragment.SlidingTabsBasicFragment;
import com.melberex.finance.m1010.ui.M1010_NewsA;
import com.melberex.finance.m1010.ui.NewsDetailViewFA;
import com.melberex.finance.m1010.data.NewsConfig;
import com.melberex.finance.m1010.view.DragGrid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

/** The news tab: a channel's list, paging, refresh, read state, and the channel panel. */
@RunWith(RobolectricTestRunner.class)
public class NewsChannelsTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.shared();
    }

    /** MainA's news tab (tab 3), settled. */
    static M1010_NewsA openNewsTab() {
        // Builds a new MainA on each call, so a second call after changes reads the channel setup
        // back as a fresh start would.
        return newsTab(Robolectric.buildActivity(MainA.class).setup().get());
    }

    static M1010_NewsA newsTab(MainA main) {
        // Tab 3 hosts M1010_NewsA. The idle lets the tab's activity finish starting before it is
        // returned.
        main.getTabHost().setCurrentTab(3);
        shadowOf(Looper.getMainLooper()).idle();
        return (M1010_NewsA) main.getCurrentActivity();
    }

    static SlidingTabsBasicFragment tabs(M1010_NewsA news) {
        return (SlidingTabsBasicFragment) news.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The list of the channel page that is shown. */
    static ListView shownList(M1010_NewsA news) {
        // Among the child fragments of the sliding tabs fragment, the list page that has the
        // user-visible hint and a created view is the one on screen. Neighbouring pages the pager
        // keeps alive fail that hint.
        for (Fragment f : tabs(news).getChildFragmentManager().getFragments()) {
            if (f instanceof NewsListFragment3 && f.getUserVisibleHint() && f.getView() != null) {
                return f.getView().findViewById(R.id.newslistview);
            }
        }
        throw new AssertionError("no page shown");
    }

    static String title(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.newsHead)).getText().toString();
    }

    static int titleColor(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.newsHead)).getCurrentTextColor();
    }

    /** What the pull gesture ends in: the list's SwipeRefreshLayout calls its listener. */
    static void pullToRefresh(View list) {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent();
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
    }

    /** The data rows of a list (without its footer). */
    static int rows(ListView list) {
        // The footer counts in the adapter. A first page of 30 articles gives 31 from getCount and
        // 30 here.
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    @Test
    public void headlinesPageByTheFooterRefreshAndShowReadArticles() {
        ActivityController<MainA> main = Robolectric.buildActivity(MainA.class).setup();
        M1010_NewsA news = newsTab(main.get());
        Waits.until("the headlines", () -> rows(shownList(news)) == 30);
        ListView list = shownList(news);
        assertEquals("头条：早盘要闻一览（40）", title(list, 0));
        assertEquals("头条", ((TextView) news.findViewById(R.id.title)).getText().toString());
        TextView footer = list.findViewById(R.id.newsmore);
        assertEquals(news.getString(R.string.loading_more), footer.getText().toString());

        // Position 30 is the footer that follows the 30 rows, and tapping it loads the next page.
        list.performItemClick(null, 30, 30);
        Waits.until("the next page", () -> rows(list) == 40);
        // Titles count down from 40, so the pages meet at row 29 with （11） and row 30 with （10）.
        // After that load the footer reads complete.
        assertEquals("头条：收盘回顾（11）", title(list, 29));
        assertEquals("头条：早盘要闻一览（10）", title(list, 30));
        assertEquals(news.getString(R.string.loading_complete), footer.getText().toString());

        pullToRefresh(list);
        // The refresh replaces the 40 rows with the first page again.
        Waits.until("the reloaded first page", () -> rows(list) == 30);

        int unread = titleColor(list, 1);
        list.performItemClick(null, 1, 1);
        Intent detail = shadowOf(news).getNextStartedActivity();
        assertEquals(NewsDetailViewFA.class.getName(), detail.getComponent().getClassName());
        // The detail intent carries the position as a string and the ids of the 30 loaded rows, so
        // the article pager can move through them.
        assertEquals("1", detail.getStringExtra("news_position"));
        assertEquals(30, detail.getStringArrayListExtra("newsData_ids").size());
        assertEquals("100039", detail.getStringArrayListExtra("newsData_ids").get(1));

        // back from the article
        main.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(news.getResources().getColor(R.color.text_color_readed), titleColor(list, 1));
        assertEquals(unread, titleColor(list, 0));
    }

    static View cell(GridView grid, int position) {
        // The grid's children are only the cells that are laid out, so the position is shifted by
        // the first visible one.
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    static List<String> names(GridView grid) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            out.add(((NewsConfig) grid.getAdapter().getItem(i)).getNews_name());
        }
        return out;
    }

    /** A finger event at the centre of a cell of the grid. */
    static void touch(GridView grid, int action, View cell) {
        long t = SystemClock.uptimeMillis();
        // One event at the cell's centre, with the down time and event time both set to now.
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, action,
                cell.getLeft() + cell.getWidth() / 2f, cell.getTop() + cell.getHeight() / 2f, 0));
    }

    /** Taps a cell and lets the flying copy land (a 50 ms wait, then a 300 ms move). */
    static void tapCell(GridView grid, int position) {
        grid.performItemClick(cell(grid, position), position, position);
        // 600 ms covers the 50 ms wait and the 300 ms flight with room to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void channelsAreRemovedAddedAndKeptAfterARestart() {
        M1010_NewsA news = openNewsTab();
        news.findViewById(R.id.channelpick).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.VISIBLE, news.findViewById(R.id.channelpicklayout).getVisibility());
        DragGrid user = news.findViewById(R.id.userGridView);
        GridView other = news.findViewById(R.id.otherGridView);
        assertEquals(25, user.getAdapter().getCount());
        assertEquals(0, other.getAdapter().getCount());

        // the first channel is fixed: a long press on it starts nothing
        assertFalse(user.getOnItemLongClickListener().onItemLongClick(user, cell(user, 0), 0, 0));
        assertFalse(user.isItemLongClick());
        // a long press on 外汇 picks it up (edit mode), a drag onto the fourth cell moves it there
        touch(user, MotionEvent.ACTION_DOWN, cell(user, 1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertTrue(user.isItemLongClick());
        assertEquals(View.VISIBLE, news.findViewById(R.id.editsubmit).getVisibility());
        touch(user, MotionEvent.ACTION_MOVE, cell(user, 3));
        touch(user, MotionEvent.ACTION_UP, cell(user, 3));
        // Dropping 外汇 on cell 3 takes it out of index 1, moves the two channels after it up by
        // one, and puts it at index 3.
        assertEquals(Arrays.asList("头条", "区块链", "期权", "外汇"), names(user).subList(0, 4));

        // Each tap on index 1 moves that channel to the other grid. The first moves 区块链 and the
        // second moves 期权, which has risen to index 1, and they arrive there in that order.
        tapCell(user, 1);
        tapCell(user, 1);
        assertEquals(Arrays.asList("区块链", "期权"), names(other));
        // Tapping 期权 in the other grid appends it to the user grid. The user grid has 23 channels
        // left, so 期权 lands at index 23.
        tapCell(other, 1);
        assertEquals(Arrays.asList("区块链"), names(other));
        assertEquals(Arrays.asList("头条", "外汇", "现货"), names(user).subList(0, 3));
        assertEquals("期权", names(user).get(23));

        // back while editing keeps the panel open
        news.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals("请先完成本次修改！", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, news.findViewById(R.id.channelpicklayout).getVisibility());

        news.findViewById(R.id.editsubmit).performClick();
        assertFalse(user.isItemLongClick());
        // Back closes the panel only after editsubmit has ended edit mode.
        news.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.INVISIBLE, news.findViewById(R.id.channelpicklayout).getVisibility());

        // A fresh MainA shows the saved order: 24 pages, one for each user channel.
        ViewPager pager = openNewsTab().findViewById(R.id.viewpager);
        assertEquals(24, pager.getAdapter().getCount());
        assertEquals("外汇", pager.getAdapter().getPageTitle(1));
        assertEquals("现货", pager.getAdapter().getPageTitle(2));
        assertEquals("期权", pager.getAdapter().getPageTitle(23));
    }

    @Test
    public void aChannelTappedInThePanelShowsItsShortList() {
        M1010_NewsA news = openNewsTab();
        news.findViewById(R.id.channelpick).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        DragGrid user = news.findViewById(R.id.userGridView);
        // Tapping a cell outside edit mode closes the panel and turns the pager to that channel,
        // page 3.
        user.performItemClick(cell(user, 3), 3, 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.INVISIBLE, news.findViewById(R.id.channelpicklayout).getVisibility());
        assertEquals(3, ((ViewPager) news.findViewById(R.id.viewpager)).getCurrentItem());

        // This channel has 8 articles, so its first load is also its last and the footer reads
        // complete straight away.
        Waits.until("the options channel", () -> rows(shownList(news)) == 8);
        ListView list = shownList(news);
        assertEquals("期权：早盘要闻一览（8）", title(list, 0));
        assertEquals(news.getString(R.string.loading_complete),
                ((TextView) list.findViewById(R.id.newsmore)).getText().toString());
    }
}
