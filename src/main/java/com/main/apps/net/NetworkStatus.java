package com.main.apps.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.main.apps.App;

public class NetworkStatus {

    private static NetworkStatus mInstance;

    private final ConnectivityManager mConnectivityManager;

    public static synchronized NetworkStatus getInstance() {
        if (mInstance == null) {
            mInstance = new NetworkStatus(App.getInstance().getApplicationContext());
        }
        return mInstance;
    }

    public NetworkStatus(Context context) {
        mConnectivityManager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean isConnected() {
        NetworkInfo network = mConnectivityManager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public boolean isWiFiConnected() {
        return isConnected(ConnectivityManager.TYPE_WIFI);
    }

    public boolean isMobileConnected() {
        return isConnected(ConnectivityManager.TYPE_MOBILE);
    }

    private boolean isConnected(int type) {
        NetworkInfo network = mConnectivityManager.getActiveNetworkInfo();
        return network != null && network.isConnected() && network.getType() == type;
    }

    /**
     * 当前网络类型，取值见 ConnectionListener.CONN_*
     */
    public int getNetWorkState() {
        NetworkInfo network = mConnectivityManager.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return ConnectionListener.CONN_NONE;
        }
        if (network.getType() == ConnectivityManager.TYPE_WIFI) {
            return ConnectionListener.CONN_WIFI;
        }
        if (network.getType() != ConnectivityManager.TYPE_MOBILE) {
            return ConnectionListener.CONN_UNKNOWN;
        }
        switch (network.getSubtype()) {
        case TelephonyManager.NETWORK_TYPE_GPRS:
        case TelephonyManager.NETWORK_TYPE_EDGE:
        case TelephonyManager.NETWORK_TYPE_CDMA:
        case TelephonyManager.NETWORK_TYPE_1xRTT:
        case TelephonyManager.NETWORK_TYPE_IDEN:
            return ConnectionListener.CONN_2G;
        case TelephonyManager.NETWORK_TYPE_LTE:
        case TelephonyManager.NETWORK_TYPE_NR:
            return ConnectionListener.CONN_4G;
        case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            return ConnectionListener.CONN_UNKNOWN;
        default:
            return ConnectionListener.CONN_3G;
        }
    }
}
