/*
 * Checks the favourites screen reached from MainA's last tab. keep() writes articles straight into
 * numbered NewsDao stores, and the test then checks the screen's store buttons, the opening of a
 * kept magazine article and swipe-to-delete against both the list and the store. Store "1" feeds
 * the default list and the btn_ht list, and store "3" feeds the btn_magzine list. Nothing is
 * written for btn_otc, so its list is empty. Row text is read through title(), and rows are
 * dragged with swipeLeft().
 */
package com.melberex.finance.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melberex.finance.R;
import com.melberex.finance.core.ui.MainA;
import com.melberex.finance.core.widget.swipemenu.SwipeMenuLayout;
import com.melberex.finance.m1010.data.NewsModel;
import com.melberex.finance.m1010.ui.NewsDetailViewFA;
import com.melberex.finance.m1010.ui.ShouCangA;
import com.melberex.finance.news.storage.NewsDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import standin.StandInServer;

/** The favourites screen from the "me" tab: its three stores and swipe to delete. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.shared();
    }

    /**
     * Writes one kept article into the given store and closes the DAO afterwards. The time, the
     * oid and the empty image are fixed, and pid may be null, as it is for the headline entries.
     */
    static void keep(String store, String nid, String title, String column, String pid) {
        NewsModel m = new NewsModel();
        m.setNews_id(nid);
        m.setNews_title(title);
        m.setNews_time("1700000000");
        m.setNews_image("");
        m.setNews_column(column);
        m.setOid("1");
        m.setPid(pid);
        NewsDao dao = new NewsDao(RuntimeEnvironment.getApplication(), store);
        dao.insertKeptNews(m);
        dao.close();
    }

    static String title(ListView list, int position) {
        // Asks the adapter for a fresh row, with no view to reuse, so the text bound for that
        // position is read whether or not the row is on screen.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.newsHead)).getText().toString();
    }

    /** Drags a row of the list from right to left, as a finger does. */
    static void swipeLeft(ListView list, int position) {
        // getChildAt counts only the rows that are laid out, so the adapter position is shifted by
        // the first visible one.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float y = row.getTop() + row.getHeight() / 2f;
        float from = list.getWidth() - 10;
        long t = SystemClock.uptimeMillis();
        // Four points 50 ms apart (DOWN, two MOVEs, then UP) cover 200 px leftwards. With a 480 px
        // wide list they fall at 470, 440, 350 and 270.
        float[] xs = {from, from - 30, from - 120, from - 200};
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, action, xs[i], y, 0));
        }
        // Leaves 400 ms for the menu to settle open before the caller checks it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    @Test
    public void favouritesShowByStoreOpenAnArticleAndSwipeToDelete() {
        Context app = RuntimeEnvironment.getApplication();
        keep("1", "100040", "头条：早盘要闻一览（40）", "OBT2", null);
        keep("1", "100039", "头条：市场情绪小幅回暖（39）", "OBT2", null);
        keep("3", "125035", "财经周刊：早盘要闻一览（35）", "news_column_magzine", "11");

        MainA main = Robolectric.buildActivity(MainA.class).setup().get();
        main.getTabHost().setCurrentTab(6);
        shadowOf(Looper.getMainLooper()).idle();
        main.getCurrentActivity().findViewById(R.id.layout_shoucang).performClick();
        // The tap starts the screen from the tab's own activity, so the intent is taken from that
        // activity's shadow.
        Intent intent = shadowOf(main.getCurrentActivity()).getNextStartedActivity();
        assertEquals(ShouCangA.class.getName(), intent.getComponent().getClassName());
        ShouCangA favourites = Robolectric.buildActivity(ShouCangA.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = favourites.findViewById(R.id.newslistview);
        assertEquals(2, list.getAdapter().getCount());
        // The "（39）" entry was kept after "（40）" yet is row 0, so the list puts the later insert
        // first.
        assertEquals("头条：市场情绪小幅回暖（39）", title(list, 0));

        favourites.findViewById(R.id.btn_otc).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((ListView) favourites.findViewById(R.id.newslistview)).getAdapter().getCount());

        favourites.findViewById(R.id.btn_magzine).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView papers = favourites.findViewById(R.id.newslistview);
        assertEquals("财经周刊：早盘要闻一览（35）", title(papers, 0));
        // Tapping the only magazine row opens the detail screen with the favourites column extra.
        // The loaded URL carries the pid and nid that keep() stored.
        papers.performItemClick(null, 0, 0);
        Intent open = shadowOf(favourites).getNextStartedActivity();
        assertEquals("NEWS_SHOU_CANG", open.getStringExtra("news_keeped_columns"));
        NewsDetailViewFA detail = Robolectric.buildActivity(NewsDetailViewFA.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String url = shadowOf(NewsArticleTest.page(detail, "125035")).getLastLoadedUrl();
        assertTrue(url, url.contains("/15/content/paper/detail.php?") && url.contains("&pid=11&nid=125035&"));
        // a magazine favourite is found in the magazine store
        assertEquals("取消收藏", NewsArticleTest.item(detail, R.id.menu_keep_news).getTitle().toString());

        favourites.findViewById(R.id.btn_ht).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView news = favourites.findViewById(R.id.newslistview);
        // Row 0 is "（39）". Once the first child of its opened menu is tapped, only "（40）" is left,
        // both in the list and in store 1.
        swipeLeft(news, 0);
        assertTrue(((SwipeMenuLayout) news.getChildAt(0)).isOpen());
        ((SwipeMenuLayout) news.getChildAt(0)).getMenuView().getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, news.getAdapter().getCount());
        assertEquals("头条：早盘要闻一览（40）", title(news, 0));
        assertEquals("[100040]", new NewsDao(app, "1").getKeptNewsIds().toString());
    }
}
