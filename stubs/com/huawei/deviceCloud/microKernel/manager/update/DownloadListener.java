// Stand-in for the Huawei micro-kernel SDK's DownloadListener (outside code).
package com.huawei.deviceCloud.microKernel.manager.update;

import com.huawei.deviceCloud.microKernel.manager.update.info.DownloadProgress;

public interface DownloadListener {
    void onDownloadSuccess();

    void onDownloadFailed(int result);

    void onDownloading(DownloadProgress progress);
}
