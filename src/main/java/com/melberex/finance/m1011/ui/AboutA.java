/*
 * About screen: it fills fixed app text on creation and reports page sessions to the analytics SDK
 * on resume and pause. Taps on its rows lead to the feature intro, the disclaimer page, external
 * sites, a version check or a hidden debug toast. The update path spans several callbacks: the
 * version check's callback stores the server version, and permission result 13 starts the download
 * with it. onDownloadFinished then keeps the file, and activity result 10086 installs it.
 */
package com.melberex.finance.m1011.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.melberex.finance.MyApplication;
import com.melberex.finance.R;
import com.melberex.finance.core.ui.BaseActivity;
import com.melberex.finance.a0000.util.ActivityHelper;
import com.melberex.finance.a0000.util.AppMetaInfo;
import com.melberex.finance.a0000.util.NavHelper;
import com.melberex.finance.a0000.util.NetworkUtil;
import com.melberex.finance.a0000.util.PermissionHelper;
import com.melberex.finance.a0000.version.ApkDownloader;
import com.melberex.finance.a0000.version.ApkInstaller;
import com.melberex.finance.a0000.version.ApkUpdateListener;
import com.melberex.finance.a0000.version.VersionCallback;
import com.melberex.finance.alert.data.MarketConfig;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

/**
 * 关于
 *
 */
public class AboutA extends BaseActivity implements ApkUpdateListener {

    /**
     * AboutA$$ViewInjector binds these when ButterKnife.inject runs, so the fields must stay
     * non-private.
     */
    @InjectView(R.id.tv_copyrights)
    TextView tv_copyrights;
    @InjectView(R.id.app_info1)
    TextView tv_htURL1;
    @InjectView(R.id.app_info2)
    TextView tv_htURL2;
    @InjectView(R.id.app_version)
    TextView appVersion;

    /**
     * Counts taps on the hidden debug view and is never reset, so the toast appears only on the
     * tenth tap within this activity instance.
     */
    private int tapCount;

    /**
     * Written by the version-check callback and read when storage permission is granted, so a
     * download uses whatever the latest check returned.
     */
    private String latestVersion;
    /**
     * Set when a download finishes, and read only when result 10086 arrives.
     */
    private File downloadedFile;
    private Context context;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m1011_about_a);
        // Kept for the permission and activity-result callbacks, which download and install
        // through it.
        context = this;
        // Must follow setContentView so the required views exist; showAppInfo below depends on the
        // bound fields.
        ButterKnife.inject(this);
        ActivityHelper.initActivity(this);
        showAppInfo();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.about_new:// 版本新功能介绍
                NavHelper.startActivity(getContext2(), FunctionIntroFA.class);
                break;
            case R.id.about_shengming:// 免责声明
                NavHelper.trackAndOpenWeb(getContext2(), "ABOUT_STATEMENT", "声明条款", "http://data.example/static/disclaimer/finance.html");
                break;
            case R.id.about_version:// 版本更新
                MobclickAgent.onEvent(this, "ABOUT_VERSION");
                // The check runs only when a network is available; otherwise the user just gets a
                // toast and latestVersion stays unchanged.
                if (NetworkUtil.isNetworkAvailable(this)) {
                    PermissionHelper.checkVersion(this, true, new VersionCallback() {
                        @Override
                        public void onVersionLoaded(String serverVersion) {
                            // Runs after the server answers, so latestVersion is meaningful only
                            // from then on.
                            latestVersion = serverVersion;
                        }
                    });
                } else {
                    MyApplication.showToast("网络异常,请稍后重试");
                }
                break;
            case R.id.secret:
                showDebugInfo();
                break;
            case R.id.app_info1:
                NavHelper.openUrl(getContext2(), "http://www.quotes.example");
                break;
            case R.id.app_info2:
                NavHelper.openUrl(getContext2(), "http://www.news.example");
                break;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request 13 asks for the storage permission the download needs. On grant, the version
            // from the last check is downloaded; on refusal, a toast and a storage-permission hint
            // are shown.
            case PermissionHelper.REQUEST_STORAGE_FOR_UPDATE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ApkDownloader.download(context, latestVersion);
                } else {
                    MyApplication.showToast("如需升级，请授权！");
                    PermissionHelper.showPermissionTip(context, "存储空间权限。");
                }
                break;
            default:
                break;
        }
        // The result still goes to the base class for every request code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Installs only when request 10086 returns OK and a downloaded file has been recorded; any
        // other result is ignored.
        if (resultCode == RESULT_OK && requestCode == ApkDownloader.REQUEST_INSTALL) {
            if (downloadedFile != null) {
                ApkInstaller.install(context, downloadedFile);
            }
        }
    }

    @Override
    public void onUpdateDismissed() {

    }

    @Override
    public void onDownloadFinished(File file) {
        this.downloadedFile = file;
    }


    /** 显示应用信息 */
    private void showAppInfo() {
        // Every value shown is a fixed string; none is read from the package.
        tv_copyrights.setText("Copyright©2017 Example Inc.All Rights Reserved.");
        tv_htURL1.setText("示例行情网 QUOTES.example");
        tv_htURL2.setText("示例资讯网 NEWS.example");
        // 显示版本号
        appVersion.setText("V1.1.0");
    }

    private void showDebugInfo() {
        // Every tap is counted, but the check below uses equality, so taps after the tenth show
        // nothing.
        tapCount++;
        if (tapCount == 10) {
            AppMetaInfo appMetaInfo = new AppMetaInfo();

            String youmengKey = AppMetaInfo.getMetaString(getApplicationContext(), "UMENG_APPKEY");
            String youmengSecret = AppMetaInfo.getMetaString(getApplicationContext(), "UMENG_MESSAGE_SECRET");

            int versionCode = appMetaInfo.getVersionCode();
            String packageName = appMetaInfo.getPackageName();
            String versionName = appMetaInfo.getVersionName();
            // Builds one item per line: package name, version name, the version name without dots
            // (1.1.0 becomes 110), version code, platform and manifest metadata values.
            String str = "包名：" + packageName + "\n" +
                    "token：" + MarketConfig.getAppSecret("") + "\n" +
                    "s：YOUR_SECRET_KEY" + "\n" +
                    "版本号：" + versionName + "\n" +
                    "升级版本号：" + versionName.replace(".", "") + "\n" +
                    "版本code：" + versionCode + "\n" +
                    "平台：android" + "\n" +
                    "友盟key：" + youmengKey + "\n" +
                    "友盟secret：" + youmengSecret;
            Toast.makeText(getApplicationContext(), str, Toast.LENGTH_LONG).show();
        }

    }

}
