/*
 * Drives MessageBoxA under Robolectric and reads its notice list through the ExpandableListView's
 * adapter. The single test is one sequence in which each step depends on the one before it: the
 * first page loads, a footer click loads the next page, a pull-to-refresh goes back to one page,
 * clear-all goes through its confirmation dialog, and a refresh follows on the emptied list. The
 * messages helper sums the children across all groups, because the adapter groups notices by date
 * and its group count alone does not give the number of notices loaded.
 */
package com.melberex.finance.alerts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.melberex.finance.R;
import com.melberex.finance.Waits;
import com.melberex.finance.a1006.ui.MessageBoxA;
import com.melberex.finance.alert.data.AlertMsg;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AlertsEndpoints;
import standin.StandInServer;

/** The alert messages in MessageBoxA (job 4). */
@RunWith(RobolectricTestRunner.class)
public class MessageBoxTest {

    /**
     * Every test runs after StandInServer.shared() and a reset of AlertsEndpoints. Counts such as
     * the 40 notices rely on that reset state.
     */
    @Before
    public void setUp() throws Exception {
        StandInServer.shared();
        AlertsEndpoints.reset();
    }

    /** The server's 40 notices by date, 30 a page, the footer for the rest, pull to refresh, clear all. */
    @Test
    public void noticesByDateThirtyAPageRefreshAndClearAll() {
        MessageBoxA box = Robolectric.buildActivity(MessageBoxA.class,
                new Intent(RuntimeEnvironment.getApplication(), MessageBoxA.class)).setup().get();
        ExpandableListView list = box.findViewById(R.id.newslistview);
        TextView footer = box.findViewById(R.id.newsmore);
        Waits.until("the first page", () -> messages(list) == 30);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals("2024-05-20", ((MessageBoxA.DateGroup) adapter.getGroup(0)).date);
        assertEquals(4, adapter.getChildrenCount(0));
        AlertMsg newest = (AlertMsg) adapter.getChild(0, 0);
        assertEquals("上海黄金-黄金T+D", newest.getTitle());
        assertEquals("16:30:00", newest.getTime());
        assertEquals(box.getString(R.string.loading_more), footer.getText().toString());

        // The footer comes after every group and child row, so its flat position is notices plus
        // groups. For example, 30 notices in 5 date groups puts it at position 35.
        list.performItemClick(footer, messages(list) + adapter.getGroupCount(), 0);
        Waits.until("the second page", () -> messages(list) == 40);
        // With all 40 notices loaded, the footer's parent is hidden instead of showing the loading
        // text.
        assertEquals(View.GONE, ((View) footer.getParent()).getVisibility());

        box.onRefresh();
        // The refresh drops the second page, so the count goes back to 30, not 40.
        Waits.until("the first page again", () -> messages(list) == 30);

        box.findViewById(R.id.ll_remove).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The adapter was read before the clear. The wait passes only if the activity empties that
        // same adapter instead of setting a new one.
        Waits.until("the cleared list", () -> adapter.getGroupCount() == 0);
        assertEquals("删除成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, box.findViewById(R.id.ll_remove).getVisibility());

        box.onRefresh();
        // After the clear, a refresh gives no groups, and the footer shows the empty notice in
        // place of the loading text.
        Waits.until("the empty notice", () -> "暂无消息记录".equals(footer.getText().toString()));
        assertEquals(0, adapter.getGroupCount());
    }

    private static int messages(ExpandableListView list) {
        int count = 0;
        // Counts the children of every group, whether expanded or not. An adapter with no groups
        // gives 0.
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            count += list.getExpandableListAdapter().getChildrenCount(g);
        }
        return count;
    }
}
