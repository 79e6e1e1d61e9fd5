package garvorio;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Trash settings (prefs "ye_trash"): rule database versions and the auto clean of app caches and thumbnails.
 * Auto clean keeps per kind: enabled, interval in days, next trigger time (0 = none yet) and times cleaned.
 */
public class TrashHelper {
    private static final String PREFS = "ye_trash";
    private static final String LARGEDIRS_DB_VERSION = "largedirs_db_version";
    private static final String APPTRASH_DB_VERSION = "apptrash_db_version";
    private static final String APP_CACHE = "app_cache";
    private static final String THUMBNAIL = "thumbnail";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void putInt(Context context, String key, int value) {
        PrefsUtils.apply(prefs(context).edit().putInt(key, value));
    }

    // version of the large dirs rule database (ye_largedirs.db), also the residual data package's version
    public static int getLargeDirsDbVersion(Context context) {
        return prefs(context).getInt(LARGEDIRS_DB_VERSION, 0);
    }

    public static void setLargeDirsDbVersion(Context context, int version) {
        putInt(context, LARGEDIRS_DB_VERSION, version);
    }

    public static int getResidualCount(Context context) {
        return getLargeDirsDbVersion(context);
    }

    public static void setResidualCount(Context context, int version) {
        setLargeDirsDbVersion(context, version);
    }

    // version of the app trash rule database (ye_apptrash.db)
    public static int getSystemCacheCount(Context context) {
        return prefs(context).getInt(APPTRASH_DB_VERSION, 0);
    }

    public static void setSystemCacheCount(Context context, int version) {
        putInt(context, APPTRASH_DB_VERSION, version);
    }

    public static void setAppCacheAutoCleanEnabled(Context context, boolean enabled) {
        PrefsUtils.apply(prefs(context).edit().putBoolean(APP_CACHE + "_auto_clean", enabled));
    }

    public static boolean isAppCacheAutoCleanEnabled(Context context) {
        return prefs(context).getBoolean(APP_CACHE + "_auto_clean", false);
    }

    public static void setAppCacheAutoCleanDays(Context context, int days) {
        putInt(context, APP_CACHE + "_days", days);
    }

    public static int getAppCacheAutoCleanDays(Context context) {
        return prefs(context).getInt(APP_CACHE + "_days", 1);
    }

    public static int getAppCacheAutoCleanCount(Context context) {
        return prefs(context).getInt(APP_CACHE + "_count", 0);
    }

    public static void increaseAppCacheAutoCleanCount(Context context) {
        putInt(context, APP_CACHE + "_count", getAppCacheAutoCleanCount(context) + 1);
    }

    public static long getAppCacheNextTrigger(Context context) {
        return prefs(context).getLong(APP_CACHE + "_next", 0);
    }

    public static void setAppCacheNextTrigger(Context context, long time) {
        PrefsUtils.apply(prefs(context).edit().putLong(APP_CACHE + "_next", time));
    }

    public static void resetAppCacheNextTrigger(Context context) {
        setAppCacheNextTrigger(context, 0);
    }

    public static void setThumbnailAutoCleanEnabled(Context context, boolean enabled) {
        PrefsUtils.apply(prefs(context).edit().putBoolean(THUMBNAIL + "_auto_clean", enabled));
    }

    public static boolean isThumbnailAutoCleanEnabled(Context context) {
        return prefs(context).getBoolean(THUMBNAIL + "_auto_clean", false);
    }

    public static void setThumbnailAutoCleanDays(Context context, int days) {
        putInt(context, THUMBNAIL + "_days", days);
    }

    public static int getThumbnailAutoCleanDays(Context context) {
        return prefs(context).getInt(THUMBNAIL + "_days", 1);
    }

    public static int getThumbnailAutoCleanCount(Context context) {
        return prefs(context).getInt(THUMBNAIL + "_count", 0);
    }

    public static void increaseThumbnailAutoCleanCount(Context context) {
        putInt(context, THUMBNAIL + "_count", getThumbnailAutoCleanCount(context) + 1);
    }

    public static long getThumbnailNextTrigger(Context context) {
        return prefs(context).getLong(THUMBNAIL + "_next", 0);
    }

    public static void setThumbnailNextTrigger(Context context, long time) {
        PrefsUtils.apply(prefs(context).edit().putLong(THUMBNAIL + "_next", time));
    }

    public static void resetThumbnailNextTrigger(Context context) {
        setThumbnailNextTrigger(context, 0);
    }

    /** SD card roots the thumbnail auto clean scans; null or empty = the engine's own choice. */
    public static void setThumbnailSdCardRootDirs(Context context, String[] dirs) {
        String value = dirs == null ? "" : TextUtils.join("\n", dirs);
        PrefsUtils.apply(prefs(context).edit().putString(THUMBNAIL + "_dirs", value));
    }

    public static String[] getThumbnailSdCardRootDirs(Context context) {
        String value = prefs(context).getString(THUMBNAIL + "_dirs", "");
        return TextUtils.isEmpty(value) ? null : value.split("\n");
    }
}
