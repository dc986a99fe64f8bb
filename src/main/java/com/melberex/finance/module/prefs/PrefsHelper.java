package com.melberex.finance.module.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.melberex.finance.mxxxx.util.ThemeUtil;

/**
 * Reads the push and font settings from the app's settings file (the one ThemeUtil keeps).
 */
public class PrefsHelper {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(ThemeUtil.PREFS_NAME, Context.MODE_MULTI_PROCESS);
    }

    /** The font scale the user picked, 1.0 for the system size. */
    public static float getScale(Context context) {
        return prefs(context).getFloat("font_scale", 1.0f);
    }

    public static boolean isSoundEnabled(Context context) {
        return prefs(context).getBoolean("sound_enabled", true);
    }

    public static boolean isVibrateEnabled(Context context) {
        return prefs(context).getBoolean("vibrate_enabled", true);
    }
}
