// Stand-in for the Huawei micro-kernel SDK's Downloader (outside code): Huawei's plug-in update server can't be
// had, so every download fails at once.
package com.huawei.deviceCloud.microKernel.manager.update;

import android.content.Context;

public class Downloader {
    private static final Downloader INSTANCE = new Downloader();

    public static Downloader getInstance(Context context) {
        return INSTANCE;
    }

    public void download(String url, String filePath, DownloadListener listener) {
        listener.onDownloadFailed(-1);
    }

    public void cancel() {
    }
}
