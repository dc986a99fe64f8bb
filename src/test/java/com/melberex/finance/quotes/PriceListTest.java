package com.melberex.finance.quotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melberex.finance.R;
import com.melberex.finance.Waits;
import com.melberex.finance.a1006.fragment.PriceListFragment;
import com.melberex.finance.a1006.ui.Tab_PriceListA;
import com.melberex.finance.alert.data.PriceData;
import com.melberex.finance.alert.sync.QuoteClient;
import com.melberex.finance.common.format.Formats;
import com.melberex.finance.core.ui.MainA;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PriceListTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.shared();
        Quotes.stopLeftUpdates();
    }

    @Test
    public void marketPageListsItsProductsSwitchesTheColumnAndFlashesLiveUpdates() {
        ActivityController<MainA> main = Quotes.open("flag_yb");
        Tab_PriceListA tab = Quotes.tab(main);
        // The flag_yb set has 10 market pages; the hq set has 30.
        assertEquals(10, ((ViewPager) tab.findViewById(R.id.viewpager)).getAdapter().getCount());

        ListView list = Quotes.page(tab, "南京", 2);
        assertEquals(Arrays.asList("生肖邮票", "纪念钞"), Quotes.names(list));

        Button column = Quotes.shownPage(tab).getView().findViewById(R.id.btn_price_param);
        // The column button opens a popup of choices; picking price_open relabels the button,
        // closes the popup and fills price_other with each row's open.
        column.performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.price_open).performClick();
        assertEquals("开盘", column.getText().toString());
        assertFalse(popup.isShowing());

        // The page has subscribed to its market's quotes; each one flashes its row.
        Waits.until("a live update", () -> Quotes.row(list, 0).isFlag() && lastOf(list, 0).getBackground() != null);
        PriceData first = Quotes.row(list, 0);
        assertEquals(first.getLast(), lastOf(list, 0).getText().toString());
        assertEquals(first.getOpen(), ((TextView) list.getChildAt(0).findViewById(R.id.price_other)).getText().toString());
        // After 800 ms of looper time the background must be gone, so the flash clears within that
        // time.
        Quotes.pass(800);
        assertNull(lastOf(list, 0).getBackground());
        Quotes.close(main);
    }

    @Test
    public void hqSetHasItsMarketsAndTheDrawerOpensOne() {
        ActivityController<MainA> main = Quotes.open("hq");
        Tab_PriceListA tab = Quotes.tab(main);
        ViewPager pager = tab.findViewById(R.id.viewpager);
        assertEquals(30, pager.getAdapter().getCount());

        // Drawer entry 11 moves the pager to item 11, and that page then fills with its three
        // products.
        tab.findViewById(R.id.marketlist_draw_11).performClick();
        assertEquals(11, pager.getCurrentItem());
        ListView list = Quotes.shownList(tab);
        Waits.until("TJPME's products", () -> Quotes.names(list).size() == 3);
        assertEquals(Arrays.asList("白银", "铂金", "钯金"), Quotes.names(list));
        Quotes.close(main);
    }

    @Test
    public void aLiveQuoteCountsOnlyWhenNewAndIsWorkedOutAgainstTheLastClose() {
        ActivityController<MainA> main = Quotes.open("hq");
        Tab_PriceListA tab = Quotes.tab(main);
        tab.findViewById(R.id.marketlist_draw_11).performClick();
        PriceListFragment page = Quotes.shownPage(tab);
        Waits.until("TJPME's products", () -> Quotes.names(page.listView).size() == 3);
        PriceData silver = Quotes.row(page.listView, 0);
        String last = silver.getLast();
        // QuoteTime is a numeric string; the test adds 1 and 2 to it to make later quotes.
        long time = Long.parseLong(silver.getQuoteTime());
        double lastClose = Double.parseDouble(silver.getLastClose());

        // Same time as the row's, so the row keeps its flag off and its last price, even though
        // the price differs.
        page.applyPriceUpdate(quote("AG", time, lastClose + 42));
        assertFalse(silver.isFlag());
        assertEquals(last, silver.getLast());

        // One unit newer, so the quote is applied. With last = lastClose + 42, the change is "42"
        // and the rate is 42 / lastClose * 100 to two decimals; for example, a last close of 5000
        // gives 0.84.
        page.applyPriceUpdate(quote("AG", time + 1, lastClose + 42));
        assertTrue(silver.isFlag());
        assertEquals("42", silver.getUpdown());
        assertEquals(Formats.twoDecimals.format(42 / lastClose * 100), silver.getUpdownRate());
        // On this rise priceInt1 and priceInt3 read 0; the fall below the last close sets
        // priceInt1 and priceInt6 to 1.
        assertEquals(0, silver.getPriceInt1());
        assertEquals(0, silver.getPriceInt3());

        page.applyPriceUpdate(quote("AG", time + 2, lastClose - 10));
        assertEquals("-10", silver.getUpdown());
        assertEquals(1, silver.getPriceInt1());
        assertEquals(1, silver.getPriceInt6());
        Quotes.close(main);
    }

    @Test
    public void aQuoteFeedKeepsTheQuotesBeforeABadItemAndMarksAnOpenAtTheLastCloseUnchanged() throws Exception {
        // The first item's Open equals its LastClose (10.1 = 10.1), which the test name calls
        // unchanged.
        String feed = "[{\"Code\":\"NJS01\",\"Name\":\"纪念钞\",\"Decimal\":\"2\",\"Open\":\"10.1\",\"High\":\"10.1\","
                + "\"Low\":\"10.1\",\"Last\":\"10.2\",\"LastClose\":\"10.1\",\"Buy\":\"10.2\",\"Sell\":\"10.2\"},"
                + "{\"Code\":\"NJS02\",\"Name\":\"邮票\",\"Decimal\":\"2\",\"High\":\"1\",\"Low\":\"1\",\"Last\":\"1\","
                + "\"LastClose\":\"1\",\"Buy\":\"1\",\"Sell\":\"1\"}]";
        StandInServer server = StandInServer.shared();
        server.route("/test/feed", r -> StandInServer.Response.json(feed));
        QuoteClient client = new QuoteClient();
        assertEquals(1, client.fetchQuotes(server.baseUrl() + "/test/feed").size());
        List<PriceData> localized = client.fetchQuotesLocalized(server.baseUrl() + "/test/feed");
        List<PriceData> parsed = client.parseQuotes(feed);
        // The localized fetch and parseQuotes on the raw string must agree on the count and the
        // price ints.
        for (List<PriceData> quotes : Arrays.asList(localized, parsed)) {
            assertEquals(1, quotes.size());
            assertEquals(0, quotes.get(0).getPriceInt1());
            assertEquals(2, quotes.get(0).getPriceInt7());
            assertEquals(2, quotes.get(0).getPriceInt9());
            assertEquals(2, quotes.get(0).getPriceInt11());
        }
        // The localized fetch puts the market name in front of the product name.
        assertEquals("南京纪念钞", localized.get(0).getName());
    }

    /**
     * Only code, time, last, high and low are set, with high and low equal to last. The results
     * are therefore worked out against the row's own last close.
     */
    private static PriceData quote(String code, long time, double last) {
        PriceData quote = new PriceData();
        quote.setCode(code);
        quote.setQuoteTime(String.valueOf(time));
        quote.setLast(String.valueOf(last));
        quote.setHigh(String.valueOf(last));
        quote.setLow(String.valueOf(last));
        return quote;
    }

    private static TextView lastOf(ListView list, int i) {
        // The child index is the position minus the first visible position, because only visible
        // rows have child views.
        return list.getChildAt(i - list.getFirstVisiblePosition()).findViewById(R.id.price_last);
    }
}
