// Stand-in for the Huawei micro-kernel SDK's MicroKernelFramework (outside code): the plug-in host. It runs the
// tree's PluginManager and ServiceRegistry but loads no plug-in code (Huawei's plug-ins and their dex loading
// can't be had), so no plug-in is ever installed and installing one reports a framework error.
package com.huawei.deviceCloud.microKernel.core;

import android.content.Context;
import android.util.Log;

import com.huawei.deviceCloud.microKernel.PluginException;
import com.huawei.deviceCloud.microKernel.core.intf.IFrameworkListener;
import com.huawei.deviceCloud.microKernel.core.intf.IFrameworkEvent;
import com.huawei.deviceCloud.microKernel.core.intf.IPluginContext;
import com.huawei.deviceCloud.microKernel.core.intf.IServiceListener;
import com.huawei.deviceCloud.microKernel.core.model.FrameworkEvent;
import com.huawei.deviceCloud.microKernel.manager.PluginManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public final class MicroKernelFramework {
    private static MicroKernelFramework instance;
    private final Context context;
    private final ServiceRegistry registry = new ServiceRegistry();
    private final List<IFrameworkListener> frameworkListeners = new ArrayList<IFrameworkListener>();
    private final IPluginContext pluginContext = new FrameworkContext();
    private PluginManager manager;

    private MicroKernelFramework(Context context) {
        this.context = context;
    }

    public static synchronized MicroKernelFramework getInstance(Context context) {
        if (instance == null) {
            instance = new MicroKernelFramework(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void start() {
        if (manager == null) {
            manager = PluginManager.getInstance(context, this);
            try {
                manager.init();
            } catch (PluginException e) {
                Log.e("MicroKernel", "plug-in manager init failed", e);
            }
        }
    }

    public Plugin getPlugin(String name) {
        return null;
    }

    public void loadPlugin(String name) {
        manager.loadPlugin(name);
    }

    public IPluginContext getPluginContext() {
        return pluginContext;
    }

    public Plugin installPlugin(Plugin plugin) throws PluginException {
        for (IFrameworkListener listener : new ArrayList<IFrameworkListener>(frameworkListeners)) {
            listener.frameworkEvent(new FrameworkEvent(IFrameworkEvent.ERROR, plugin.path.getJarPath()));
        }
        throw new PluginException("this stand-in loads no plug-in code: " + plugin.path.getJarPath());
    }

    public void startPlugin(Plugin plugin) throws PluginException {
        throw new PluginException("this stand-in loads no plug-in code: " + plugin.path.getJarPath());
    }

    /** The one plug-in context: services registered through it go to the tree's ServiceRegistry. */
    private final class FrameworkContext implements IPluginContext {
        private final ServiceKey key = new ServiceKey();

        public Context getAppContext() {
            return context;
        }

        public void addFrameworkListener(IFrameworkListener listener) {
            frameworkListeners.add(listener);
        }

        public void removeFrameworkListener(IFrameworkListener listener) {
            frameworkListeners.remove(listener);
        }

        public void addServiceListener(IServiceListener listener) {
            registry.addListener(listener);
        }

        public void removeServiceListener(IServiceListener listener) {
            registry.removeListener(listener);
        }

        public void removeAllServiceListener() {
            registry.removeAllListeners();
        }

        public Plugin[] getPlugins() {
            return new Plugin[0];
        }

        public Plugin getPlugin(String packageName) {
            return MicroKernelFramework.this.getPlugin(packageName);
        }

        public Plugin getPlugin() {
            return null;
        }

        public Plugin installPlugin(Plugin plugin) {
            try {
                return MicroKernelFramework.this.installPlugin(plugin);
            } catch (PluginException e) {
                Log.e("MicroKernel", e.getMessage());
                return null;
            }
        }

        public MicroKernelFramework getFramework() {
            return MicroKernelFramework.this;
        }

        public void registerService(Object serviceName, Object service) {
            registry.register(key, serviceName, service);
        }

        public List getService(Object serviceName) {
            return registry.getServices(serviceName);
        }

        public void unRegisterAllService() {
            for (Object name : new ArrayList<Object>(registry.getServiceKeys())) {
                registry.unregister(key, name);
            }
        }

        public void unRegisterService(Object serviceName) {
            registry.unregister(key, serviceName);
        }

        public Method getMethod(Object clazz, String methodName, Class... parameterTypes) {
            throw new UnsupportedOperationException("no plug-in code in this stand-in");
        }

        public Object callMethod(Object clazz, String methodName, Object... param) {
            throw new UnsupportedOperationException("no plug-in code in this stand-in");
        }
    }
}
