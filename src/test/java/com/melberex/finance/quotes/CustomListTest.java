/*
 * Drives the custom list under Robolectric from both ends. In the first test, products are added
 * from their product pages, the list page shows them, and the drag editor pins, deletes and saves
 * them. A fresh MainA then reads the saved list back. In the second test, the store is filled
 * directly to check the twenty-entry limit and removal by the same button. MainA is paused and
 * resumed around each screen it starts, and Quotes.pass moves the main-looper clock so the app's
 * delayed work runs.
 */
package com.melberex.finance.quotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melberex.finance.R;
import com.melberex.finance.Waits;
import com.melberex.finance.a1004.db.CustomPriceDao;
import com.melberex.finance.a1004.model.CustomPrice;
import com.melberex.finance.a1004.ui.EditCustomDragA;
import com.melberex.finance.a1006.ui.PriceFA;
import com.melberex.finance.core.ui.MainA;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CustomListTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.shared();
        Quotes.stopLeftUpdates();
    }

    @Test
    public void productsAddedFromTheirPagesAreEditedInTheEditorAndTheListFollows() {
        ActivityController<MainA> main = Quotes.open("flag_yb");
        // Row 1 of the 南京 page (纪念钞) is added before row 0 (生肖邮票), so the custom list later holds
        // them in that add order.
        for (int i : new int[] { 1, 0 }) {
            ActivityController<PriceFA> product = Quotes.product(main, "南京", 2, i);
            product.get().findViewById(R.id.addbtn).performClick();
            assertEquals("添加自选成功", ShadowToast.getTextOfLatestToast());
            // The product page is torn down before MainA resumes, as a back press would do.
            // Quotes.back then gives MainA's page its settle second.
            product.pause().stop().destroy();
            Quotes.back(main);
        }

        ListView custom = Quotes.page(Quotes.tab(main), "自选", 2);
        // The custom page names a product of these markets with its market's name first.
        assertEquals(Arrays.asList("南京纪念钞", "南京生肖邮票"), Quotes.names(custom));
        assertEquals(View.VISIBLE, Quotes.tab(main).findViewById(R.id.tv_edit_custom).getVisibility());
        // The custom page holds only two PriceData rows, so position 2 is the row after them, and
        // a click on it starts the editor instead of a product page.
        Intent edit = Quotes.click(custom, 2);
        assertEquals(EditCustomDragA.class.getName(), edit.getComponent().getClassName());

        // MainA pauses before the editor is built, as starting a screen would make it, and its
        // posted pause work runs first.
        Quotes.leave(main);
        ActivityController<EditCustomDragA> editor = Robolectric.buildActivity(EditCustomDragA.class, edit).setup();
        ListView rows = editor.get().findViewById(R.id.draglistview);
        // The editor starts in add order with names that have no market prefix, so row 1 is 生肖邮票,
        // and pinning moves it to the top.
        tap(rows, 1, R.id.img_edit_top);
        assertEquals("生肖邮票已置顶", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("生肖邮票", "纪念钞"), editorNames(rows));
        // After the pin, row 1 is 纪念钞, so the confirmation names that product.
        tap(rows, 1, R.id.img_edit_delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("删除 纪念钞 ?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // pass(0) runs what the confirm click posted at the current looper time, before the list
        // is read.
        Quotes.pass(0);
        assertEquals(Arrays.asList("生肖邮票"), editorNames(rows));
        editor.get().findViewById(R.id.edit_submit).performClick();
        assertTrue(editor.get().isFinishing());
        // The saved selection keeps only the code left, NJS001, the code that Quotes.intent pairs
        // with 生肖邮票.
        assertEquals("NJS001", RuntimeEnvironment.getApplication().getSharedPreferences("setselectedudp", 0)
                .getString("selected_udp_yb", null));
        editor.pause().stop().destroy();
        Quotes.back(main);
        // Once resumed, the custom page reloads from the saved list, and its names carry the
        // market prefix again.
        Waits.until("the edited list", () -> Quotes.names(custom).equals(Arrays.asList("南京生肖邮票")));

        // A new start of the screen reads the same list, and the page subscribes to its codes.
        Quotes.close(main);
        // main is reassigned, so the lambdas below capture again, an effectively final local,
        // rather than main.
        main = Quotes.open("flag_yb");
        ListView again = Quotes.shownList(Quotes.tab(main));
        Waits.until("the saved list", () -> Quotes.names(again).equals(Arrays.asList("南京生肖邮票")));
        // A row's flag is set only when a newer live quote is applied to it, so this proves
        // updates arrive for the saved code.
        Waits.until("a live update of the custom row", () -> Quotes.row(again, 0).isFlag());
        Quotes.close(main);
    }

    @Test
    public void addingIsRefusedAtTwentyAndRemovingTakesTheProductOut() {
        // The store is keyed by market set; twenty entries with distinct codes C0 to C19 are saved
        // before any page opens.
        CustomPriceDao dao = new CustomPriceDao(RuntimeEnvironment.getApplication(), "flag_yb");
        for (int i = 0; i < 20; i++) {
            CustomPrice entry = new CustomPrice();
            entry.setEx("NJSCAE");
            entry.setCode("C" + i);
            entry.setCodeName("产品" + i);
            dao.save(entry);
        }

        // NJS001 is not among the twenty, so its add button must be refused.
        ActivityController<PriceFA> product = Robolectric.buildActivity(PriceFA.class, Quotes.intent("NJS001", "生肖邮票")).setup();
        PriceFA full = product.get();
        full.findViewById(R.id.addbtn).performClick();
        assertEquals("最多20条自选", ShadowToast.getTextOfLatestToast());
        // The refusal leaves the store untouched: still 20 entries and no NJS001.
        assertEquals(20, dao.count());
        assertFalse(dao.exists("NJS001"));
        product.pause();

        product = Robolectric.buildActivity(PriceFA.class, Quotes.intent("C5", "产品5")).setup();
        PriceFA listed = product.get();
        TextView label = listed.findViewById(R.id.tv_add);
        // The label's colour is recorded while C5 is listed; a different colour after the click
        // shows the button has switched state.
        int deleteStyle = label.getCurrentTextColor();
        listed.findViewById(R.id.addbtn).performClick();
        assertEquals("删除自选成功", ShadowToast.getTextOfLatestToast());
        assertEquals(19, dao.count());
        assertFalse(dao.exists("C5"));
        assertTrue(label.getCurrentTextColor() != deleteStyle);
        product.pause();
        dao.close();
    }

    /** Touches a row's icon (pin, delete) as a finger does: down and up on it. */
    private static void tap(ListView list, int row, int icon) {
        // getChildAt counts visible children, so row is a child index and matches the adapter
        // position only while the list is at its top.
        View item = list.getChildAt(row);
        View target = item.findViewById(icon);
        int[] at = new int[2];
        int[] origin = new int[2];
        target.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        // The icon's centre in the list's own coordinates. For example, an icon at window x 300 in
        // a list at x 20 with width 40 gives 300 - 20 + 20 = 300.
        float x = at[0] - origin[0] + target.getWidth() / 2f;
        float y = item.getTop() + item.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event is stamped 50 ms after the down, and pass(50) moves the looper clock to
        // that time so work posted by the touch runs.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Quotes.pass(50);
    }

    /**
     * The editor's items are CustomPrice, not PriceData, so their code names come without the
     * market prefix that Quotes.names shows.
     */
    private static List<String> editorNames(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((CustomPrice) list.getItemAtPosition(i)).getCodeName());
        }
        return names;
    }
}
