package com.huawei.deviceCloud.microKernel.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.huawei.deviceCloud.microKernel.core.intf.IServiceEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceRegistryTest {
    @Test
    public void registerLookUpAndUnregisterNotifyListeners() {
        ServiceRegistry registry = new ServiceRegistry();
        List<String> events = new ArrayList<String>();
        registry.addListener(e -> events.add(e.getType() + " " + e.getServiceName() + " " + new TreeSet<Object>(e.getServices())));
        ServiceKey pluginA = new ServiceKey();
        ServiceKey pluginB = new ServiceKey();

        registry.register(pluginA, "PushService", "a");
        registry.register(pluginB, "PushService", "b");
        assertEquals(2, registry.getServices("PushService").size());
        assertNull(registry.getServices("Other"));

        registry.unregister(pluginA, "PushService");
        assertEquals(Arrays.asList("b"), registry.getServices("PushService"));
        assertEquals(Arrays.asList(IServiceEvent.REGISTERED + " PushService [a]",
                IServiceEvent.REGISTERED + " PushService [a, b]",
                IServiceEvent.UNREGISTERING + " PushService [b]"), events);
    }
}
