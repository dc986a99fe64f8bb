/*
 * Places, changes and closes orders through the trading screens, then checks what the positions,
 * pending orders and history tabs show. Each test enters trading as a new account with
 * Trading.enter and opens TPlaceOrderA from a buy cell of row 1 of the price list. Because prices
 * and lists fill in asynchronously, each test waits on polled views. Expected values are
 * recomputed from displayed prices with number, which drops thousands commas, and formatted with
 * money to two decimals so they compare as strings with the app's text.
 */
package com.melberex.finance.trading;

import static com.melberex.finance.trading.Trading.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melberex.finance.R;
import com.melberex.finance.Waits;
import com.melberex.finance.trading.tactivitys.TCloseOrderA;
import com.melberex.finance.trading.tactivitys.TMainA;
import com.melberex.finance.trading.tactivitys.TPlaceOrderA;
import com.melberex.finance.trading.tactivitys.Tab_HistoryA;
import com.melberex.finance.trading.tactivitys.Tab_LimitedataA;
import com.melberex.finance.trading.tactivitys.Tab_TOrderdataA;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Locale;

import standin.StandInServer;

/**
 * Jobs 3 to 5: market and limit orders, positions, closing them, pending orders and history (the
 * quotes tab, TPriceListA, is run by quotes/TradingPriceListTest).
 */
@RunWith(RobolectricTestRunner.class)
public class TradingOrderTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.shared();
    }

    @After
    public void tearDown() {
        Trading.closeAll();
    }

    @Test
    public void marketOrderMakesAPositionWhoseProfitFollowsTheServedPriceRefusingBadUnits() {
        TMainA main = Trading.enter();
        TPlaceOrderA order = Trading.openOrder(main, 1, R.id.item_buy);
        TextView price = order.findViewById(R.id.price_tv);
        Waits.until("the market price", () -> price.getText().length() > 0);
        TextView units = order.findViewById(R.id.units_et);
        // An empty units field is refused at once. 1000 units is sent and refused for lack of
        // funds, and the order screen stays open.
        units.setText("");
        order.findViewById(R.id.submit).performClick();
        assertEquals("手数不能为0", ShadowToast.getTextOfLatestToast());
        units.setText("1000");
        order.findViewById(R.id.submit).performClick();
        Trading.waitToast("您的交易金额不足");
        assertFalse(order.isFinishing());
        // At 0 the minus button toasts and leaves the field at 0.
        units.setText("0");
        order.findViewById(R.id.units_cut_btn).performClick();
        assertEquals("已为最小手数", ShadowToast.getTextOfLatestToast());
        assertEquals("0", units.getText().toString());

        // One unit is placed. Success finishes the order screen and switches TMainA to the
        // positions tab.
        units.setText("1");
        order.findViewById(R.id.submit).performClick();
        Trading.waitToast("PlaceOrder ok.");
        assertTrue(order.isFinishing());

        Waits.until("the positions tab", () -> main.getCurrentActivity() instanceof Tab_TOrderdataA);
        Activity tab = main.getCurrentActivity();
        ExpandableListView list = tab.findViewById(R.id.expandablelist);
        Waits.until("the position", () -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals("铂金", text(row, R.id.code_tv));
        assertEquals("买", text(row, R.id.buysell_tv));
        assertEquals("1", text(row, R.id.units));
        // PT: 100 a unit; a long's profit is (last - open) x 100.
        double profit = (number(row, R.id.lastprice_tv) - number(row, R.id.keepprice_tv)) * 100;
        // Example: an open price of 300.00 and a last price of 301.50 give (301.50 - 300.00) x 100
        // = 150.00, which must equal the floating profit text.
        assertEquals(money(profit), text(row, R.id.floatpl_tv));

        // The account: the margin is a tenth of the position's value.
        Waits.until("the account summary", () -> text(tab, R.id.name).length() > 0);
        assertEquals(main.getIntent().getStringExtra("username"), text(tab, R.id.name));
        // One unit is worth keepprice x 100, so a tenth of it is keepprice x 10. An open price of
        // 300.00 gives a used margin of 3000.00.
        assertEquals(money(number(row, R.id.keepprice_tv) * 10), text(tab, R.id.usedmargin));
    }

    @Test
    public void limitOrderOutsideTheBandWithStopLossAndTakeProfitWaitsUntilCancelled() {
        TMainA main = Trading.enter();
        TPlaceOrderA order = Trading.openOrder(main, 1, R.id.item_buy);
        ((FragmentTabHost) order.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        // Tab 1 of the order screen is the limit form. Idling lets it attach before its views are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView sellCut = order.findViewById(R.id.sellcut);
        TextView buyAdd = order.findViewById(R.id.buyadd);
        // sellcut and buyadd bound the band. The wait skips the 0.00 shown before the first price
        // arrives.
        Waits.until("the price band", () -> !"0.00".equals(sellCut.getText().toString()));
        double low = Double.parseDouble(sellCut.getText().toString());
        double high = Double.parseDouble(buyAdd.getText().toString());

        TextView price = order.findViewById(R.id.price_tv);
        // From 0.50 the minus button takes the price to 0.00, not below it.
        price.setText("0.50");
        order.findViewById(R.id.price_cut_btn).performClick();
        assertEquals("0.00", price.getText().toString());
        // A limit price at the band's midpoint is refused. The price low - 5 lies below the band
        // and is used for the accepted order.
        price.setText(money((low + high) / 2));
        order.findViewById(R.id.submit).performClick();
        Trading.waitToast("价格不符合条件");

        price.setText(money(low - 5));
        // Both bounds are read after the limit price is set. The stop-loss checks use 1 above its
        // bound, which is refused, and 1 below, which is accepted, while take-profit is set 1
        // above its bound.
        double slBound = number(order, R.id.price_sl_tv);
        double tpBound = number(order, R.id.price_tp_tv);
        TextView sl = order.findViewById(R.id.sl_et);
        sl.setText(money(slBound + 1));
        order.findViewById(R.id.submit).performClick();
        Trading.waitToast("止损价格不符合条件");

        sl.setText(money(slBound - 1));
        ((TextView) order.findViewById(R.id.tp_et)).setText(money(tpBound + 1));
        order.findViewById(R.id.submit).performClick();
        Trading.waitToast("PlaceOrder ok.");

        Waits.until("the orders tab", () -> main.getCurrentActivity() instanceof Tab_LimitedataA);
        ExpandableListView list = main.getCurrentActivity().findViewById(R.id.expandablelist);
        Waits.until("the pending order", () -> list.getChildCount() == 1);
        // The group row shows the limit price. Expanding group 0 adds one child row, so the count
        // goes from 1 to 2, and that child shows stop-loss and take-profit.
        assertEquals(money(low - 5), text(list.getChildAt(0), R.id.limitprice_tv));
        list.expandGroup(0);
        Waits.until("its details", () -> list.getChildCount() == 2);
        assertEquals(money(slBound - 1), text(list.getChildAt(1), R.id.sl_tv));
        assertEquals(money(tpBound + 1), text(list.getChildAt(1), R.id.tp_tv));

        list.getChildAt(0).findViewById(R.id.pop_tv).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[]{"撤销指价单", "取消"}, shadowOf(menu).getItems());
        // The toasts are reset because the same success text was shown when the order was placed.
        // Without the reset, waitToast would pass at once.
        ShadowToast.reset();
        shadowOf(menu).clickOnItem(0);
        Trading.waitToast("PlaceOrder ok.");
        Waits.until("the order gone", () -> list.getChildCount() == 0);
    }

    @Test
    public void positionGetsAStopLossLosesItThenClosesAtMarketIntoTheHistory() {
        TMainA main = Trading.enter();
        TPlaceOrderA order = Trading.openOrder(main, 1, R.id.item_buy);
        Waits.until("the market price", () -> ((TextView) order.findViewById(R.id.price_tv)).getText().length() > 0);
        // The default units are submitted unchanged once a price shows.
        order.findViewById(R.id.submit).performClick();
        Waits.until("the positions tab", () -> main.getCurrentActivity() instanceof Tab_TOrderdataA);
        Activity tab = main.getCurrentActivity();
        ExpandableListView list = tab.findViewById(R.id.expandablelist);
        Waits.until("the position", () -> list.getChildCount() == 1);
        list.expandGroup(0);
        Waits.until("its details", () -> list.getChildCount() == 2);

        // At a limit: closing a long sells; the stop-loss must lie below the price less the limit points.
        TCloseOrderA close = closeFromMenu(tab, list, 1, "limitclose");
        assertTrue(((RadioButton) close.findViewById(R.id.sell_rb)).isChecked());
        TextView bound = close.findViewById(R.id.price_sl_tv);
        TextView band = close.findViewById(R.id.sellcut);
        Waits.until("the price", () -> !"0.00".equals(band.getText().toString()));
        // Submitting with no stop-loss or take-profit change is refused with a toast.
        close.findViewById(R.id.submit).performClick();
        Trading.waitToast("所修改的指价单止损止盈和原来一致");
        TextView sl = close.findViewById(R.id.sl_et);
        // Example: with a bound of 298.00, a stop-loss of 299.00 is refused and 297.00 is
        // accepted.
        sl.setText(money(number(bound) + 1));
        close.findViewById(R.id.submit).performClick();
        Trading.waitToast("止损价格不符合条件");
        String stopLoss = money(number(bound) - 1);
        sl.setText(stopLoss);
        close.findViewById(R.id.submit).performClick();
        Trading.waitToast("指价平仓成功");
        assertTrue(close.isFinishing());
        // Success finishes TCloseOrderA, and the position's detail row at child index 1 shows the
        // new stop-loss.
        Waits.until("the stop-loss", () -> stopLoss.equals(text(list.getChildAt(1), R.id.sl_tv)));

        // The menu now offers to cancel the stop-loss, which sends it as 0.
        list.getChildAt(0).findViewById(R.id.pop_tv).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[]{"市价平仓", "指价平仓", "撤销止损", "取消"}, shadowOf(menu).getItems());
        // Index 2 is the extra entry present while a stop-loss is set. After it runs, the detail
        // row shows 0.00.
        shadowOf(menu).clickOnItem(2);
        Trading.waitToast("PlaceOrder ok.");
        Waits.until("no stop-loss", () -> "0.00".equals(text(list.getChildAt(1), R.id.sl_tv)));

        // At market: the position leaves the list and shows in the history.
        TCloseOrderA market = closeFromMenu(tab, list, 0, "marketclose");
        TextView closePrice = market.findViewById(R.id.price_tv);
        Waits.until("the price", () -> closePrice.getText().length() > 0);
        market.findViewById(R.id.submit).performClick();
        Trading.waitToast("市价平仓成功");
        Waits.until("the position closed", () -> list.getChildCount() == 0);

        // Tab 4 is the history. Its row shows the code PT where the positions list showed the
        // product name.
        main.getTabHost().setCurrentTab(4);
        Tab_HistoryA history = (Tab_HistoryA) main.getCurrentActivity();
        ListView trades = history.findViewById(R.id.callistview);
        Waits.until("the closed trade", () -> trades.getChildCount() == 1);
        View row = trades.getChildAt(0);
        assertEquals("PT", text(row, R.id.code_tv));
        assertEquals("买", text(row, R.id.buysell_tv));
        assertEquals("1", text(row, R.id.units_tv));

        // A picked day keeps the trades closed on that day only.
        Calendar day = Calendar.getInstance();
        // Yesterday is picked first and must show no trades. The same Calendar is then moved back
        // to today, and add handles month and year boundaries.
        day.add(Calendar.DAY_OF_MONTH, -1);
        pickDate(history, day);
        Waits.until("no trade on the day before", () -> trades.getChildCount() == 0);
        day.add(Calendar.DAY_OF_MONTH, 1);
        pickDate(history, day);
        Waits.until("the trade of today", () -> trades.getChildCount() == 1);
    }

    /**
     * Opens the picker from searchbtn and sets the year, the zero-based month as Calendar gives
     * it, and the day, then confirms with the positive button.
     */
    private static void pickDate(Tab_HistoryA history, Calendar day) {
        history.findViewById(R.id.searchbtn).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Opens the menu of a position with no stop-loss or take-profit, picks an entry and runs the TCloseOrderA it starts. */
    private static TCloseOrderA closeFromMenu(Activity tab, ExpandableListView list, int pick, String type) {
        // The started intent's type extra must equal type. The screen is built through
        // Trading.build so tearDown closes it.
        list.getChildAt(0).findViewById(R.id.pop_tv).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[]{"市价平仓", "指价平仓", "取消"}, shadowOf(menu).getItems());
        shadowOf(menu).clickOnItem(pick);
        Intent intent = shadowOf(tab).getNextStartedActivity();
        assertEquals(type, intent.getStringExtra("type"));
        return Trading.build(TCloseOrderA.class, intent);
    }

    private static double number(View view, int id) {
        return number(view.findViewById(id));
    }

    private static double number(Activity activity, int id) {
        return number(activity.findViewById(id));
    }

    private static double number(View view) {
        // Commas are removed before parsing, so 1,234.50 reads as 1234.5. Text that is not a
        // number throws NumberFormatException.
        return Double.parseDouble(((TextView) view).getText().toString().replace(",", ""));
    }

    private static String money(double value) {
        // Locale.US keeps a dot as the decimal mark whatever the default locale, and %.2f rounds
        // to two places, so 3000 becomes 3000.00.
        return String.format(Locale.US, "%.2f", value);
    }
}
