/*
 * Represents one app's startup entry and lets the entry change its own state. Both actions first
 * report a stats event when the boot manager module is allowed. changeBootStatus then hands the
 * item to a new BootItemManager without a listener, and changeLock flips the whitelist flag and
 * stores it by package name.
 */
package com.daldato.optimizer.engine.bootmgr;

import android.content.Context;
import android.graphics.drawable.Drawable;

import garvorio.WhiteListDao;
import garvorio.BootItemManager;
import garvorio.ModuleRegistry;
import garvorio.StatsReporter;

/**
 * 启动项实体类
 *
 */
public class BootItem {
    public String pkgName;
    public String appName;
    public Drawable appIcon;
    public boolean isEnabled;
    public boolean isInWhiteList;

    public boolean hasBootAuto;

    public boolean hasBootStart;

    public void changeBootStatus(Context cxt) {
        ModuleRegistry mr = ModuleRegistry.getInstance(cxt);
        if (mr.isAllowed(ModuleRegistry.ModuleId.MODULE_ID_BOOT_MGR)) {
            StatsReporter.getInstance(cxt).reportEvent("ye_boot", "bt_ocb", 1);
        }

        // No listener is passed to either the manager or changeBootItem, so the caller gets no
        // completion callback from here.
        BootItemManager bootWorkingThread = new BootItemManager(cxt, null);
        bootWorkingThread.changeBootItem(this, null);
    }

    /**
     * 更改是否在白名单中
     */
    public void changeLock(Context cxt) {
        ModuleRegistry mr = ModuleRegistry.getInstance(cxt);

        if (mr.isAllowed(ModuleRegistry.ModuleId.MODULE_ID_BOOT_MGR)) {
            StatsReporter.getInstance(cxt).reportEvent("ye_boot", "bt_ocl", 1);
        }

        // Toggles both the field and the stored entry. An item not in the whitelist ends with
        // isInWhiteList true and inlist 1, and a second call sets them back to false and 0.
        WhiteListDao.WhiteListEntry info = new WhiteListDao.WhiteListEntry();
        info.packageName = pkgName;
        if (isInWhiteList) {
            isInWhiteList = false;
            info.inlist = 0;
        } else {
            isInWhiteList = true;
            info.inlist = 1;
        }
        WhiteListDao.setWhiteListEntry(cxt, info);
    }
}
