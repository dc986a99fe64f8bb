/*
 * Covers entering trading and the session around it: the ranking screen from MainA's first menu
 * item, registering and logging in on TLoginA, the heartbeat that ends a session once the account
 * logs in elsewhere, and logging out with two back presses. Robolectric starts no services or
 * activities by itself, so each test takes the intents the screens started and runs or builds them
 * through the Trading helpers. Screens built with Trading.build are closed in tearDown. A
 * session's end is detected by a broadcast with the trading close action.
 */
package com.melberex.finance.trading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;
import android.widget.ListView;

import com.melberex.finance.R;
import com.melberex.finance.Waits;
import com.melberex.finance.core.ui.MainA;
import com.melberex.finance.mxxxx.ui.MXXXXLoginA;
import com.melberex.finance.network2.RestModel;
import com.melberex.finance.trading.tactivitys.RankingA;
import com.melberex.finance.trading.tactivitys.TLoginA;
import com.melberex.finance.trading.tactivitys.TMainA;
import com.melberex.finance.trading.tactivitys.TPlaceOrderA;
import com.melberex.finance.trading.tservice.TConfigIS;
import com.melberex.finance.trading.tservice.THeartBeatIS;
import com.melberex.finance.trading.tservice.TLogoutIS;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Jobs 1 and 2: the ranking from MainA's menu, entering trading, registering and logging in. */
@RunWith(RobolectricTestRunner.class)
public class TradingLoginTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.shared();
    }

    @After
    public void tearDown() {
        // closeAll pauses, stops and destroys every screen built with Trading.build, last built
        // first, then forgets them.
        Trading.closeAll();
    }

    @Test
    public void rankingFromMainMenuListsTheAccountsAndEntersTradingOnlyAfterTheAppLogin() {
        MainA main = Trading.build(MainA.class, null);
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onOptionsItemSelected(menu.getItem(0));
        // The ranking screen is built from the intent MainA started for menu item 0. It starts the
        // config service, which the test runs by hand.
        RankingA ranking = Robolectric.buildActivity(RankingA.class, shadowOf((Activity) main).getNextStartedActivity()).setup().get();
        Intent config = shadowOf(ranking).getNextStartedService();
        assertEquals(TConfigIS.class.getName(), config.getComponent().getClassName());
        Trading.runConfig(config);

        // Before appLogin writes the login prefs, the enter button leads to MXXXXLoginA. After it,
        // the same button leads to TLoginA.
        ranking.findViewById(R.id.btn_enter).performClick();
        assertEquals(MXXXXLoginA.class.getName(), shadowOf(ranking).getNextStartedActivity().getComponent().getClassName());

        Trading.appLogin();
        ranking.findViewById(R.id.btn_enter).performClick();
        Intent enter = shadowOf(ranking).getNextStartedActivity();
        assertEquals(TLoginA.class.getName(), enter.getComponent().getClassName());
        String user = Trading.register(Robolectric.buildActivity(TLoginA.class, enter).setup().get());

        // After the refresh, the wait passes only when the new user's row shows a total profit of
        // 0.00. It keeps polling while the user is missing or shows another profit.
        ranking.onRefresh();
        ListView list = ranking.findViewById(R.id.list_view);
        Waits.until("the new account in the ranking", () -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                RestModel.Ranking row = (RestModel.Ranking) list.getAdapter().getItem(i);
                if (user.equals(row.realname)) {
                    return "0.00".equals(row.totalprofit);
                }
            }
            return false;
        });
    }

    @Test
    public void registerRecoverAndLogInRefusingEmptyInputNoNetworkAndAWrongPassword() {
        Trading.appLogin();
        Trading.runConfig(new Intent());
        TLoginA login = Robolectric.buildActivity(TLoginA.class).setup().get();
        EditText name = login.findViewById(R.id.edit_name);
        EditText password = login.findViewById(R.id.edit_phone);

        // Recovery is refused with a toast before any account exists. After registering, the same
        // button refills the saved name and password.
        login.findViewById(R.id.btn_findpswd).performClick();
        Trading.waitToast("您还没有模拟账号，请先注册");

        String user = Trading.register(login);
        // After register, the password field holds the new account's password, which is kept for
        // the recovery and login checks.
        String secret = password.getText().toString();
        name.setText("");
        password.setText("");
        login.findViewById(R.id.btn_findpswd).performClick();
        Waits.until("the recovered account", () -> user.equals(name.getText().toString())
                && secret.equals(password.getText().toString()));

        password.setText("");
        login.findViewById(R.id.edit_submit).performClick();
        // An empty password is reported as the tl_pwd layout's error, not as a toast.
        assertEquals("密码不能为空！", ((TextInputLayout) login.findViewById(R.id.tl_pwd)).getError());

        // The active network is removed so the login's connectivity check toasts. It is then
        // restored so the later submits reach the server.
        ConnectivityManager network = login.getSystemService(ConnectivityManager.class);
        NetworkInfo connected = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        password.setText(secret);
        login.findViewById(R.id.edit_submit).performClick();
        assertEquals("网络不可用，请检查网络设置", ShadowToast.getTextOfLatestToast());
        shadowOf(network).setActiveNetworkInfo(connected);

        // Appending a digit makes the password wrong. The login must toast and start no screen.
        password.setText(secret + "0");
        login.findViewById(R.id.edit_submit).performClick();
        Trading.waitToast("密码输入错误");
        assertNull(shadowOf(login).peekNextStartedActivity());

        password.setText(secret);
        // With simu_rb checked, the started TMainA intent must carry real_simu_flag false, the
        // TJPME market code and a 32-character lowercase hex token.
        login.findViewById(R.id.simu_rb).performClick();
        login.findViewById(R.id.edit_submit).performClick();
        Intent home = Trading.waitStarted(login);
        assertEquals(TMainA.class.getName(), home.getComponent().getClassName());
        assertEquals(user, home.getStringExtra("username"));
        assertEquals("TJPME", home.getStringExtra("marketcode"));
        assertFalse(home.getBooleanExtra("real_simu_flag", true));
        assertTrue(home.getStringExtra("token").matches("[0-9a-f]{32}"));
    }

    @Test
    public void heartbeatAfterTheAccountLogsInElsewhereClosesTheTradingScreens() {
        TMainA main = Trading.enter();
        // The last config service started must carry the same token as TMainA's intent.
        Intent config = Trading.started(TConfigIS.class);
        assertEquals(main.getIntent().getStringExtra("token"), config.getStringExtra("token"));
        Waits.until("the first heartbeat", () -> Trading.started(THeartBeatIS.class) != null);
        Intent beat = Trading.started(THeartBeatIS.class);
        // The first heartbeat run must not broadcast the close action while this login is current.
        Trading.run(THeartBeatIS.class, beat);
        assertFalse(closed());
        // The open order screen shows that the close broadcast also finishes screens opened from
        // TMainA.
        TPlaceOrderA order = Trading.openOrder(main, 0, R.id.item_sell);

        // The remembered account logs in again: first told it is on line, then let in.
        TLoginA other = Robolectric.buildActivity(TLoginA.class).setup().get();
        // A fresh TLoginA submits the remembered account. The first submit is refused with a
        // toast, and the second gets through and starts a screen.
        other.findViewById(R.id.edit_submit).performClick();
        Trading.waitToast("账号已登陆，请尝试重新登录");
        other.findViewById(R.id.edit_submit).performClick();
        Trading.waitStarted(other);

        // The same heartbeat intent, run again, now finds the session taken over and broadcasts
        // the close action. Idling the looper delivers the broadcast so both screens finish.
        Trading.run(THeartBeatIS.class, beat);
        assertTrue(closed());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        assertTrue(order.isFinishing());
    }

    @Test
    public void backTwiceLogsOutAndEndsTheSession() {
        TMainA main = Trading.enter();
        Waits.until("the first heartbeat", () -> Trading.started(THeartBeatIS.class) != null);
        // The first back press only toasts. The second finishes TMainA and starts the logout
        // service carrying the session token.
        main.getCurrentActivity().onBackPressed();
        assertEquals("再按一次退出交易", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.getCurrentActivity().onBackPressed();
        assertTrue(main.isFinishing());

        Intent logout = Trading.started(TLogoutIS.class);
        assertEquals(main.getIntent().getStringExtra("token"), logout.getStringExtra("token"));
        Trading.run(TLogoutIS.class, logout);
        // After the logout has run, a heartbeat for the ended session must broadcast the close
        // action.
        Trading.run(THeartBeatIS.class, Trading.started(THeartBeatIS.class));
        assertTrue(closed());
    }

    /**
     * Scans every broadcast the application has sent for the trading close action. Any match
     * counts, so it cannot tell an earlier broadcast in the same test from a new one.
     */
    private static boolean closed() {
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("android.intent.action.fx678trading.tmainclose".equals(sent.getAction())) {
                return true;
            }
        }
        return false;
    }
}
