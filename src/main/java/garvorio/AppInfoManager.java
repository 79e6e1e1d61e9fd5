package garvorio;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * The apps of the package manager, read fresh on each call.
 */
public class AppInfoManager {
    private static AppInfoManager instance;
    private final Context context;

    private AppInfoManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AppInfoManager getInstance(Context context) {
        if (instance == null) {
            instance = new AppInfoManager(context);
        }
        return instance;
    }

    /** The installed apps. */
    public List<AppInfo2> getAllApps() {
        return list(0);
    }

    /** The installed apps and those removed with their data kept (see AppInfo2.isInstalled). */
    public List<AppInfo2> getAppInfos() {
        return list(PackageManager.MATCH_UNINSTALLED_PACKAGES);
    }

    private List<AppInfo2> list(int flags) {
        List<AppInfo2> apps = new ArrayList<AppInfo2>();
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(flags)) {
            if (info.applicationInfo != null) {
                apps.add(new AppInfo2(context, info));
            }
        }
        return apps;
    }

    /** The installed app, or null. */
    public AppInfo2 getAppInfo(String packageName) {
        try {
            return new AppInfo2(context, context.getPackageManager().getPackageInfo(packageName, 0));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public AppInfo2 getApp(String packageName) {
        return getAppInfo(packageName);
    }

    public Drawable getDefaultIcon() {
        return context.getPackageManager().getDefaultActivityIcon();
    }
}
