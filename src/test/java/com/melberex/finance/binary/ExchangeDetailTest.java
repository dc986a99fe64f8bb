/*
 * Drives the exchange detail screen under Robolectric and checks what it shows once its data
 * arrives. The first test reaches the screen through MainA's menu, waits for the title, then reads
 * the detail fields, the member rows from the list adapter, and the intents fired by tapping the
 * number and the website. The second test starts the screen directly with an "eid" extra, then
 * checks that the badge is hidden and that a refresh reloads the list. Both tests poll with
 * Waits.until because the data arrives after setup returns.
 */
package com.melberex.finance.binary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melberex.finance.R;
import com.melberex.finance.Waits;
import com.melberex.finance.exchange.ui.ExchangeDetail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ExchangeDetailTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.shared();
    }

    @Test
    public void theExchangePageShowsItsDetailsAndMembersAndDialsAndOpensTheSite() {
        // MainMenu.open fails if the "交易所" entry starts any class other than ExchangeDetail, so
        // this line also checks the menu wiring.
        ExchangeDetail page = MainMenu.open("交易所", ExchangeDetail.class).get();
        // Waiting on the title marks the load as done; every field below is read without further
        // waiting.
        Waits.until("the exchange", () -> text(page, R.id.title_exchange).equals("示例贵金属交易所"));

        assertEquals("http://www.exchange-one.example", text(page, R.id.deail_website));
        assertEquals("010-00000001", text(page, R.id.deail_number));
        assertEquals("示例市示例路1号 示例大厦8层", text(page, R.id.deail_address));
        assertEquals("exchange_one", text(page, R.id.deail_wechat));
        assertEquals("现货白银、现货铂金、现货钯金", text(page, R.id.deail_varieties));
        assertEquals(View.VISIBLE, page.findViewById(R.id.ex_deail_hot).getVisibility());

        ListView list = page.findViewById(R.id.listview_deail_vip);
        ListAdapter members = list.getAdapter();
        // The count is written as 1 + 3 and the first member is read at position 1, so row 0 is
        // something other than a member row.
        assertEquals(1 + 3, members.getCount());
        // Rows are asked of the adapter directly with a null convert view, so nothing depends on
        // the ListView having laid out its children.
        View first = members.getView(1, null, list);
        assertEquals("示例一号会员", text(first, R.id.vip_name));
        assertEquals(View.VISIBLE, first.findViewById(R.id.vip_hot).getVisibility());
        assertEquals("010-00000102", text(members.getView(2, null, list), R.id.vip_number));

        page.findViewById(R.id.deail_number).performClick();
        // getNextStartedActivity removes the intent it returns, so the website tap below is
        // checked against its own intent rather than the dial one.
        Intent dial = shadowOf((Activity) page).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:010-00000001", dial.getDataString());

        page.findViewById(R.id.deail_website).performClick();
        Intent site = shadowOf((Activity) page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://www.exchange-one.example", site.getDataString());
    }

    @Test
    public void anExchangeThatIsNotHotHidesItsBadgeAndARefreshLoadsItAgain() {
        // Building the intent by hand skips the menu; the "eid" value "2" selects a different
        // exchange from the one the menu opens, as the awaited title shows.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExchangeDetail.class).putExtra("eid", "2");
        ExchangeDetail page = Robolectric.buildActivity(ExchangeDetail.class, intent).setup().get();
        Waits.until("the exchange", () -> text(page, R.id.title_exchange).equals("示例商品交易中心"));
        assertEquals(View.GONE, page.findViewById(R.id.ex_deail_hot).getVisibility());

        ListView list = page.findViewById(R.id.listview_deail_vip);
        page.onRefresh();
        // The refresh finishes later, so the count is checked only after the swipe layout stops
        // refreshing.
        Waits.until("the refresh", () -> !((android.support.v4.widget.SwipeRefreshLayout) page.findViewById(R.id.deail_SwipeRe)).isRefreshing());
        // By the same 1 + n pattern as above, two rows mean a single member for this exchange.
        assertEquals(1 + 1, list.getAdapter().getCount());
    }

    /**
     * Both overloads cast to TextView, so an id that names another kind of view fails with
     * ClassCastException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
