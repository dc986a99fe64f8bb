/*
 * Robolectric tests that drive the about, help and feedback screens reached from tab 6 of MainA,
 * clicking their views and checking the dialogs, toasts and intents they start. setUp builds
 * MainA, switches to tab 6 and idles the main looper so the tab's activity exists before it is
 * cast to MXXXXListA. Each test walks from screen to screen with AccountTest.open, which clicks a
 * view and builds the activity named by the intent that click started. Waits.until covers outcomes
 * that arrive from background work, and the feedback test reads AccountEndpoints.feedback() to see
 * what was sent.
 */
package com.melberex.finance.account;

import static android.os.Looper.getMainLooper;
import static com.melberex.finance.account.AccountTest.open;
import static com.melberex.finance.account.AccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import com.melberex.finance.R;
import com.melberex.finance.Waits;
import com.melberex.finance.core.ui.MainA;
import com.melberex.finance.core.ui.WebView_baseA;
import com.melberex.finance.intro.ui.IntroFragment;
import com.melberex.finance.m1011.ui.AboutA;
import com.melberex.finance.m1011.ui.FunctionIntroFA;
import com.melberex.finance.m1011.ui.HelpA;
import com.melberex.finance.m1011.ui.ShenMingA;
import com.melberex.finance.m1011.ui.SuggestA;
import com.melberex.finance.mxxxx.ui.MXXXXListA;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.AccountEndpoints;
import standin.StandInServer;

/** About (update check, intro, statement pages), help (dial, mail, QQ) and feedback, from the "me" tab. */
@RunWith(RobolectricTestRunner.class)
public class AboutHelpTest {

    /**
     * The activity shown in tab 6, from which every test opens its first screen; setUp assigns it
     * again for each test.
     */
    private MXXXXListA hub;

    @Before
    public void setUp() throws Exception {
        // Called before MainA is built, so it comes before any request the screens make.
        StandInServer.shared();
        MainA main = Robolectric.buildActivity(MainA.class).setup().get();
        main.getTabHost().setCurrentTab(6);
        // Lets the tab switch finish before the current activity is read, so the cast gets the
        // tab-6 activity.
        shadowOf(getMainLooper()).idle();
        hub = (MXXXXListA) main.getCurrentActivity();
    }

    @Test
    public void updateCheckDownloadsTheNewApkAndHandsItToTheInstaller() {
        AboutA about = open(AboutA.class, hub, R.id.layout_about);
        about.findViewById(R.id.about_version).performClick();
        // The dialog only shows once the check's background work has answered, so a single idle
        // would not be enough.
        Waits.until("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("1.2.0 更新内容"));

        // Confirming first asks for a permission, and the request is recorded with code 13. The
        // test answers with that same code below.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        PermissionsRequest asked = shadowOf(about).getLastRequestedPermission();
        assertEquals(13, asked.requestCode);
        // Drains every for-result start recorded so far, so that the next entry read after the
        // download is the one the download starts.
        while (shadowOf(about).getNextStartedActivityForResult() != null) {
            // this screen and the permission request
        }
        // Grants the permission by calling the activity's callback directly with the recorded
        // permissions and a granted result.
        about.onRequestPermissionsResult(13, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Uses peek so the entry stays queued for the get that follows.
        Waits.until("the download", () -> shadowOf(about).peekNextStartedActivityForResult() != null);
        IntentForResult unknownApps = shadowOf(about).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, unknownApps.intent.getAction());
        assertEquals(10086, unknownApps.requestCode);

        // Returning RESULT_OK from the unknown-sources settings screen is what leads AboutA to
        // start the install intent checked next.
        shadowOf(about).receiveResult(unknownApps.intent, Activity.RESULT_OK, null);
        Intent install = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getDataString().endsWith("finance_120.apk"));
    }

    @Test
    public void refusedStoragePermissionShowsTheSettingsTip() {
        AboutA about = open(AboutA.class, hub, R.id.layout_about);
        about.onRequestPermissionsResult(13, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("如需升级，请授权！", ShadowToast.getTextOfLatestToast());
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("权限提示", shadowOf(tip).getTitle().toString());
        tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent settings = shadowOf(about).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.melberex.finance", settings.getDataString());
    }

    @Test
    public void aboutOpensTheIntroAndTheDisclaimerAndTheHubTheStatement() {
        AboutA about = open(AboutA.class, hub, R.id.layout_about);
        FunctionIntroFA intro = open(FunctionIntroFA.class, about, R.id.about_new);
        // The intro screen's pager must hold exactly IntroFragment.pageCount pages.
        assertEquals(IntroFragment.pageCount, ((ViewPager) intro.findViewById(R.id.a1000vPager)).getAdapter().getCount());

        WebView_baseA page = open(WebView_baseA.class, about, R.id.about_shengming);
        assertEquals("声明条款", page.getIntent().getStringExtra("web_title"));
        WebView web = page.findViewById(R.id.web_view);
        // The expected URL is built from the finance.server system property, so the test follows
        // whichever server the run is pointed at.
        assertEquals(System.getProperty("finance.server") + "/static/disclaimer/finance.html", shadowOf(web).getLastLoadedUrl());

        // On the hub, the same view id starts ShenMingA rather than the web page; open asserts
        // which class was started.
        open(ShenMingA.class, hub, R.id.about_shengming);
    }

    @Test
    public void helpDialsMailsAndOpensTheQqChat() {
        HelpA help = open(HelpA.class, hub, R.id.layout_help);
        help.findViewById(R.id.about_phone).performClick();
        // Dialing asks for confirmation first. The positive button is clicked and the looper idled
        // before the started intent is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent dial = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:400-000-0000", dial.getDataString());

        help.findViewById(R.id.about_email).performClick();
        // The mail click starts a chooser, so the SENDTO intent is taken from the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@finance.example", mail.getDataString());

        help.findViewById(R.id.about_qq).performClick();
        // The chat link also goes through a confirmation dialog before its VIEW intent is started.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent qq = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, qq.getAction());
        assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=10000", qq.getDataString());

        // Feedback can also be opened from the help screen.
        open(SuggestA.class, help, R.id.about_suggest);
    }

    @Test
    public void feedbackRefusesAnEmptySuggestionAndSendsOneWithTheContact() {
        SuggestA suggest = open(SuggestA.class, hub, R.id.layout_feedback);
        List<String> received = AccountEndpoints.feedback();
        // The same list is read again after sending, and its size beforehand shows that a blank
        // submission adds nothing.
        int before = received.size();
        // Content made only of spaces is treated as empty. The toast shows, the screen stays open
        // and nothing is sent.
        type(suggest, R.id.suggest_content, "  ");
        suggest.findViewById(R.id.suggest_submit).performClick();
        assertEquals("请填写您的意见或建议", ShadowToast.getTextOfLatestToast());
        assertFalse(suggest.isFinishing());
        assertEquals(before, received.size());

        type(suggest, R.id.suggest_content, "行情刷新太慢");
        type(suggest, R.id.suggest_contact, "qq 12345");
        suggest.findViewById(R.id.suggest_submit).performClick();
        Waits.until("sent", suggest::isFinishing);
        // The last entry received joins the content and the contact with " | ".
        assertEquals("行情刷新太慢 | qq 12345", received.get(received.size() - 1));
    }
}
