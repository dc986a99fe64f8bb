package com.melberex.finance.trading;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melberex.finance.R;
import com.melberex.finance.Waits;
import com.melberex.finance.trading.tactivitys.TLoginA;
import com.melberex.finance.trading.tactivitys.TMainA;
import com.melberex.finance.trading.tactivitys.TPlaceOrderA;
import com.melberex.finance.trading.tservice.TConfigIS;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The steps the trading tests share: the app login, the config service, registering, entering TMainA. */
final class Trading {

    /** The screens that poll (on timers) or host tabs, closed after each test so they stop. */
    private static final List<ActivityController<? extends Activity>> BUILT = new ArrayList<>();

    private Trading() {
    }

    static <T extends Activity> T build(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        BUILT.add(controller);
        return controller.get();
    }

    /** Pauses (a tab host pauses its shown tab) and destroys each built screen. */
    static void closeAll() {
        for (int i = BUILT.size() - 1; i >= 0; i--) {
            BUILT.get(i).pause().stop().destroy();
        }
        BUILT.clear();
    }

    /** Logs a new app user in (the prefs the app's login writes), so each test gets its own trading account. */
    static void appLogin() {
        RuntimeEnvironment.getApplication().getSharedPreferences("tlogin_config", 0).edit()
                .putString("username", "tester").putString("password", "secret")
                .putString("user_id", UUID.randomUUID().toString()).putString("token", "t").commit();
    }

    static void runConfig(Intent intent) {
        run(TConfigIS.class, intent);
    }

    static void run(Class<? extends IntentService> service, Intent intent) {
        Robolectric.buildIntentService(service, intent).create().handleIntent();
    }

    /** The last intent that started the service, or null. */
    static Intent started(Class<? extends IntentService> service) {
        List<Intent> all = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (service.getName().equals(all.get(i).getComponent().getClassName())) {
                return all.get(i);
            }
        }
        return null;
    }

    /** Registers a simulated account from the login screen; returns its user name. */
    static String register(TLoginA login) {
        EditText name = login.findViewById(R.id.edit_name);
        login.findViewById(R.id.btn_register).performClick();
        Waits.until("the registered account", () -> name.getText().length() > 0);
        return name.getText().toString();
    }

    /** A new app user registers and logs in to trading: TMainA as TLoginA starts it. */
    static TMainA enter() {
        appLogin();
        runConfig(new Intent());
        TLoginA login = Robolectric.buildActivity(TLoginA.class).setup().get();
        register(login);
        login.findViewById(R.id.edit_submit).performClick();
        return build(TMainA.class, waitStarted(login));
    }

    /** Taps the buy or sell cell of a row of the trading tab's price list: the order screen it opens. */
    static TPlaceOrderA openOrder(TMainA main, int row, int cell) {
        Activity prices = main.getCurrentActivity();
        ListView list = prices.findViewById(R.id.priceListView);
        Waits.until("the prices", () -> list.getChildCount() > row);
        list.getChildAt(row).findViewById(cell).performClick();
        return build(TPlaceOrderA.class, waitStarted(prices));
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static Intent waitStarted(Activity activity) {
        Waits.until("a started screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    static void waitToast(String text) {
        Waits.until("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}
