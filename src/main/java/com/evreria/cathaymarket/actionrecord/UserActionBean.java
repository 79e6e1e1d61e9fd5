/*
 * Holds one user action record: the operation and app names, launch and end times in milliseconds,
 * a type, and the phone and route device identifiers. The constructor fills both identifiers from
 * the telephony service and PreferenceSetting, so MktApp.instance() must be ready before any bean
 * is built. UserActionRecord sets the remaining fields and serializes them.
 */
package com.evreria.cathaymarket.actionrecord;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.evreria.cathaymarket.MktApp;
import com.evreria.cathaymarket.util.PreferenceSetting;

public class UserActionBean {
	private String operateName; // 操作名称
	private long appLaunchTime; // 应用启动时间
	/**
	 * 0 means the action has not ended yet; UserActionRecord treats such type-0 records as open.
	 */
	private long appEndTime; // 应用退出时间
	private String appName; // 应用名
	private int appCateId; // 应用分类
	private String phoneMiei; // 注册手机的miei
	private String routeDeviId; // 路由的id
	/**
	 * UserActionRecord uses 0 for operation records and 1 for app click records.
	 */
	private int type;

	public UserActionBean(){
		// Both fields are always null in a fresh object, so this branch runs on every
		// construction.
		if (phoneMiei == null || routeDeviId == null) {
			TelephonyManager tm = (TelephonyManager) MktApp.instance().getSystemService(Context.TELEPHONY_SERVICE);
			this.phoneMiei = tm.getDeviceId();
			this.routeDeviId = PreferenceSetting.instance().getRouteDevID(MktApp.instance());
		}
	}

	public int getAppCateId() {
		return appCateId;
	}

	public long getAppEndTime() {
		return appEndTime;
	}

	public long getAppLaunchTime() {
		return appLaunchTime;
	}

	public String getAppName() {
		return appName;
	}

	/**
	 * Reads the clock on each call; it is not a stored field.
	 */
	public long getCurrentTime() {
		return System.currentTimeMillis();
	}

	public String getOperateName() {
		return operateName;
	}

	public String getPhoneMiei() {
		return phoneMiei;
	}

	public String getRouteDeviId() {
		return routeDeviId;
	}

	public int getType() {
		return type;
	}

	public void setAppCateId(int appCateId) {
		this.appCateId = appCateId;
	}

	public void setAppEndTime(long appEndTime) {
		this.appEndTime = appEndTime;
	}

	public void setAppLaunchTime(long appLaunchTime) {
		this.appLaunchTime = appLaunchTime;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setOperateName(String operateName) {
		this.operateName = operateName;
	}

	public void setPhoneMiei(String phoneMiei) {
		this.phoneMiei = phoneMiei;
	}

	public void setRouteDeviId(String routeDeviId) {
		this.routeDeviId = routeDeviId;
	}

	public void setType(int type) {
		this.type = type;

	}
}
