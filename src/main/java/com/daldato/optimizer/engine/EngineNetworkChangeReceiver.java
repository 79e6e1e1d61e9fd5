/*
 * Passes each network change broadcast on to NetworkStateManager, logging it first when debug
 * logging was on at class load.
 */
package com.daldato.optimizer.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import garvorio.EngineConfig;
import garvorio.NetworkStateManager;
import garvorio.YhdsLog;

/**
 * 网络连接发生变化时的receiver。
 * 
 */
public class EngineNetworkChangeReceiver extends BroadcastReceiver {

    /**
     * 调试日志开关
     */
    private static final boolean debugLogs = EngineConfig.debugEnabled;

    @Override
    public void onReceive(Context context, Intent intent) {
        // debugLogs is fixed when the class loads, so later changes to EngineConfig.debugEnabled
        // do not reach here.
        if (debugLogs) {
            YhdsLog.debug("NetworkChangeReceiver", "intent received: " + intent);
        }
        NetworkStateManager.getInstance(context).onNetworkChanged(context, intent);
    }
}
