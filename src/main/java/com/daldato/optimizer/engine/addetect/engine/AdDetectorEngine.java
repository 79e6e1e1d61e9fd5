/*
 * Wraps the native detection library behind a process-wide singleton. The constructor tries to
 * load the library, a debug build when AdUtils.debug is set, and records the outcome in the static
 * nativeLoaded flag. Most public methods first call ensureInitialized, which under sLock asks
 * native code whether it is set up and, if not, runs initEnv and then AdResManager's resource
 * init. Each method returns null, -1 or 0 when loading or an init step has failed.
 */
package com.daldato.optimizer.engine.addetect.engine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.daldato.optimizer.engine.addetect.nativeimpl.AdPlatform;
import com.daldato.optimizer.engine.addetect.nativeimpl.AdScanResult;
import com.daldato.optimizer.engine.addetect.nativeimpl.BehaviorAction;

import java.io.File;

import garvorio.AdResManager;
import garvorio.AdUtils;
import garvorio.YhdsLog;

public class AdDetectorEngine {
    /**
     * Static and shared by all callers; once cleared by a failed load or init it stays false, and
     * later calls return their fallback value.
     */
    private static boolean nativeLoaded;
    private static AdDetectorEngine sInstance = null;
    public static final Object sLock = new Object();
    private final boolean debug = AdUtils.debug;
    private Context mContext;

    private AdDetectorEngine(Context context) {
        // On this one device model the library is never loaded, so the engine only returns
        // fallback values.
        if ("MT788".equals(Build.MODEL)) {
            if (debug)
                YhdsLog.debug("AdDetectorEngine", "devices mode = " + Build.MODEL + "  don't loadLibrary");
            nativeLoaded = false;
        } else {
            try {
                if (debug) {
                    System.loadLibrary("dexanalysisd");
                } else {
                    System.loadLibrary("dexanalysis");
                }
                nativeLoaded = true;
            } catch (Throwable e) {
                Log.d("AdDetectorEngine", "init Error!");
                if (debug)
                    e.printStackTrace();
                nativeLoaded = false;
            }
        }
        // Keeps the application context rather than the caller's, so the singleton does not hold a
        // shorter-lived context.
        mContext = context.getApplicationContext();
    }


    private void ensureInitialized() {
        if (!nativeLoaded)
            return;
        synchronized (sLock) {
            // A status of zero or below means native code is not set up yet; holding sLock keeps
            // two threads from running initNativeEnv at once.
            if (checkInitStatus() <= 0) {
                initNativeEnv();
            }
        }
    }

    private void initNativeEnv() {
        // A negative initEnv result counts as failure; resource init runs only after initEnv
        // succeeds, and its failure also disables the engine.
        nativeLoaded = (initEnv(mContext, Build.VERSION.SDK_INT, getWorkDirPath(mContext), false) >= 0);
        if (nativeLoaded) {
            nativeLoaded = AdResManager.getInstance(mContext).initRes();
        }
    }

    public static AdDetectorEngine getInstance(Context context) {
        synchronized (sLock) {
            // Only the first caller's context is used; contexts passed later are ignored.
            if (sInstance == null) {
                sInstance = new AdDetectorEngine(context);
            }
            return sInstance;
        }
    }

    public AdScanResult[] scanApkPaths(String apkPath, String packageName) {
        ensureInitialized();
        return nativeLoaded ? scanAPK(apkPath, packageName) : null;
    }

    public AdPlatform getAdPlatform(int platformId) {
        ensureInitialized();
        return nativeLoaded ? getAdPlatformInfo(platformId) : null;
    }

    public AdPlatform getAdPlatformById(String platformId) {
        ensureInitialized();
        return nativeLoaded ? getAdPlatformInfoByID(platformId) : null;
    }

    public int getDataVersion() {
        ensureInitialized();
        return nativeLoaded ? getCurrentDataVersion() : -1;
    }

    /**
     * This method, the next one and the data-file methods below do not call ensureInitialized
     * first.
     */
    public int getDataSupportVersion() {
        return nativeLoaded ? getCurrentDataSupportVersion() : -1;
    }

    public int getOriginalDataVersion2() {
        return nativeLoaded ? getOriginalDataVersion() : -1;
    }

    public int getSenseId(String libName) {
        ensureInitialized();
        return nativeLoaded ? getSenseActionId(libName) : 0;
    }

    public BehaviorAction getBehavior(int senseId) {
        ensureInitialized();
        return nativeLoaded ? getBehaviorAction(senseId) : null;
    }

    public int setDataFilePath(String dataFilePath) {
        return nativeLoaded ? setDataFile(dataFilePath) : 0;
    }

    public int[] getDataVersionByPath(String dataFilePath) {
        return nativeLoaded ? getDataVersionByDataFilePath(dataFilePath) : null;
    }

    @SuppressLint("NewApi")
    private String getWorkDirPath(Context context) {
        String workDirPath = null;
        // Below API 9 no directory is made and null is passed to initEnv. The directory is made
        // readable and searchable by all users; a false result from mkdirs, as for an existing
        // directory, is ignored.
        if (Build.VERSION.SDK_INT >= 9) {
            File dir = new File(context.getFilesDir(), "zyi");
            dir.mkdirs();
            dir.setReadable(true, false);
            dir.setExecutable(true, false);
            workDirPath = dir.getAbsolutePath();
        }
        return workDirPath;
    }

    /**
     * Synchronized on this instance, so only one APK is scanned at a time.
     */
    private synchronized native AdScanResult[] scanAPK(String apkPath, String packageName);

    private native AdPlatform getAdPlatformInfo(int id);

    private native AdPlatform getAdPlatformInfoByID(String id);

    private native int setCfgFileAbsolutePath(String path);

    private native void generateDataFile(String targetPath);

    private native int initEnv(Context context, int sdkVn, String path, boolean isOfficial);

    private native int checkInitStatus();

    private native int getCurrentDataVersion();

    private native int getCurrentDataSupportVersion();

    private native int getOriginalDataVersion();

    private native int getSenseActionId(String libName);

    private native String getSenseActionDescription(int libId);

    private native BehaviorAction getBehaviorAction(int behaviorActionId);

    private native int setDataFile(String dataFilePath);

    private native int[] getDataVersionByDataFilePath(String dataFilePath);
}
