package com.huawei.deviceCloud.microKernel.core.intf;

/**
 * Interface for framework event listener.
 */
public interface IFrameworkListener {
    /**
     * Notify one event.
     * @param event the event
     */
    void frameworkEvent(IFrameworkEvent event);
}
