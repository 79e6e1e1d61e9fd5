package com.daldato.optimizer.engine.bootmgr;

import android.content.Context;
import android.graphics.drawable.Drawable;

import garvorio.BootWhiteList;
import garvorio.BootWorker;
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

        BootWorker bootWorkingThread = new BootWorker(cxt, null);
        bootWorkingThread.changeItem(this, null);
    }

    /**
     * 更改是否在白名单中
     */
    public void changeLock(Context cxt) {
        ModuleRegistry mr = ModuleRegistry.getInstance(cxt);

        if (mr.isAllowed(ModuleRegistry.ModuleId.MODULE_ID_BOOT_MGR)) {
            StatsReporter.getInstance(cxt).reportEvent("ye_boot", "bt_ocl", 1);
        }

        BootWhiteList.Entry info = new BootWhiteList.Entry();
        info.pkgName = pkgName;
        if (isInWhiteList) {
            isInWhiteList = false;
            info.whiteListState = 0;
        } else {
            isInWhiteList = true;
            info.whiteListState = 1;
        }
        BootWhiteList.update(cxt, info);
    }
}
