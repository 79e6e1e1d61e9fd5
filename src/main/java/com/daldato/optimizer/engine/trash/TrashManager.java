package com.daldato.optimizer.engine.trash;

import android.content.Context;

import com.daldato.optimizer.engine.EngineRuntimeException;

import java.io.File;
import java.util.List;

import garvorio.AppCacheTrashScanner;
import garvorio.AppTrashScanner;
import garvorio.AutoCleanScheduler;
import garvorio.CacheHelper;
import garvorio.DebugToast;
import garvorio.EngineConfig;
import garvorio.FileTypeHelper;
import garvorio.ModuleRegistry;
import garvorio.StatsReporter;
import garvorio.SdCardUtils;
import garvorio.TrashHelper;

/**
 * This class is used to scan and clean various trash files.
 *
 **/
public class TrashManager {

    private Context appContext;
    /**
     * Volatile so that the double-checked lock in getInstance publishes a fully constructed
     * instance.
     */
    private static volatile TrashManager instance = null;

    private TrashManager(Context context) {
        // Keeps only the application context, which is fixed by the first successful getInstance
        // call.
        this.appContext = context.getApplicationContext();
    }

    /**
     * Get instance of TrashManager.
     */
    public static TrashManager getInstance(Context context) {
        // Both checks run on every call, so either failure throws EngineRuntimeException even when
        // an instance already exists.
        if (!ModuleRegistry.isModuleEnabled(ModuleRegistry.ModuleId.MODULE_ID_TRASH)) {
            throw new EngineRuntimeException("No license to call TrashManager");
        }

        // Throws unless EngineConfig reports isSkipped() as true for this context.
        if (!EngineConfig.getInstance(context).isSkipped()) {
            throw new EngineRuntimeException("EngineManager not initialed, please EngineManager#init()");
        }

        if (instance == null) {
            synchronized (TrashManager.class) {
                if (instance == null) {
                    instance = new TrashManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Scan system for various types of trashes.
     *
     * @param trashTypes
     *            Type of trash, all types are defined in
     *            {@link TrashType}.
     * @param listener Callback for trash scanning status change.
     * @return A {@link TrashScanHandler} object associated with this particular task
     */
    public TrashScanHandler scanTrashes(final TrashType[] trashTypes, ITrashScanListener listener) {
        // Delegates with no SD card paths and no scan guard.
        return scanTrashes(trashTypes, listener, null);
    }

    /**
     * Scan system for various types of trashes.
     *
     * @param trashTypes
     *            Type of trash, all types are defined in {@link TrashType}.
     * @param listener
     *            Callback for trash scanning status change.
     * @param sdCardRootDirs
     *            SD card root path.
     * @return A {@link TrashScanHandler} object associated with this particular task.
     */
    public TrashScanHandler scanTrashes(final TrashType[] trashTypes, ITrashScanListener listener, String[] sdCardRootDirs) {
        DebugToast.showDebugToast(appContext);
        // Each call creates its own handler, so concurrent scans do not share one.
        TrashScanHandler handler = new TrashScanHandler(appContext, trashTypes, listener, sdCardRootDirs);

        handler.startScan();
        return handler;
    }

    /**
     * Scan system for various types of trashes.
     *
     * @param trashTypes
     *            Type of trash, all types are defined in
     *            {@link TrashType}.
     * @param listener Callback for trash scanning status change.
     * @param guard : ITrashScanGuard
     * @return A {@link TrashScanHandler} object associated with this particular task
     */
    public TrashScanHandler scanTrashes(final TrashType[] trashTypes, ITrashScanListener listener, String[] sdCardRootDirs,
            TrashCleanGuard.ITrashScanGuard guard) {

        DebugToast.showDebugToast(appContext);
        TrashScanHandler handler = new TrashScanHandler(appContext, trashTypes, listener, sdCardRootDirs);
        // The guard is handed to the handler, not set on this thread with
        // TrashCleanGuard.setTrashScanGuard.
        handler.startScan(guard);
        return handler;
    }


    /**
     * Scan the trash files produced by the uninstalled app.
     *
     * @param uninstalledPackageName
     *            The package name of the uninstalled app.
     * @return A list with one one corresponding
     *         {@link com.daldato.optimizer.engine.trash.UninstalledAppItem}
     *         element or empty if there is no scanning result.
     *
     * @remarks This function call may cause ANR if called in foreground with
     *          long runtime work. Spawn a separate thread to call this function
     *          to avoid it.
     */
    public List<UninstalledAppItem> scanUninstalledAppTrash(String uninstalledPackageName) {
        return scanUninstalledAppTrash(uninstalledPackageName, null);
    }

    /**
     * Scan the trash files produced by the uninstalled app. This method can
     * specify the SDCard paths. Usually we should leave it to be null.
     *
     * @param uninstalledPackageName
     *            The package name of the uninstalled app.
     * @param sdCardRootDirs
     *            Paths of SD card root directory. Pass an empty array or null
     *            to enable the engine to assign the sdcard paths automatically.
     * @return A list with one one corresponding
     *         {@link com.daldato.optimizer.engine.trash.UninstalledAppItem}
     *         element or empty if there is no scanning result.
     *
     * @remarks This function call may cause ANR if called in foreground with
     *          long runtime work. Spawn a separate thread to call this function
     *          to avoid it.
     */
    public List<UninstalledAppItem> scanUninstalledAppTrash(String uninstalledPackageName, String[] sdCardRootDirs) {
        // The usage event is reported only when the registry allows the module. The scan runs
        // either way.
        if (ModuleRegistry.getInstance(appContext).isAllowed(ModuleRegistry.ModuleId.MODULE_ID_TRASH)) {
            StatsReporter.getInstance(appContext).reportEvent("ye_trash", "tr_soua", Integer.valueOf(1));
        }
        // Null and an empty array both mean the detected SD card directories are used.
        if (sdCardRootDirs == null || sdCardRootDirs.length == 0) {
            sdCardRootDirs = SdCardUtils.getSdCardDirs();
        }
        AppTrashScanner appTrashScanner = new AppTrashScanner(appContext, sdCardRootDirs, null, 2);

        // Runs on the calling thread and returns only after the scan ends.
        return appTrashScanner.scanUninstalledApps(uninstalledPackageName);
    }

    /**
     * Enable or disable auto cleaning of a certain trash type.
     *
     * @param type trash type
     * @param enabled enabled or not
     * @param triggerIntervalInDays auto-cleaning trigger interval, in unit of days.
     * @param cleanImmediately specify whether to start the cleaning action immediately
     * @throws TrashTypeNotSupportedException
     */
    public void enableAutoClean(TrashType type, boolean enabled, int triggerIntervalInDays, boolean cleanImmediately)
            throws TrashTypeNotSupportedException {
        // Delegates with no SD card paths, which matter only for THUMBNAIL.
        enableAutoClean(type, enabled, triggerIntervalInDays, cleanImmediately, null);
    }


    /**
     * Enable or disable auto cleaning of a certain trash type.
     *
     * @param type
     *            trash type
     * @param enabled
     *            enabled or not
     * @param triggerIntervalInDays
     *            auto-cleaning trigger interval, in unit of days.
     * @param cleanImmediately
     *            specify whether to start the cleaning action immediately
     * @param sdCardRootDirs
     *            paths of SD card root directory, only used when type is
     *            {@link TrashType#THUMBNAIL}
     * @throws TrashTypeNotSupportedException
     */
    public void enableAutoClean(TrashType type, boolean enabled, int triggerIntervalInDays, boolean cleanImmediately,
            String[] sdCardRootDirs) throws TrashTypeNotSupportedException {

        // Only APP_CACHE and THUMBNAIL are supported. Any other type, including null, throws
        // before any setting changes.
        if (type == TrashType.APP_CACHE) {
            TrashHelper.setAppCacheAutoCleanEnabled(appContext, enabled);
            if (enabled) {
                // The interval is stored only when enabling; disabling keeps the last stored value
                // and ignores cleanImmediately.
                TrashHelper.setAppCacheAutoCleanDays(appContext, triggerIntervalInDays);
                AutoCleanScheduler.scheduleAppCacheClean(appContext, cleanImmediately);
            } else {
                // Disabling both cancels the schedule and resets the next trigger point, so no
                // earlier trigger is carried into a later enable.
                AutoCleanScheduler.cancelAppCacheClean(appContext);
                //reset next trigger point when disabled app cache auto-clean.
                TrashHelper.resetAppCacheNextTrigger(appContext);
            }
        } else if (type == TrashType.THUMBNAIL) {
            TrashHelper.setThumbnailAutoCleanEnabled(appContext, enabled);
            if (enabled) {
                TrashHelper.setThumbnailAutoCleanDays(appContext, triggerIntervalInDays);
                AutoCleanScheduler.scheduleThumbnailClean(appContext, cleanImmediately, false);
                // The directories are stored only when enabling, after the clean is scheduled, and
                // a null array is passed through unchanged.
                TrashHelper.setThumbnailSdCardRootDirs(appContext, sdCardRootDirs);
            } else {
                AutoCleanScheduler.cancelThumbnailClean(appContext);
                //reset next trigger point when disabled thumbnail auto-clean.
                TrashHelper.resetThumbnailNextTrigger(appContext);
            }
        } else {
            throw new TrashTypeNotSupportedException("not supported trash type: " + type);
        }
    }


    /**
     * Check whether a certain trash type has been enabled for auto-cleaning.
     *
     * @param type trash type
     * @return whether it is enabled
     * @throws TrashTypeNotSupportedException
     */
    public boolean isAutoCleanEnabled(TrashType type) throws TrashTypeNotSupportedException {
        boolean isEnabled;

        if (type == TrashType.APP_CACHE) {
            isEnabled = TrashHelper.isAppCacheAutoCleanEnabled(appContext);
        } else if (type == TrashType.THUMBNAIL){
            isEnabled = TrashHelper.isThumbnailAutoCleanEnabled(appContext);
        } else {
            throw new TrashTypeNotSupportedException("not supported trash type: " + type);
        }

        return isEnabled;
    }


    /**
     * Get the total trigger count of auto cleaning certain trash type.
     *
     * @param type trash type
     * @return the total trigger count
     */
    public int getAutoCleanTriggeredCount(TrashType type) {
        int count;

        if (type == TrashType.APP_CACHE) {
            count = TrashHelper.getAppCacheAutoCleanCount(appContext);
        } else if (type == TrashType.THUMBNAIL){
            count = TrashHelper.getThumbnailAutoCleanCount(appContext);
        } else {
            // This throw is not declared on the method, so TrashTypeNotSupportedException is
            // unchecked and callers are not forced to catch it.
            throw new TrashTypeNotSupportedException("not supported trash type: " + type);
        }

        return count;
    }


    /**
     * Get the total cache size of all apps.
     *
     * @param context
     *            The application context.
     */
    public static long getAllAppsCacheSize(Context context) {
        // Static, so this and the cache helpers below run without getInstance and skip its license
        // and init checks.
        return AppCacheTrashScanner.scanTotalCacheSize(context);
    }

    /**
     * Clear all apps cache.
     *
     * @param context
     *            The application context.
     */
    public static void clearAllAppCaches(Context context) {
        // Clears the caches of all apps in one call; clearAppCache handles a single package.
        AppCacheTrashScanner.cleanAllCaches(context);
    }

    /**
     * Clear one application's cache.
     *
     * @param context
     *            The application context.
     * @param pkgName
     *            App's package name
     */
    public static void clearAppCache(Context context, String pkgName) {
        AppCacheTrashScanner.clearAppCache(context, pkgName);
    }

    /**
     * Scan size of a single app's cache.
     *
     * @param context
     *            The application context.
     * @param pkgName
     *            The package name of the app.
     * @return The app's cache bytes count.
     */
    public static long getAppCacheSize(Context context, String pkgName) {
        return AppCacheTrashScanner.getAppCacheSize(context, pkgName);
    }


    /**
     * Get type of a trash file.
     *
     */
    public static TrashFileType getTrashFileType(File trashFile) {
        return FileTypeHelper.getFileType(trashFile);
    }

    /**
     * Get the version of app trash scanning database.
     *
     * @param context App context.
     */
    public static int getAppTrashDbVersion(Context context) {
        // Static, so it reads the database version through CacheHelper without the license and
        // init checks.
        return CacheHelper.getDbVersion(context);
    }
}
