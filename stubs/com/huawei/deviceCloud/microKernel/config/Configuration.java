// Stand-in for the Huawei micro-kernel SDK's Configuration (outside code): time between plug-in update checks.
package com.huawei.deviceCloud.microKernel.config;

public class Configuration {
    public static long getCheckInterval() {
        return 24L * 60 * 60 * 1000;
    }
}
