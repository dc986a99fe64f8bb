/*
 * Exercises the binary options screen M2005MainA and its order centre M2005PersonalCenter against
 * the server, opening the screen through MainMenu. setUp waits for a first price, so each test
 * starts with the quote feed running, and tearDown pauses whichever activity is in front. Orders
 * go through the order helper, which waits for a new OrderOkDialog. The order pages are read
 * through the fragment whose position_state is 0 for open orders and 1 for settled ones.
 * BinaryEndpoints.passTime moves the server clock, and each test that moves it moves it back in a
 * finally block.
 */
package com.melberex.finance.binary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melberex.finance.R;
import com.melberex.finance.Waits;
import com.melberex.finance.chart.ui.M2005MainA;
import com.melberex.finance.chart.ui.M2005PersonalCenter;
import com.melberex.finance.chart.ui.OrderOkDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.BinaryEndpoints;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BinaryOptionsTest {

    /**
     * The controllers are kept so tearDown can pause the one in front. orders stays null until
     * openOrders runs.
     */
    private ActivityController<M2005MainA> main;
    private ActivityController<M2005PersonalCenter> orders;
    private M2005MainA screen;

    @Before
    public void setUp() throws Exception {
        StandInServer.shared();
        main = MainMenu.open("二元期权", M2005MainA.class);
        screen = main.get();
        TextView price = screen.findViewById(R.id.m2005_nowvalue);
        // Every test starts only once a first quote has arrived.
        Waits.until("the price", () -> price.getText().length() > 0);
    }

    /** As on a device, the screen left pauses its quote feed, whose socket is one for the app. */
    @After
    public void tearDown() {
        (orders != null ? orders : main).pause();
    }

    @Test
    public void anUpOrderIsConfirmedAndTakesTheStakeFromTheBalance() {
        String price = text(screen, R.id.m2005_nowvalue);
        // The confirmation repeats the 177.00 payout for a stake of 100 that the main screen
        // shows.
        OrderOkDialog dialog = order("100", R.id.m2005_main_btn_up);

        assertEquals("现货黄金", text(dialog, R.id.m2005_dialog_binaryname));
        assertEquals("100", text(dialog, R.id.m2005_dialog_investment));
        assertEquals("177.00", text(dialog, R.id.m2005_dialog_output));
        // The expiry price starts as the price captured just before the tap.
        assertEquals(price, text(dialog, R.id.m2005_dialog_expiryprice));

        dialog.findViewById(R.id.m2005_dialog_check_order).performClick();
        // Checking the order opens the centre with the balance after the stake: 10000 minus 100
        // gives 9900.
        Intent center = shadowOf((Activity) screen).getNextStartedActivity();
        assertEquals(M2005PersonalCenter.class.getName(), center.getComponent().getClassName());
        assertEquals("9900", center.getStringExtra("balance"));
    }

    @Test
    public void anotherProductShowsItsRateAndFollowsTheQuoteFeed() {
        ((Spinner) screen.findViewById(R.id.m2005_main_spinner_codename)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Position 2 of the spinner is the product the dialog later names 欧元美元.
        assertEquals("80%", text(screen, R.id.m2005_main_tv_rate));
        assertEquals("$45.00", text(screen, R.id.m2005_main_tv_potential_output));

        TextView price = screen.findViewById(R.id.m2005_nowvalue);
        // The pattern accepts a four-decimal price such as 1.0850, so a price of another form left
        // from the first product does not pass.
        Waits.until("the EURUSD price", () -> price.getText().toString().matches("\\d\\.\\d{4}"));
        String first = price.getText().toString();
        // A second, different value shows that the feed keeps pushing quotes after the first load.
        Waits.until("a quote from the feed", () -> !price.getText().toString().equals(first));
        assertEquals("欧元美元", text(order("100", R.id.m2005_main_btn_down), R.id.m2005_dialog_binaryname));
    }

    @Test
    public void stakesOutside25To1500AreClampedAndNoOrderIsSent() {
        EditText stake = screen.findViewById(R.id.m2005_main_et_investment);
        // 2000 is above the cap, so the tap is refused with a toast and the field is reset to
        // 1500.
        stake.setText("2000");
        screen.findViewById(R.id.m2005_main_btn_up).performClick();
        assertEquals("投资金额不能超过1500$！", ShadowToast.getTextOfLatestToast());
        assertEquals("1500", stake.getText().toString());

        stake.setText("25");
        // At the floor of 25, minus keeps 25 and shows a toast. With no dialog shown by either
        // tap, no order was made.
        screen.findViewById(R.id.m2005_main_minus_investment).performClick();
        assertEquals("投资金额不能少于25美金！", ShadowToast.getTextOfLatestToast());
        assertEquals("25", stake.getText().toString());
        assertNull(ShadowDialog.getLatestDialog());

        // Leading zeros are dropped as they are typed; the payout follows the stake.
        stake.setText("0100");
        assertEquals("100", stake.getText().toString());
        // The payout is recomputed from the field: 100 gives $177.00, as on the confirmation.
        assertEquals("$177.00", text(screen, R.id.m2005_main_tv_potential_output));
    }

    @Test
    public void anOrderTheServerRefusesShowsItsMessageAndKeepsTheBalance() {
        // Seen from the server, the first expiry slot is now less than five minutes away.
        BinaryEndpoints.passTime(900);
        try {
            ((EditText) screen.findViewById(R.id.m2005_main_et_investment)).setText("100");
            screen.findViewById(R.id.m2005_main_btn_up).performClick();
            // The refusal comes as a plain AlertDialog rather than an OrderOkDialog.
            Waits.until("the refusal", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        } finally {
            // Moved back in finally, so a failed wait does not leave the server clock ahead for
            // later tests.
            BinaryEndpoints.passTime(-900);
        }
        assertEquals("到期时间已过期,不可下单！", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        M2005PersonalCenter center = openOrders();
        Waits.until("the balance", () -> center.findViewById(R.id.pb).getVisibility() == View.GONE);
        // The balance is still 10000, because the refused order took no stake.
        assertEquals("10000", text(center, R.id.m2005_balance));
        TextView footer = list(center, 0).findViewById(R.id.newsmore);
        // The footer text marks the load as finished, so an empty list then means there are no
        // open orders, not that they are still loading.
        Waits.until("the open orders", () -> "已全部加载完!".equals(footer.getText().toString()));
        assertEquals(0, rows(center, 0).size());
    }

    @Test
    public void ordersSettleAtTheirExpiryAndPayOutByTheRate() {
        // Continue is tapped so that the next order starts from the main screen.
        order("100", R.id.m2005_main_btn_up).findViewById(R.id.m2005_dialog_continue).performClick();
        order("100", R.id.m2005_main_btn_down).findViewById(R.id.m2005_dialog_continue).performClick();

        M2005PersonalCenter center = openOrders();
        Waits.until("the open orders", () -> rows(center, 0).size() == 2);
        // Open orders label their price 现价; settled ones use 到期, as checked below.
        assertEquals("现价", text(rows(center, 0).get(0), R.id.m2005_order_item_nowprice_name));
        // Newest first: the down order, then the up order.
        assertEquals(R.drawable.m2005_put_icon_small, icon(rows(center, 0).get(0)));
        assertEquals(R.drawable.m2005_call_small_icon, icon(rows(center, 0).get(1)));
        // The load that resume started ends before the clock moves, so its answer can't come last.
        Waits.until("the balance", () -> center.findViewById(R.id.pb).getVisibility() == View.GONE
                && "9800".equals(text(center, R.id.m2005_balance)));

        // An hour on the server clock takes both orders past their expiry.
        BinaryEndpoints.passTime(3600);
        try {
            center.findViewById(R.id.m2005_positions_closed).performClick();
            Waits.until("the settled orders", () -> rows(center, 1).size() == 2);
            // Which side wins depends on the served prices, so each row is checked on its own: a
            // win pays 177 and shows 盈, a loss pays 0 and shows 损. With one win, the balance goes
            // to 9800 + 177 = 9977.
            int won = 0;
            for (View row : rows(center, 1)) {
                String payout = text(row, R.id.m2005_order_item_payout);
                assertEquals("到期", text(row, R.id.m2005_order_item_nowprice_name));
                assertEquals(payout.equals("177") ? "盈" : "损", text(row, R.id.m2005_order_win));
                assertTrue(payout, payout.equals("177") || payout.equals("0"));
                won += payout.equals("177") ? 1 : 0;
            }
            String expected = String.valueOf(9800 + 177 * won);
            Waits.until("the balance after settling", () -> expected.equals(text(center, R.id.m2005_balance)));
        } finally {
            BinaryEndpoints.passTime(-3600);
        }
    }

    @Test
    public void theOpenOrdersComeInPagesOfThirty() {
        // 31 orders of 25 each is one more than a page, so the second page holds exactly one
        // order.
        for (int i = 0; i < 31; i++) {
            order("25", R.id.m2005_main_btn_up).findViewById(R.id.m2005_dialog_continue).performClick();
        }
        M2005PersonalCenter center = openOrders();
        Waits.until("the first page", () -> rows(center, 0).size() == 30);
        ListView list = list(center, 0);
        TextView footer = list.findViewById(R.id.newsmore);
        assertFalse("已全部加载完!".equals(footer.getText().toString()));
        // Order ids count up from 1, and the list is newest first: the top row is 31 and the only
        // row of the second page is 1.
        assertEquals("31", text(rows(center, 0).get(0), R.id.m2005_order_item_id));

        // The footer is at position 30, after the first page's 30 rows.
        list.performItemClick(footer, 30, 30);
        Waits.until("the second page", () -> rows(center, 0).size() == 31);
        assertEquals("1", text(rows(center, 0).get(30), R.id.m2005_order_item_id));
        assertEquals("已全部加载完!", footer.getText().toString());
    }

    /** Types the stake, taps up or down and waits for the order's confirmation. */
    private OrderOkDialog order(String stake, int button) {
        ((EditText) screen.findViewById(R.id.m2005_main_et_investment)).setText(stake);
        // The dialog from before the tap is kept so the wait needs a new OrderOkDialog. Otherwise
        // a confirmation left from an earlier order would pass.
        Dialog before = ShadowDialog.getLatestDialog();
        screen.findViewById(button).performClick();
        Waits.until("the confirmation", () -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog() instanceof OrderOkDialog);
        return (OrderOkDialog) ShadowDialog.getLatestDialog();
    }

    /** The screen's own menu entry for the orders. */
    private M2005PersonalCenter openOrders() {
        // The menu selection is called directly. The activity starts the centre, which is built
        // from that intent.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_m2005_binary_order));
        Intent intent = shadowOf((Activity) screen).getNextStartedActivity();
        // main is paused before the centre is built, so only one activity is resumed at a time,
        // and tearDown then pauses orders instead.
        main.pause();
        orders = Robolectric.buildActivity(M2005PersonalCenter.class, intent).setup();
        return orders.get();
    }

    private static ListView list(AppCompatActivity center, int state) {
        for (Fragment page : center.getSupportFragmentManager().getFragments()) {
            // Pages that have no view yet are skipped. If no page matches, the test fails naming
            // the state.
            if (page.getArguments().getInt("position_state") == state && page.getView() != null) {
                return page.getView().findViewById(R.id.m2005_lv_positions);
            }
        }
        throw new AssertionError("no page " + state);
    }

    /** The order rows of the open (0) or settled (1) page, as its list shows them. */
    private static List<View> rows(AppCompatActivity center, int state) {
        ListView list = list(center, state);
        ListAdapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        // Footer rows are part of the adapter's count, so they are left out. Each row is built by
        // the adapter with no view to reuse.
        for (int i = 0; i < adapter.getCount() - list.getFooterViewsCount(); i++) {
            rows.add(adapter.getView(i, null, list));
        }
        return rows;
    }

    private static int icon(View row) {
        // Compares the resource the drawable was created from, which tells the up and down icons
        // apart without comparing pixels.
        return shadowOf(((ImageView) row.findViewById(R.id.m2005_order_item_iv_up_down)).getDrawable()).getCreatedFromResId();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
