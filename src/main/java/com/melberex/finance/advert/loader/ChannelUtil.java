/*
 * Picks the preferences key of the launch ad that fits this screen.
 */
package com.melberex.finance.advert.loader;

import android.content.Context;
import android.content.SharedPreferences;

import com.melberex.finance.a0000.util.ActivityHelper;

public class ChannelUtil {

    /**
     * 按屏幕尺寸得到启动广告的key，没有对应的缓存时使用720x1280的key
     */
    public static String resolveLaunchKey(Context context) {

        int[] size = ActivityHelper.getScreenSize(context);
        int width = size[0];
        int height = size[1];

        String launchKey = "ADVERT_LAUNCH_" + width + "_" + height;

        SharedPreferences sp = context.getSharedPreferences("com.melberex.finance.ad", Context.MODE_PRIVATE);
        String checkKey = sp.getString("key" + launchKey, "");

        // Example: a 1080x1920 screen builds ADVERT_LAUNCH_1080_1920. That key is kept only if
        // StartupTask stored keyADVERT_LAUNCH_1080_1920 with that same value; otherwise the
        // 720x1280 key is returned.
        if (!launchKey.equals(checkKey)) {
            if (Math.min(width, height) > 1080) {
                // do nothing
            }
            // 大部分通用720
            launchKey = "ADVERT_LAUNCH_720_1280";

        }
        return launchKey;
    }
}
