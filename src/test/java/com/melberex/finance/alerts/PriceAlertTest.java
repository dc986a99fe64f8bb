/*
 * Follows price alerts from saving to firing under Robolectric. Thresholds are saved in
 * AlertPriceA, which is opened from PriceFA, and they land both on the server and in the store
 * read through AlertPriceDao. In the background check, AlertPriceS starts ChargeAlertPriceIS
 * rounds, and a round broadcasts APR when a price crosses a threshold, which leads to a
 * notification. Navigation goes through Steps. The assertions read state shared across the app:
 * the server's alert list, SQLite files under the app's database path, started services, and the
 * toasts and notifications that Robolectric's shadows record.
 */
package com.melberex.finance.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.melberex.finance.R;
import com.melberex.finance.Waits;
import com.melberex.finance.a1006.db.AlertPriceDao;
import com.melberex.finance.a1006.services.AlertPriceS;
import com.melberex.finance.a1006.services.ChargeAlertPriceIS;
import com.melberex.finance.a1006.ui.AlertPriceA;
import com.melberex.finance.a1006.ui.MessageBoxA;
import com.melberex.finance.a1006.ui.PriceFA;
import com.melberex.finance.alert.data.AlertMsg;
import com.melberex.finance.alert.data.AlertPriceSetting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.AlertsEndpoints;
import standin.StandInServer;

/** Setting a price alert (job 1) and the background check that fires it (job 3). */
@RunWith(RobolectricTestRunner.class)
public class PriceAlertTest {

    /**
     * This is the action of the broadcast a round sends on a crossing. The round test filters the
     * recorded broadcasts by it.
     */
    private static final String APR = "com.melberex.finance.broadcastreceiver.APR";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StandInServer.shared();
        AlertsEndpoints.reset();
    }

    /**
     * PriceFA's alert button: a ticked box with no number, or with ".", gives a toast and saves
     * nothing; the ticked rows are saved on the server and in pricealert.db, the check restarts,
     * and 管理 lists the alerts of two products.
     */
    @Test
    public void setAlertFromPriceDetail() throws Exception {
        // Row 0 of the 黄金 page is XAU. The price PriceFA shows is kept so the test can check that
        // AlertPriceA shows the same value.
        PriceFA detail = Steps.openGoldDetail(0);
        String price = text(detail, R.id.nowvalue);
        AlertPriceA screen = openAlert(detail);
        assertEquals("黄金-现货黄金", text(screen, R.id.tv_name));
        assertEquals(price, text(screen, R.id.tv_price));

        // Both inputs have the above box ticked with no usable number. Each must leave the screen
        // open and put nothing for XAU on the server or in the DAO.
        for (String wrong : new String[]{"", "."}) {
            fill(screen, R.id.et_above, R.id.cb_above, wrong);
            screen.findViewById(R.id.btn_save).performClick();
            // Runs the click's main-looper work so the toast is recorded before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("价格高于：请输入大于0的数值", ShadowToast.getTextOfLatestToast());
            assertFalse(screen.isFinishing());
            assertFalse(Steps.serverAlerts().contains("XAU"));
            // findByCode returns an object even when nothing is stored, with a null code. The
            // check is therefore on getCode and not on the result itself.
            assertEquals(null, new AlertPriceDao(app).findByCode("XAU").getCode());
        }

        fill(screen, R.id.et_above, R.id.cb_above, "2500");
        ((EditText) screen.findViewById(R.id.et_below)).setText("1500");
        save(screen);
        // The server receives each unticked threshold as 0, so only up carries the typed value.
        assertTrue(Steps.serverAlerts().contains("\"code\":\"XAU\",\"code_name\":\"现货黄金\",\"up\":\"2500\",\"down\":\"0\",\"rate\":\"0\""));
        AlertPriceSetting stored = new AlertPriceDao(app).findByCode("XAU");
        // The stored key is the exchange code of the page the product was opened from, not
        // anything typed.
        assertEquals("WGJS", stored.getKey());
        assertTrue(stored.isAlertAboveState());
        assertFalse(stored.isAlertBelowState());
        // A successful save restarts the check service AlertPriceS.
        assertEquals(AlertPriceS.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Row 1 is XAG. With both below and change100 ticked, the stored change value is the typed
        // 3.
        AlertPriceA silver = openAlert(Steps.openGoldDetail(1));
        fill(silver, R.id.et_below, R.id.cb_below, "20");
        fill(silver, R.id.et_change100, R.id.cb_change100, "3");
        save(silver);
        assertEquals("3", new AlertPriceDao(app).findByCode("XAG").getAlertChange100());

        ListView list = Steps.openManage().findViewById(R.id.newslistview);
        // 管理 shows one row per product, XAU first and then XAG. The typed 3 is shown as 3%.
        Waits.until("the alerts", () -> list.getChildCount() == 2);
        assertEquals("2500", text(list.getChildAt(0), R.id.tv_up));
        assertEquals("20", text(list.getChildAt(1), R.id.tv_down));
        assertEquals("3%", text(list.getChildAt(1), R.id.tv_rate));
    }

    private static AlertPriceA openAlert(PriceFA detail) {
        detail.findViewById(R.id.alert_btn).performClick();
        // The alert button only starts an intent. AlertPriceA is built from that intent, so the
        // product's name and price must come through its extras.
        return Robolectric.buildActivity(AlertPriceA.class, shadowOf(detail).getNextStartedActivity()).setup().get();
    }

    private static void save(AlertPriceA screen) {
        screen.findViewById(R.id.btn_save).performClick();
        // The screen finishes after the save; only then is the success toast expected.
        Waits.until("the save", screen::isFinishing);
        assertEquals("价格预警设置成功", ShadowToast.getTextOfLatestToast());
    }

    /**
     * An alert on the server, loaded when PriceFA opens, fires once the served price is above it:
     * the notification, the stored message, the fired threshold turned off; its tap opens PriceFA
     * and its 报警 action the message box with the server's notice of the same crossing.
     */
    @Test
    public void alertFiresWhenTheServedPriceCrossesItAndTheNotificationOpensPriceDetail() throws Exception {
        // The thresholds are 0.01 above and 0.01 below, so any served gold price is above the
        // first. The below flag stays on after the alert fires.
        Steps.serverAlert("WGJS", "黄金", "XAU", "现货黄金", "0.01", "0.01", "0");
        Steps.openGoldDetail(0);
        // Opening PriceFA loads the server's alerts into the DAO. Idling a second of main-looper
        // time lets work posted with up to that delay run before the started service is polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent[] started = new Intent[1];
        // started is a one-slot array so the lambda can keep the intent it polled. The first
        // service start shows the check was launched.
        Waits.until("the alert check", () -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        assertTrue(new AlertPriceDao(app).findByCode("XAU").isAlertAboveState());

        // Runs one round directly instead of waiting for the service's own timing.
        runOneCheckRound();
        shadowOf(Looper.getMainLooper()).idle();

        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // There is exactly one notification, because the round ends at its first hit.
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        assertTrue(n.extras.getString(Notification.EXTRA_TITLE).startsWith("[黄金-现货黄金],最新"));
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT).contains("高于设置的0.01"));
        AlertPriceSetting after = new AlertPriceDao(app).findByCode("XAU");
        // Firing turns off only the threshold that was crossed, and the check service is started
        // again.
        assertFalse(after.isAlertAboveState());
        assertTrue(after.isAlertBelowState());
        assertEquals(AlertPriceS.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The message database is read straight from its file. The stored title equals the
        // notification's, and alerttype 0 is the above crossing, while 1 is below, as the round
        // test shows.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("pricealertmsg.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("select title, alerttype from alertmsg", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(n.extras.getString(Notification.EXTRA_TITLE), c.getString(0));
            assertEquals("0", c.getString(1));
        }

        assertEquals("行情", n.actions[0].title);
        // The 行情 action reuses the content intent, so a tap on the body or on the action opens the
        // same PriceFA.
        assertEquals(n.contentIntent, n.actions[0].actionIntent);
        PriceFA opened = Robolectric.buildActivity(PriceFA.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        assertEquals("黄金-现货黄金", text(opened, R.id.title));
        // The title ends with the latest price, which must equal what the reopened PriceFA shows.
        assertTrue(n.extras.getString(Notification.EXTRA_TITLE).endsWith(text(opened, R.id.nowvalue)));

        assertEquals("报警", n.actions[1].title);
        // 报警 opens MessageBoxA, whose newest notice comes from the server and records the same
        // crossing.
        MessageBoxA box = Robolectric.buildActivity(MessageBoxA.class, shadowOf(n.actions[1].actionIntent).getSavedIntent()).setup().get();
        ExpandableListView list = box.findViewById(R.id.newslistview);
        Waits.until("the notices", () -> list.getExpandableListAdapter().getGroupCount() > 0);
        AlertMsg newest = (AlertMsg) list.getExpandableListAdapter().getChild(0, 0);
        assertEquals("黄金-现货黄金", newest.getTitle());
        assertTrue(newest.getMsg().endsWith("高于设置的0.01"));
    }

    /** A round checks above, then below, skips codes without a quote, and ends at its first hit. */
    @Test
    public void aCheckRoundSkipsUncrossedThresholdsAndEndsAtTheFirstHit() {
        ArrayList<AlertPriceSetting> alerts = new ArrayList<>();
        // The alerts are checked in list order. NONE has no quote and is skipped, even though its
        // 0.01 above would cross. XAU's 999999 above and 0.01 below are not crossed. XAG has above
        // off, and its 999999 below crosses: this is the hit. XPT would cross at 0.01 above but is
        // never reached.
        alerts.add(alert("WGJS", "NONE", "0.01", "999999"));
        alerts.add(alert("WGJS", "XAU", "999999", "0.01"));
        alerts.add(alert("WGJS", "XAG", null, "999999"));
        alerts.add(alert("WGJS", "XPT", "0.01", null));
        Intent round = new Intent(app, ChargeAlertPriceIS.class).putExtra("list", alerts);
        // handleIntent runs the round on the test thread, so its broadcasts are already recorded
        // when it returns.
        Robolectric.buildIntentService(ChargeAlertPriceIS.class, round).create().handleIntent();

        List<Intent> fired = new ArrayList<>();
        // Keeps only APR broadcasts and leaves out any other action recorded on the application.
        for (Intent b : shadowOf(app).getBroadcastIntents()) {
            if (APR.equals(b.getAction())) {
                fired.add(b);
            }
        }
        assertEquals(1, fired.size());
        // alerttype 1 marks a below crossing, and alertprice is the threshold crossed, not the
        // quote.
        assertEquals(1, fired.get(0).getIntExtra("alerttype", -1));
        assertEquals("999999", fired.get(0).getStringExtra("alertprice"));
        assertEquals("XAG", ((AlertPriceSetting) fired.get(0).getSerializableExtra("alertPrice")).getCode());
    }

    /** With no alert stored, AlertPriceS stops itself instead of starting checks. */
    @Test
    public void withNoAlertTheCheckServiceStopsItself() {
        ServiceController<AlertPriceS> service = Robolectric.buildService(AlertPriceS.class).create();
        // The stop is polled rather than asserted at once. Afterwards, no service start may be
        // queued.
        Waits.until("the service to stop", () -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals(null, shadowOf(app).getNextStartedService());
        service.destroy();
    }

    /** AlertPriceS's first round: the ChargeAlertPriceIS it starts with the stored alerts, run. */
    private void runOneCheckRound() {
        // Creating AlertPriceS reads the stored alerts and starts a round whose intent carries
        // them.
        ServiceController<AlertPriceS> service = Robolectric.buildService(AlertPriceS.class).create();
        Intent[] round = new Intent[1];
        // Skips any other service start still queued from the screens opened before.
        Waits.until("a check round", () -> (round[0] = shadowOf(app).getNextStartedService()) != null
                && ChargeAlertPriceIS.class.getName().equals(round[0].getComponent().getClassName()));
        // The service is destroyed once the round's intent is taken, before the round runs.
        service.destroy();
        Robolectric.buildIntentService(ChargeAlertPriceIS.class, round[0]).create().handleIntent();
    }

    /**
     * A null threshold becomes "0" with its state off, and a given value is stored with its state
     * on. change100 is left at "0".
     */
    private static AlertPriceSetting alert(String key, String code, String above, String below) {
        AlertPriceSetting a = new AlertPriceSetting();
        a.setKey(key);
        a.setCode(code);
        a.setName("黄金-" + code);
        a.setAlertAbove(above == null ? "0" : above);
        a.setAlertAboveState(above != null);
        a.setAlertBelow(below == null ? "0" : below);
        a.setAlertBelowState(below != null);
        a.setAlertChange100("0");
        return a;
    }

    /**
     * Types the value and ticks its box. The box decides whether the threshold counts, as the
     * unticked below field at 1500 shows.
     */
    private static void fill(android.app.Activity screen, int field, int box, String value) {
        ((EditText) screen.findViewById(field)).setText(value);
        ((CheckBox) screen.findViewById(box)).setChecked(true);
    }

    /**
     * Looks up through the window's decor view, so the Activity and View overloads share one
     * lookup.
     */
    private static String text(android.app.Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(android.view.View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
