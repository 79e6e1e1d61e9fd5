package garvorio;

import android.content.Context;
import android.content.Intent;

/**
 * 记录网络连接状态；网络恢复时补发未完成的上报。
 */
public class NetworkStateManager {
    private static final boolean DEBUG = EngineConfig.debugEnabled;

    private static NetworkStateManager instance;

    private final Context context;
    private boolean connected;

    private NetworkStateManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized NetworkStateManager getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkStateManager(context);
        }
        return instance;
    }

    public void init() {
        connected = NetworkUtils.isNetworkAvailable(context);
    }

    public boolean isConnected() {
        return connected;
    }

    public void onNetworkChanged(Context context, Intent intent) {
        boolean wasConnected = connected;
        connected = NetworkUtils.isNetworkAvailable(context);
        if (DEBUG) {
            YhdsLog.debug("NetworkStateManager", "network connected: " + connected);
        }
        if (connected && !wasConnected) {
            AntiSpamReporter.report(context.getApplicationContext(), null, null);
        }
    }
}
