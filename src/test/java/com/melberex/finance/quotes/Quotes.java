package com.melberex.finance.quotes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melberex.finance.R;
import com.melberex.finance.Waits;
import com.melberex.finance.a1006.fragment.PriceListFragment;
import com.melberex.finance.a1006.udp.UdpActiveThread;
import com.melberex.finance.a1006.udp.UdpReceiveThread;
import com.melberex.finance.a1006.ui.PriceFA;
import com.melberex.finance.a1006.ui.Tab_PriceListA;
import com.melberex.finance.alert.data.PriceData;
import com.melberex.finance.alert.sync.UdpClient;
import com.melberex.finance.core.ui.MainA;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The steps the quote tests share: MainA's quotes tab, its pages and rows, and the app's delayed work. */
final class Quotes {

    /** MainA's quotes tab (行情). */
    static final int TAB = 4;

    private Quotes() {
    }

    /**
     * Stops the live updates (UDP threads) of screens that earlier tests left open: they would read
     * the datagrams meant for this test's screens from the one socket that the app shares.
     */
    static void stopLeftUpdates() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof UdpReceiveThread) {
                ((UdpReceiveThread) thread).setRunning(false);
            } else if (thread instanceof UdpActiveThread) {
                ((UdpActiveThread) thread).setRunning(false);
            }
        }
        UdpClient.closeSocket();
    }

    /** MainA with its quotes tab shown, for the market set "flag_yb" or "hq". */
    static ActivityController<MainA> open(String flag) {
        Tab_PriceListA.currentFlag = flag;
        ActivityController<MainA> main = Robolectric.buildActivity(MainA.class).setup();
        main.get().getTabHost().setCurrentTab(TAB);
        shadowOf(Looper.getMainLooper()).idle();
        settle();
        return main;
    }

    static Tab_PriceListA tab(ActivityController<MainA> main) {
        return (Tab_PriceListA) main.get().getCurrentActivity();
    }

    /** Taps a page's title in the sliding tabs, and waits until that page has rows. */
    static ListView page(Activity tab, String title, int rows) {
        find(tab.findViewById(R.id.sliding_tabs), title).performClick();
        ListView list = shownList(tab);
        Waits.until(rows + " rows on " + title, () -> names(list).size() >= rows);
        settle();
        return list;
    }

    /** The page the pager shows. */
    static PriceListFragment shownPage(Activity tab) {
        Fragment sliding = ((Tab_PriceListA) tab).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        for (Fragment f : sliding.getChildFragmentManager().getFragments()) {
            if (f.getUserVisibleHint() && f instanceof PriceListFragment) {
                return (PriceListFragment) f;
            }
        }
        throw new AssertionError("no page shown");
    }

    static ListView shownList(Activity tab) {
        return shownPage(tab).listView;
    }

    static PriceData row(ListView list, int i) {
        return (PriceData) list.getItemAtPosition(i);
    }

    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof PriceData) {
                names.add(row(list, i).getName());
            }
        }
        return names;
    }

    /** Clicks row i as a tap does, and returns the intent of the screen it starts. */
    static Intent click(ListView list, int i) {
        list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, 0);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** A product page as a tap on row i of a market page of the quotes tab opens it (MainA is paused behind it). */
    static ActivityController<PriceFA> product(ActivityController<MainA> main, String market, int rows, int i) {
        Intent intent = click(page(tab(main), market, rows), i);
        leave(main);
        return Robolectric.buildActivity(PriceFA.class, intent).setup();
    }

    /** MainA goes behind a screen it started; what its pause posts (the pages stop their live updates) runs first. */
    static void leave(ActivityController<MainA> main) {
        main.pause();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** MainA back in front, once the screen it started has closed. */
    static void back(ActivityController<MainA> main) {
        main.resume();
        shadowOf(Looper.getMainLooper()).idle();
        settle();
    }

    /** Closes MainA as leaving the app does, so the quotes tab stops its live updates. */
    static void close(ActivityController<MainA> main) {
        leave(main);
        main.stop().destroy();
    }

    /** The intent a tap on a row of 南京 (NJSCAE, flag_yb) builds, with made-up prices, for the rules of one page. */
    static Intent intent(String code, String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PriceFA.class);
        String[][] extras = { { "flag", "flag_yb" }, { "code", code }, { "name", name }, { "selected", "NJSCAE" },
                { "ex", "NJSCAE" }, { "ex_name", "南京" }, { "decimal", "2" }, { "last", "12.50" }, { "open", "12.40" },
                { "high", "12.60" }, { "low", "12.30" }, { "lastclose", "12.40" }, { "updown", "0.10" },
                { "updownrate", "0.81" }, { "time", "1700000000" }, { "p_start", "00:00" }, { "p_middle", "12:00" },
                { "p_end", "24:00" }, { "p_draw", "288" } };
        for (String[] extra : extras) {
            intent.putExtra(extra[0], extra[1]);
        }
        return intent;
    }

    /**
     * A second on a page that has just come to the front, as a user takes it: the page starts its
     * live updates (UDP) a second after it shows. Without it the app's clock, which only moves
     * when a test moves it, would start them later, on whatever page is shown then.
     */
    static void settle() {
        pass(1000);
    }

    /** Lets main-looper time pass: the app's delayed messages run. */
    static void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The first view of that type under view. */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The shown view with that text. */
    static View find(View view, String text) {
        if (view.isShown() && view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
