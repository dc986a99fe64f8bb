/*
 * Exercises the product page PriceFA and its landscape screen PriceFALand: the banner's values and
 * colours, the time chart and tick list under live quotes, the K-line periods, indicator choice
 * and drag-back, and the hand-off between the two screens. Chart checks read what a long press
 * shows in the values panel. To get there, the helpers send touch events to KlineView and advance
 * the main-looper clock with Quotes.pass so long presses and delayed drawing happen. Times from
 * the panel are parsed in GMT+8 and subtracted to give a bar's length, compared against MINUTE and
 * DAY.
 */
package com.melberex.finance.quotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melberex.finance.R;
import com.melberex.finance.Waits;
import com.melberex.finance.a1006.fragment.Line_k_Fragment;
import com.melberex.finance.a1006.ui.PriceFA;
import com.melberex.finance.a1006.ui.PriceFALand;
import com.melberex.finance.alert.data.PriceData;
import com.melberex.finance.chart.view.ChartView;
import com.melberex.finance.chart.view.KlineView;
import com.melberex.finance.core.ui.MainA;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ProductPageTest {

    /**
     * Milliseconds per minute; DAY is 24 * 60 * 60,000 = 86,400,000.
     */
    private static final long MINUTE = 60_000;
    private static final long DAY = 24 * 60 * MINUTE;

    @Before
    public void setUp() throws Exception {
        StandInServer.shared();
        Quotes.stopLeftUpdates();
    }

    @Test
    public void bannerAndTimeChartFollowLiveQuotesAndTheTickListFillsUp() {
        ActivityController<MainA> main = Quotes.open("flag_yb");
        ListView nanjing = Quotes.page(Quotes.tab(main), "南京", 2);
        // The row is read before the click, so the banner can be checked against the same strings
        // the list showed.
        PriceData row = Quotes.row(nanjing, 0);
        Intent intent = Quotes.click(nanjing, 0);
        Quotes.leave(main);
        ActivityController<PriceFA> product = Robolectric.buildActivity(PriceFA.class, intent).setup();
        PriceFA page = product.get();

        assertEquals("生肖邮票", text(page, R.id.title));
        assertEquals(row.getLast(), text(page, R.id.nowvalue));
        assertEquals(row.getOpen(), text(page, R.id.openvalue));
        assertEquals(row.getHigh(), text(page, R.id.highvalue));
        assertEquals(row.getLow(), text(page, R.id.lowvalue));
        assertEquals(row.getLastClose(), text(page, R.id.closevalue));

        ChartView chart = Quotes.find(page.findViewById(R.id.fragment_container), ChartView.class);
        Waits.until("today's points", () -> chart.bars != null && !chart.bars.isEmpty());
        // The time axis spans 00:00 to 24:00 for this market's session.
        assertEquals("00:00", text(page, R.id.tv_time1));
        assertEquals("24:00", text(page, R.id.tv_time3));
        String since = text(page, R.id.timenow);
        // The banner time must change and the chart's last bar close must equal the banner price,
        // so both took the same live quote.
        Waits.until("a live quote on the banner and the chart", () -> !text(page, R.id.timenow).equals(since)
                && chart.bars.get(chart.bars.size() - 1).getClose().equals(text(page, R.id.nowvalue)));
        // The chart's price scale is centred on the last close.
        assertEquals(row.getLastClose(), text(page, R.id.tv_price3));

        page.findViewById(R.id.btn_fenbi).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.fragment_fenbi).getVisibility());
        // The tick list view is created after the toggle, so the test waits for it to exist before
        // reading it.
        Waits.until("the tick list", () -> page.findViewById(R.id.fenbiListView) != null);
        ListView ticks = page.findViewById(R.id.fenbiListView);
        // At least two ticks, with the first matching the banner's current price, show that new
        // ticks go on top.
        Waits.until("ticks, newest first", () -> ticks.getChildCount() >= 2 && ((TextView) ticks.getChildAt(0)
                .findViewById(R.id.fenbi_price)).getText().toString().equals(text(page, R.id.nowvalue)));
        // A second click on the same button hides the tick pane.
        page.findViewById(R.id.btn_fenbi).performClick();
        assertEquals(View.GONE, page.findViewById(R.id.fragment_fenbi).getVisibility());
        product.pause();
    }

    @Test
    public void klineShowsEachPeriodAndTheChosenIndicator() throws Exception {
        ActivityController<PriceFA> product = Quotes.product(Quotes.open("flag_yb"), "南京", 2, 1);
        PriceFA page = product.get();

        page.findViewById(R.id.btn_kline_day).performClick();
        assertEquals(DAY, barStep(page));

        // Dragged back into older bars, the chart stays there while live quotes change the last bar.
        KlineView kline = Quotes.find(page.findViewById(R.id.fragment_container), KlineView.class);
        // The chart is taken to show 45 bars, so bar is one bar's width. For example, a 900 px
        // view gives 20 px bars, and width - bar / 2 = 890 is the last bar's centre.
        float bar = kline.getWidth() / 45f;
        String newest = pressedTime(page, kline, kline.getWidth() - bar / 2);
        long down = SystemClock.uptimeMillis();
        // Dragging right by ten bar widths, from bar to 11 * bar, scrolls the chart back into
        // older bars.
        kline.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, bar, 10, 0));
        kline.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, 11 * bar, 10, 0));
        kline.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, 11 * bar, 10, 0));
        // Two live quotes must arrive, each seen as a change of the banner time, before the chart
        // is checked again.
        for (int quotes = 0; quotes < 2; quotes++) {
            String since = text(page, R.id.timenow);
            Waits.until("a live quote", () -> !text(page, R.id.timenow).equals(since));
        }
        // The bar at the right edge is still older than the newest one, so live quotes did not
        // scroll the chart back to the end.
        assertTrue(time(pressedTime(page, kline, kline.getWidth() - bar / 2)) < time(newest));
        page.findViewById(R.id.btn_kline_week).performClick();
        assertEquals(7 * DAY, barStep(page));

        page.findViewById(R.id.btn_kline_min).performClick();
        // The minute button opens a popup, and its 15-minute entry relabels the button and gives
        // 900,000 ms bars.
        popupButton(R.id.kline_min15).performClick();
        assertEquals("15分钟", text(page, R.id.btn_kline_min));
        assertEquals(15 * MINUTE, barStep(page));

        page.findViewById(R.id.btn_kline_index).performClick();
        popupButton(R.id.kline_index_rsi).performClick();
        assertEquals("RSI", text(page, R.id.btn_kline_index));
        // The indicator choice goes out as a broadcast; the latest one must carry RSI's index
        // value 1 and reach Line_k_Fragment's receiver.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent index = sent.get(sent.size() - 1);
        assertEquals("com.melberex.finance.a1006.receiver.index", index.getAction());
        assertEquals(1, index.getIntExtra("indexValue", -1));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(index).stream()
                .anyMatch(r -> r instanceof Line_k_Fragment.SetTypeReceiver));
        product.pause();
    }

    @Test
    public void doubleTapOpensTheLandscapeChartAndBackKeepsTheChartChosenThere() throws Exception {
        ActivityController<PriceFA> page = Quotes.product(Quotes.open("flag_yb"), "南京", 2, 0);
        View chart = page.get().findViewById(R.id.fragment_container);
        // Two clicks in a row on the chart start the landscape screen. k_flag must be present and
        // false, because a missing extra would read as the default true.
        chart.performClick();
        chart.performClick();
        Intent intent = shadowOf(page.get()).getNextStartedActivity();
        assertEquals(PriceFALand.class.getName(), intent.getComponent().getClassName());
        assertFalse(intent.getBooleanExtra("k_flag", true));

        // The portrait page pauses before the landscape one is built, as starting it would make
        // it.
        page.pause();
        ActivityController<PriceFALand> land = Robolectric.buildActivity(PriceFALand.class, intent).setup();
        assertEquals("生肖邮票", text(land.get(), R.id.title));
        // Week is chosen in landscape, and after 300 ms the K-line fragment is shown there.
        land.get().findViewById(R.id.btn_kline_week).performClick();
        Quotes.pass(300);
        assertTrue(land.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof Line_k_Fragment);
        land.get().onBackPressed();
        land.pause().stop().destroy();

        // Back in portrait, the chart is the week K-line with 7-day bars, so the landscape choice
        // came back with it.
        page.resume();
        Quotes.pass(300);
        Fragment shown = page.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(shown instanceof Line_k_Fragment);
        assertEquals("week", shown.getArguments().getString("timeflag"));
        assertEquals(7 * DAY, barStep(page.get()));
        page.pause();
    }

    @Test
    public void bannerColoursTheMoveAgainstTheLastClose() {
        ActivityController<PriceFA> product = Robolectric.buildActivity(PriceFA.class, Quotes.intent("NJS001", "生肖邮票")).setup();
        PriceFA page = product.get();
        int red = page.getResources().getColor(R.color.red_graph);
        int green = page.getResources().getColor(R.color.green_graph);
        TextView now = page.findViewById(R.id.nowvalue);

        // 12.90 against 12.40 gives +0.50 and 0.50 / 12.40 = 4.03%, shown in red with the up
        // arrow.
        page.updatePrice(quote("12.90", "12.40"));
        assertEquals(red, now.getCurrentTextColor());
        assertEquals("+0.50", text(page, R.id.updownvalue));
        assertEquals("+4.03%", text(page, R.id.updownpercent));
        assertEquals(View.VISIBLE, page.findViewById(R.id.iv_price_up).getVisibility());

        // 12.10 against 12.40 gives -0.30 and -0.30 / 12.40 = -2.42%, shown in green.
        page.updatePrice(quote("12.10", "12.40"));
        assertEquals(green, now.getCurrentTextColor());
        assertEquals("-0.30", text(page, R.id.updownvalue));
        assertEquals("-2.42%", text(page, R.id.updownpercent));

        // An unchanged price hides the arrow and uses neither red nor green.
        page.updatePrice(quote("12.40", "12.40"));
        assertEquals(View.GONE, page.findViewById(R.id.iv_price_up).getVisibility());
        assertTrue(now.getCurrentTextColor() != red && now.getCurrentTextColor() != green);

        // Without a last close the change is the whole price and the percent stays 0.
        page.updatePrice(quote("12.40", "0"));
        assertEquals("0.00%", text(page, R.id.updownpercent));
        product.pause();
    }

    /**
     * Open is set to the last close and the quote time is fixed, so only last and last close drive
     * the banner.
     */
    private static PriceData quote(String last, String lastClose) {
        PriceData quote = new PriceData();
        quote.setCode("NJS001");
        quote.setLast(last);
        quote.setLastClose(lastClose);
        quote.setOpen(lastClose);
        quote.setHigh(last);
        quote.setLow(last);
        quote.setQuoteTime("1700000000");
        return quote;
    }

    /**
     * Long-presses the K-line's last bar, then slides to the bar before it, as a finger does: the
     * time between the two bars, read from the values panel that the crosshair fills.
     */
    private static long barStep(PriceFA page) throws ParseException {
        View progress = page.findViewById(R.id.pb);
        // The progress bar goes away once the K-line history has loaded, and the extra 300 ms lets
        // the chart draw it.
        Waits.until("the K-line history", () -> progress.getVisibility() == View.GONE);
        Quotes.pass(300);
        KlineView kline = Quotes.find(page.findViewById(R.id.fragment_container), KlineView.class);
        float bar = kline.getWidth() / 45f;
        // x is the centre of the last bar and y a third of the way down the view.
        float x = kline.getWidth() - bar / 2;
        float y = kline.getHeight() / 3f;
        long down = SystemClock.uptimeMillis();
        kline.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding the press for 1000 ms of looper time makes it a long press, which fills the
        // values panel.
        Quotes.pass(1000);
        String last = text(page, R.id.tv_time);
        // Sliding one bar width left, without lifting, moves the crosshair to the previous bar.
        kline.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x - bar, y, 0));
        Quotes.pass(10);
        String before = text(page, R.id.tv_time);
        kline.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x - bar, y, 0));
        Quotes.pass(10);
        // The later time minus the earlier one; for example, 15-minute bars give 900,000 ms.
        return time(last) - time(before);
    }

    /** Long-presses the K-line at x and lets go: the time that the values panel showed for that bar. */
    private static String pressedTime(PriceFA page, KlineView kline, float x) {
        long down = SystemClock.uptimeMillis();
        // The press is made at y = 10, near the top of the chart, and held 1000 ms so the panel
        // shows that bar.
        kline.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 10, 0));
        Quotes.pass(1000);
        String time = text(page, R.id.tv_time);
        kline.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, 10, 0));
        Quotes.pass(10);
        return time;
    }

    private static long time(String shown) throws ParseException {
        // A shown time longer than 10 characters includes hours and minutes; a date alone is
        // exactly 10, as on day and week bars.
        SimpleDateFormat format = new SimpleDateFormat(shown.length() > 10 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd");
        // A fixed GMT+8 zone keeps the parsed times independent of the test machine's zone.
        format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return format.parse(shown).getTime();
    }

    private static View popupButton(int id) {
        // Picks the button from whichever popup window opened last, so it must be called right
        // after the click that opens the popup.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
