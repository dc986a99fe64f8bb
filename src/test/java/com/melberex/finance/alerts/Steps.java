/*
 * Holds the navigation and server calls shared by the alert tests. openGoldDetail and openManage
 * build the chain of activities a user would tap through, each built from the intent the previous
 * one started, because Robolectric records started activities without launching them. serverAlert
 * and serverAlerts call the server over HTTP at the address in the finance.server system property.
 * They use the same package and device_token, so the second lists what the first saved.
 */
package com.melberex.finance.alerts;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.melberex.finance.R;
import com.melberex.finance.Waits;
import com.melberex.finance.a1006.fragment.PriceListFragment;
import com.melberex.finance.a1006.fragment.PricelistSlidingF;
import com.melberex.finance.a1006.ui.AlertBoxA;
import com.melberex.finance.a1006.ui.MessageBoxA;
import com.melberex.finance.a1006.ui.PriceFA;
import com.melberex.finance.a1006.ui.Tab_PriceListA;
import com.melberex.finance.core.ui.MainA;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Shared steps of the alert tests. */
final class Steps {

    /**
     * Only static steps are offered, so the class is never instantiated.
     */
    private Steps() {
    }

    /**
     * MainA's quotes tab in the market mode (the mode the tab keeps once it has been left), the
     * 黄金 page, its row (0: 现货黄金 XAU, 1: 现货白银 XAG): the PriceFA that the row opens.
     */
    static PriceFA openGoldDetail(int row) {
        // currentFlag is a static that the tab reads when it is created. It is set to hq only for
        // that moment and then put back, so later tests find the value they started with.
        String first = Tab_PriceListA.currentFlag;
        Tab_PriceListA.currentFlag = "hq";
        MainA main = Robolectric.buildActivity(MainA.class).setup().get();
        main.getTabHost().setCurrentTab(4);
        Tab_PriceListA.currentFlag = first;
        FragmentActivity tab = (FragmentActivity) main.getCurrentActivity();
        ((ViewPager) tab.findViewById(R.id.viewpager)).setCurrentItem(1, false);
        // Idling lets the new page's fragments attach before they are searched.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = null;
        // The quote list is two fragment levels down: inside a PricelistSlidingF, in the child
        // page whose ex argument is WGJS.
        for (Fragment sliding : tab.getSupportFragmentManager().getFragments()) {
            if (sliding instanceof PricelistSlidingF) {
                for (Fragment page : sliding.getChildFragmentManager().getFragments()) {
                    if ("WGJS".equals(page.getArguments().getString("ex"))) {
                        list = ((PriceListFragment) page).listView;
                    }
                }
            }
        }
        // A final copy for the lambda, since list is reassigned in the loop.
        ListView rows = list;
        Waits.until("the gold quotes", () -> rows.getAdapter().getCount() > 0);
        // The row index is passed as both position and id. The click starts PriceFA, which is then
        // built from that intent.
        rows.performItemClick(null, row, row);
        Intent detail = shadowOf(tab).getNextStartedActivity();
        return Robolectric.buildActivity(PriceFA.class, detail).setup().get();
    }

    /** MessageBoxA (as the notification's 报警 opens it), then its 管理 menu. */
    static AlertBoxA openManage() {
        MessageBoxA box = Robolectric.buildActivity(MessageBoxA.class,
                new Intent(RuntimeEnvironment.getApplication(), MessageBoxA.class)).setup().get();
        // The menu item starts AlertBoxA, which is built from the started intent.
        shadowOf(box).clickMenuItem(R.id.menu_manage);
        return Robolectric.buildActivity(AlertBoxA.class, shadowOf(box).getNextStartedActivity()).setup().get();
    }

    /** Saves an alert of this app on the stand-in server, as save.php gets it from the app. */
    static void serverAlert(String ex, String exName, String code, String name, String up, String down, String rate)
            throws Exception {
        // Only the two names are URL-encoded. Codes and numbers are sent as they are, so they must
        // not contain characters that need encoding.
        String query = "package=com.melberex.finance&platform=android&device_token=official&excode=" + ex
                + "&excode_name=" + URLEncoder.encode(exName, "UTF-8") + "&code=" + code
                + "&code_name=" + URLEncoder.encode(name, "UTF-8") + "&up=" + up + "&down=" + down + "&rate=" + rate;
        try (InputStream in = new URL(System.getProperty("finance.server") + "/15/warn/save.php?" + query).openStream()) {
            // Reads the whole response and drops it, so the request is finished before the method
            // returns.
            new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The alerts list.php gives this app, as JSON. */
    static String serverAlerts() throws Exception {
        // Uses the same package and device_token as serverAlert, so the alerts it saved are the
        // ones listed.
        try (InputStream in = new URL(System.getProperty("finance.server")
                + "/15/warn/list.php?package=com.melberex.finance&device_token=official").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
