/*
 * Makes sure the launch ad image for one ad key is on disk, and starts as soon as it is
 * constructed. It reads the version and image URL that StartupTask stored for the key. It calls
 * the listener at once if the versioned file already exists, and otherwise after
 * AdImageDownloadTask finishes.
 */
package com.melberex.finance.advert.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.melberex.finance.network2.DoneListener;
import com.melberex.finance.a0000.util.NetworkUtil;

import java.io.File;

/**
 * 作用：初始化资源
 */

public class ChannelInitTask {

    private Context context;
    private String adKey = "ADVERT_LAUNCH_720_1280";
    private DoneListener callback;

    public ChannelInitTask(Context context, String adKey, DoneListener callback) {
        this.context = context;
        this.adKey = adKey;
        this.callback = callback;
        preloadImage();
    }

    private void preloadImage() {
        SharedPreferences sp = context.getSharedPreferences("com.melberex.finance.ad",
                Context.MODE_PRIVATE);

        String version = sp.getString("v" + adKey, "");
        // Example: key ADVERT_LAUNCH_720_1280 with stored version 3 gives
        // ADVERT_LAUNCH_720_1280v3.png, so a new version means a new file name and a fresh
        // download.
        String fileName = adKey + "v" + version + ".png";

        //下载图片先看网络环境和剩余空间
        long availableStorage = NetworkUtil.getAvailableStorage();
        // When offline, or with 50000 or less free storage, it returns without calling the
        // listener.
        if (NetworkUtil.isNetworkAvailable(context) && availableStorage > 50000) {
            File file = new File(context.getFilesDir().toString() + "/image/" + fileName);
            // 图片没有更新
            if (file.exists()) {
                if (callback != null) {
                    callback.onComplete();
                }
                return;
            }
        } else {// 网络不可用或剩余空间不足
            return;
        }

        String imageUrl = sp.getString("image_url" + adKey, "");

        new AdImageDownloadTask(context,imageUrl,fileName,callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{null, null, null});
    }
}
