package com.huawei.deviceCloud.microKernel.core.intf;

/**
 * Type codes are plain ints and do not follow lifecycle order: ERROR is 2, PLUGIN_STARTED is 3.
 */
public interface IFrameworkEvent {
    /** Notify plugin is started */
    public static int PLUGIN_STARTED = 3;
    /** Notify that all plugins are started */
    public static int ALL_Plugin_STARTED = 1;

    /** Notify that there are some errors */
    public static int ERROR = 2;

    /**
     * Get the name of the plugin.
     * @return the plugin name that raises this event
     */
    String getPluginName();

    /**
     * Get the type of the event.
     * @return the type of the event
     */
    int getType();
}
