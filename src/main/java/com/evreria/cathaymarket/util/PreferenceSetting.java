package com.evreria.cathaymarket.util;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Date;

/**
 * Singleton over the default SharedPreferences. Every setter writes with commit(), which runs
 * synchronously on the calling thread and whose boolean result is ignored.
 */
public final class PreferenceSetting {

	private PreferenceSetting() {
	}

	// ************************************ 单例 ********************************//
	private static final PreferenceSetting SINGLETON = new PreferenceSetting();

	public static PreferenceSetting instance() {
		return SINGLETON;
	}

	/**
	 * These strings are the stored keys. Changing one, including the misspelled "falg" and
	 * "frist_upload_time", makes values saved under the old key unreadable.
	 */
	private static final String LAUNCH_NUM = "launch_num";// 启动次数
	private static final String CLERK_CELL_PHONE = "cellphone";// 店员手机号码
	private static final String CURRENT_SSID = "ssid";// 当前接入Wi-Fi的SSID
	private static final String IS_FIRST_LAUNCH = "first_launch";// 是首次登陆
	private static final String IMSI = "imsicode";// 本机的imsi号
	private static final String IMEI = "imeicode";// 本机的imei号
	private static final String MACADDR = "mac_address";// 本机的macadd号
	private static final String ROUTE_DEVICE_ID = "my_wifi_devid";
	private static final String FIRST_LAUNCH_TIME = "first_launch_time";
	private static final String ACTIVE_UPLOAD_FLAG = "falg";
	private static final String FRIST_UPLOAD_TIME = "frist_upload_time";
	private static final String LOTTERY = "lottery";// boolean true 为已经抽过 反之则为false
	private static final String ABOUTUS_URL = "aboutus_url";
	private static final String LUCKY_COUNT = "luckyDrawCount";
	private static final String IS_HIDE_INSTALLED = "hide_install";
	private static final String IS_NETWORK_CONNECT_STATE = "is_network_connect_state";
	private static final String AUTO_CONNECT_WIFI_NUM = "connect_wifi_num";
	private static final String INSTALL_COUNT = "install_count";

	// 是否成功连接上网络状态
	public boolean getIsConnectNetworkState(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(IS_NETWORK_CONNECT_STATE, false);
	}

	public void setIsConnectNetworkState(Context context, boolean flag) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean(IS_NETWORK_CONNECT_STATE, flag).commit();
	}

	// 连接的wifi数量
	public int getAutoConnectWifiNum(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(
				AUTO_CONNECT_WIFI_NUM, 0);
	}

	// 存储连接的wifi数量
	public void setAutoConnectWifiNum(Context context, int num) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putInt(AUTO_CONNECT_WIFI_NUM, num).commit();
	}

	public int getInstallCount(Context context) {
		int count = PreferenceManager.getDefaultSharedPreferences(context)
				.getInt(INSTALL_COUNT, 0);
		return count;
	}

	public void setInstallCount(Context context, int InstallCount) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putInt(INSTALL_COUNT, InstallCount).commit();
	}

	// 是否隐藏安装包
	public boolean IsHideInstalled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(IS_HIDE_INSTALLED, false);
	}

	public void setIsHideInstalled(Context context, boolean isHide) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean(IS_HIDE_INSTALLED, isHide).commit();
	}

	// 当前抽奖人数
	public int getLuckDrawCount(Context context) {
		// Defaults to 8 when nothing is stored, unlike the other counters here, which default to
		// 0.
		int luckCount = PreferenceManager.getDefaultSharedPreferences(context)
				.getInt(LUCKY_COUNT, 8);
		return luckCount;
	}

	// 存储起始抽奖次数
	public void setLuckyCount(Context context, int luckyCount) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putInt(LUCKY_COUNT, luckyCount).commit();
	}

	// 存储关于我们页面地址
	public void setAboutusUrl(Context context, String imsi) {
		// The parameter holds the page address to store.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(ABOUTUS_URL, imsi).commit();
	}

	// 关于我们页面地址，未保存时使用默认地址
	public String getAboutusUrl(Context context) {
		// Only a missing value falls back to the default. A stored empty string is returned as is.
		String aboutus = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(ABOUTUS_URL, null);
		if (aboutus == null) {
			aboutus = "http://update.market-vendor.example/page/hx";
		}
		return aboutus;
	}

	// 已经抽过奖了
	public boolean isLotteryed(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(LOTTERY, false);
	}

	// 抽过了
	public void setLotteryed(Context context, boolean lotteryed) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean(LOTTERY, lotteryed).commit();
	}

	public boolean getActiveUploadFlag(Context context) {
		// False until setActiveUploadFlag stores a value.
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(ACTIVE_UPLOAD_FLAG, false);
	}

	// 第一次打开请求发送的时间间隔
	public int getFristUploadTime(Context context) {
		int i = PreferenceManager.getDefaultSharedPreferences(context).getInt(
				FRIST_UPLOAD_TIME, 0);
		return i;
	}

	public void setFristUploadTime(Context context, int time) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putInt(FRIST_UPLOAD_TIME, time).commit();
	}

	public void setIsFirstStartService(Context context, String rDevID) {
	}

	public void setActiveUploadFlag(Context context, boolean flag) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean(ACTIVE_UPLOAD_FLAG, flag).commit();
	}

	// 首次启动时间，未保存时返回当前时间
	public Date getFirstLaunchTime(Context context) {
		// Until setFirstLaunchTime is called, each call returns a different "now". The value is
		// fixed only once it is stored.
		long i = PreferenceManager.getDefaultSharedPreferences(context).getLong(
				FIRST_LAUNCH_TIME, new Date().getTime());
		return new Date(i);
	}

	public void setFirstLaunchTime(Context context, Date date) {
		// date must be non-null. It is stored as epoch milliseconds.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putLong(FIRST_LAUNCH_TIME, date.getTime()).commit();
	}

	// 获取消费者软件启动次数
	public int getLaunchNum(Context context) {
		int i = PreferenceManager.getDefaultSharedPreferences(context).getInt(
				LAUNCH_NUM, 0);
		return i;
	}

	// 保存消费者软件启动次数
	public void setLaunchNum(Context context, int launchNum) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putInt(LAUNCH_NUM, launchNum).commit();
	}

	// 获取得的cellphone
	public String getClerkCellPhone(Context context) {
		// Null when never stored. The same holds for the SSID, IMSI, IMEI, MAC and route device id
		// getters below.
		String cellphone = PreferenceManager.getDefaultSharedPreferences(
				context).getString(CLERK_CELL_PHONE, null);
		return cellphone;
	}

	// 存储cellphone
	public void setClerkCellPhone(Context context, String cellphone) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(CLERK_CELL_PHONE, cellphone).commit();
	}

	// 获取当前启动的WiFi的ssid
	public String getCurrentSSID(Context context) {
		String ssid = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(CURRENT_SSID, null);
		return ssid;
	}

	// 存储当前启动的WiFi的ssid
	public void setCurrentWifiSSID(Context context, String ssid) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(CURRENT_SSID, ssid).commit();
	}

	public void isFirstLaunch(Context context, boolean isfirst) {
		// Writes the flag. The one-argument overload reads it.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean(IS_FIRST_LAUNCH, isfirst).commit();
	}

	// 是否是第一次登陆
	public boolean isFirstLaunch(Context context) {
		// Defaults to true, so a fresh install reports a first launch until false is stored.
		boolean isfirst = PreferenceManager.getDefaultSharedPreferences(
				context).getBoolean(IS_FIRST_LAUNCH, true);
		return isfirst;
	}

	// 获取本机的imsi
	public Object getImsi(Context context) {
		// Declared as Object, but the value is always the stored String or null.
		String imsi = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(IMSI, null);
		return imsi;
	}

	// 保存本机的imsi
	public void setImsi(Context context, String imsi) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(IMSI, imsi).commit();
	}

	// 获取本机的Imei号
	public String getImei(Context context) {
		String imei = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(IMEI, null);
		return imei;
	}

	// 保存本机的Imei号
	public void setImei(Context context, String imei) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(IMEI, imei).commit();
	}

	// 获取本机的Mac address
	public String getMac(Context context) {

		String mac = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(MACADDR, null);
		return mac;
	}

	// 保存本机的Mac address
	public void setMac(Context context, String mac) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(MACADDR, mac).commit();

	}

	// 获取连接的wifi的devID
	public String getRouteDevID(Context context) {
		String rDevID = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(ROUTE_DEVICE_ID, null);
		return rDevID;
	}

	// 保存连接wifi的devId
	public void setRouteDevId(Context context, String rDevID) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(ROUTE_DEVICE_ID, rDevID).commit();
	}
}
