/*
 * Checks the home-screen widget of the custom list through CustomAppWidgetProvider,
 * WidgetService's row factory and ThemeUtil's stored widget data. Rows come from CustomPriceDao
 * entries added to the hq list. A refresh fetches their quotes from the server into ThemeUtil's
 * data, and the rows and detail taps read from there. The widget's view is fetched again from the
 * shadow AppWidgetManager after updates, before its text is read.
 */
package com.melberex.finance.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.melberex.finance.R;
import com.melberex.finance.Waits;
import com.melberex.finance.a1004.db.CustomPriceDao;
import com.melberex.finance.a1004.model.CustomPrice;
import com.melberex.finance.a1006.receiver.CustomAppWidgetProvider;
import com.melberex.finance.a1006.services.WidgetService;
import com.melberex.finance.a1006.ui.PriceFA;
import com.melberex.finance.core.ui.SplashA;
import com.melberex.finance.mxxxx.util.ThemeUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The home-screen widget of the custom list (job 5), hosted by Robolectric's AppWidgetManager. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * Taken from the application Robolectric sets up for each test, so neither carries state
     * between tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(app);

    @Before
    public void setUp() throws Exception {
        StandInServer.shared();
    }

    /** Refresh fetches the custom list's quotes; the rows show them in up/down colours; a row opens PriceFA, the logo the app. */
    @Test
    public void refreshShowsTheCustomListRowOpensPriceDetailLogoOpensTheApp() {
        // Two entries on different exchanges, so row 1 is EURUSD on WH.
        addCustom("XAU", "现货黄金", "WGJS");
        addCustom("EURUSD", "欧元美元", "WH");
        int id = shadowOf(widgets).createWidget(CustomAppWidgetProvider.class, R.layout.a1006_app_widget_layout);
        View widget = shadowOf(widgets).getViewFor(id);
        assertEquals("手动刷新", text(widget, R.id.tv_refresh));
        // Before any refresh, the update time is empty.
        assertEquals("", text(widget, R.id.widget_update_time));

        // The first click starts the quote fetch, and the wait ends once ThemeUtil holds data. The
        // update time is checked after the second click, made with that data stored.
        widget.findViewById(R.id.btn_refresh).performClick();
        Waits.until("the widget's quotes", () -> !ThemeUtil.getWidgetData(app).isEmpty());
        widget.findViewById(R.id.btn_refresh).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(text(shadowOf(widgets).getViewFor(id), R.id.widget_update_time).isEmpty());

        // The factory is bound with the widget's id, as a host would pass it.
        Intent bind = new Intent(app, WidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(WidgetService.class).create().get().onGetViewFactory(bind);
        assertEquals(2, rows.getCount());
        // Applies the RemoteViews to a spare parent to read the inflated row.
        View row = rows.getViewAt(1).apply(app, new FrameLayout(app));
        assertEquals("欧元美元", text(row, R.id.price_name));
        String change = text(row, R.id.price_other);
        // The expected colour follows price_other: a leading minus means down, exactly 0 means
        // even, and anything else means up. For example, "-0.5" gives down_color and "0.00" gives
        // even_color.
        int colour = change.startsWith("-") ? R.color.down_color : Double.parseDouble(change) == 0 ? R.color.even_color : R.color.up_color;
        assertEquals(app.getResources().getColor(colour), ((TextView) row.findViewById(R.id.price_rate)).getCurrentTextColor());
        assertTrue(text(row, R.id.price_rate).endsWith("%"));

        // A row tap arrives as this broadcast with the row's position. Position 1 picks EURUSD,
        // and the detail intent carries its code, its exchange and the last price shown in the
        // row.
        app.sendBroadcast(new Intent(app, CustomAppWidgetProvider.class)
                .setAction("com.melberex.financea1006.widget.to_detail").putExtra("position", 1));
        shadowOf(Looper.getMainLooper()).idle();
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(PriceFA.class.getName(), detail.getComponent().getClassName());
        assertEquals("EURUSD", detail.getStringExtra("code"));
        assertEquals("WH", detail.getStringExtra("ex"));
        assertEquals(text(row, R.id.price_last), detail.getStringExtra("last"));
        PriceFA opened = Robolectric.buildActivity(PriceFA.class, detail).setup().get();
        assertEquals("欧元美元", ((TextView) opened.findViewById(R.id.title)).getText().toString());

        // The logo click is made on a freshly fetched view and starts SplashA.
        shadowOf(widgets).getViewFor(id).findViewById(R.id.img).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SplashA.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** A set interval refreshes by a repeating alarm; before any quotes, a row tap asks for a refresh first. */
    @Test
    public void intervalRefreshesByAlarmAndARowWithoutQuotesAsksForRefresh() throws Exception {
        // The interval is stored as a string of seconds. The test expects 30 to show in the label
        // and as a 30000 ms repeating alarm.
        ThemeUtil.setRefreshInterval(app, "30");
        int id = shadowOf(widgets).createWidget(CustomAppWidgetProvider.class, R.layout.a1006_app_widget_layout);
        assertEquals("30秒自动刷新", text(shadowOf(widgets).getViewFor(id), R.id.tv_refresh));

        // A row tap before any quotes are fetched only shows a toast.
        app.sendBroadcast(new Intent(app, CustomAppWidgetProvider.class)
                .setAction("com.melberex.financea1006.widget.to_detail").putExtra("position", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请先刷新当前数据", ShadowToast.getTextOfLatestToast());

        // Creating the widget scheduled this alarm. Its PendingIntent is then sent directly to act
        // as the alarm going off.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertEquals(30_000, alarm.getIntervalMs());
        // XAG is added after the alarm was set. Its quote appearing shows that the alarm's refresh
        // reads the list again.
        addCustom("XAG", "现货白银", "WGJS");
        alarm.operation.send();
        Waits.until("the widget's quotes", () -> ThemeUtil.getWidgetData(app).contains("\"XAG\""));
    }

    private void addCustom(String code, String name, String ex) {
        CustomPrice price = new CustomPrice();
        price.setCode(code);
        price.setCodeName(name);
        price.setEx(ex);
        // Entries go to the hq list, the one the widget shows, and the DAO is closed after each
        // save.
        CustomPriceDao dao = new CustomPriceDao(app, "hq");
        dao.save(price);
        dao.close();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
