// Stand-in for the umeng SDK's PackageUtil (outside code).
package com.umeng.common.ufp;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageUtil {
    public static boolean isInstalled(String pkg, Context context) {
        try {
            return pkg != null && context.getPackageManager().getPackageInfo(pkg, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
