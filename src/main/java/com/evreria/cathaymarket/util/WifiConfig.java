package com.evreria.cathaymarket.util;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.evreria.cathaymarket.pcserver.MktServer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Looks for a visible network whose SSID contains MATCH and connects to it. startConnectWifi runs
 * this on a new thread.
 */
public final class WifiConfig implements Runnable {
	private final WifiManager mWifiManager;
	// 当前连接的wifi连接信息类
	private final WifiInfo mWifiInfo;

	// 扫描出的网络连接列表
	private List<ScanResult> scans;
	private int networkId = -1;
	private static final int TIME_CHA = 7000;
	private static final String MATCH = "华夏";
	// 网络连接列表
	private List<WifiConfiguration> mWifiConfiguration;

	public WifiConfig(Context context) {
		mWifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		// Captured once at construction, so openWifi reads this snapshot, not the live connection.
		// Each getInstance call creates a new object with a new snapshot.
		mWifiInfo = mWifiManager.getConnectionInfo();
	}

	public static WifiConfig getInstance(Context mContext) {
		return new WifiConfig(mContext);
	}

	public int checkState() {
		return mWifiManager.getWifiState();
	}

	public void closeWifi() {
		// 关wifi
		if (mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(false);
		}
	}

	// 连接到指定的ssid
	private void connectionAssignWifi() {
		startScan();
		long a = System.currentTimeMillis();
		// Polls until a matching SSID appears or 7000 ms pass. After a timeout no result matches,
		// networkId stays -1 and nothing is connected.
		while (!hasMatch() && (System.currentTimeMillis() - a <= TIME_CHA)) {
			readResults();
		}
		// This local shadows the field, which createWifiInfo sets.
		int networkId = -1;
		Iterator<ScanResult> it = scans.iterator();
		while (it.hasNext()) {
			ScanResult result = it.next();
			if (result.SSID.contains(MATCH)) {
				WifiConfiguration config = createWifiInfo(result.SSID);
				if (config != null) {
					networkId = config.networkId;
				} else {
					// For a newly added config, createWifiInfo returns null and leaves the id from
					// addNetwork in the field.
					networkId = this.networkId;
				}
				break;
			}
		}

		if (networkId != -1) {
			mWifiManager.enableNetwork(networkId, true);// 启用这个网络并禁用其他网络
			mWifiManager.reconnect();
		}
	}

	public WifiConfiguration createWifiInfo(String SSID) {
		WifiConfiguration config = isExsits(SSID);
		if (config == null) {
			WifiConfiguration wificonf = new WifiConfiguration();
			wificonf.allowedAuthAlgorithms.clear();
			wificonf.allowedGroupCiphers.clear();
			wificonf.allowedKeyManagement.clear();
			wificonf.allowedPairwiseCiphers.clear();
			wificonf.allowedProtocols.clear();
			// The framework expects a plain-text SSID wrapped in double quotes.
			wificonf.SSID = "\"" + SSID + "\"";
			wificonf.wepKeys[0] = "\"" + "\"";
			// 下面的是最关键的要设置为开放系统认证。
			wificonf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			wificonf.wepTxKeyIndex = 0;
			// addNetwork returns -1 on failure, and then connectionAssignWifi skips the connect.
			networkId = mWifiManager.addNetwork(wificonf);// 加入连接到配置文件中
			// Returns null so that the caller takes the new id from this.networkId.
			return null;
		} else {
			return config;
		}
	}

	public WifiInfo getmWifiInfo() {
		return mWifiInfo;
	}

	// 判断指定ssid的wifi是否搞存在
	private WifiConfiguration isExsits(String ssid) {
		// mWifiConfiguration is set only by readResults, so startScan must run before this.
		Iterator<WifiConfiguration> iterator = mWifiConfiguration.iterator();
		while (iterator.hasNext()) {
			WifiConfiguration wifcon = iterator.next();
			// 已保存的配置中SSID带引号
			if (wifcon.SSID.equals("\"" + ssid + "\"")) {
				return wifcon;
			}
		}
		return null;
	}

	// 判认是否要 开wifi
	// 0:已连上系统的ssid,1:wifi已开但需连接,-1:wifi未开
	public int openWifi() {
		int type = -1;
		if (mWifiManager.isWifiEnabled()) {// 如果wifi打开
			// 是否连上系统的ssid
			if (mWifiInfo.getSSID().contains(MATCH)) {
				type = 0;
			} else {
				type = 1;
			}
		} else {
			type = -1;
		}
		return type;
	}

	@Override
	public void run() {

		int type = openWifi();
		if (type == 1) {
			connectionAssignWifi();
		} else if (type == -1&&MktServer.getInstance().isUSBAlive) {
			mWifiManager.setWifiEnabled(true);

			long a = System.currentTimeMillis();
			// Waits for any Wi-Fi connection before scanning. Together with connectionAssignWifi's
			// own wait, run can block about 14 s.
			while (!NetworkStatus.getInstance().isWiFiConnected()
					&& (System.currentTimeMillis() - a <= TIME_CHA)) {

			}
			connectionAssignWifi();
		}
	}

	public void startConnectWifi() {
		Thread connect = new Thread(this);
		connect.start();
	}

	public void startScan() {
		mWifiManager.startScan();
		readResults();
	}

	private void readResults() {
		// 得到扫描结果
		scans = mWifiManager.getScanResults();
		// Null results from the framework become empty lists, so the loops over them never see
		// null.
		if (scans == null) {
			scans = new ArrayList<ScanResult>();
		}
		// 得到配置好的网络连接
		mWifiConfiguration = mWifiManager.getConfiguredNetworks();
		if (mWifiConfiguration == null) {
			mWifiConfiguration = new ArrayList<WifiConfiguration>();
		}
	}

	private boolean hasMatch() {
		for (ScanResult result : scans) {
			if (result.SSID != null && result.SSID.contains(MATCH)) {
				return true;
			}
		}
		return false;
	}

}
