// Stand-in for the Huawei micro-kernel SDK's IUpdateNotifier (outside code): what the SDK's caller is told
// about a plug-in update.
package com.huawei.deviceCloud.microKernel.manager.update;

import com.huawei.deviceCloud.microKernel.manager.update.info.ComponentInfo;

public interface IUpdateNotifier {
    void thereAreNewVersion(ComponentInfo info, Runnable downloadTask, boolean cached);

    void localIsRecent(ComponentInfo info);

    void startDownload(ComponentInfo info);

    void downloading(ComponentInfo info, long current, long total);

    void downloaded(ComponentInfo info);

    void downloadFailed(ComponentInfo info, boolean cached, int result);
}
