package com.daldato.optimizer.engine.processmgr;

import android.content.Context;
import android.os.SystemClock;

import com.daldato.optimizer.engine.EngineRuntimeException;

import java.util.HashMap;
import java.util.List;

import garvorio.AppTaskManager;
import garvorio.ApkInfoReader;
import garvorio.EngineConfig;
import garvorio.ModuleRegistry;
import garvorio.ProcessUtils;
import garvorio.StatsReporter;
import garvorio.YhdsLog;

/**
 * This class is used to scan running processes, or kill one or more
 * running processes.
 *
 * {@link ProcessManager} provides 3 operations:
 * <li>scan all running processes
 * <li>kill one specified process
 * <li>kill all processes
 *
 * {@link #scanRunningProcesses(IProcessScanListener)}, Get all running
 * processes and return a list of {@link ProcessItem}
 *
 * {@link #killProcesses(List, IProcessKillListener)}, Kill one or
 * more specified processes identified by the parameter items, one callback
 * {@link IProcessKillListener#onKilled(ProcessItem)} will be sent for each processes
 * killed.
 *
 * {@link #executeOneKeyKillerSync(IProcessKillListener)}, Kill all
 * running processes in one shot. Do not use this API if a more fine-grained user
 * interface is necessary
 *
 *
 **/
public class ProcessManager {
    private Context appContext;

    /**
     * Volatile so that the double-checked lock in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile ProcessManager instance = null;

    /**
     * Keeps only the application context, so the singleton never holds an Activity alive. Only the
     * context from the first successful getInstance call is used.
     */
    private ProcessManager(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * Get instance of ProcessManager.
     */
    public static ProcessManager getInstance(Context context) {
        // Both checks run on every call, not only the first, so getInstance throws whenever either
        // condition fails, even after the instance exists.
        if (!ModuleRegistry.isModuleEnabled(ModuleRegistry.ModuleId.MODULE_ID_PROCESS_MGR)) {
            throw new EngineRuntimeException("No license to call ProcessManager");
        }

        // Throws unless EngineConfig reports isSkipped() as true for this context.
        if (!EngineConfig.getInstance(context).isSkipped()) {
            throw new EngineRuntimeException("EngineManager not initialed, please EngineManager#init()");
        }

        // The unlocked read skips the lock once the instance exists. The second read under the
        // lock stops two racing threads from both constructing it.
        if (instance == null) {
            synchronized (ProcessManager.class) {
                if (instance == null) {
                    instance = new ProcessManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Scan all running processes. The results will be returned in the
     * argument {@link IProcessScanListener}.
     */
    public void scanRunningProcesses(boolean needLabel, boolean needSize, boolean needInfo, IProcessScanListener listener) {
        // The usage event is reported only when the registry allows this module. The scan itself
        // runs either way.
        if (ModuleRegistry.getInstance(appContext).isAllowed(ModuleRegistry.ModuleId.MODULE_ID_PROCESS_MGR)) {
            StatsReporter.getInstance(appContext).reportEvent("ye_proc", "pr_sr", Integer.valueOf(1));
        }

        // Results and progress reach the caller only through the listener, because this method
        // returns nothing.
        AppTaskManager.getInstance(appContext).scanProcesses(appContext, needLabel, needSize, needInfo, listener);
    }

    /**
     * Scan all running processes.
     *
     * @see {@link ProcessManager#scanRunningProcesses(boolean, boolean, boolean, IProcessScanListener)}.
     */
    public void scanRunningProcesses(IProcessScanListener listener) {
        // The default scan requests labels and sizes but not the extra info that
        // executeOneKeyKillerSync requests.
        scanRunningProcesses(true, true, false, listener);
    }

    /**
     * Kill one or more specified processes.
     *
     * @param items, a list of {@link ProcessItem}, each item represents one process
     */
    public void killProcesses(List<ProcessItem> items, IProcessKillListener listener) {
        // One event is reported per call, not per item.
        if (ModuleRegistry.getInstance(appContext).isAllowed(ModuleRegistry.ModuleId.MODULE_ID_PROCESS_MGR)) {
            StatsReporter.getInstance(appContext).reportEvent("ye_proc", "pr_kmp", Integer.valueOf(1));
        }

        // A null list throws NullPointerException here. An empty list stops nothing but still runs
        // the GC requests and the sleep below.
        for (ProcessItem item : items) {
            ApkInfoReader.forceStopPackage(appContext, item.pkgName);
            // The listener is optional. When present it is called right after each package is
            // force-stopped, in list order.
            if (listener != null) {
                listener.onKilled(item);
            }
        }
        // request gc
        System.gc();
        // Running finalizers between the two GC requests lets objects released by finalizers be
        // reclaimed by the second request.
        System.runFinalization();
        System.gc();
        // Blocks the calling thread for at least 500 ms on every call, so calling this on the main
        // thread stalls the UI for that long.
        SystemClock.sleep(500);
    }

    /**
     * Kill all running process in one shot. This process the default processes and callback <code>listener</code> with the default value,
     *  in most case you should use {@link ProcessManager#killProcesses(List, IProcessKillListener)} to do it by yourself.
     *
     * @return an array, {@code result[0]} is the memory value read before
     * killing, and {@code result[1]} is the number of processes killed
     */
    public int[] executeOneKeyKillerSync(IProcessKillListener listener) {
        if (ModuleRegistry.getInstance(appContext).isAllowed(ModuleRegistry.ModuleId.MODULE_ID_PROCESS_MGR)) {
            StatsReporter.getInstance(appContext).reportEvent("ye_proc", "pr_kok", Integer.valueOf(1));
        }

        // A synchronous scan with no listener that requests info but not labels or sizes. Every
        // returned item is passed to killProcesses.
        List<ProcessItem> items = AppTaskManager.getInstance(appContext).scanProcesses(appContext, false, false, true, null);
        // read memory info before killing
        int freeMem = ProcessUtils.getMemoryInfo()[0];

        // Memory was read before this call, so result[0] reflects the state before any package is
        // stopped.
        killProcesses(items, listener);
        // result[1] is the size of the scanned list, e.g. 12 scanned items give {freeMem, 12}.
        return new int[] {freeMem, items.size()};
    }

    /**
     * Stops a single package. Unlike killProcesses, it skips the GC requests and the 500 ms sleep.
     */
    public void killPackage(ProcessItem processItem, IProcessKillListener listener){
        if (ModuleRegistry.getInstance(appContext).isAllowed(ModuleRegistry.ModuleId.MODULE_ID_PROCESS_MGR)) {
            StatsReporter.getInstance(appContext).reportEvent("ye_proc", "pr_kop", Integer.valueOf(1));
        }

        // Only pkgName is used here; the item's pids and services are not consulted.
        ApkInfoReader.forceStopPackage(appContext, processItem.pkgName);
        if (listener != null) {
            listener.onKilled(processItem);
        }
    }

    /**
     *
     * Get the protected process list
     *
     */
    public HashMap<String, Integer> getProcessesProtectList() {
        if (ModuleRegistry.getInstance(appContext).isAllowed(ModuleRegistry.ModuleId.MODULE_ID_PROCESS_MGR)) {
            StatsReporter.getInstance(appContext).reportEvent("ye_proc", "pr_sp", Integer.valueOf(1));
        }

        return AppTaskManager.getInstance(appContext).getAppTypes(appContext);
    }

    /**
     * @param pkgName
     * @param type, ProcessItem#TYPE_BLACK or ProcessItem#TYPE_WHITE
     */
    public void updateProcessProtectType(String pkgName, int type) {
        // Any value other than TYPE_WHITE or TYPE_BLACK, including TYPE_UNKNOWN, is logged and
        // ignored before the stats event and the store update.
        if (type != ProcessItem.TYPE_BLACK && type != ProcessItem.TYPE_WHITE) {
            YhdsLog.warn("ProcessManager", "can not update this type for package: " + pkgName + ", use ProcessItem.TYPE_WHITE or ProcessItem.TYPE_BLACK instead");
            return;
        }

        if (ModuleRegistry.getInstance(appContext).isAllowed(ModuleRegistry.ModuleId.MODULE_ID_PROCESS_MGR)) {
            StatsReporter.getInstance(appContext).reportEvent("ye_proc", "pr_up", Integer.valueOf(1));
        }

        AppTaskManager.getInstance(appContext).setAppType(pkgName, type);
    }

    /**
     * Performs no type check and reports no stats event; the value comes straight from
     * AppTaskManager.
     */
    public int getProcessProtectType(String pkgName) {
        return AppTaskManager.getInstance(appContext).getAppType(pkgName);
    }
}
