/*
 * Drives the trading screen's quotes tab under Robolectric. TMainA is started with a user, token
 * and market code, and tab 1 is selected. The test then polls the price list fragment inside the
 * current TPriceListA until it shows three product names in a fixed order and row 0's flag is set
 * by a live update. Clicking row 0 gives an intent whose extras are checked. That intent then
 * opens PriceFA, whose ChartView must receive bars.
 */
package com.melberex.finance.quotes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.melberex.finance.R;
import com.melberex.finance.Waits;
import com.melberex.finance.a1006.fragment.PriceListFragment;
import com.melberex.finance.a1006.ui.PriceFA;
import com.melberex.finance.chart.view.ChartView;
import com.melberex.finance.trading.tactivitys.TMainA;
import com.melberex.finance.trading.tactivitys.TPriceListA;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TradingPriceListTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.shared();
        Quotes.stopLeftUpdates();
    }

    @Test
    public void tradingQuotesTabListsTjpmeLiveAndOpensAProductPage() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), TMainA.class)
                .putExtra("username", "tester").putExtra("token", "t").putExtra("marketcode", "TJPME");
        ActivityController<TMainA> trading = Robolectric.buildActivity(TMainA.class, start).setup();
        trading.get().getTabHost().setCurrentTab(1);
        // Idling the main looper runs the tab change's queued main-thread work before the current
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        TPriceListA prices = (TPriceListA) trading.get().getCurrentActivity();
        ListView list = ((PriceListFragment) prices.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container)).listView;
        Waits.until("TJPME's products", () -> Quotes.names(list).size() == 3);
        assertEquals(Arrays.asList("白银", "铂金", "钯金"), Quotes.names(list));
        Quotes.settle();
        // Row 0's flag is waited on only after the names match, so this checks an update to rows
        // already listed.
        Waits.until("a live update", () -> Quotes.row(list, 0).isFlag());

        Intent product = Quotes.click(list, 0);
        assertEquals("hq", product.getStringExtra("flag"));
        assertEquals("AG", product.getStringExtra("code"));
        assertEquals("TJPME", product.getStringExtra("selected"));
        assertEquals("津贵所", product.getStringExtra("ex_name"));
        // The trading screen is paused before the product page is set up, as if the page opened on
        // top of it. It is stopped and destroyed at the end.
        trading.pause();
        ActivityController<PriceFA> page = Robolectric.buildActivity(PriceFA.class, product).setup();
        ChartView chart = Quotes.find(page.get().findViewById(R.id.fragment_container), ChartView.class);
        Waits.until("today's points of AG", () -> chart.bars != null && !chart.bars.isEmpty());
        page.pause();
        trading.stop().destroy();
    }
}
