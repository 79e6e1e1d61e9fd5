// Stand-in for the Huawei micro-kernel SDK's PluginException (outside code).
package com.huawei.deviceCloud.microKernel;

public class PluginException extends Exception {
    public PluginException(String message) {
        super(message);
    }

    public PluginException(String message, int errorCode, Throwable cause) {
        super(message + " (code " + errorCode + ")", cause);
    }
}
