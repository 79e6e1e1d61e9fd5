/*
 * Reads global engine switches from the private "ye_global" preferences file, caching the
 * SharedPreferences handle after the first call.
 */
package garvorio;

import android.content.Context;
import android.content.SharedPreferences;

public class EngineSettings {
    private static SharedPreferences prefs = null;
    
    private static SharedPreferences getPrefs(Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences("ye_global", Context.MODE_PRIVATE);
        }
        return prefs;
    }
    
    public static boolean isSystemEnabled(Context context) {
        // Defaults to true when the "system" key was never written.
        return getPrefs(context).getBoolean("system", true);
    }
}
