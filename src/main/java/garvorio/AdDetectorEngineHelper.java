/*
 * Static entry point for ad detection. init hands the application context to the reporting,
 * cloud-scan, cache and permission helpers, then sets the initialized flag and wakes any thread
 * blocked in waitForInit on initLock. scanPackage finds a package's APK path and either reuses a
 * scan result stored by AppDataCacheManager or runs the native engine and stores its output. It
 * then passes the results to buildAppInfo, which resolves each platform id through AdPlatformCache
 * into one AdAppInfo. Most other methods forward to AdPlatformCache using the context saved by
 * init, so init must run first; scanPackage returns null until it has.
 */
package garvorio;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.daldato.optimizer.engine.addetect.AdAppInfo;
import com.daldato.optimizer.engine.addetect.engine.AdDetectorEngine;
import com.daldato.optimizer.engine.addetect.nativeimpl.AdPlatform;
import com.daldato.optimizer.engine.addetect.nativeimpl.AdScanResult;
import com.daldato.optimizer.engine.addetect.nativeimpl.BehaviorAction;
import com.daldato.optimizer.engine.addetect.nativeimpl.PermissionParser;

import java.util.Arrays;
import java.util.List;

public class AdDetectorEngineHelper {

    /**
     * Copied from AdUtils.debug inside init; until init runs it stays false and nothing is logged.
     */
    private static boolean debug = false;

    /**
     * The context passed to init, stored as given rather than as its application context; every
     * AdPlatformCache lookup below uses it.
     */
    public static Context appContext = null;
    private static PackageManager packageManager = null;

    /**
     * Volatile so that the unsynchronized first check in waitForInit sees the value written by
     * init on another thread.
     */
    private static volatile boolean initialized = false;

    /**
     * initLock guards the initialized flag and is the monitor that waitForInit waits on. checkLock
     * is held by AdDetectorImpl around package scans so that they run one at a time.
     */
    public static Object initLock = new Object();
    public static Object checkLock = new Object();

    public static void init(Context context) {
        appContext = context;
        packageManager = context.getPackageManager();

        AdUtils.setFlags(BuildConfig.DEBUG, BuildConfig.VERBOSE);
        debug = AdUtils.debug;

        AdResReporter.setContext(context.getApplicationContext());
        CloudScanManager.init(context.getApplicationContext());
        AdResManager.setContext(context.getApplicationContext());
        PermissionParser.initParser(context.getApplicationContext());

        SignatureUtils.getInstance(context.getApplicationContext()).release();

        // The flag is set and notifyAll is issued under initLock, so a waiter that re-checked the
        // flag inside the same lock cannot miss the wakeup.
        synchronized (initLock) {
            if (debug) {
                Log.e("AdDetectorEngineHelper", "init complete,notify all thread");
            }
            initialized = true;
            initLock.notifyAll();
        }
    }

    public static AdPlatform getPlatform(int id) {
        return AdPlatformCache.getPlatform(appContext, id);
    }

    public static AdPlatform getPlatformByName(String name) {
        return AdPlatformCache.getPlatformByName(appContext, name);
    }

    public static BehaviorAction getBehavior(int behaviorId) {
        return AdPlatformCache.getBehavior(appContext, behaviorId);
    }

    public static int getPlatformIdByName(String platformName) {
        return AdPlatformCache.getPlatformIdByName(appContext, platformName);
    }

    /**
     * Returns null when init has not run or the package is not installed. Otherwise it returns an
     * AdAppInfo even when no ad platform is found.
     */
    public static AdAppInfo scanPackage(String pkg) {
        AdAppInfo apkInfo = null;
        List<AdScanResult> scanResults = null;
        if (appContext == null || packageManager == null) {
            if (debug) {
                Log.e("AdDetectorEngineHelper", "please init this module!!!!!!!!!!");
            }
            return apkInfo;
        }
        ModuleRegistry guard = ModuleRegistry.getInstance(appContext);
        // The statistics event is counted only when ModuleRegistry allows the ad module; scanning
        // proceeds either way.
        if (guard.isAllowed(ModuleRegistry.ModuleId.MODULE_ID_AD)) {
            StatsReporter.getInstance(appContext).reportEvent("ye_ad", "ad_one", 1);
        }
        String path = null;
        try {
            // sourceDir is the installed APK path, which only the local engine scan below uses.
            ApplicationInfo appInfo = packageManager.getApplicationInfo(pkg, 0);
            path = appInfo.sourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            if (debug) {
                e.printStackTrace();
            }
            return apkInfo;
        }
        ApkScanResultCache scanPkg = AppDataCacheManager.getInstance(appContext).getScanResult(pkg);
        // 无记录、云端无结果且无数据、或未扫描时走本地扫描
        boolean noScanResult = (scanPkg == null
                || (scanPkg.cloudScanType == 2
                    && TextUtils.isEmpty(scanPkg.scanResult))
                || scanPkg.cloudScanType == 0);
        // Example: a stored record with cloudScanType 4 and a JSON string is parsed without
        // rescanning, and so are types 1 and 3. Type 2 with an empty string, or type 0 as returned
        // for a changed APK, goes to the native engine instead.
        if (!noScanResult) {
            scanResults = AdScanResultParser.parseScanResults(appContext,
                    scanPkg.scanResult);
        } else {
            // The engine may return null, leaving scanResults null; that null list is still
            // serialized and saved as the local result.
            AdScanResult[] result = AdDetectorEngine.getInstance(appContext).scanApkPaths(path, pkg);
            if (result != null) {
                scanResults = Arrays.asList(result);
            }
            // Save scanResults as original JSON string
            AppDataCacheManager.getInstance(appContext).saveLocalScanResult(pkg,
                    AdScanResultParser.toJsonString(scanResults));
        }
        apkInfo = buildAppInfo(pkg, scanResults);
        return apkInfo;
    }

    /**
     * Platform ids that AdPlatformCache cannot resolve are skipped without notice. A null list
     * yields an AdAppInfo with no platforms. Each resolved platform contributes its ad types and
     * its behavior list to the result.
     */
    public static AdAppInfo buildAppInfo(String pkg, List<AdScanResult> scanResults) {
        AdAppInfo appInfo = new AdAppInfo(pkg, appContext);
        if (scanResults != null) {
            for (AdScanResult result : scanResults) {
                int adPlatformId = result.mAdPlatformId;
                AdPlatform adPlatform = AdPlatformCache.getPlatform(appContext, adPlatformId);
                if (adPlatform != null) {
                    if (debug) {
                        Log.d("AdDetectorEngineHelper", "scanpkg: " + pkg + "; adPlatformName:"
                                + adPlatform.name + "; isHighRisk:" + adPlatform.isHightRisk);
                    }
                    appInfo.setAdType(adPlatform.adTypes);
                    appInfo.addAdPlatformId(adPlatform.id, result.mBehaviorList);
                }
            }
        }

        return appInfo;
    }

    /**
     * Waits at most 30 * 1000 ms for init. It returns after the timeout or an interruption even if
     * init has still not run, so callers carry on regardless, and the interrupt is swallowed.
     */
    public static void waitForInit() {
        if (!initialized) {
            synchronized (initLock) {
                if (!initialized) {
                    try {
                        initLock.wait(30 * 1000);
                    } catch (InterruptedException e) {
                        if (debug) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * After this, the next platform, behavior and name lookups query the engine again.
     * isNotificationTargetClass reports false until platforms are reloaded.
     */
    public static void clearCache() {
        AdPlatformCache.clearCache();
    }

    /**
     * These forwards use the context passed by the caller rather than the one saved by init.
     */
    public static int getPlatformCount(Context context) {
        return AdDetectorEngine.getInstance(context).getDataVersion();
    }

    public static int[] getAdTypes(Context context, String pkg) {
        return AdDetectorEngine.getInstance(context).getDataVersionByPath(pkg);
    }

    public static int getBehaviorCount(Context context) {
        return AdDetectorEngine.getInstance(context).getOriginalDataVersion2();
    }

    public static int getBehaviorCountForPkg(Context context, String apkSrcDir) {
        return AdDetectorEngine.getInstance(context).setDataFilePath(apkSrcDir);
    }

    public static int getSdkCount(Context context) {
        return AdDetectorEngine.getInstance(context).getDataSupportVersion();
    }

    public static boolean isNotificationTargetClass(String clsName) {
        return AdPlatformCache.isNotificationTargetClass(clsName);
    }

    /**
     * Exposes the engine's static lock so that outside code can synchronize with other users of
     * the engine.
     */
    public static Object getDetectorLock() {
        return AdDetectorEngine.sLock;
    }
}
