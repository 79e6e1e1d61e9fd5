package com.evreria.cathaymarket.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.ServiceState;

import com.evreria.cathaymarket.MktApp;
import com.evreria.cathaymarket.service.online.MktHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.http.Header;

/**
 * Checks and switches between Wi-Fi and mobile data. The switching methods block the calling
 * thread while polling, for up to TIME_CHA milliseconds per wait.
 */
public class NetworkStatus {

	private static NetworkStatus mInstance;

	public static NetworkStatus getInstance() {
		if (mInstance == null) {
			Context context = MktApp.instance().getApplicationContext();
			mInstance = new NetworkStatus(context);
		}
		return mInstance;
	}

	private final Context mcontext;

	private final ConnectivityManager connectivityManager;

	/**
	 * Upper bound in milliseconds for each polling wait. A switch has two waits, so it can block
	 * about 14 s in all.
	 */
	private static final int TIME_CHA = 7000;

	public NetworkStatus(Context context) {
		this.mcontext = context.getApplicationContext();
		this.connectivityManager = (ConnectivityManager) this.mcontext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	// 关闭WiFi，打开移动数据，并等待移动网络连上（最多TIME_CHA毫秒）
	public void connected3GCloseWifi() {

		// Only waits when Wi-Fi was connected. The loop ends when the disconnect is seen or 7000
		// ms pass, and nothing records which one ended it.
		if (isWiFiConnected()) {
			WifiManager wifiManager = (WifiManager) mcontext
					.getSystemService(Context.WIFI_SERVICE);
			wifiManager.setWifiEnabled(false);

			long w = System.currentTimeMillis();
			while (isWiFiConnected()
					&& (System.currentTimeMillis() - w <= TIME_CHA)) {

			}
		}

		// Mobile data is requested even if Wi-Fi never dropped within the limit. Returns with no
		// result, whether or not mobile came up.
		toggleMobileData(true);
		long l = System.currentTimeMillis();
		while (!isMobileConnected()
				&& (System.currentTimeMillis() - l <= TIME_CHA)) {

		}

	}

	/**
	 * Mirror of connected3GCloseWifi: drops mobile data, then enables Wi-Fi and waits up to
	 * TIME_CHA ms for it to connect. The caller gets no success indication.
	 */
	public void connectedWifiClose3G() {

		if (isMobileConnected()) {
			toggleMobileData(false);

			long m = System.currentTimeMillis();
			while (isMobileConnected()
					&& (System.currentTimeMillis() - m <= TIME_CHA)) {
			}
		}

		Context context = mcontext;
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		wifiManager.setWifiEnabled(true);

		long l = System.currentTimeMillis();
		while (!isWiFiConnected()
				&& (System.currentTimeMillis() - l <= TIME_CHA)) {

		}
	}

	/**
	 * No active network (null) gives false.
	 */
	public boolean isConnected() {
		NetworkInfo network = connectivityManager.getActiveNetworkInfo();
		return network != null && network.isConnected()
				&& network.isAvailable();
	}

	public boolean isMobileConnected() {
		NetworkInfo mobile = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED;
	}

	public boolean isRadioOff() {
		return new ServiceState().getState() == ServiceState.STATE_POWER_OFF;
	}

	public boolean isWiFiConnected() {
		NetworkInfo wifi = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		return wifi != null && NetworkInfo.State.CONNECTED == wifi.getState();
	}

	// 网络中断重新连接自己动网络连接
	private final TextHttpResponseHandler mHandler = new TextHttpResponseHandler() {

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseBody, Throwable error) {
			PreferenceSetting.instance().setIsConnectNetworkState(
					MktApp.instance(), false);
		}

		@Override
		public void onSuccess(int statusCode, String content) {
			// Only the exact body "true" marks the network as reachable. Any other text, such as
			// "True" or "true\n", stores false.
			if (content.equals("true")) {
				PreferenceSetting.instance().setIsConnectNetworkState(
						MktApp.instance(), true);
			} else {
				PreferenceSetting.instance().setIsConnectNetworkState(
						MktApp.instance(), false);
			}
		}
	};

	// 此方法 是网络中断重新连接wifi ，是连接自己的服务器，如果是true表示请求成功，false表示失败
	public void isWifiConnectedNotwork() {
		// The result arrives later, in mHandler, and is read back through
		// PreferenceSetting.getIsConnectNetworkState.
		RequestParams rp = new RequestParams();
		rp.put("method", "addKeyword");
		rp.put("keywordName", "test wetword");

		MktHttpClient.instance().doGet("addKeyword.do", rp, mHandler, true);
	}

	// 打开和关闭手机的gprs移动网络
	private void toggleMobileData(boolean on) {
		// Calls setMobileDataEnabled on the ConnectivityManager's internal mService through
		// reflection. Every reflective failure is printed and swallowed, so the caller cannot tell
		// whether the toggle took effect.
		ConnectivityManager conMgr = (ConnectivityManager) mcontext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			// getDeclaredField searches only this exact runtime class, not its superclasses.
			Class<?> c = Class.forName(conMgr.getClass().getName());
			Field iConMgrField;
			iConMgrField = c.getDeclaredField("mService");
			iConMgrField.setAccessible(true);
			Object iConMgr = iConMgrField.get(conMgr);
			// Looked up on the service object's runtime class, with a primitive boolean parameter.
			c = Class.forName(iConMgr.getClass().getName());
			Method setMobileDataEnabledMethod = c.getDeclaredMethod(
					"setMobileDataEnabled", Boolean.TYPE);
			setMobileDataEnabledMethod.setAccessible(true);
			setMobileDataEnabledMethod.invoke(iConMgr, on);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
}
