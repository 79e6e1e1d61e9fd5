// Stand-in for the Huawei micro-kernel SDK's Plugin (outside code): only the plug-in's paths; this stand-in
// loads no plug-in code.
package com.huawei.deviceCloud.microKernel.core;

import com.huawei.deviceCloud.microKernel.core.model.PluginPath;

public class Plugin {
    final PluginPath path;

    public Plugin(MicroKernelFramework framework, PluginPath path) {
        this.path = path;
    }
}
