/*
 * Tests the stock flash page, a NewsFragment at pager index 4 of MainA's calendar tab, tab 5. Its
 * adapter's getItem counts from the oldest item, so row maps a screen position to an adapter
 * index. Tests cover the first page of 20 items and paging older items through the footer. They
 * also cover a timed refresh, triggered by moving OtcEndpoints' flash time forward and setting a
 * countdown preference, plus sharing, the offline footer text and a pull refresh.
 */
package com.melberex.finance.otc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.melberex.finance.R;
import com.melberex.finance.Waits;
import com.melberex.finance.a1024.data.A1024NewsResponse;
import com.melberex.finance.a1024.ui.NewsFragment;
import com.melberex.finance.core.ui.MainA;
import com.melberex.finance.m1006.view.M1006FA;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.OtcEndpoints;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StockNewsFlashTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.shared();
    }

    /** The item shown at position (the adapter's getItem counts from the end). */
    static A1024NewsResponse.A1024News row(ListView list, int position) {
        // For example, 21 entries with one footer give 20 items: position 0 maps to getItem(19)
        // and position 19 to getItem(0).
        return (A1024NewsResponse.A1024News) list.getAdapter().getItem(list.getCount() - list.getFooterViewsCount() - 1 - position);
    }

    /** The calendar tab's 5th page, 股票快讯, as MainA opens it. */
    static NewsFragment flashPage() {
        MainA main = Robolectric.buildActivity(MainA.class).setup().get();
        main.getTabHost().setCurrentTab(5);
        M1006FA calendar = (M1006FA) main.getCurrentActivity();
        ViewPager pager = calendar.findViewById(R.id.viewpager);
        assertEquals("股票快讯", pager.getAdapter().getPageTitle(4));
        pager.setCurrentItem(4);
        // Idling after moving the pager lets the page's fragment be created before the fragments
        // are searched.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the first NewsFragment in the calendar's fragment manager.
        for (Fragment f : calendar.getSupportFragmentManager().getFragments()) {
            if (f instanceof NewsFragment) {
                return (NewsFragment) f;
            }
        }
        throw new AssertionError("no 股票快讯 page");
    }

    @Test
    public void theCalendarTabsFlashPageListsPagesOnRefreshesAndShares() {
        NewsFragment flash = flashPage();
        ListView list = flash.getView().findViewById(R.id.newslistview);
        // 21 is 20 items plus the footer.
        Waits.until("the newest flash items", () -> list.getCount() == 21);
        int newest = Integer.parseInt(row(list, 0).getId());
        // Builds row 0's view before the date header is read.
        list.getAdapter().getView(0, null, list);
        TextView date = flash.getView().findViewById(R.id.a1024_remind_date);
        assertTrue(date.getText().toString(), date.getText().toString().matches("\\d{4}-\\d\\d-\\d\\d 星期.+"));

        // Position 20 is the footer; ids here are consecutive, so after loading, row 20's id is
        // the newest id minus 20.
        list.performItemClick(null, 20, 20);
        Waits.until("older items", () -> list.getCount() > 21);
        assertEquals(String.valueOf(newest - 20), row(list, 20).getId());
        int loaded = list.getCount();

        OtcEndpoints.passFlashTime(60);
        // With flash time moved 60 s ahead and "timeback" set to 1, the timed refresh runs. Newer
        // items go on top, so row 0's id is the newest id plus the number of items added.
        flash.getActivity().getSharedPreferences("countdown", Context.MODE_PRIVATE).edit().putInt("timeback", 1).commit();
        Waits.until("the newer items on the timed refresh", () -> list.getCount() > loaded);
        assertEquals(String.valueOf(newest + list.getCount() - loaded), row(list, 0).getId());

        // Taps the share view of a freshly built row 0.
        list.getAdapter().getView(0, null, list).findViewById(R.id.tv_share).performClick();
        Waits.until("the share dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void offlineTheFooterSaysSoAndAPullReplacesTheListWithTheNewest() {
        NewsFragment flash = flashPage();
        ListView list = flash.getView().findViewById(R.id.newslistview);
        Waits.until("the newest flash items", () -> list.getCount() == 21);
        list.performItemClick(null, 20, 20);
        Waits.until("older items", () -> list.getCount() > 21);
        int loaded = list.getCount();

        ConnectivityManager connectivity = flash.getActivity().getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // An offline tap on the footer, the last position, sets the footer text to loading_fail2
        // and leaves the count unchanged.
        list.performItemClick(null, loaded - 1, loaded - 1);
        shadowOf(Looper.getMainLooper()).idle();
        TextView footer = list.findViewById(R.id.newsmore);
        assertEquals(flash.getString(R.string.loading_fail2), footer.getText().toString());
        assertEquals(loaded, list.getCount());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Once the network is back, onRefresh replaces the list with the newest 20 items plus the
        // footer, dropping the older items loaded earlier.
        flash.onRefresh();
        Waits.until("the newest page alone", () -> list.getCount() == 21);
    }
}
