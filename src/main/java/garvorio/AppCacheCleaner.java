package garvorio;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

/**
 * App cache and component changes that need a privileged (system or root) process.
 * Each call answers false when the process is not allowed to do it.
 */
public class AppCacheCleaner {

    public static boolean isActive() {
        int uid = Process.myUid();
        return uid == Process.SYSTEM_UID || uid == 0;
    }

    /** Clears another app's cache through the hidden PackageManager.deleteApplicationCacheFiles. */
    public static boolean clearCache(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            for (java.lang.reflect.Method m : pm.getClass().getMethods()) {
                if (m.getName().equals("deleteApplicationCacheFiles") && m.getParameterTypes().length == 2) {
                    m.invoke(pm, packageName, null);
                    return true;
                }
            }
        } catch (Exception e) {
            YhdsLog.warnWithException("AppCacheCleaner", "clear cache failed: " + packageName, e);
        }
        return false;
    }

    public static boolean setComponentEnabled(Context context, String packageName, String className,
            boolean enabled) {
        try {
            context.getPackageManager().setComponentEnabledSetting(new ComponentName(packageName, className),
                    enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                            : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
            return true;
        } catch (RuntimeException e) {
            YhdsLog.warnWithException("AppCacheCleaner", "component change failed: " + className, e);
            return false;
        }
    }
}
