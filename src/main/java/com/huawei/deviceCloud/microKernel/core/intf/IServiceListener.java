package com.huawei.deviceCloud.microKernel.core.intf;

/**
 * Interface for service event listeners.
 */
public interface IServiceListener {

    /**
     * Notify all of a service's services that are already changed.
     * @param serviceEvent the {@link IServiceEvent} object that contains all the services which have a same services id
     */
    void serviceChanged(IServiceEvent serviceEvent);
}
