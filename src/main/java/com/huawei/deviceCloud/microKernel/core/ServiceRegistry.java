/*
 * Keeps an in-memory registry of services as a two-level map: service name to a map from
 * ServiceKey to the list of service objects registered under that key. register and unregister
 * change this structure, then flatten the lists of every key for that name into one list. That
 * list is wrapped in a ServiceEvent and delivered synchronously to each registered
 * IServiceListener. getServices returns the same flattened view on demand. No method synchronizes,
 * so callers must serialize access themselves.
 */
package com.huawei.deviceCloud.microKernel.core;

import com.huawei.deviceCloud.microKernel.core.intf.IServiceEvent;
import com.huawei.deviceCloud.microKernel.core.intf.IServiceListener;
import com.huawei.deviceCloud.microKernel.core.model.ServiceEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ServiceRegistry {

    /**
     * Copies every per-key list in serviceMap into one new list. Each key's own list keeps its
     * insertion order, but the order across keys follows HashMap iteration and is not defined. An
     * empty map yields an empty list.
     */
    private static List collectServices(Map serviceMap) {
        List services = new ArrayList();
        Iterator entryIter = serviceMap.entrySet().iterator();
        while (entryIter.hasNext()) {
            Map.Entry entry = (Map.Entry)entryIter.next();
            List pluginServiceList = (List)entry.getValue();
            Iterator pluginServiceIter = pluginServiceList.iterator();
            while (pluginServiceIter.hasNext()) {
                services.add(pluginServiceIter.next());
            }
        }
        
        return services;
    }
    
    private Set listeners = new HashSet();
    /**
     * Service name -> HashMap of ServiceKey -> List of service objects, as built in register.
     */
    private Map services = new HashMap();
    
    /**
     * Listeners run on the caller's thread, after the registry has already been changed. An
     * exception from one listener stops delivery to the remaining listeners and propagates to the
     * register or unregister caller.
     */
    private void notifyListeners(Object serviceName, List serviceList,
            int type) {
        ServiceEvent serviceEvent = new ServiceEvent(type, serviceList,
                serviceName);
        Iterator iter = listeners.iterator();
        while (iter.hasNext()) {
            IServiceListener listener = (IServiceListener) iter.next();
            listener.serviceChanged(serviceEvent);
        }
    }

    /**
     * Returns null only for a name that was never registered. Once every key of a name has been
     * unregistered, the name stays in the map and this returns an empty list.
     */
    final List getServices(Object servicename) {
        if (services.containsKey(servicename)) {
            Map serviceMap = (Map) services.get(servicename);
            return collectServices(serviceMap);
        } else {
            return null;
        }
    }

    /**
     * Remove all listeners of service events.
     */
    public final void removeAllListeners() {
        // Iterate over a copy so that removing does not break the iteration
        Iterator iter = new ArrayList(listeners).iterator();
        while (iter.hasNext()) {
            IServiceListener listener = (IServiceListener) iter.next();
            removeListener(listener);
        }
    }

    /**
     * Unregister the specified service of one plugin.
     * @param serviceKey the key of one service
     * @param serviceName the name of the service
     */
    final void unregister(ServiceKey serviceKey, Object serviceName) {

        if (services.containsKey(serviceName)) {
            Map serviceMap = (Map) services.get(serviceName);
            if (serviceMap.containsKey(serviceKey)) {
                // The inner map may become empty here, but the name entry is kept. The event
                // therefore carries only the services that remain after this key's removal.
                serviceMap.remove(serviceKey);
                List serviceList = collectServices(serviceMap);
                notifyListeners(serviceName, serviceList,IServiceEvent.UNREGISTERING);
            }

            services.put(serviceName, serviceMap);
        }
    }

    /**
     * Register the specified service of one plugin.
     * @param serviceKey the key of one service
     * @param serviceName the name of the service
     * @param service the content of the service
     */
    final void register(ServiceKey serviceKey, Object serviceName, Object service) {
        List serviceList = null;
        // Example: register(k1, "log", a), then register(k1, "log", b), then register(k2, "log",
        // c) gives {"log": {k1: [a, b], k2: [c]}}, and the last event lists a, b and c.
        // Registering the same object twice stores it twice.
        Map serviceMap = (Map)services.get(serviceName);
        if (serviceMap == null) {

            serviceList = new ArrayList();
            serviceList.add(service);

            serviceMap = new HashMap();
            serviceMap.put(serviceKey, serviceList);
        } else {
            serviceList = (List)serviceMap.get(serviceKey);
            if (serviceList != null) {
                serviceList.add(service);
            } else {

                serviceList = new ArrayList();
                serviceList.add(service);
                serviceMap.put(serviceKey, serviceList);
            }
        }

        services.put(serviceName, serviceMap);
        serviceList = collectServices(serviceMap);
        notifyListeners(serviceName, serviceList, IServiceEvent.REGISTERED);
    }
    
    final void addListener(IServiceListener listener) {
        // listeners is a HashSet, so duplicates are judged by the listener's equals and hashCode.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
    
    final Set getServiceKeys() {
        // Returns the live key set of the outer map, which holds service names, not ServiceKeys.
        // Removing through this set removes the name from the registry.
        return services.keySet();
    }
    
    final void removeListener(IServiceListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }
}
