package com.huawei.deviceCloud.microKernel.core.model;

import com.huawei.deviceCloud.microKernel.core.intf.IServiceEvent;

import java.util.List;

/**
 * Event generated when services are registered or unregistered.
 */
public final class ServiceEvent implements IServiceEvent {
    /**
     * Name of the services to be registered/unregistered.
     */
    private Object serviceName;
    
    /**
     * Services to be registered/unregistered.
     */
    private List services = null;
    
    /**
     * The type of action we are doing.
     * registered or unregistered.
     */
    private int type;
    
    /**
     * The list is stored as passed, not copied. ServiceRegistry builds a fresh list for each
     * event, so later registrations do not change an event already sent.
     */
    public ServiceEvent(int type, List services, Object serviceName) {
        this.services = services;
        this.type = type;
        this.serviceName = serviceName;
    }

    @Override
    public final Object getServiceName() {
        return serviceName;
    }

    @Override
    public final List getServices() {
        return services;
    }

    @Override
    public final int getType() {
        return type;
    }
 
}
