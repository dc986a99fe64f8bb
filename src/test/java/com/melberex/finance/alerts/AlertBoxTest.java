/*
 * Robolectric tests of the alert management list (AlertBoxA) and the alert edit screen
 * (AlertPriceA). The tests check both the server's alerts and the local AlertPriceDao store.
 * Alerts are created on the server with Steps.serverAlert and the list is opened with
 * Steps.openManage. Each test waits for the list's rows to appear before touching them.
 * deleteBySwipe imitates a left swipe with synthetic touch events to reveal a row's menu.
 */
package com.melberex.finance.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.melberex.finance.R;
import com.melberex.finance.Waits;
import com.melberex.finance.a1006.db.AlertPriceDao;
import com.melberex.finance.a1006.ui.AlertBoxA;
import com.melberex.finance.a1006.ui.AlertPriceA;
import com.melberex.finance.a1006.ui.MessageBoxA;
import com.melberex.finance.alert.data.AlertPriceSetting;
import com.melberex.finance.core.widget.swipemenu.SwipeMenuLayout;
import com.melberex.finance.core.widget.swipemenu.SwipeMenuListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.AlertsEndpoints;
import standin.StandInServer;

/** Managing the alerts in AlertBoxA (job 2), and setting one again from its row (job 1). */
@RunWith(RobolectricTestRunner.class)
public class AlertBoxTest {

    /**
     * The application context the AlertPriceDao instances are built on.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StandInServer.shared();
        AlertsEndpoints.reset();
    }

    /** MessageBoxA's 管理: the server's alerts mirrored into pricealert.db; a swiped row's delete removes it there and on the server. */
    @Test
    public void manageMirrorsTheServerListAndSwipeDeletes() throws Exception {
        // The last three arguments end up as the up, down and rate values: here 2500, 0 and 0.
        Steps.serverAlert("WGJS", "黄金", "XAU", "现货黄金", "2500", "0", "0");
        Steps.serverAlert("WGJS", "黄金", "XAG", "现货白银", "0", "20", "5");
        SwipeMenuListView list = Steps.openManage().findViewById(R.id.newslistview);
        Waits.until("the alerts", () -> list.getChildCount() == 2);
        assertEquals("黄金-现货黄金", text(list.getChildAt(0), R.id.title_tv));
        assertEquals("2500", text(list.getChildAt(0), R.id.tv_up));
        // A down threshold of 0 is shown as "--".
        assertEquals("--", text(list.getChildAt(0), R.id.tv_down));
        // The second alert's rate of 5 is shown with a percent sign.
        assertEquals("5%", text(list.getChildAt(1), R.id.tv_rate));
        // Both server alerts have also been written to the local store.
        assertEquals(2, new AlertPriceDao(app).findAll().size());

        deleteBySwipe(list, 0);
        // After a delete the list is fetched again, so the wait watches the adapter count rather
        // than the rows on screen.
        Waits.until("the list fetched again", () -> list.getAdapter().getCount() == 1);
        assertEquals("价格预警删除成功", ShadowToast.getTextOfLatestToast());
        assertFalse(Steps.serverAlerts().contains("XAU"));
        // Only XAG is left in the local store as well.
        assertEquals("XAG", new AlertPriceDao(app).findAll().get(0).getCode());

        deleteBySwipe(list, 0);
        Waits.until("the empty list", () -> list.getAdapter().getCount() == 0);
        assertEquals(0, new AlertPriceDao(app).findAll().size());
    }

    /** A row opens AlertPriceA with its stored thresholds; saving with a box unticked turns that check off. */
    @Test
    public void aRowOpensItsThresholdsAndAnUntickedBoxTurnsItsCheckOff() throws Exception {
        Steps.serverAlert("WGJS", "黄金", "XAU", "现货黄金", "2500", "1500", "0");
        AlertBoxA manage = Steps.openManage();
        SwipeMenuListView list = manage.findViewById(R.id.newslistview);
        Waits.until("the alerts", () -> list.getChildCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        AlertPriceA screen = Robolectric.buildActivity(AlertPriceA.class, shadowOf(manage).getNextStartedActivity()).setup().get();
        assertEquals("黄金-现货黄金", ((TextView) screen.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("2500", ((EditText) screen.findViewById(R.id.et_above)).getText().toString());
        CheckBox below = screen.findViewById(R.id.cb_below);
        // The non-zero down threshold of 1500 ticks the below box, and the zero rate leaves
        // cb_change100 unticked.
        assertTrue(below.isChecked());
        assertFalse(((CheckBox) screen.findViewById(R.id.cb_change100)).isChecked());

        below.setChecked(false);
        screen.findViewById(R.id.btn_save).performClick();
        Waits.until("the save", screen::isFinishing);
        // Unticking below makes the save send down as 0 while up keeps 2500, as the server's
        // stored JSON shows.
        assertTrue(Steps.serverAlerts().contains("\"up\":\"2500\",\"down\":\"0\",\"rate\":\"0\""));
        AlertPriceSetting stored = new AlertPriceDao(app).findByCode("XAU");
        assertTrue(stored.isAlertAboveState());
        assertFalse(stored.isAlertBelowState());
    }

    /** Swipes the row left until its menu shows, then taps the menu's delete item. */
    private static void deleteBySwipe(SwipeMenuListView list, int position) {
        // Takes the row from the list's visible children, so position counts from the first row on
        // screen.
        SwipeMenuLayout row = (SwipeMenuLayout) list.getChildAt(position);
        // Presses at the row's vertical middle, 20 px in from the list's right edge.
        float y = row.getTop() + row.getHeight() / 2f;
        float x = list.getWidth() - 20;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Eight moves of 50 px, 20 ms apart, followed by a release 400 px to the left 200 ms after
        // the down: a long, quick swipe.
        for (int i = 1; i <= 8; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x - i * 50, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x - 400, y, 0));
        // Advances the looper by one second, so work the swipe posted with a delay runs before
        // isOpen is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(row.isOpen());
        // The first child of the menu is tapped as the delete item.
        row.getMenuView().getChildAt(0).performClick();
    }

    private static String text(android.view.View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
