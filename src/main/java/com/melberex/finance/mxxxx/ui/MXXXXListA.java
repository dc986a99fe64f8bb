/*
 * Shows the account entry screen and sends each of its rows to another screen. On every resume it
 * reads the shared "tlogin_config" preferences to decide whether a user is logged in. When logged
 * in it shows the stored name and avatar; otherwise it shows a not-logged-in label and the default
 * image. The login screen writes the username and password keys after a successful login, so
 * coming back from it refreshes the header in onResume. Pressing back does not finish this
 * activity; it asks MainA to switch back to its home tab.
 */
package com.melberex.finance.mxxxx.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.melberex.finance.MyApplication;
import com.melberex.finance.R;
import com.melberex.finance.a0000.util.BitmapUtil;
import com.melberex.finance.a0000.util.NavHelper;
import com.melberex.finance.a0000.widget.CircleImageView;
import com.melberex.finance.core.ui.BaseActivity;
import com.melberex.finance.core.ui.MainA;
import com.melberex.finance.m1010.ui.ShouCangA;
import com.melberex.finance.m1011.ui.AboutA;
import com.melberex.finance.m1011.ui.HelpA;
import com.melberex.finance.m1011.ui.ShenMingA;
import com.melberex.finance.m1011.ui.SuggestA;
import com.melberex.finance.mxxxx.util.ThemeUtil;
import com.umeng.analytics.MobclickAgent;

public class MXXXXListA extends BaseActivity {

    private TextView titleView;
    /**
     * Opened in onCreate, which runs before onResume, so it is already set whenever onResume or
     * isLoggedIn read it.
     */
    private SharedPreferences sharedPrefs;
    private CircleImageView avatarView;

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);

        // The header is rebuilt on every resume rather than once in onCreate, so a login or logout
        // made on another screen shows as soon as the user returns here.
        if (isLoggedIn()) {
            titleView.setText(sharedPrefs.getString("name", ""));
            // The avatar is read from disk only when ThemeUtil.getUserAvatar is not "0"; in that
            // case the view keeps whatever image it already holds.
            if (!"0".equals(ThemeUtil.getUserAvatar(getContext2()))) {
                MyApplication.tracker.log("native image -> " + ThemeUtil.getAvatarPath(getContext2()));
                Bitmap bmp = BitmapUtil.loadBitmap(getContext2(), ThemeUtil.getAvatarPath(getContext2()));
                // A null bitmap means loading failed, and the previous image stays rather than
                // being cleared.
                if (bmp != null) {
                    avatarView.setImageBitmap(bmp);
                }
            }
        } else {
            // The logged-out branch resets both the label and the image, so an avatar from an
            // earlier session does not linger after logout.
            titleView.setText("未登录");
            avatarView.setImageResource(R.drawable.m1011_user_default_img);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires requestWindowFeature before setContentView, so it comes first here.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mxxxx_lista);
        titleView = (TextView) findViewById(R.id.title);
        avatarView = (CircleImageView) findViewById(R.id.m1011_userlogin_img);
        // MODE_MULTI_PROCESS makes the preferences reload when reopened, so values written by
        // other processes are picked up.
        this.sharedPrefs = getSharedPreferences("tlogin_config", MODE_MULTI_PROCESS);
    }

    /**
     * Missing keys default to "", so a fresh install counts as logged out; both username and
     * password must be non-empty to count as logged in.
     */
    private boolean isLoggedIn() {
        String username = sharedPrefs.getString("username", "");
        String password = sharedPrefs.getString("password", "");
        return !"".equals(username) && !"".equals(password);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_shoucang:
                NavHelper.trackAndStart(getContext2(), "COLLECT", ShouCangA.class);
                break;
            case R.id.layout_setting:
                NavHelper.startActivity(getContext2(), MXXXXSettingA.class);
                break;
            case R.id.layout_help:
                NavHelper.trackAndStart(getContext2(), "CONTACT", HelpA.class);
                break;
            case R.id.layout_about:
                NavHelper.trackAndStart(getContext2(), "ABOUT", AboutA.class);
                break;
            case R.id.layout_feedback:
                NavHelper.trackAndStart(getContext2(), "FEEDBACK", SuggestA.class);
                break;
            // Login state is checked at tap time, so this button opens the user screen when logged
            // in and the login screen otherwise.
            case R.id.btn_ab_right:
                if (isLoggedIn()) {
                    startActivity(new Intent(this, MXXXXUserA.class));
                } else {
                    startActivity(new Intent(this, MXXXXLoginA.class));
                }
                break;
            case R.id.about_share:
                NavHelper.shareApp(getContext2());
                break;
            case R.id.about_giveMeStar:
                NavHelper.rateApp(getContext2());
                break;
            case R.id.about_shengming:
                // Uses the same "ABOUT" tracking tag as the about row, so the two taps are counted
                // under one name.
                NavHelper.trackAndStart(getContext2(), "ABOUT", ShenMingA.class);
                break;
            case R.id.about_new:
                // Both web rows use the tag "M_ABOUT_UPDATE" and differ only in page title and
                // address.
                NavHelper.trackAndOpenWeb(getContext2(), "M_ABOUT_UPDATE", "功能介绍", "http://data.finance.example/static/app/introduce.php");
                break;
            case R.id.about_recommended_application:
                NavHelper.trackAndOpenWeb(getContext2(), "M_ABOUT_UPDATE", "应用推荐", "http://data.finance.example/static/app/recommend.php");
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so this activity stays alive and the home tab of
        // MainA is shown instead.
        MainA.resetToHomeTab();
    }
}
