package garvorio;

import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.os.storage.StorageManager;

/**
 * Cache sizes of the installed apps and the system-wide cache trim.
 */
public class SystemCacheCleaner {

    /** Asks the system to free all app caches (hidden PackageManager.freeStorageAndNotify). */
    public static void clearAllCaches(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            for (java.lang.reflect.Method m : pm.getClass().getMethods()) {
                if (m.getName().equals("freeStorageAndNotify") && m.getParameterTypes().length == 2) {
                    m.invoke(pm, Long.MAX_VALUE, null);
                    return;
                }
            }
        } catch (Exception e) {
            YhdsLog.warnWithException("SystemCacheCleaner", "free storage failed", e);
        }
    }

    /** Cache bytes of a package, or its whole size (code, data and cache) when total; 0 when not allowed. */
    public static long getCacheSize(Context context, String packageName, boolean total) {
        if (Build.VERSION.SDK_INT < 26) {
            return 0;
        }
        StorageStatsManager ssm = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
        try {
            StorageStats stats = ssm.queryStatsForPackage(StorageManager.UUID_DEFAULT, packageName,
                    Process.myUserHandle());
            return total ? stats.getAppBytes() + stats.getDataBytes() : stats.getCacheBytes();
        } catch (Exception e) {
            return 0;
        }
    }
}
