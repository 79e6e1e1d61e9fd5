/*
 * Parses a market response string from the server into category, app, music and video lists, and
 * also writes to shared state as it goes. It stores the lucky draw count in preferences and lowers
 * the install count below it. It sets the about-us URLs on both online modes and flags an app
 * update when the server's version code is higher than the installed one. Categories are parsed
 * before apps because each app is built against the category list and the hidden-app list. The
 * two-argument constructor only wraps the JSON, and getLineApks reads array "b" from it on demand.
 */
package com.evreria.cathaymarket.service.smb;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.evreria.cathaymarket.MktApp;
import com.evreria.cathaymarket.util.AppUpdateVersion;
import com.evreria.cathaymarket.util.EnumOnlineMode;
import com.evreria.cathaymarket.util.MktUtil;
import com.evreria.cathaymarket.util.PreferenceSetting;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 具体的组装数据帧，目前来说 关键字取决于服务器端字符。在修改数据帧时，一定要两端协调一致
 * 
 */
public class MyJSONObject extends JSONObject {

	/**
	 * 服务器返回来的信息值
	 */
	private double mVersion = 0.0;
	/**
	 * Set from "checkpoint" by the parsing constructor, where a missing key gives 0; the
	 * two-argument constructor leaves it at creation time.
	 */
	private final Date mCheckPoint = new Date();
	private String mDevId = null;
	/**
	 * Not final because the sorted list returned by MktUtil.getSortApkList replaces it after
	 * parsing.
	 */
	private List<Apk> mApks = new ArrayList<Apk>();
	private final List<Category> mCategorys = new ArrayList<Category>();
	private final List<Apk> mHideApks = new ArrayList<Apk>();
	private final List<Video> mVideos = new ArrayList<Video>();
	private final List<Music> mMusics = new ArrayList<Music>();
	private final List<String> mImages = new ArrayList<String>();
	private String mVersionName;
	private int marketSize;
	public MyJSONObject(String string) throws JSONException {
		super(string);

		// optDouble yields NaN when the key is missing, and any comparison with NaN is false, so
		// no update is flagged in that case.
		mVersion = optDouble("versionCode");
		mCheckPoint.setTime(optLong("checkpoint"));
		// optString returns an empty string for a missing key, so toLowerCase cannot fail and
		// mDevId is non-null after this constructor.
		mDevId = optString("id").toLowerCase();
		mVersionName = optString("versionName");
		marketSize=optInt("marketSize");
		/**
		 * 获取服务器下的抽奖次数
		 */
		int loadcount =optInt("luckyDrawCount");
		// A missing key and an explicit 0 both read as 0, and both fall back to 5 draws.
		if(loadcount==0){
			loadcount=5;
		}
		PreferenceSetting.instance().setLuckyCount(MktApp.instance(),loadcount);
		int install=PreferenceSetting.instance().getInstallCount(MktApp.instance());
		// Keeps the install count strictly below the draw count: with loadcount 5 and a stored
		// install count of 7, it is reset to 4.
		if(install>=loadcount){
			PreferenceSetting.instance().setInstallCount(MktApp.instance(), loadcount-1);
		}
		
		// Must run before the app list, since Apk.createFromJson receives mCategorys.
		JSONArray aryCate = optJSONArray("catagorys");
		if (aryCate != null) {
			for (int i = 0; i < aryCate.length(); ++i) {
				// optJSONObject gives null for an element that is not an object, and a null
				// Category is skipped.
				Category c = Category.createFromJson(aryCate.optJSONObject(i));
				if (c != null)
					mCategorys.add(c);
			}
		}

		JSONArray aryApk = optJSONArray("appList");
		if (aryApk != null) {
			int sum = aryApk.length();
			for (int i = 0; i < sum; ++i) {
				Apk apk = Apk.createFromJson(aryApk.optJSONObject(i), mCategorys, mHideApks);
				if (apk != null) {
					// Each app is initialised before it is added, so the sort below sees
					// initialised entries.
					apk.init();
					mApks.add(apk);
				}
			}
			// Replaces the list instance, so a reference obtained before this line would not see
			// the sorted apps.
			mApks = MktUtil.getSortApkList(mApks);
		}

		JSONArray aryMsc = optJSONArray("musicList");
		if (aryMsc != null) {
			int sum = aryMsc.length();
			for (int i = 0; i < sum; ++i) {
				Music m = Music.createFromJson(aryMsc.optJSONObject(i));
				if (m != null)
					mMusics.add(m);
			}
		}

		JSONArray aryVdo = optJSONArray("videoList");
		if (aryVdo != null) {
			int sum = aryVdo.length();
			for (int i = 0; i < sum; ++i) {
				Video m = Video.createFromJson(aryVdo.optJSONObject(i));
				if (m != null)
					mVideos.add(m);
			}
		}

		// These are global enum setters, so every parsed response overwrites the URLs, with an
		// empty string when a key is absent.
		EnumOnlineMode.SPEED.setAboutusUrl(optString("offLineAboutUs"));
		EnumOnlineMode.NORMAL.setAboutusUrl(optString("aboutUs"));
		
		// Runs last because it needs mVersion, mVersionName and marketSize already read.
		isUpdateVersion();
	}

	/**
	 * 仅包装原始JSON，不解析市场数据
	 */
	public MyJSONObject(String lineJson, int lemon) throws JSONException {
		// All lists stay empty, mDevId stays null and mVersion stays 0.0; no preferences or global
		// state are touched.
		super(lineJson);
	}

	/**
	 * Skips the add when an app with the same name is already present; TextUtils.equals treats two
	 * null names as equal.
	 */
	public void addLineDownloadApk(Apk apk) {
		for (Apk a : mApks) {
			if (TextUtils.equals(a.getName(), apk.getName())) {
				return;
			}
		}
		mApks.add(apk);
	}

	public List<Apk> getApks() {
		return mApks;
	}

	public List<Category> getCategorys() {
		return mCategorys;
	}

	public String getDevId() {
		return mDevId;
	}

	public List<Apk> getHideApks() {
		return mHideApks;
	}

	/**
	 * Builds a fresh list of new Apk objects on every call, from array "b", using the online
	 * factory instead of createFromJson.
	 */
	public List<Apk> getLineApks() {
		List<Apk> lineApks = new ArrayList<Apk>();
		JSONArray jsonApks = optJSONArray("b");
		for (int i = 0; i < jsonApks.length(); i++) {
			Apk apk = Apk.createOnLineApk(jsonApks.optJSONObject(i));
			if (apk != null) {
				apk.init();
				lineApks.add(apk);
			}
		}
		return lineApks;
	}

	public List<Music> getMusics() {
		return mMusics;
	}

	public List<Video> getVideos() {
		return mVideos;
	}

	/**
	 * Compares the installed versionCode with the server's, and on a newer server version sets the
	 * static update flag, the size and two lines of update log text.
	 */
	private void isUpdateVersion() {
		PackageManager pm = MktApp.instance().getPackageManager();
		PackageInfo pi;
		try {
			pi = pm.getPackageInfo(MktApp.instance().getPackageName(), 0);
			double version = pi.versionCode;
			String versionName = pi.versionName;
			// For example, installed 12 and server 13.0 sets the flag; installed 13 and server
			// 13.0 does not.
			if (version < mVersion) {
				AppUpdateVersion.isUpdateVersion = true;
				AppUpdateVersion.marketSize=marketSize;
				AppUpdateVersion.updateLog.append("最新版本号：" + mVersionName
						+ "\n");
				AppUpdateVersion.updateLog.append("当前版本号:" + versionName);
			}
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, the exception is only printed and no update flag is
			// set.
			e.printStackTrace();
		}

	}

}
