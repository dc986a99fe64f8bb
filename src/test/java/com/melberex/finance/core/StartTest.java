/*
 * Drives the app's first screens under Robolectric: the splash's intro pager on a first start, the
 * launch ad and its browser page on later starts, and back presses across MainA's tabs. Whether
 * the intro or the ad shows depends on the "intro_shown" flag in the "settings" preferences, which
 * two tests set before building SplashA. Work the screens post does not run until the test idles
 * or advances the main looper, so such a step follows each action.
 */
package com.melberex.finance.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TabHost;

import com.melberex.finance.R;
import com.melberex.finance.Served;
import com.melberex.finance.Waits;
import com.melberex.finance.core.ui.MainA;
import com.melberex.finance.core.ui.SplashA;
import com.melberex.finance.core.ui.X5WebviewA;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.shared();
        // Makes StatFs on the data directory report 1000 blocks, all of them free and available.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 1000, 1000);
    }

    @Test
    public void firstStartShowsTheIntroWhoseLastPageOpensMain() {
        SplashA splash = Robolectric.buildActivity(SplashA.class).setup().get();
        ViewPager pager = splash.findViewById(R.id.a1000vPager);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(3, pager.getAdapter().getCount());

        // Jumps straight to the last of the three pages (index 2) with no scroll animation, and
        // the idle runs the page-change callbacks before the button is tapped.
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        splash.findViewById(R.id.btn_introdutcion).performClick();

        assertEquals(MainA.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void laterStartShowsTheLaunchAdThenMainAndATapOpensTheAdInTheBrowser() {
        Context app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the flag is already stored when SplashA reads it
        // during setup. Without it the intro would show instead of the ad.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("intro_shown", true).commit();

        SplashA splash = Robolectric.buildActivity(SplashA.class).setup().get();
        View ad = splash.findViewById(R.id.splash_ad);
        // The ad appears asynchronously, so the test polls for it rather than asserting right
        // after setup.
        Waits.until("the launch ad", () -> ad.getVisibility() == View.VISIBLE);

        ad.performClick();
        // Robolectric hands back the latest start first. The browser intent comes out here, and
        // the next call yields the earlier MainA start, which shows the tap opens both.
        Intent browser = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainA.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertEquals(X5WebviewA.class.getName(), browser.getComponent().getClassName());
        assertEquals("http://www.ads.example/promo/1.html", browser.getStringExtra("web_url"));
        assertEquals("Launch ad", browser.getStringExtra("web_title"));

        // Builds the browser screen from the very intent the tap produced, so its web_url and
        // web_title extras decide what it loads and shows.
        X5WebviewA page = Robolectric.buildActivity(X5WebviewA.class, browser).setup().get();
        assertEquals("Launch ad", page.getTitle().toString());
        WebView web = page.findViewById(R.id.web_view);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/promo/1.html"));
        assertTrue(Served.page(shadowOf(web).getLastLoadedUrl()).contains("<h2>Launch ad</h2>"));
    }

    @Test
    public void laterStartWithoutTapOpensMainAfterTheAd() {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("intro_shown", true).commit();

        SplashA splash = Robolectric.buildActivity(SplashA.class).setup().get();
        View ad = splash.findViewById(R.id.splash_ad);
        Waits.until("the launch ad", () -> ad.getVisibility() == View.VISIBLE);
        // Advances 3 s of main-looper time with no tap, which lets the splash's delayed hand-off
        // to MainA run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertEquals(MainA.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void tabsSwitchAndBackTwiceLeaves() {
        MainA main = Robolectric.buildActivity(MainA.class).setup().get();
        TabHost tabs = main.getTabHost();
        assertEquals(7, tabs.getTabWidget().getTabCount());

        tabs.setCurrentTab(6);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, tabs.getCurrentTab());

        // Back on a tab other than the home tab switches to tab 0 instead of leaving.
        main.getCurrentActivity().onBackPressed();
        assertEquals(0, tabs.getCurrentTab());
        // The home tab's own back finishes it, which on a device finishes its host (finishFromChild).
        main.getCurrentActivity().onBackPressed();
        assertTrue(main.getCurrentActivity().isFinishing());
    }
}
