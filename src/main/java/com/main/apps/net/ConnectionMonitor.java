package com.main.apps.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.main.apps.download.DownloadService;

import java.util.ArrayList;
import java.util.List;

/**
 * 网络变化的接收器（App 注册 CONNECTIVITY_ACTION），转告各监听者和下载服务
 */
public class ConnectionMonitor extends BroadcastReceiver {

    private static final List<ConnectionListener> sListeners = new ArrayList<ConnectionListener>();

    public static void registerConnectionMonitor(ConnectionListener listener) {
        synchronized (sListeners) {
            if (!sListeners.contains(listener)) {
                sListeners.add(listener);
            }
        }
    }

    public static void unregisterConnectionMonitor(ConnectionListener listener) {
        synchronized (sListeners) {
            sListeners.remove(listener);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int state = NetworkStatus.getInstance().getNetWorkState();
        ArrayList<ConnectionListener> listeners;
        synchronized (sListeners) {
            listeners = new ArrayList<ConnectionListener>(sListeners);
        }
        for (ConnectionListener listener : listeners) {
            listener.connectionStateChanged(state);
        }
        DownloadService.actionDownloadService(context, DownloadService.ACTION_CONNECTIVITY);
    }
}
