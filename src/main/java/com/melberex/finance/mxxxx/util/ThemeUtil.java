/*
 * Wraps two SharedPreferences files behind static getters and setters: the settings file, which
 * PrefsHelper also reads through PREFS_NAME, and the login file holding the user id, token,
 * username, password and avatar. Both files are opened with MODE_MULTI_PROCESS so that another
 * process's writes are reloaded, and every write here goes through commit(), which blocks until
 * the value is on disk. Each getter supplies its own default, so a key that was never written
 * reads as that default and not as null. The class also derives a few values: the channel from
 * manifest meta-data, a persistent random device id, and the local paths of the avatar pictures.
 */
package com.melberex.finance.mxxxx.util;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.melberex.finance.a0000.util.AppMetaInfo;

import java.io.File;
import java.util.UUID;

/**
 * The app's preferences: the settings screen's values in the "settings" file, the account values
 * in the "tlogin_config" file that the login screens write.
 */
public class ThemeUtil {

    /**
     * Public because PrefsHelper opens the same file by this name; renaming it would split the
     * settings across two files.
     */
    public static final String PREFS_NAME = "settings";

    /**
     * Apart from the avatar setter, this class only reads this file.
     */
    private static final String LOGIN_PREFS = "tlogin_config";

    /** Id of the live-news notification, the request code M1005LiveR gives its PendingIntent. */
    private static final int LIVE_NOTIFY_ID = 131618;

    /**
     * Every getter reopens the file through here; MODE_MULTI_PROCESS makes Android reload it if
     * another process has changed it.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
    }

    private static SharedPreferences loginPrefs(Context context) {
        return context.getSharedPreferences(LOGIN_PREFS, Context.MODE_MULTI_PROCESS);
    }

    /**
     * commit() writes synchronously, and its boolean result is ignored here, so a setter called on
     * the UI thread waits for the disk.
     */
    private static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).commit();
    }

    private static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }

    public static boolean isNightMode(Context context) {
        return prefs(context).getBoolean("night_mode", false);
    }

    public static void setNightMode(Context context, boolean on) {
        putBoolean(context, "night_mode", on);
    }

    public static boolean isNewsNotifyOn(Context context) {
        return prefs(context).getBoolean("news_notify", true);
    }

    public static void setNewsNotifyOn(Context context, boolean on) {
        putBoolean(context, "news_notify", on);
    }

    /** "10" or "5" (seconds), or "refresh_non_auto". */
    public static String getRefreshInterval(Context context) {
        // The default is the non-automatic value, so auto refresh stays off until the user picks
        // 10 or 5.
        return prefs(context).getString("refresh_interval", "refresh_non_auto");
    }

    public static void setRefreshInterval(Context context, String interval) {
        putString(context, "refresh_interval", interval);
    }

    public static boolean isLiveSelfFresh(Context context) {
        return prefs(context).getBoolean("live_self_fresh", false);
    }

    public static void setLiveSelfFresh(Context context, boolean on) {
        putBoolean(context, "live_self_fresh", on);
    }

    public static boolean isLiveStateBarFresh(Context context) {
        return prefs(context).getBoolean("live_state_bar_fresh", false);
    }

    public static void setLiveStateBarFresh(Context context, boolean on) {
        putBoolean(context, "live_state_bar_fresh", on);
    }

    public static boolean isLiveStateHigh(Context context) {
        return prefs(context).getBoolean("live_state_high", false);
    }

    public static void setLiveStateHigh(Context context, boolean on) {
        putBoolean(context, "live_state_high", on);
    }

    public static boolean isLiveStateMid(Context context) {
        return prefs(context).getBoolean("live_state_mid", false);
    }

    public static void setLiveStateMid(Context context, boolean on) {
        putBoolean(context, "live_state_mid", on);
    }

    public static boolean isLiveStateLow(Context context) {
        return prefs(context).getBoolean("live_state_low", false);
    }

    public static void setLiveStateLow(Context context, boolean on) {
        putBoolean(context, "live_state_low", on);
    }

    public static String getDeviceToken(Context context) {
        return prefs(context).getString("device_token", "");
    }

    public static void setDeviceToken(Context context, String token) {
        putString(context, "device_token", token);
    }

    public static String getRingtoneTitle(Context context) {
        return prefs(context).getString("ringtone_title", "默认");
    }

    public static void setRingtoneTitle(Context context, String title) {
        putString(context, "ringtone_title", title);
    }

    public static void setRingtoneUri(Context context, String uri) {
        putString(context, "ringtone_uri", uri);
    }

    /** The ringtone URI saved by setRingtoneUri, "" for the system default. */
    public static String getSoundUri(Context context) {
        return prefs(context).getString("ringtone_uri", "");
    }

    /** News text size, 0 (smallest) to 4 (largest); -1 when none was chosen. */
    public static int getTextSizeIndex(Context context) {
        // Using -1 lets callers tell "never chosen" apart from the smallest size, 0, and fall back
        // to their own default.
        return prefs(context).getInt("text_size_index", -1);
    }

    public static void saveTextSizeIndex(Context context, int index) {
        prefs(context).edit().putInt("text_size_index", index).commit();
    }

    public static boolean isBeepOn(Context context) {
        return prefs(context).getBoolean("beep", true);
    }

    public static void setBeepOn(Context context, boolean on) {
        putBoolean(context, "beep", on);
    }

    /** Whether the live-news page is in front. */
    public static void setActive(Context context, boolean active) {
        putBoolean(context, "live_active", active);
    }

    public static void clearLiveNotify(Context context) {
        // cancel(int) uses no tag, so it removes only a notification posted under this id without
        // a tag.
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(LIVE_NOTIFY_ID);
    }

    public static String getSkinUri(Context context) {
        return prefs(context).getString("skin_uri", "");
    }

    public static boolean isCustomTheme(Context context) {
        // Any non-empty skin_uri counts as a custom theme; storing "" again makes this false.
        return !"".equals(getSkinUri(context));
    }

    /** The custom list's quotes as the JSON array the quote server sends, "" before any sync. */
    public static String getWidgetData(Context context) {
        return prefs(context).getString("widget_data", "");
    }

    /** The UMENG_CHANNEL meta-data of the manifest, else "official". */
    public static String getChannel(Context context) {
        String channel = null;
        try {
            channel = AppMetaInfo.getMetaString(context, "UMENG_CHANNEL");
        } catch (RuntimeException e) {
            // no meta-data in the manifest
        }
        // A missing or empty meta-data value, and any RuntimeException thrown by the lookup, all
        // end in "official".
        return TextUtils.isEmpty(channel) ? "official" : channel;
    }

    /** A random id made on first use and kept. */
    public static synchronized String getDeviceId(Context context) {
        // The method is synchronized on the class, so two threads can't both see "" and each store
        // a different UUID.
        String id = prefs(context).getString("device_id", "");
        if ("".equals(id)) {
            // Created only once; later calls return the stored value, so the id changes only if
            // the settings file is cleared.
            id = UUID.randomUUID().toString();
            putString(context, "device_id", id);
        }
        return id;
    }

    public static String getUserId(Context context) {
        return loginPrefs(context).getString("user_id", "");
    }

    public static String getUserToken(Context context) {
        return loginPrefs(context).getString("token", "");
    }

    public static boolean isLoggedIn(Context context) {
        SharedPreferences login = loginPrefs(context);
        // Counts as logged in only when both username and password are non-empty; a stored token
        // or user id alone is not enough.
        return !"".equals(login.getString("username", "")) && !"".equals(login.getString("password", ""));
    }

    /** The avatar URL the login or an upload stored; "0" when there is none. */
    public static String getUserAvatar(Context context) {
        // The default is "0", not "", so a check for an empty string alone won't detect a missing
        // avatar.
        return loginPrefs(context).getString("avatar", "0");
    }

    public static void setAvatarUrl(Context context, String url) {
        loginPrefs(context).edit().putString("avatar", url).commit();
    }

    /** Local file of the avatar shown. */
    public static String getAvatarPath(Context context) {
        return imageFile(context, "avatar.png");
    }

    /** Local file of the cropped picture that is uploaded as the new avatar. */
    public static String getUploadImagePath(Context context) {
        return imageFile(context, "avatar_upload.png");
    }

    private static String imageFile(Context context, String name) {
        // getExternalFilesDir returns null when shared storage is unavailable, and the internal
        // files directory is then used, so the same name can resolve to different directories from
        // one call to the next.
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return new File(dir, name).getAbsolutePath();
    }
}
