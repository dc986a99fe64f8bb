/*
 * Checks a product's news and notice lists, which are reached from MainA's quotes tab through the
 * product's quote page. fromProductPage() sets the static market flag, picks a market tab by its
 * label, taps the first product and then a button on PriceFA, and returns the RssNewsA list that
 * opens. It puts the flag back whatever happens. The gold test pages the news list by its footer,
 * sees the footer report a failure while offline, and opens an exchange article that can't be
 * kept. The Nanjing test opens a notice from its exchange column.
 */
package com.melberex.finance.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melberex.finance.R;
import com.melberex.finance.Waits;
import com.melberex.finance.a1005.ui.RssNewsA;
import com.melberex.finance.a1006.fragment.PriceListFragment;
import com.melberex.finance.a1006.ui.PriceFA;
import com.melberex.finance.a1006.ui.Tab_PriceListA;
import com.melberex.finance.core.ui.MainA;
import com.melberex.finance.m1010.ui.NewsDetailViewFA;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import standin.StandInServer;

/** A product's news and notices, from its quote page. */
@RunWith(RobolectricTestRunner.class)
public class ProductNewsTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.shared();
    }

    /**
     * Depth-first search for a visible TextView whose text is exactly this. The first match in
     * child order wins, and null means no such view is shown.
     */
    static View shown(View view, String text) {
        if (view.isShown() && view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The quotes tab with the market set flag, its page market, a tap on the first product and,
     * on the product's page, a tap on the button: the list screen that opens.
     */
    static RssNewsA fromProductPage(String flag, String market, int button) {
        String before = Tab_PriceListA.currentFlag;
        // currentFlag is static, so it is set before the quotes screen is built. The finally block
        // restores it so the next test starts from the old value even if this one fails.
        Tab_PriceListA.currentFlag = flag;
        try {
            MainA main = Robolectric.buildActivity(MainA.class).setup().get();
            main.getTabHost().setCurrentTab(4);
            shadowOf(Looper.getMainLooper()).idle();
            Tab_PriceListA quotes = (Tab_PriceListA) main.getCurrentActivity();
            // The market is picked by its tab label, found among the visible views of the sliding
            // tabs.
            shown(quotes.findViewById(R.id.sliding_tabs), market).performClick();
            // Waits until the visible page's list exists and has laid out at least one product
            // row.
            Waits.until("the products of " + market, () -> page(quotes) != null && page(quotes).getChildCount() > 0);
            ListView products = page(quotes);
            products.performItemClick(products.getChildAt(0), 0, 0);
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            PriceFA product = Robolectric.buildActivity(PriceFA.class, intent).setup().get();
            product.findViewById(button).performClick();
            Intent list = shadowOf(product).getNextStartedActivity();
            assertEquals(RssNewsA.class.getName(), list.getComponent().getClassName());
            return Robolectric.buildActivity(RssNewsA.class, list).setup().get();
        } finally {
            Tab_PriceListA.currentFlag = before;
        }
    }

    static ListView page(Tab_PriceListA quotes) {
        Fragment sliding = quotes.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        for (Fragment f : sliding.getChildFragmentManager().getFragments()) {
            if (f.getUserVisibleHint() && f instanceof PriceListFragment) {
                // listView is read straight off the fragment. Null comes back until a visible
                // PriceListFragment exists, and the caller's wait keeps retrying until then.
                return ((PriceListFragment) f).listView;
            }
        }
        return null;
    }

    static String title(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.newsHead)).getText().toString();
    }

    @Test
    public void aGoldProductsNewsPagesByTheFooterAndOpensAnExchangeArticle() {
        RssNewsA news = fromProductPage("hq", "黄金", R.id.btn_to_news);
        assertEquals("新闻", ((TextView) news.findViewById(R.id.title)).getText().toString());
        ListView list = news.findViewById(R.id.newslistview);
        // 31 is 30 news rows plus the footer, since getCount includes the footer here.
        Waits.until("the product's news", () -> list.getAdapter().getCount() == 31);
        assertEquals("XAU新闻：早盘要闻一览（35）", title(list, 0));
        // Position 30 is the footer. The next page brings the count to 36, which is 35 rows
        // numbered （35） down to （1）, so row 34 is the last.
        list.performItemClick(null, 30, 30);
        Waits.until("the next page", () -> list.getAdapter().getCount() == 36);
        assertEquals("XAU新闻：午间快评（1）", title(list, 34));

        // Offline the next page fails, and the footer says so instead of loading on.
        ConnectivityManager connectivity = news.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network the footer tap's load fails. The earlier NetworkInfo is kept so
        // it can be restored for the article step.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        list.performItemClick(null, 35, 35);
        TextView footer = list.findViewById(R.id.newsmore);
        Waits.until("the failure in the footer", () -> footer.getVisibility() == View.VISIBLE
                && news.getString(R.string.loading_fail).equals(footer.getText().toString()));
        shadowOf(connectivity).setActiveNetworkInfo(online);

        list.performItemClick(null, 2, 2);
        Intent intent = shadowOf(news).getNextStartedActivity();
        assertEquals(NewsDetailViewFA.class.getName(), intent.getComponent().getClassName());
        NewsDetailViewFA detail = Robolectric.buildActivity(NewsDetailViewFA.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The intent's first id is the article to look up, so its page is found by that nid.
        String nid = intent.getStringArrayListExtra("newsData_ids").get(0);
        String url = shadowOf(NewsArticleTest.page(detail, nid)).getLastLoadedUrl();
        assertTrue(url, url.contains("/15/exchange/detail.php?") && url.contains("&nid=" + nid + "&"));
        // exchange news can't be kept
        assertFalse(NewsArticleTest.item(detail, R.id.menu_keep_news).isVisible());
    }

    @Test
    public void aNanjingProductsNoticesComeFromTheExchangesColumn() {
        // Same route with a different flag, market and button. The list title and the URL path
        // differ from the news case.
        RssNewsA notices = fromProductPage("flag_yb", "南京", R.id.btn_to_notice);
        assertEquals("公告", ((TextView) notices.findViewById(R.id.title)).getText().toString());
        ListView list = notices.findViewById(R.id.newslistview);
        Waits.until("the notices", () -> list.getAdapter().getCount() >= 12);
        assertEquals("专栏wsgg01：早盘要闻一览（12）", title(list, 0));

        list.performItemClick(null, 0, 0);
        Intent intent = shadowOf(notices).getNextStartedActivity();
        NewsDetailViewFA detail = Robolectric.buildActivity(NewsDetailViewFA.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String nid = intent.getStringArrayListExtra("newsData_ids").get(0);
        String url = shadowOf(NewsArticleTest.page(detail, nid)).getLastLoadedUrl();
        assertTrue(url, url.contains("/15/content/wen/detail.php?") && url.contains("&nid=" + nid + "&"));
    }
}
