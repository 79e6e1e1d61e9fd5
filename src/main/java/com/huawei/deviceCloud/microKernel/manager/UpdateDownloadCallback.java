/*
 * Receives downloader callbacks for one component update and relays them to the IUpdateNotifier.
 * On success it deletes the pending JSON file and any .dex and .jar files in the plugin's
 * directory. It then saves the new ComponentInfo in the update store and removes the package's
 * JSON info file before reporting downloaded. Failures and progress are only forwarded.
 */
package com.huawei.deviceCloud.microKernel.manager;

import com.huawei.deviceCloud.microKernel.manager.update.DownloadListener;
import com.huawei.deviceCloud.microKernel.manager.update.IUpdateNotifier;
import com.huawei.deviceCloud.microKernel.manager.update.info.ComponentInfo;
import com.huawei.deviceCloud.microKernel.manager.update.info.DownloadProgress;
import com.huawei.deviceCloud.microKernel.util.FileUtil;

import java.io.File;

final class UpdateDownloadCallback implements DownloadListener {
    final PluginManager manager;
    final IUpdateNotifier notifier;
    
    final ComponentInfo info;
    final File file;
    
    UpdateDownloadCallback(PluginManager manager,
            IUpdateNotifier notifier,
            ComponentInfo info,
            File file) {
        this.manager = manager;
        this.notifier = notifier;
        
        this.info = info;
        this.file = file;
        
    }
    
    @Override
    public final void onDownloadSuccess() {
        //delete json file
        if(file.delete()) {
            PluginManager.logger.d("Susccess to delete file ", file.getAbsolutePath());
        } else {
            PluginManager.logger.w("Fail to delete file ", file.getAbsolutePath());
        }
        
        //clear the dex file
        //such as name.jar.dex or name.dex
        String path = manager.pluginDir + info.getFilePath()
                .substring(0, info.getFilePath().lastIndexOf("/"));
        File fileDir = new File(path);
        File[] files = fileDir.listFiles();
        String name;
        String ext;
        if(null != files && 0 < files.length) {
            for(File justTemp : files) {
                name = justTemp.getName();
                // Takes the text after the last dot, so "com.a.jar.dex" gives "dex". A name with
                // no dot gives the whole name.
                ext = name.substring(name.lastIndexOf(".") + 1);
                if ("dex".equalsIgnoreCase(ext)
                        || "jar".equalsIgnoreCase(ext)
                        ) {
                    if(justTemp.delete()) {
                        PluginManager.logger.d("Success to delete dex file "
                                , name);
                    } else {
                        PluginManager.logger.w("Fail to delete dex file ",
                                name);
                    }
                }
            }
        }
        
        //save new componentInfo
        manager.updateStore.savePluginInfo(info);
        //clean old json file
        new File(manager.updateStore.getInfoDir()
                + info.getPackageName()
                + ".json").delete();
        
        //notify downloaded
        notifier.downloaded(info);
    }
    
    @Override
    public final void onDownloadFailed(int result) {
        //notify download failed
        boolean cached = FileUtil.checkFileExist(manager.pluginDir
                + info.getFilePath());
        notifier.downloadFailed(info, cached, result);
    }
    
    @Override
    public final void onDownloading(DownloadProgress progress) {
        //notify downloading
        notifier.downloading(info, progress.current, progress.total);
    }
    
}
