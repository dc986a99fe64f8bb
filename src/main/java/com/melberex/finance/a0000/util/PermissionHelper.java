package com.melberex.finance.a0000.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import com.melberex.finance.MyApplication;
import com.melberex.finance.a0000.version.ApkInstaller;
import com.melberex.finance.a0000.version.ApkUpdateListener;
import com.melberex.finance.a0000.version.VersionCallback;
import com.melberex.finance.alert.data.MarketConfig;
import com.melberex.finance.network2.ApiClient;
import com.melberex.finance.network2.RestModel;
import com.melberex.finance.network2.RxUtils;

import rx.Subscriber;

/**
 * Runtime permissions: the update check, which asks for storage before a download, and the hint
 * that sends the user to the app's system settings.
 */
public class PermissionHelper {

    /** Request code of the storage permission an update download needs. */
    public static final int REQUEST_STORAGE_FOR_UPDATE = 13;

    /**
     * Asks appversion.php whether a newer version than this one (the version name without dots)
     * exists. If so, the callback gets it and a dialog shows the server's notes; "update" asks for
     * the storage permission (request 13), on whose result the activity downloads. Otherwise, and
     * on failure, a toast says so when showResult is set.
     */
    public static void checkVersion(final Activity activity, final boolean showResult, final VersionCallback callback) {
        final String version = ApkInstaller.getVersionName(activity).replace(".", "");
        int number = 0;
        try {
            number = Integer.parseInt(version);
        } catch (NumberFormatException e) {
            // no version name: any version on the server is newer
        }
        final int current = number;
        String time = RequestSigner.getTimestamp(activity);
        RxUtils.subscribeTo(ApiClient.getInstance().getApiService(activity).getAppVersionInfo(MarketConfig.getAppSecret(""),
                activity.getPackageName(), "android", version, time, RequestSigner.sign("android" + version + time)),
                new Subscriber<RestModel.VersionInfo>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (showResult) {
                            MyApplication.showToast("检查更新失败，请稍后重试");
                        }
                    }

                    @Override
                    public void onNext(RestModel.VersionInfo info) {
                        if (info == null || info.code != 0 || info.app <= current) {
                            if (showResult) {
                                MyApplication.showToast("已是最新版本");
                            }
                            return;
                        }
                        callback.onVersionLoaded(String.valueOf(info.app));
                        showUpdateDialog(activity, info.info);
                    }
                });
    }

    private static void showUpdateDialog(final Activity activity, String notes) {
        new AlertDialog.Builder(activity).setTitle("发现新版本").setMessage(notes)
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_FOR_UPDATE);
                    }
                })
                .setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (activity instanceof ApkUpdateListener) {
                            ((ApkUpdateListener) activity).onUpdateDismissed();
                        }
                    }
                }).show();
    }

    /**
     * Tells the user which permission (what) to turn on, with a button to the app's settings page.
     */
    public static void showPermissionTip(final Context context, String what) {
        new AlertDialog.Builder(context).setTitle("权限提示").setMessage("请在系统设置中为本应用开启" + what)
                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + context.getPackageName()));
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton("取消", null).show();
    }

    /** Asks for the permissions; the activity's onRequestPermissionsResult gets the answer. */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
