package com.huawei.deviceCloud.microKernel.core.intf;

/**
 * Both methods may throw any Exception, so whoever calls start or stop must handle that.
 */
public interface IPluginActivator {
    /**
     * Called when this plugin is started so the Framework can perform the plugin-specific activities necessary to start the plugin.
     */
    void start(IPluginContext context) throws Exception;

    /**
     * Called when this plugin is stopped so the Framework can perform the plugin-specific activities necessary to stop the plugin.
     */
    void stop(IPluginContext context) throws Exception;
}
