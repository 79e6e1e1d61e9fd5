package com.huawei.deviceCloud.microKernel.core.intf;

import java.util.List;

/**
 * In ServiceRegistry, getServices holds every service still registered under the name after the
 * change. So for UNREGISTERING the list no longer contains the removed service.
 */
public interface IServiceEvent {
    /** Notify that some services are registered */
    public static int REGISTERED = 1;

    /** Notify that some services are to be unregistered */
    public static int UNREGISTERING = 2;

    /**
     * Get the name of the services which include all of the services in the framework for the specified name.
     * @return the serviceName
     */
    Object getServiceName();

    /**
     * Get all the services whose name are the same.
     * @return the service list
     */
    List getServices();

    /**
     * Get the type of the event.
     * @return the type of the event
     */
    int getType();
}
