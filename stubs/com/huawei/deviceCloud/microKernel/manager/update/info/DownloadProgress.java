// Stand-in for the Huawei micro-kernel SDK's DownloadProgress (outside code).
package com.huawei.deviceCloud.microKernel.manager.update.info;

public class DownloadProgress {
    public long current;
    public long total;
}
