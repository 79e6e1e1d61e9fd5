/*
 * Runnable that starts one plugin download. It first tells the notifier the download is starting,
 * then asks the manager's shared downloader to fetch the component's download URL + package name +
 * ".plugin". The file is saved at pluginDir + the component's file path. Progress and the outcome
 * reach the notifier through an UpdateDownloadCallback.
 */
package com.huawei.deviceCloud.microKernel.manager;

import android.content.Context;

import com.huawei.deviceCloud.microKernel.manager.update.IUpdateNotifier;
import com.huawei.deviceCloud.microKernel.manager.update.info.ComponentInfo;

import java.io.File;

final class DownloadTask2 implements Runnable {
    
    final PluginManager manager;
    final Context context;
    final ComponentInfo info;
    final File file;
    final IUpdateNotifier notifier;
    
    DownloadTask2(PluginManager manager, Context context,
            ComponentInfo info, File file,
            IUpdateNotifier notifier) {
        this.manager = manager;
        this.context = context;
        this.info = info;
        this.file = file;
        this.notifier = notifier;
    }
    
    @Override
    public final void run() {
        UpdateDownloadCallback callback =
            new UpdateDownloadCallback(manager, notifier, info, file);
        notifier.startDownload(info);
        
        manager.downloader.download(info
                .getDownloadURL() + info.getPackageName()
                + ".plugin", manager.pluginDir
                + info.getFilePath(), callback);
    }
}
