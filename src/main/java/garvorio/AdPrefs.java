/*
 * Reads and writes two values in a private preferences file: the etag that AdHttpUtils sends and
 * saves for type-1 requests, and a last-post timestamp, which AdResManager resets to 0 after an
 * update.
 */
package garvorio;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Prefs utils
 */
public class AdPrefs {

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("ye_addetect", 0);
    }

    public static String getEtag(Context context) {
        return getPrefs(context).getString("etag", "");
    }

    public static void setEtag(Context context, String etag) {
        PrefsUtils.apply(getPrefs(context).edit().putString("etag", etag));
    }

    public static long getLastPost(Context context) {
        // -1 means the value was never set.
        return getPrefs(context).getLong("last_post", -1);
    }

    public static void setLastPost(Context context, long ts) {
        PrefsUtils.apply(getPrefs(context).edit().putLong("last_post", ts));
    }

}
