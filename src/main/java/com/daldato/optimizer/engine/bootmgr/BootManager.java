/*
 * Entry point for listing and changing app startup entries. getInstance checks the module licence
 * and the engine configuration on every call before returning one shared instance. Each operation
 * then reports a stats event when the module is allowed and delegates to a fresh BootItemManager.
 * oneKeyOptimize chains a scan with disabling the entries that are not on the whitelist.
 */
package com.daldato.optimizer.engine.bootmgr;

import android.content.Context;

import com.daldato.optimizer.engine.EngineRuntimeException;

import java.util.ArrayList;

import garvorio.BootItemManager;
import garvorio.EngineConfig;
import garvorio.ModuleRegistry;
import garvorio.StatsReporter;

/**
 * 启动项管理器
 *
 */
public class BootManager {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile BootManager instance = null;
    /**
     * Application Context
     */
    private Context context;

    private BootManager(Context cxt) {
        // Keeps the application context, so the singleton does not hold on to the caller's
        // activity or service context.
        context = cxt.getApplicationContext();
    }

    public static BootManager getInstance(Context cxt) {
        // Checked on every call, even once the instance exists, so a module that is not enabled
        // makes every later call throw.
        if (!ModuleRegistry.isModuleEnabled(ModuleRegistry.ModuleId.MODULE_ID_BOOT_MGR)) {
            throw new EngineRuntimeException("No license to call BootManager");
        }

        // Throws unless EngineConfig reports isSkipped as true.
        if (!EngineConfig.getInstance(cxt).isSkipped()) {
            throw new EngineRuntimeException("EngineManager not initialed, please EngineManager#init()");
        }

        // The first caller's context creates the instance; contexts passed on later calls are only
        // used for the checks above.
        if (instance == null) {
            synchronized (BootManager.class) {
                if (instance == null) {
                    instance = new BootManager(cxt);
                }
            }
        }

        return instance;
    }

    /**
     * 扫描启动项
     */
    public void scanBootApps(IBootItemScanListener listener, boolean loadRes) {
        ModuleRegistry mr = ModuleRegistry.getInstance(context);
        if (mr.isAllowed(ModuleRegistry.ModuleId.MODULE_ID_BOOT_MGR)) {
            StatsReporter.getInstance(context).reportEvent("ye_boot", "bt_sl", 1);
        }

        // The listener is given to the manager's constructor, and loadRes is passed straight
        // through to the scan.
        BootItemManager bootWorkingThread = new BootItemManager(context, listener);
        bootWorkingThread.scanBootItems(loadRes);
    }

    /**
     * 更改启动项的状态
     *
     * @param bootItemLists 启动项
     */
    public void changeBootAppsState(ArrayList<BootItem> bootItemLists, IBootItemChangedListener listener) {
        ModuleRegistry mr = ModuleRegistry.getInstance(context);
        if (mr.isAllowed(ModuleRegistry.ModuleId.MODULE_ID_BOOT_MGR)) {
            StatsReporter.getInstance(context).reportEvent("ye_boot", "bt_mcb", 1);
        }

        BootItemManager bootWorkingThread = new BootItemManager(context, null);
        // Here the listener goes to changeBootItems instead of the manager's constructor.
        bootWorkingThread.changeBootItems(bootItemLists, listener);
    }

    public void oneKeyOptimize(IBootItemChangedListener listener) {
        ModuleRegistry mr = ModuleRegistry.getInstance(context);
        if (mr.isAllowed(ModuleRegistry.ModuleId.MODULE_ID_BOOT_MGR)) {
            StatsReporter.getInstance(context).reportEvent("ye_boot", "bt_ok", 1);
        }

        ArrayList<BootItem> list = new ArrayList<BootItem>();

        BootItemManager bootWorkingThread = new BootItemManager(context, null);
        // Uses the list returned by the scan, with resource loading off. When that list is empty
        // the disable step is skipped, so the listener is not called.
        list = bootWorkingThread.scanBootItems(false);

        if (list.size() > 0) {
            bootWorkingThread.disableNonWhiteListed(list, listener);
        }
    }
}
