package com.melberex.finance.a0000.version;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.melberex.finance.MyApplication;
import com.melberex.finance.a0000.util.HttpUtil;
import com.melberex.finance.alert.data.MarketConfig;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Downloads the apk of a version found by the update check and hands it on.
 */
public class ApkDownloader {

    /** Request code of the "install unknown apps" settings page; its result installs the file. */
    public static final int REQUEST_INSTALL = 10086;

    private static final String APK_URL = "https://data.quotes.example/quotes/17/general/apk/finance_";

    /**
     * Downloads finance_<version>.apk on a background thread into the app's download folder, then,
     * on the main thread, reports the file to the context (an ApkUpdateListener) and installs it:
     * on Android 8+ without the permission to install apps, the settings page is opened first
     * (request 10086), and the screen installs on its result.
     */
    public static void download(final Context context, final String version) {
        MyApplication.showToast("正在下载新版本...");
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                final File file = new File(dir != null ? dir : context.getFilesDir(), "finance_" + version + ".apk");
                byte[] bytes = HttpUtil.downloadBytes(MarketConfig.resolve(APK_URL + version + ".apk"));
                boolean saved = false;
                if (bytes != null) {
                    try {
                        FileOutputStream out = new FileOutputStream(file);
                        try {
                            out.write(bytes);
                        } finally {
                            out.close();
                        }
                        saved = true;
                    } catch (Exception e) {
                        // reported below
                    }
                }
                final boolean ok = saved;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (!ok) {
                            MyApplication.showToast("下载失败，请稍后重试");
                            return;
                        }
                        ((ApkUpdateListener) context).onDownloadFinished(file);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.getPackageManager().canRequestPackageInstalls()) {
                            ((Activity) context).startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + context.getPackageName())), REQUEST_INSTALL);
                        } else {
                            ApkInstaller.install(context, file);
                        }
                    }
                });
            }
        });
    }
}
