/*
 * Immutable event carrying an IFrameworkEvent type code and the name of the plugin that raised it.
 * The -1 default is always overwritten by the constructor.
 */
package com.huawei.deviceCloud.microKernel.core.model;

import com.huawei.deviceCloud.microKernel.core.intf.IFrameworkEvent;

public final class FrameworkEvent implements IFrameworkEvent {
    
    private int type = -1;
    
    private String pluginName;
    
    public FrameworkEvent(int type, String pluginName) {
        this.type = type;
        this.pluginName = pluginName;
    }

    @Override
    public final String getPluginName() {
        return pluginName;
    }

    @Override
    public final int getType() {
        return type;
    }
}
