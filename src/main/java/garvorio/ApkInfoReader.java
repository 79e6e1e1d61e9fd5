package garvorio;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import java.io.File;

/**
 * Package facts of APK files and installed packages.
 */
public class ApkInfoReader {

    public static class ApkInfo {
        public String pkgName;
        public String appName;
        public String versionName;
        public int versionCode;
        public Drawable icon;
    }

    /** Package, label, version and icon of an APK file; null when it is no readable APK. */
    public static ApkInfo readApkInfo(Context context, String apkPath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo pkg = pm.getPackageArchiveInfo(apkPath, 0);
        if (pkg == null || pkg.applicationInfo == null) {
            return null;
        }
        ApplicationInfo app = pkg.applicationInfo;
        app.sourceDir = apkPath;
        app.publicSourceDir = apkPath;
        ApkInfo info = new ApkInfo();
        info.pkgName = pkg.packageName;
        info.versionName = pkg.versionName;
        info.versionCode = pkg.versionCode;
        try {
            info.appName = LabelFormatter.format(app.loadLabel(pm).toString());
            info.icon = app.loadIcon(pm);
        } catch (RuntimeException e) {
            info.appName = pkg.packageName;
        }
        return info;
    }

    public static Drawable getApkIcon(Context context, String apkPath) {
        ApkInfo info = readApkInfo(context, apkPath);
        return info == null ? null : info.icon;
    }

    /** Without the system cleaner: removes the app's external cache folder (and our own cache). */
    public static void clearCache(Context context, String packageName) {
        if (context.getPackageName().equals(packageName)) {
            File[] files = context.getCacheDir().listFiles();
            if (files != null) {
                for (File file : files) {
                    FileSizeUtil.deleteFile(file);
                }
            }
        }
        File external = new File(Environment.getExternalStorageDirectory(), "Android/data/" + packageName + "/cache");
        FileSizeUtil.deleteFile(external);
    }

    public static void forceStopPackage(Context context, String packageName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        am.killBackgroundProcesses(packageName);
    }

    public static void forceStop(Context context, String packageName) {
        forceStopPackage(context, packageName);
    }

    /** Time of the last install or update, 0 when not installed. */
    public static long getInstallTime(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static int readVersionCode(Context context, String packageName, int defaultValue) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return defaultValue;
        }
    }

    public static String getSignatureMd5(Context context, String packageName) {
        AppInfo2 app = AppInfoManager.getInstance(context).getAppInfo(packageName);
        return app == null ? null : app.getSignatureMd5(context);
    }
}
