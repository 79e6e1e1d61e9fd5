/*
 * Framework listener that acts only on ERROR events, forwarding them to
 * PluginManager.onFrameworkError. Every other type, such as PLUGIN_STARTED, is ignored.
 */
package com.huawei.deviceCloud.microKernel.manager;

import com.huawei.deviceCloud.microKernel.core.intf.IFrameworkEvent;
import com.huawei.deviceCloud.microKernel.core.intf.IFrameworkListener;

final class FrameworkErrorListener implements IFrameworkListener {
    final PluginManager manager;
    
    FrameworkErrorListener(PluginManager manager) {
        this.manager = manager;
    }

    @Override
    public final void frameworkEvent(IFrameworkEvent event) {
        if (event.getType() == IFrameworkEvent.ERROR) {
            manager.onFrameworkError();
        }
    }

}
