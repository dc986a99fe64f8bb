/*
 * Robolectric tests of the account flows reached from tab 6 of MainA: registration with an SMS
 * code, login checks, password recovery, profile edits, avatar upload and logout. Accounts are
 * made either through the screens or directly through UserApiClient in signUp. The code to type is
 * read from AccountEndpoints.smsCode. Each test uses its own phone number, from 13800008000 to
 * 13800008005, so no two tests register the same one. The helpers open, started and type are
 * shared with AboutHelpTest. After a login or a profile change, reshowHub switches tabs away and
 * back so that the hub's title is read fresh.
 */
package com.melberex.finance.account;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.design.widget.TextInputLayout;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melberex.finance.R;
import com.melberex.finance.Waits;
import com.melberex.finance.core.ui.MainA;
import com.melberex.finance.mxxxx.api.UserApiClient;
import com.melberex.finance.mxxxx.ui.MXXXXChangeName;
import com.melberex.finance.mxxxx.ui.MXXXXChangePswd;
import com.melberex.finance.mxxxx.ui.MXXXXFindPswdA;
import com.melberex.finance.mxxxx.ui.MXXXXListA;
import com.melberex.finance.mxxxx.ui.MXXXXLoginA;
import com.melberex.finance.mxxxx.ui.MXXXXRegisterA;
import com.melberex.finance.mxxxx.ui.MXXXXUserA;
import com.melberex.finance.mxxxx.util.ThemeUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import standin.AccountEndpoints;
import standin.StandInServer;

/** The "me" tab's account jobs: register, log in, find the password, the profile, log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Kept as a controller so reshowHub can switch the host's tabs again later.
     */
    private ActivityController<MainA> main;
    /**
     * The tab-6 activity; its title view shows the session state that title() reads.
     */
    private MXXXXListA hub;

    @Before
    public void setUp() throws Exception {
        StandInServer.shared();
        main = Robolectric.buildActivity(MainA.class).setup();
        main.get().getTabHost().setCurrentTab(6);
        shadowOf(getMainLooper()).idle();
        hub = (MXXXXListA) main.get().getCurrentActivity();
    }

    @Test
    public void registerWithTheSmsCodeThenLogIn() {
        // The logged-out title is checked first, so the later change is known to come from the
        // login.
        assertEquals("未登录", title());
        MXXXXLoginA login = open(MXXXXLoginA.class, hub, R.id.btn_ab_right);
        shadowOf(login).clickMenuItem(R.id.menu_register);
        MXXXXRegisterA register = started(MXXXXRegisterA.class, login);

        type(register, R.id.edit_name, "13800008000");
        // On the register screen, edit_name takes the phone number and edit_phone takes the
        // password.
        type(register, R.id.edit_phone, "secret1");
        Button verify = register.findViewById(R.id.btn_verify);
        verify.performClick();
        Waits.until("the countdown", () -> verify.getText().toString().endsWith("秒后可重新获取"));
        // Right after the click the countdown must read between 80 and 89 seconds. The regex needs
        // two digits starting with 8, such as 89.
        assertTrue(verify.getText().toString().matches("8\\d秒后可重新获取"));
        // Types the code recorded for this phone, so the server accepts it.
        type(register, R.id.et_verify, AccountEndpoints.smsCode("13800008000"));
        register.findViewById(R.id.edit_submit).performClick();
        Waits.until("registered", register::isFinishing);
        assertEquals("注册成功，请用注册的手机号和密码登录", ShadowToast.getTextOfLatestToast());

        // Reuses the login screen, which stays open under the register screen after registration.
        logIn(login, "13800008000", "secret1");
        // The expected name ends with the phone's last four digits: 8000 for 13800008000.
        assertEquals("用户8000", title());
    }

    @Test
    public void registerRefusesAShortCodeAndAWrongCode() {
        MXXXXLoginA login = open(MXXXXLoginA.class, hub, R.id.btn_ab_right);
        shadowOf(login).clickMenuItem(R.id.menu_register);
        MXXXXRegisterA register = started(MXXXXRegisterA.class, login);
        type(register, R.id.edit_name, "13800008001");
        type(register, R.id.edit_phone, "secret1");
        register.findViewById(R.id.btn_verify).performClick();
        // Waits for the code to be sent before submitting, so the later refusal comes from a code
        // the server actually issued.
        Waits.until("the code", () -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));

        type(register, R.id.et_verify, "123");
        register.findViewById(R.id.edit_submit).performClick();
        // A three-digit code is refused on the screen itself; the error is asserted without any
        // wait.
        assertEquals("4位验证码", error(register, R.id.tl_verify));

        String code = AccountEndpoints.smsCode("13800008001");
        // Picks a code sure to differ from the real one: 0000, or 1111 if the real code happens to
        // be 0000.
        type(register, R.id.et_verify, code.equals("0000") ? "1111" : "0000");
        register.findViewById(R.id.edit_submit).performClick();
        Waits.until("the refusal", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(register.isFinishing());
    }

    @Test
    public void loginRefusesABadPhoneAShortPasswordAndAWrongPassword() {
        signUp("13800008002", "secret2");
        MXXXXLoginA login = open(MXXXXLoginA.class, hub, R.id.btn_ab_right);
        type(login, R.id.edit_phone, "12800008002");
        type(login, R.id.edit_pwd, "secret2");
        login.findViewById(R.id.edit_submit).performClick();
        // 12800008002 is refused locally. The error is set at once, and no progress dialog shows,
        // so no request was made.
        assertEquals("非手机号", error(login, R.id.tl_phone));
        assertNull("no request, no progress", ShadowDialog.getLatestDialog());

        type(login, R.id.edit_phone, "13800008002");
        type(login, R.id.edit_pwd, "12345");
        login.findViewById(R.id.edit_submit).performClick();
        // A five-character password is refused locally, under the six-character minimum.
        assertEquals("最低6位密码", error(login, R.id.tl_pwd));

        type(login, R.id.edit_pwd, "secret9");
        login.findViewById(R.id.edit_submit).performClick();
        Waits.until("the refusal", () -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        // A refused login leaves the username in tlogin_config empty.
        assertEquals("", login(login).getString("username", ""));
    }

    @Test
    public void findThePasswordWithAnSmsCode() {
        signUp("13800008003", "secret3");
        MXXXXLoginA login = open(MXXXXLoginA.class, hub, R.id.btn_ab_right);
        MXXXXFindPswdA find = open(MXXXXFindPswdA.class, login, R.id.btn_findpswd);
        Button verify = find.findViewById(R.id.btn_verify);
        type(find, R.id.edit_name, "13800009999");
        verify.performClick();
        Waits.until("the refusal", () -> "该手机号未注册".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the button keeps its first label, so no countdown was started.
        assertEquals("获取验证码", verify.getText().toString());

        type(find, R.id.edit_name, "13800008003");
        verify.performClick();
        Waits.until("the countdown", () -> verify.getText().toString().endsWith("秒后可重新获取"));
        type(find, R.id.et_verify, AccountEndpoints.smsCode("13800008003"));
        find.findViewById(R.id.edit_submit).performClick();
        // On this screen the edit_phone field is where the recovered password appears. The wait
        // ends when it shows the one signUp set.
        EditText password = find.findViewById(R.id.edit_phone);
        Waits.until("the password", () -> "secret3".equals(password.getText().toString()));
    }

    @Test
    public void profileChangesTheNameAndThePassword() {
        signUp("13800008004", "secret4");
        // logIn returns with the hub shown again, so the same btn_ab_right now opens the profile
        // screen rather than the login screen.
        logIn(open(MXXXXLoginA.class, hub, R.id.btn_ab_right), "13800008004", "secret4");
        MXXXXUserA user = open(MXXXXUserA.class, hub, R.id.btn_ab_right);

        MXXXXChangeName name = open(MXXXXChangeName.class, user, R.id.change_name);
        type(name, R.id.et_newname, "老王");
        shadowOf(name).clickMenuItem(R.id.menu_ok);
        Waits.until("renamed", name::isFinishing);

        MXXXXChangePswd pswd = open(MXXXXChangePswd.class, user, R.id.change_pwd);
        type(pswd, R.id.et_oldpswd, "secret0");
        type(pswd, R.id.et_newpswd, "12345");
        shadowOf(pswd).clickMenuItem(R.id.menu_ok);
        // The wrong old password is reported at once, before any request is made.
        assertEquals("与原密码不符", error(pswd, R.id.tl_oldpswd));
        type(pswd, R.id.et_oldpswd, "secret4");
        shadowOf(pswd).clickMenuItem(R.id.menu_ok);
        // With the right old password, the five-character new one is refused by the server. The
        // refusal shows as the new-password field's error, so the test waits for it.
        Waits.until("the server's refusal", () -> "密码至少6位".equals(error(pswd, R.id.tl_newpswd)));
        type(pswd, R.id.et_newpswd, "secret44");
        shadowOf(pswd).clickMenuItem(R.id.menu_ok);
        Waits.until("changed", pswd::isFinishing);

        // The change is confirmed twice: once in the stored preferences, and once by a fresh login
        // through the client that returns code "0".
        assertEquals("secret44", login(user).getString("password", ""));
        // "0" is the code the tests treat as success throughout.
        assertEquals("0", new UserApiClient().login(user, "13800008004", "secret44", "0").getCode());
        reshowHub();
        // The hub shows the new name only after reshowHub has brought it back.
        assertEquals("老王", title());
    }

    @Test
    public void profileUploadsAPickedAvatarThenLogsOut() throws Exception {
        signUp("13800008005", "secret5");
        logIn(open(MXXXXLoginA.class, hub, R.id.btn_ab_right), "13800008005", "secret5");
        MXXXXUserA user = open(MXXXXUserA.class, hub, R.id.btn_ab_right);

        user.findViewById(R.id.avatar).performClick();
        // Clicking the avatar shows a popup. Picking a photo must dismiss it and start the picker
        // with request code 2.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.btn_pick_photo).performClick();
        assertFalse(popup.isShowing());
        IntentForResult pick = shadowOf(user).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals(2, pick.requestCode);
        // Writes a real 20x20 PNG into the app's files directory, so the Uri returned as the
        // picked image points at readable data.
        File picture = new File(user.getFilesDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(user).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The picked image then goes to a crop activity, whose result is returned with no data.
        IntentForResult crop = shadowOf(user).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        shadowOf(user).receiveResult(crop.intent, Activity.RESULT_OK, null);
        Waits.until("the new avatar", () -> "头像修改成功！".equals(ShadowToast.getTextOfLatestToast()));
        // The stored avatar URL must point at the finance.server host, and the avatar file saved
        // locally must be non-empty.
        assertTrue(ThemeUtil.getUserAvatar(user).startsWith(System.getProperty("finance.server")));
        assertTrue(new File(ThemeUtil.getAvatarPath(user)).length() > 0);

        // The token is kept before logout so the server can be asked about that session
        // afterwards.
        String token = ThemeUtil.getUserToken(user);
        user.findViewById(R.id.btn_logout).performClick();
        assertTrue(user.isFinishing());
        reshowHub();
        assertEquals("未登录", title());
        // A rename with the old token must in time return code "3", which the test takes as the
        // session having ended.
        Waits.until("the session ended on the server", () ->
                "3".equals(new UserApiClient().updateName(token, ThemeUtil.getUserId(user), "x", "0").getCode()));
    }

    /** An account made through the app's client, as another phone would have made it. */
    private static void signUp(String phone, String password) {
        UserApiClient client = new UserApiClient();
        // Requests a code first, so that smsCode has one to return for this phone.
        assertEquals("0", client.sendVerifyCode(phone, "0").getCode());
        assertEquals("0", client.register(phone, password, AccountEndpoints.smsCode(phone), "0").getCode());
    }

    /**
     * Fills in and submits the given login screen, waits for it to finish, then brings the hub
     * back so its title reflects the new session.
     */
    private void logIn(MXXXXLoginA login, String phone, String password) {
        type(login, R.id.edit_phone, phone);
        type(login, R.id.edit_pwd, password);
        login.findViewById(R.id.edit_submit).performClick();
        Waits.until("logged in", login::isFinishing);
        reshowHub();
    }

    /** Back on the tab (its host resumes it as the tab is shown again). */
    private void reshowHub() {
        // Switches to tab 0 first, because TabHost ignores a switch to the tab that is already
        // current, so tab 6 would not be shown again.
        main.get().getTabHost().setCurrentTab(0);
        main.get().getTabHost().setCurrentTab(6);
        shadowOf(getMainLooper()).idle();
    }

    private String title() {
        // Reads the hub's title, which is either the logged-out text or the user's name.
        return ((TextView) hub.findViewById(R.id.title)).getText().toString();
    }

    private static SharedPreferences login(Context context) {
        // The preferences file in which the tests read the saved username and password.
        return context.getSharedPreferences("tlogin_config", Context.MODE_PRIVATE);
    }

    private static String error(Activity activity, int layout) {
        // String.valueOf turns a missing error into "null", so a comparison fails instead of
        // throwing.
        return String.valueOf(((TextInputLayout) activity.findViewById(layout)).getError());
    }

    /**
     * Package-private so AboutHelpTest can import it. It replaces the field's whole text.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Clicks the view and runs the screen that the click starts. */
    static <T extends Activity> T open(Class<T> cls, Activity from, int id) {
        from.findViewById(id).performClick();
        // Idling before the read lets the click's posted work start the activity.
        shadowOf(getMainLooper()).idle();
        return started(cls, from);
    }

    /**
     * Takes the next started intent from `from`, asserts it targets cls, and builds that activity
     * through setup. If nothing was started, the intent is null and getComponent throws.
     */
    static <T extends Activity> T started(Class<T> cls, Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }
}
