/*
 * Keeps database update bookkeeping in the private preferences file ye_db_configs (mode 0). It
 * stores per-type update intervals, check times and format versions, one global data string with
 * its own check time, and plain int keys. Per-type keys are composed from the type: "largedirs"
 * gives "largedirs_db_update_interval", "largedirs_db_format_version" and
 * "db_check_time_largedirs". Every setter writes through PrefsUtils.apply.
 */
package garvorio;

import android.content.Context;

public class PrefsHelper {
    private static final String CONFIG_TABLE = "ye_db_configs";
    private static final String CHECK_TIME = "db_check_time_";
    private static final String KEY_DATAS = "db_datas";
    private static final String KEY_DATAS_CHECK_TIME = "db_datas_last_check_time";
    private static final String UPDATE_INTERVAL = "_db_update_interval";

    /**
     * The key is type plus suffix; for example, type "ad" reads "ad_db_update_interval".
     */
    public static long getUpdateInterval(Context context, String type, long defaultValue) {
        return context.getSharedPreferences(CONFIG_TABLE, 0).getLong(type + UPDATE_INTERVAL, defaultValue);
    }

    public static void setUpdateInterval(Context context, String type, long interval) {
        PrefsUtils.apply(context.getSharedPreferences(CONFIG_TABLE, 0).edit().putLong(type + UPDATE_INTERVAL, interval));
    }

    public static String getDatas(Context context, String defaultValue) {
        return context.getSharedPreferences(CONFIG_TABLE, 0).getString(KEY_DATAS, defaultValue);
    }

    public static void setDatas(Context context, String datas) {
        PrefsUtils.apply(context.getSharedPreferences(CONFIG_TABLE, 0).edit().putString(KEY_DATAS, datas));
    }

    public static long getDatasCheckTime(Context context, long defaultValue) {
        return context.getSharedPreferences(CONFIG_TABLE, 0).getLong(KEY_DATAS_CHECK_TIME, defaultValue);
    }

    public static void setDatasCheckTime(Context context, long time) {
        PrefsUtils.apply(context.getSharedPreferences(CONFIG_TABLE, 0).edit().putLong(KEY_DATAS_CHECK_TIME, time));
    }

    /**
     * The key is used exactly as given, with no type prefix or suffix, so it shares the namespace
     * with the composed keys.
     */
    public static int getPrefInt(Context context, String key, int defaultValue) {
        return context.getSharedPreferences(CONFIG_TABLE, 0).getInt(key, defaultValue);
    }

    public static void setPrefInt(Context context, String key, int value) {
        PrefsUtils.apply(context.getSharedPreferences(CONFIG_TABLE, 0).edit().putInt(key, value));
    }

    /**
     * Unlike the other per-type keys, the type here follows a fixed prefix.
     */
    public static long getCheckTime(Context context, String type, long defaultValue) {
        return context.getSharedPreferences(CONFIG_TABLE, 0).getLong(CHECK_TIME + type, defaultValue);
    }

    public static void setCheckTime(Context context, String type, long time) {
        PrefsUtils.apply(context.getSharedPreferences(CONFIG_TABLE, 0).edit().putLong(CHECK_TIME + type, time));
    }

    private static final String FORMAT_VERSION = "_db_format_version";

    /**
     * ResidualHelper reads this with default -1 and treats 1 as "bundled database already copied".
     */
    public static int getFormatVersion(Context context, String type, int defaultValue) {
        return context.getSharedPreferences(CONFIG_TABLE, 0).getInt(type + FORMAT_VERSION, defaultValue);
    }

    public static void setFormatVersion(Context context, String type, int version) {
        PrefsUtils.apply(context.getSharedPreferences(CONFIG_TABLE, 0).edit().putInt(type + FORMAT_VERSION, version));
    }
}
