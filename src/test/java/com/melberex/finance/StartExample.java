/*
 * Runs the whole start-up inside one test method. SplashA is polled until its ad view shows, then
 * the clock is advanced so its started intent can launch MainA; if asked, a tab or menu screen is
 * found and handed to openRow. Waiting uses three means: settle runs only due main-looper work,
 * run also moves the clock and draws frames, and the splash and list loops poll against ten
 * seconds of real time. Every picture goes through show, whose counter numbers the files in the
 * order the screens were reached.
 */
package com.melberex.finance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.melberex.finance.core.ui.MainA;
import com.melberex.finance.core.ui.SplashA;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.Predicate;

import standin.StandInServer;

/**
 * Starts the program as Android does, under Robolectric, with the stand-in server running: the
 * launcher (a later start, so the launch ad shows), then the main tabs; with -Dscreen=NAME it then
 * opens that tab or menu entry of MainA (its title, e.g. 行情, or its class name, e.g. RankingA);
 * then -Dtap=TEXT taps a view with that text and -Drow=N clicks row N of the list shown.
 * Each screen's texts are printed and its picture saved as target/screens/NN-NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartExample {

    /**
     * Counts pictures taken; show increments it before use, so the first file is 01.
     */
    private int shot;

    @Test
    public void start() throws Exception {
        StandInServer.shared();
        // StatFs queries on the data directory report 1000 blocks each for total, free and
        // available.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 1000, 1000);
        // Stores the inverse of -Dintro: without the property intro_shown is true, while
        // -Dintro=true stores false.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
                .putBoolean("intro_shown", !Boolean.getBoolean("intro")).commit();

        SplashA splash = Robolectric.buildActivity(SplashA.class).setup().get();
        View ad = splash.findViewById(R.id.splash_ad);
        long end = System.currentTimeMillis() + 10_000;
        // Polls for up to ten seconds of real time, running due main-looper work so that ad
        // loading on other threads can finish. On timeout the launcher is pictured as it is.
        while (ad.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        show(splash, "launcher");
        // Advances the main looper's clock five seconds so work that SplashA delayed runs now; the
        // activity it started is then read as MainA's intent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        Intent next = shadowOf(splash).getNextStartedActivity();
        MainA main = Robolectric.buildActivity(MainA.class, next).setup().get();
        settle();
        show(main, "MainA");

        String screen = System.getProperty("screen", "");
        if (screen.isEmpty()) {
            return;
        }
        TabHost tabs = main.getTabHost();
        // Each tab is made current before the check, so getCurrentActivity is that tab's activity
        // and -Dscreen can match either its title or its class name.
        for (int i = 0; i < tabs.getTabWidget().getTabCount(); i++) {
            String title = ((TextView) tabs.getTabWidget().getChildTabViewAt(i).findViewById(R.id.titletab)).getText().toString();
            tabs.setCurrentTab(i);
            if (screen.equals(title) || screen.equals(main.getCurrentActivity().getClass().getSimpleName())) {
                settle();
                show(main, screen);
                openRow(main);
                return;
            }
        }
        // Back on the first tab, the menu is built on a RoboMenu and each entry is selected
        // directly on MainA in turn. The intent each entry starts is compared by title, or by a
        // class name ending in "." plus the name.
        tabs.setCurrentTab(0);
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            main.onOptionsItemSelected(menu.getItem(i));
            Intent intent = shadowOf((Activity) main).getNextStartedActivity();
            if (screen.equals(menu.getItem(i).getTitle().toString())
                    || intent.getComponent().getClassName().endsWith("." + screen)) {
                // The matching screen is built anew from that intent and set up, since under
                // Robolectric the start is only recorded, not run.
                ActivityController<? extends Activity> c = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
                settle();
                show(c.get(), screen);
                openRow(c.get());
                return;
            }
        }
        throw new AssertionError("no tab or menu entry named " + screen);
    }

    /**
     * With -Dtap=TEXT, taps the shown view with that text (e.g. a page tab such as 南京); with
     * -Drow=N, clicks row N of the first list shown on screen, once it has that row, and starts
     * the screen that the click opens.
     */
    private void openRow(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        String tap = System.getProperty("tap", "");
        if (!tap.isEmpty()) {
            // Finds the first shown TextView, in depth-first order, whose exact text matches and
            // which is clickable itself or has a clickable ancestor; the click goes to that
            // clickable view.
            View text = find(root, v -> v instanceof TextView && v.isShown() && tap.equals(((TextView) v).getText().toString())
                    && clickable(v) != null);
            if (text == null) {
                throw new AssertionError("no shown view with the text " + tap);
            }
            clickable(text).performClick();
            // Two seconds of clock and frames let a page change finish before the picture is
            // taken.
            run(root, 2000);
            show(activity, tap);
        }
        String row = System.getProperty("row", "");
        if (row.isEmpty()) {
            return;
        }
        int n = Integer.parseInt(row);
        View list = null;
        // Each pass finds the first shown list with a visible area and stops once it has more than
        // n rows (-Drow=0 needs one row). Otherwise 100 ms more pass, for up to ten seconds of
        // real time.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; run(root, 100)) {
            list = find(root, v -> (v instanceof AbsListView || v instanceof RecyclerView) && v.isShown()
                    && v.getGlobalVisibleRect(new Rect()));
            if (list instanceof AbsListView ? ((AbsListView) list).getCount() > n
                    : list != null && ((RecyclerView) list).getAdapter().getItemCount() > n) {
                break;
            }
        }
        if (list instanceof AbsListView) {
            AbsListView a = (AbsListView) list;
            a.setSelection(n);
            run(root, 100);
            // setSelection brings row n on screen. The child index is relative to the first
            // visible row, so n = 12 with row 10 first visible clicks child 2.
            a.performItemClick(a.getChildAt(n - a.getFirstVisiblePosition()), n, a.getItemIdAtPosition(n));
        } else if (list != null) {
            RecyclerView r = (RecyclerView) list;
            // Scrolling and then running lets layout bind a holder for position n before it is
            // clicked.
            r.scrollToPosition(n);
            run(root, 100);
            r.findViewHolderForAdapterPosition(n).itemView.performClick();
        } else {
            throw new AssertionError("no list shown");
        }
        // Read through the application rather than activity, as the list may belong to a tab's
        // child activity.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("row " + n + " started no screen");
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        run(c.get().getWindow().getDecorView(), 3000);
        show(c.get(), "row" + n);
    }

    private static View find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View clickable(View view) {
        while (view != null && !view.isClickable()) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return view;
    }

    /**
     * Lets the app work for ms: main-looper time (delayed messages), its threads, and a frame drawn
     * every 50 ms, which is what moves scrolling views such as a ViewPager on to their pages.
     */
    private static void run(View root, long ms) throws InterruptedException {
        // The root must already have a size. ms is taken in 50 ms steps, rounded up, so 100 gives
        // two steps and 1 gives one.
        Canvas frame = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            root.draw(frame);
            Thread.sleep(10);
        }
    }

    private static void settle() throws InterruptedException {
        // Runs only work that is already due, 100 times with 20 ms of real time between passes.
        // The clock does not move, so delayed messages stay pending.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ")");
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // Files are named by counter and the raw name, so the third picture, of MainA, is
        // 03-MainA.png.
        File file = new File(dir, String.format("%02d-%s.png", ++shot, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   picture: " + file.getPath());
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE hides its whole subtree. Each nonempty TextView, buttons
        // included, prints in tree order.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
