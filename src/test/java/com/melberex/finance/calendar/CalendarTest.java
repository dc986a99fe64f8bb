/*
 * Exercises MainA's calendar tab: the day list with its date picker, the bank, US release and
 * country pages of its pager, pull-to-refresh while CalendarEndpoints reports nothing, the
 * no-network toasts, and sharing a screenshot. Each test opens the tab with open(), swipes the
 * ViewPager with page(), and reads the views of the fragments the fragment manager holds. The
 * static CalendarEndpoints.noData flag is shared with the endpoints and is cleared after every
 * test.
 */
package com.melberex.finance.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.melberex.finance.R;
import com.melberex.finance.Waits;
import com.melberex.finance.core.ui.MainA;
import com.melberex.finance.m1006.fragment.BankCalendarFragment;
import com.melberex.finance.m1006.fragment.CalendarFragment;
import com.melberex.finance.m1006.fragment.M1006CountryF;
import com.melberex.finance.m1006.fragment.UsaCalendarFragment;
import com.melberex.finance.m1006.view.M1006FA;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import standin.CalendarEndpoints;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    /**
     * The toast text a page shows when nothing is published; several waits end on it.
     */
    private static final String NOTHING = "暂无公布信息";

    private M1006FA calendar;

    @Before
    public void setUp() throws Exception {
        StandInServer.shared();
    }

    @After
    public void tearDown() {
        // noData is static, so leaving it true would make later tests load empty pages.
        CalendarEndpoints.noData = false;
    }

    /** MainA's calendar tab. */
    private void open() {
        MainA main = Robolectric.buildActivity(MainA.class).setup().get();
        // The cast on the next line fails if tab 5 holds another activity.
        main.getTabHost().setCurrentTab(5);
        calendar = (M1006FA) main.getCurrentActivity();
    }

    /** Swipes the pager to the page and returns its view. */
    private View page(int index, Class<? extends Fragment> type) {
        ((ViewPager) calendar.findViewById(R.id.viewpager)).setCurrentItem(index, false);
        // Idling the main looper lets the pager attach the fragment for the new item before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return created(type);
    }

    /** The view of a page the pager has made, shown or kept beside the shown one. */
    private View created(Class<? extends Fragment> type) {
        // The first match in the manager's list is returned, so with two fragments of one type the
        // earlier one wins.
        for (Fragment f : calendar.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        // The failure message is only the type's simple name.
        throw new AssertionError(type.getSimpleName());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static View row(ListView list, int position) {
        // A null convert view makes the adapter build its own row, independent of which rows the
        // list has laid out.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void theDayListShowsTodayThenEachPickedDay() {
        open();
        ListView list = page(0, CalendarFragment.class).findViewById(R.id.list_view);
        Button date = calendar.findViewById(R.id.searchbtn);
        // The button starts on today's date in the pattern "MM  dd", with two spaces between month
        // and day.
        assertEquals(new SimpleDateFormat("MM  dd").format(new Date()), date.getText().toString());
        // Today may have events or none, so either a row or the empty-state toast ends the wait.
        Waits.until("today's events", () -> list.getCount() > 0 || NOTHING.equals(ShadowToast.getTextOfLatestToast()));

        // pick takes a 1-based month; May is given as 5 here.
        pick(date, 2016, 5, 6); // a Friday
        Waits.until("the Friday's events", () -> list.getCount() == 3);
        assertEquals("05  06", date.getText().toString());
        View first = row(list, 0);
        assertEquals("14:00", text(first, R.id.tv_publish));
        assertEquals("德国", text(first, R.id.tv_country));
        assertEquals("德国工业产出月率", text(first, R.id.calitem));
        assertEquals("-1.3%", text(first, R.id.tv_actual));

        // Resetting toasts ensures the empty-state toast checked below comes from the Saturday
        // load, not from an earlier one.
        ShadowToast.reset();
        pick(date, 2016, 5, 7); // a Saturday
        Waits.until("the empty day", () -> list.getCount() == 0);
        assertEquals("05  07", date.getText().toString());
        assertEquals(NOTHING, ShadowToast.getTextOfLatestToast());
    }

    private static void pick(Button date, int year, int month, int day) {
        date.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are 0-based, so a month of 5 is passed as 4.
        picker.updateDate(year, month - 1, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theDataPagesListBanksUsReleasesAndCountries() {
        open();
        ListView banks = page(1, BankCalendarFragment.class).findViewById(R.id.list_view);
        Waits.until("the central banks", () -> banks.getCount() == 6);
        // The date button hides once the pager leaves the day list.
        assertEquals(View.GONE, calendar.findViewById(R.id.searchbtn).getVisibility());
        View fed = row(banks, 0);
        assertEquals("美国", text(fed, R.id.tv_country));
        assertEquals("联邦基金利率", text(fed, R.id.calitem));
        assertEquals("2016-04-28", text(fed, R.id.tv_publish));
        assertEquals("2016-06-16", text(fed, R.id.tv_nextpublish));

        ListView releases = page(2, UsaCalendarFragment.class).findViewById(R.id.list_view);
        Waits.until("the US releases", () -> releases.getCount() == 5);
        View retail = row(releases, 0);
        assertEquals("4月零售销售月率", text(retail, R.id.calitem));
        assertEquals("-0.3%", text(retail, R.id.tv_previous));
        assertEquals("0.8%", text(retail, R.id.tv_forecast));
        assertEquals("2016-05-13 20:30", text(retail, R.id.tv_publish));
        // A release without a next date shows "--", while the row after it has one.
        assertEquals("--", text(retail, R.id.tv_nextpublish));
        assertEquals("2016-06-03 20:30", text(row(releases, 1), R.id.tv_nextpublish));

        View countries = page(3, M1006CountryF.class);
        RadioGroup flags = countries.findViewById(R.id.rg);
        // One RadioButton is added per country once the list loads, and five are expected.
        Waits.until("the country flags", () -> flags.getChildCount() == 5);
        // 0.5% is shown before any flag is tapped; it changes to the euro area's 0.6% after the
        // tap.
        assertEquals("0.5%", text(countries, R.id.tv_gdp_val));
        RadioButton euro = (RadioButton) flags.getChildAt(2);
        assertEquals("欧元区", euro.getText().toString());
        // Index 1 of getCompoundDrawables is the top drawable, so the flag image sits above the
        // country name.
        assertTrue(euro.getCompoundDrawables()[1] != null);
        euro.performClick();
        assertEquals("0.6%", text(countries, R.id.tv_gdp_val));
        assertEquals("0.2%", text(countries, R.id.tv_ind_val));
        assertEquals("2016-02", text(countries, R.id.tv_ind_time));
    }

    @Test
    public void pullingToRefreshWhenNothingIsPublishedSaysSoOnEachPage() {
        open();
        // each pull waits for the page the pager made beside the shown one, which loads at once
        ListView banks = page(1, BankCalendarFragment.class).findViewById(R.id.list_view);
        // created is used instead of page because the US page is not shown yet.
        ListView releases = created(UsaCalendarFragment.class).findViewById(R.id.list_view);
        Waits.until("the central banks", () -> banks.getCount() == 6);
        Waits.until("the US releases", () -> releases.getCount() == 5);
        pullToNothing(banks);

        // pullToNothing leaves noData set, so the flag is cleared before swiping on, letting the
        // page beside the US page load its flags with data.
        CalendarEndpoints.noData = false;
        page(2, UsaCalendarFragment.class);
        // The country page exists once page 2 is shown, and its flags load now while data is still
        // on, so the later empty pull on page 3 has a list to keep.
        View countries = created(M1006CountryF.class);
        RadioGroup flags = countries.findViewById(R.id.rg);
        Waits.until("the country flags", () -> flags.getChildCount() == 5);
        pullToNothing(releases);

        CalendarEndpoints.noData = false;
        page(3, M1006CountryF.class);
        // flags lies inside the country page's refresh layout, so pullToNothing climbs from it to
        // pull that page.
        pullToNothing(flags);
        // the shown figures stay; a flag of the old list shows nothing new
        flags.getChildAt(1).performClick();
        assertEquals("0.5%", text(countries, R.id.tv_gdp_val));
    }

    /** Pulls the page of the view while the server has nothing published. */
    private static void pullToNothing(View view) {
        CalendarEndpoints.noData = true;
        ShadowToast.reset();
        // The view must sit inside a SwipeRefreshLayout; the loop climbs parents until it reaches
        // one.
        while (!(view instanceof SwipeRefreshLayout)) {
            view = (View) view.getParent();
        }
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) view;
        pull(swipe);
        Waits.until("the empty-state text", () -> NOTHING.equals(ShadowToast.getTextOfLatestToast()));
        // The spinner must be off once the empty toast shows, so a page ends its refresh on empty
        // data too.
        assertFalse(swipe.isRefreshing());
    }

    /**
     * What a pull does once the spinner has settled (Robolectric doesn't play its animation): the
     * layout calls the listener that the page set on it.
     */
    private static void pull(View swipe) {
        try {
            // mListener is the private field that holds the page's OnRefreshListener; reading it
            // by reflection ties this helper to that field name.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field surfaces as a test failure instead of a checked
            // exception.
            throw new AssertionError(e);
        }
    }

    @Test
    public void withoutANetworkTheDayAndBankPagesSaySo() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reports no connection; it is set before open so the first page
        // sees it when it loads.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        open();
        page(0, CalendarFragment.class);
        assertEquals("您的网络环境比较差...", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        View bankPage = page(1, BankCalendarFragment.class);
        assertEquals("您的网络环境比较差...", ShadowToast.getTextOfLatestToast());
        // After the network toast the bank page is not left refreshing.
        assertFalse(((SwipeRefreshLayout) bankPage.findViewById(R.id.swipe_container)).isRefreshing());
    }

    @Test
    public void sharingUploadsTheScreenshotAndOffersItsPage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        // Today's date in yyyy-MM-dd is what both the subject and the page heading carry.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        page(0, CalendarFragment.class).findViewById(R.id.btn_share).performClick();
        // The capture toast shows right after the tap, and the dialog only appears later.
        assertEquals("正在截屏，请稍候...", ShadowToast.getTextOfLatestToast());
        Waits.until("the share dialog", () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.btn_system).performClick();
        // The started intent wraps the send intent in EXTRA_INTENT, as a chooser does.
        Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("财经日历 " + today, send.getStringExtra(Intent.EXTRA_SUBJECT));
        // EXTRA_TEXT is a URL, and fetching it returns the uploaded HTML page, decoded as UTF-8.
        String page = new String(read(send.getStringExtra(Intent.EXTRA_TEXT)), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("<h3>财经日历 " + today + "</h3>"));
        // Because the leading .* is greedy, this keeps the src of the last img tag in the page; if
        // no img tag matches, the whole page is left unchanged.
        String picture = page.replaceAll("(?s).*<img src=\"([^\"]+)\".*", "$1");
        // The picture name replaces the last path segment of the page URL; for example, a page at
        // /share/a.html with src b.png is fetched as /share/b.png.
        byte[] bytes = read(send.getStringExtra(Intent.EXTRA_TEXT).replaceAll("[^/]+$", picture));
        // Byte 1 of a PNG file is the letter P of its signature, and more than 1000 bytes rules
        // out a near-empty file.
        assertEquals('P', bytes[1]);
        assertTrue(bytes.length > 1000);
    }

    private static byte[] read(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // readAllBytes reads to the end of the stream, and try-with-resources closes the
            // stream afterwards.
            return in.readAllBytes();
        }
    }
}
