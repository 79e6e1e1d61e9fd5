// Stand-in for the Huawei micro-kernel SDK's ServiceKey (outside code): identifies the plug-in context that
// registered a service in ServiceRegistry.
package com.huawei.deviceCloud.microKernel.core;

final class ServiceKey {
}
