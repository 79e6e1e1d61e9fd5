package com.huawei.deviceCloud.microKernel.core.intf;

import android.content.Context;

import com.huawei.deviceCloud.microKernel.core.MicroKernelFramework;
import com.huawei.deviceCloud.microKernel.core.Plugin;

import java.lang.reflect.Method;
import java.util.List;

/**
 * A plugin's context for plugin-specific operations.
 */
public interface IPluginContext {
    /**
     * Get the context of the Android application.
     */
    Context getAppContext();
    
    /**
     * Add a listener for framework events.
     * @param listener the listener object
     */
    void addFrameworkListener(IFrameworkListener listener);
 
    /**
     * Remove a specified listener for framework events.
     * @param listener the listener object
     */
    void removeFrameworkListener(IFrameworkListener listener);
    
   /**
    * Add a listener for service events.
    * @param listener the listener object
    */
    void addServiceListener(IServiceListener listener);
    
    /**
     * Remove a specified listener for service events.
     * @param listener the listener object
     */
    void removeServiceListener(IServiceListener listener);
    
    /**
     * Remove all listeners for service events.
     */
    void removeAllServiceListener();
    
    /**
     * Get all the plugins in the framework.
     * @return the array of already installed plugins
     */
    Plugin[] getPlugins();
    
    /**
     * Look up one plugin by the package name given. This differs from getPlugin() below, which
     * finds the plugin of the calling code. Callers should be ready for a name that matches no
     * installed plugin.
     */
    Plugin getPlugin(String packageName);
    
    /**
     * Get the belonging plugin in which the executing codes stay, if any.
     */
    Plugin getPlugin();
    
    /**
     * Install one plugin.
     * @param plugin the plugin to be installed
     * @return the installed plugin
     */
    Plugin installPlugin(Plugin plugin);
    
    /**
     * Get the framework.
     * @return the framework
     */
    MicroKernelFramework getFramework();
    
    /**
     * Register the specified service with the specified service name.
     * @param serviceName the name of the service to be registered
     * @param service the service to be registered
     */
    void registerService(Object serviceName, Object service);
    
    /**
     * Get the service with the specified servicename.
     * @param servicename the name of the service to get
     * @return the required services
     */
    List getService(Object servicename);
    
    /**
     * Unregister all the previously registered services of this plugin.
     * Check the source code of this method for details of which services will be unregistered.
     */
    void unRegisterAllService();
    
    /**
     * Unregister the specified service of this plugin.
     * @param serviceName the name of the service to be unregistered
     */
    void unRegisterService(Object serviceName);
    
    /**
     * Get a method of the specified class and name.
     * @param clazz the class that the method belongs to
     * @param methodName the name of the method
     * @param parameterTypes the parameter types of the method
     * @return the method
     */
    Method getMethod(Object clazz, String methodName, Class... parameterTypes);
    
    /**
     * Call a method of the specified class.
     * @param clazz the class that the method belongs to
     * @param methodName the name of the method
     * @param param the parameters of the method
     * @return the result of the method call
     */
    Object callMethod(Object clazz, String methodName, Object... param);
}
