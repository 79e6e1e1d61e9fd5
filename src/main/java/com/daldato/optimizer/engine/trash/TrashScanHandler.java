/*
 * Runs trash scans and trash cleaning on one background worker thread per operation. startScan
 * builds a list of scanners from the requested trash types and from whether any SD card directory
 * has contents. It runs them in order, splitting the 0–100 progress range among them and gathering
 * results into one shared list for the listener. clean deletes items grouped by type on another
 * worker, but only when no worker is alive, since both operations share the scanThread field and
 * the cancelled flag. cancel sets that flag, and both loops check it between steps.
 */
package com.daldato.optimizer.engine.trash;

import android.content.Context;
import android.os.Process;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import garvorio.AppCacheTrashScanner;
import garvorio.AppTrashScanner;
import garvorio.EngineConfig;
import garvorio.FilesTrashScanner;
import garvorio.SdCardUtils;
import garvorio.ThumbnailTrashScanner;
import garvorio.TrashScanner;
import garvorio.YhdsLog;

public class TrashScanHandler {

    private static final boolean DEBUG = EngineConfig.debugEnabled;

    /**
     * Requested trash types; isTypeRequested and FilesTrashScanner.isSupported read it to choose
     * which scanners run.
     */
    private TrashType[] trashTypes;

    /**
     * Created fresh for each scan run; every scanner appends to it, and the same list reaches
     * onFinish even after a cancel.
     */
    private ArrayList<TrashItem> trashItems;

    private ITrashScanListener listener;

    private Context context;

    /**
     * Non-null while a scan or clean worker runs; the worker clears it on exit, which isRunning
     * and the busy check in clean rely on.
     */
    private Thread scanThread;

    /**
     * Scanner that is running now, kept so cancel can stop it mid-scan; it is null between
     * scanners.
     */
    private TrashScanner currentScanner;

    /**
     * Set by cancel and polled by runScan between scanners and by cleanTrashes between items;
     * reset at the start of each scan or clean.
     */
    private boolean cancelled = false;

    private String[] sdCardDirs;

    TrashScanHandler(Context context, TrashType[] trashTypes, ITrashScanListener l, String[] sdCardDirs) {
        // Only the application context is kept, so the handler does not hold on to the caller's
        // context.
        this.context = context.getApplicationContext();
        this.trashTypes = trashTypes;
        this.listener = l;
        // A null or empty array falls back to the directories SdCardUtils reports.
        if (sdCardDirs != null && sdCardDirs.length > 0) {
            this.sdCardDirs = sdCardDirs;
        } else {
            this.sdCardDirs = SdCardUtils.getSdCardDirs(this.context);
        }
    }

    void startScan() {
        startScan(null);
    }

    /**
     * The guard is installed on the worker thread itself before scanning. Afterwards it is removed
     * along with any pending cancel request, so it applies to this run only.
     */
    void startScan(final TrashCleanGuard.ITrashScanGuard guard) {
        cancelled = false;
        scanThread = new Thread("TrashScanner") {
            public void run() {
                TrashCleanGuard.setTrashScanGuard(guard);
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                runScan();
                // Clearing the reference marks the handler idle for isRunning and clean.
                scanThread = null;
                TrashCleanGuard.setTrashScanGuard(null);
                TrashCleanGuard.requestCancelScanTask(null);
            }
        };
        scanThread.start();
    }

    public boolean isRunning() {
        return scanThread != null;
    }

    /**
     * Does nothing when idle. Otherwise the flag stops the loops at their next check, the active
     * scanner is told to stop, and the interrupt wakes the worker if it is blocked.
     */
    public void cancel() {
        if (scanThread != null) {
            cancelled = true;
            if (currentScanner != null) {
                currentScanner.cancel();
            }
            scanThread.interrupt();
        }
    }

    /**
     * Returns true as soon as any directory lists at least one entry; directories for which
     * listFiles returns null are skipped. A null array falls back to SdCardUtils, and an empty
     * array gives false.
     */
    public static boolean hasSdcard(String[] paths) {
        if (paths == null) {
            paths = SdCardUtils.getSdCardDirs();
        }

        if (paths != null) {
            for (String path : paths) {
                File[] files = new File(path).listFiles();
                if (files != null && files.length > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs only on the scan worker. Scanner i gets the progress span from start to
     * start+progressPerScan, and the last one ends at 100 so integer rounding leaves no gap.
     * Example: three scanners give progressPerScan 33 and spans 1–34, 34–67 and 67–100.
     */
    private void runScan() {
        if (listener != null)
            listener.onStart();
        trashItems = new ArrayList<TrashItem>();

        int count;
        int progressPerScan;

        boolean hasSdcard = hasSdcard(sdCardDirs);

        if (DEBUG)
            YhdsLog.debug("TrashScanHandler", "scan trashes, types: " + Arrays.toString(trashTypes) + ", sdcardDir: "
                    + Arrays.toString(sdCardDirs) + ", hasSdcard: " + hasSdcard);

        ArrayList<TrashScanner> scanners = new ArrayList<TrashScanner>();
        // App cache scanning does not depend on the SD card, so it is added before the SD card
        // check.
        if (isTypeRequested(TrashType.APP_CACHE))
            scanners.add(new AppCacheTrashScanner(context, listener));
        if (hasSdcard) {
            if (isTypeRequested(TrashType.APP_TRASH_FILE)) {
                // When APP_TRASH_FILE and UNINSTALLED_APP are both requested, one scanner in mode
                // 0 covers both; APP_TRASH_FILE alone uses mode 1.
                boolean excludeUninstalled = !isTypeRequested(TrashType.UNINSTALLED_APP);
                // scan mode: 0 includes uninstalled app trash, 1 excludes it, 2 scans only uninstalled apps
                scanners.add(new AppTrashScanner(context, sdCardDirs, listener,
                        excludeUninstalled ? 1 : 0));
            } else if (isTypeRequested(TrashType.UNINSTALLED_APP)) {
                scanners.add(new AppTrashScanner(context, sdCardDirs, listener, 2));
            }

            if (isTypeRequested(TrashType.THUMBNAIL)) {
            	scanners.add(new ThumbnailTrashScanner(context, sdCardDirs, listener));
            }

            // FilesTrashScanner decides from the full type array whether it has any work.
            if (FilesTrashScanner.isSupported(trashTypes)) {
                scanners.add(new FilesTrashScanner(context, sdCardDirs, trashTypes, listener));
            }
        }

        count = scanners.size();
        // With no scanners this is 0 and the loop is skipped, so the listener gets a final 100%
        // update and an empty list.
        progressPerScan = count > 0 ? 100 / count : 0;

        for (int order = 0, start = 1; order < count; ++order, start += progressPerScan) {
            // On cancel, the items found so far still go to onFinish, but without the 100%
            // progress update.
            if (cancelled) {
                if (listener != null)
                    listener.onFinish(trashItems);
                return;
            }
            // Stored before scanning so that cancel, called from another thread, can reach the
            // running scanner.
            currentScanner = scanners.get(order);
            currentScanner.scan(trashItems, start, (order != count - 1 ? start + progressPerScan : 100));
            currentScanner = null;
        }

        if (listener != null) {
            listener.onProgressUpdate(100, "");
            listener.onFinish(trashItems);
        }
    }

    /**
     * Enum constants are singletons, so == identifies a requested type.
     */
    private boolean isTypeRequested(TrashType type) {
        boolean requested = false;
        for (TrashType ttype : trashTypes) {
            if (ttype == type) {
                requested = true;
                break;
            }
        }
        return requested;
    }

    /**
     * Returns false without starting anything if a worker is still alive or trashes is null.
     * Otherwise it starts the TrashCleaner thread and returns true at once, and results arrive
     * through the listener.
     */
    public boolean clean(final Map<TrashType, List<TrashItem>> trashes, final ITrashCleanListener listener,
            final boolean cleanAll) {
        cancelled = false;
        if (scanThread != null) {
            YhdsLog.warn("TrashScanHandler", "the background operation is still running: " + scanThread.getName());
            return false;
        }

        if (trashes == null) {
            YhdsLog.warn("TrashScanHandler", "no trashes provided to clean");
            return false;
        }

        scanThread = new Thread("TrashCleaner") {
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                cleanTrashes(trashes, listener, cleanAll);
                scanThread = null;
            }
        };
        scanThread.start();

        return true;
    }

    /**
     * Progress is finishedCount*100/total across all groups, where total is the sum of all list
     * sizes, so it reaches 100 on the last item. Example: with 4 items in total, progress is 75
     * after the third.
     */
    private void cleanTrashes(Map<TrashType, List<TrashItem>> trashes, ITrashCleanListener listener, boolean cleanAll) {
        if (listener != null) {
            listener.onStart();
        }

        int total = 0;
        for (List<TrashItem> trashList : trashes.values()) {
            total += trashList.size();
        }

        // Bulk cache clearing happens only when it is requested and EngineConfig reports that it
        // is not enabled; otherwise each cache item is cleaned on its own.
        if (cleanAll) {
            cleanAll = !(EngineConfig.getInstance(context).isEnabled());
        }

        int finishedCount = 0;
        for (Map.Entry<TrashType, List<TrashItem>> entrySet : trashes.entrySet()) {
            if (cancelled) {
                if (listener != null)
                    listener.onFinish();
                return;
            }

            TrashType type = entrySet.getKey();
            List<TrashItem> trashList = entrySet.getValue();
            if (listener != null) {
                listener.onGroupStart(type);
            }

            // With bulk clearing, all app caches are wiped once when the APP_CACHE group starts.
            // The item loop then skips cache items but still counts them toward progress.
            if (type == TrashType.APP_CACHE && cleanAll) {
                AppCacheTrashScanner.cleanAllCaches(context);
            }

            for (TrashItem item : trashList) {
                if (cancelled) {
                    if (listener != null)
                        listener.onFinish();
                    return;
                }
                
                if (!(item.trashType == TrashType.APP_CACHE && cleanAll)) {
                    item.clean(context);
                }

                ++finishedCount;
                if (listener != null) {
                    // total is positive here, because this line runs only for an item that was
                    // counted.
                    listener.onCleaned(finishedCount * 100 / total, item);
                }
            }

            if (listener != null) {
                listener.onGroupFinish(type);
            }
        }

        if (listener != null) {
            listener.onFinish();
        }
    }
}
