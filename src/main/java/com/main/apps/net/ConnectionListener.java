/*
 * Callback for network connection changes. The CONN_ constants give integer codes for no
 * connection, unknown, Wi-Fi, and 2G to 4G mobile networks.
 */
package com.main.apps.net;

public interface ConnectionListener {

	public static final int CONN_NONE = -1;
	public static final int CONN_UNKNOWN = 0;
	public static final int CONN_WIFI = 1;
	public static final int CONN_2G = 2;
	public static final int CONN_3G = 3;
	public static final int CONN_4G = 4;

	/**
	 * 网络状态变化
	 * 
	 * @param networkType
	 *            网络类型变化
	 * */
	public void connectionStateChanged(int networkType);
}
