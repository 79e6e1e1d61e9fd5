/*
 * Keeps app-wide settings in one shared in-memory object backed by a private SharedPreferences
 * file. load copies each stored key into the public fields, using a per-key default when a key is
 * absent. Callers then read or change the fields directly and call save, which writes nearly all
 * of them back in a single commit. The home-page, book-url and version setters change a field and
 * then call save themselves. The notification flag is persisted separately, only through its own
 * setter.
 */
package com.main.apps.entity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.main.apps.App;

import org.json.JSONArray;

public class SettingInfo {
	
	/**
	 * Each field below is stored under the key in its matching constant. load and save must use
	 * the same constant for a field, or a saved value will not be read back on the next load.
	 */
	private static final String PREF_NAME = "setting";
	private static final String PREF_KEY_IS_ADDED_SHORTCUT = "a";
	private static final String PREF_KEY_IS_PRELOAD = "u";
	private static final String PREF_KEY_IS_SORT_COMMON_APP = "aa";
	private static final String PREF_KEY_IS_SORT_PLAY_APP = "ab";
	private static final String PREF_KEY_IS_SORT_TOOLS_APP = "c";
	private static final String PREF_KEY_IS_SORT_MOVIE_APP = "d";
	private static final String PREF_KEY_IS_SORT_COMMONLIST_APP = "commonlist";
	private static final String PREF_KEY_IS_SORT_GAMELIST_APP = "gamelist";
	private static final String PREF_LOG_LAST_UPLOAD = "k";
	private static final String PREF_LOG_LAST_UPLOAD_ID = "l";
	private static final String PREF_MANUAL_UPDATE = "m";
	private static final String PREF_UPDATE_APK_MD5 = "n";
	private static final String PREF_LAST_CHECK_UPDATE_TIME = "o";
	private static final String PREF_KEY_HOMEPAGE = "v";
	private static final String PREF_KEY_BOOKURL = "bookUrl";
	private static final String PREF_KEY_LAST_CHECK_BOOKURL = "lastCheckBookUrl";
	private static final String PREF_LAST_CHECK_HOMEPAGE = "r";
	private static final String PREF_CPPA = "s";
	private static final String PREF_KEY_IS_ADDED_TWO_SHORTCUT = "isaddedtwoshortcut";
	private static final String PREF_KEY_SHOWN_HOT_APP_LIST = "x";
	private static final String PREF_KEY_LAST_SHOW_RECOMMEND = "y";		
	private static final String PREF_KEY_LAST_SUCCESS_AUTO_CHECK_SOFT_UPDATE = "ac";
	private static final String PREF_KEY_LAST_MANUAL_CHECK_SOFT_UPDATE = "af";
	private static final String PREF_KEY_LAST_AUTO_CHECK_SOFT_UPDATE = "aj";
	private static final String PREF_KEY_AUTO_SOFTUPDATE_CHECK_COUNT = "ad";
	private static final String PREF_KEY_MANUAL_SOFTUPDATE_CHECK_COUNT = "ae";
	private static final String PREF_KEY_INTERVAL_AUTO_CHECK_SORT_UPDATE = "ak";
	private static final String PREF_KEY_OFFLINE_MSG_INTERVAL = "offMsgInterval";
	private static final String PREF_KEY_OFFLINE_MSG_LAST_SHOW_TIME = "offMsgLastShow";
	private static final String PREF_KEY_LAST_GET_OFFLINE_MSG_LIST_TIME = "offMsgGetListTime";
	private static final String PREF_COURSE_ORDER = "orderCourse";
	private static final String PREF_PUSH_TAG = "pushTag";
	private static final String PREF_PUSH_TOKEN = "pushToken";	
	private static final String PREF_AUTO_UPDATE = "autoUpdate";
	private static final String PREF_AUTO_UPDATE_CLICK = "autoUpdateClick";
	private static final String PREF_AUTO_UPDATE_PROMPT = "autoUpdatePrompt";
	private static final String PREF_PROVINCE_TRAFFIC = "provinceTraffic";
	private static final String PREF_PROVINCE_TRAFFIC_PROMPT = "provinceTrafficPrompt";
	private static final String PREF_URL_SERVER = "ag";
	private static final String PREF_REQUEST_FAIL_COUNT = "ah";
	private static final String PREF_SOFT_UPDATE_PROMPT = "softUpdatePrompt";
	private static final String PREF_PHONENET_DOWNLOD_PROMPT = "phoneNetDownloadPrompt";
	private static final String PREF_DEL_APK_INSTALLED = "delApkInstalled";
	private static final String PREF_SKIN = "skin";
	private static final String PREF_USER_EXPERIENCE = "userExperience";
	private static final String PREF_PROTECT_DAYS = "ai";
	private static final String PREF_ADDED_WIDGET = "addedWidget";
	private static final String PREF_SWIPEBACK_LAYOUT = "swipebacklayout";		
	private static final String PREF_SWIPEBACK_EDGETRACKING = "swipebackedgetracking";	
	private static final String PREF_FIRST_SEARCH="firstSearch";
	
	private static final String PREF_CHECKAPPUPDATE_ENABLE = "checkappupdateenable";
	private static final String PREF_CLEAR_INSTALLED_PACKAGE = "clearinstalledpackage";
	private static final String PREF_APKCACHE_DIR = "apkcachedir";
	private static final String PREF_FLOAT_SWITCH = "floatSwitch";
	private static final String PREF_SHOWN_GUIDE = "shownGuide";
	private static final String PREF_LBS_CITY = "lbscity";
	private static final String PREF_LBS_DISTRICT = "lbsdistrict";
	private static final String PREF_LBS_PROVINCE = "lbsprovince";
	private static final String PREF_SPEED_UP_NEW = "speedUpNew";
	private static final String PREF_CLEAR_CACHE_NEW = "clearCacheNew";
	private static final String PREF_UNINSTALL_NEW = "uninstallNew";
	private static final String PREF_SHORTCUT = "shortcut";	
	private static final String PREF_LAST_GET_SCREENAD_INFO=" lastgetscreenadinfo";
	private static final String PREF_APP_VERSION_NAME="appVersionName";
	private static final String PREF_USER_GROUPID="usergroupid";
	private static final String PREF_ACTION_MARKET_TIMES="actionMarketTimes";
	private static final String PREF_UPDATE_VERSION_NAME="updateVersionName";
	private static final String PREF_SET_ALARM_AUTOUPDATE="setalarmautoupdate";
	private static final String RREF_USER_ACTIVE_TIME_COUNT="userActiveTimeCount";		
	
	/**
	 * Read by load with a default of true, but written only by setIsAcceptNotification, never by
	 * save.
	 */
	private static final String WWB_IS_ACCEPT_NOTIFICATION = "wwbIsAcceptNotification";

    
    public int shownGuide;
	public String lbscity;
	public String lbsprovince;
	public String lbsdistrict;
	public boolean cppa;
	public long lastGetScreenAdInfo;
	public int actionMarketTimes;
	public String appVersionName;
	public String updateVersionName;
	public String usergroupid;
	public boolean addedWidget;
	public boolean isPreload;
	public boolean isAddedShortcut;
	public boolean isSortToolsApp;
	public boolean isSortMovieApp;
	public long logLastUpdateTime;
	public long logLastUploadId;
	public boolean manualUpdate = false;
	public String updateApkmd5;
	public long lastUpdateCheck;
	public long lastCheckHomePage;
	public long lastCheckBoolUrl;
	/**
	 * Holds JSON array text and is private, so it changes only through setHomePage or load.
	 */
	private String homePage;
	/**
	 * JSON array text, changed only through setBookUrls or load, and exposed through getBookUrl.
	 */
	private String bookUrlList;
	public String pushToken;
	public boolean isAddedTwoShortcut;
	public long lastShownRecommend;
	public boolean shownHotAppList;
	public boolean isSortCommonApp;
	public boolean isSortPlayApp;
	public boolean isSortCommonListApp;
	public boolean isSortGameListApp;
	public long lastSoftUpdateAutoCheckSuccess;
	public long lastSoftUpdateAutoCheck;
	public long lastSoftUpdateManualCheck;
	public int autoSoftCheckUpdateCount;
	public int manualSoftCheckUpdateCount;
	public long intervalAutoCheckSoftUpdate;
	public long offlineMsgInterval;
	public long offlineMsgLastShowTime;
	public long lastGetOfflineMsgList;
	public boolean courseOrder;
	public String pushTag;
	public boolean autoUpdate;
	public boolean autoUpdateClick;	
	public boolean autoUpdatePrompt;
	public boolean provinceTraffic;
	public String serverUrl;
	public int requestFailCount;
	public boolean softUpdatePrompt;
	public boolean delApkInstalled;
	public String skin;
	public String shortcut;
	public boolean userExperience;
	public long protectDays;
	public boolean checkappupdateenable;
	public boolean clearinstalledpackage;
	public String apkcachedir;
	public boolean provinceTrafficPrompt;
	public boolean swipebacklayout;
	public int swipebackedgetracking;
	public boolean speedUpNew;
	public boolean clearCacheNew;
	public boolean uninstallNew;		
	public int firstSearch;
	public long setAlarmAutoUpdate;
	public long userActiveTimeCount;
	
	public boolean wwbIsAcceptNotification;
	
   
	
	
	public boolean phoneNetDownloadPrompt;

	public boolean floatSwitch;
	
	/**
	 * The single shared instance, created lazily by getInstance. Every caller reads and changes
	 * the same fields, so a change made by one caller is visible to all others before any save.
	 */
	private static SettingInfo mInstance = null;

	/**
	 * Private so that instances come only from getInstance.
	 */
	private SettingInfo() {
		
	}
	
	/**
	 * Creates the instance on the first call only and returns that same object afterwards. A fresh
	 * instance holds Java defaults (false, 0, null, apart from the explicit initialisers) until
	 * load is called.
	 */
	public static SettingInfo getInstance() {
		if(mInstance == null) {
			mInstance = new SettingInfo();
		}
		return mInstance;
	}
	
	/**
	 * Must run before any save. save writes nearly every field, so saving an instance that was
	 * never loaded would replace stored values with Java defaults. Each field takes the stored
	 * value or, when its key is absent, the default given here, which may differ from the Java
	 * default.
	 */
	public void load(){
		// Opens the same private preference file by name that save and setIsAcceptNotification
		// use, so all three read and write one store.
		final SharedPreferences sPreferences = App.getInstance()
				.getApplicationContext().getSharedPreferences(PREF_NAME,
						Context.MODE_PRIVATE);
		isAddedShortcut = sPreferences.getBoolean(PREF_KEY_IS_ADDED_SHORTCUT,
				false);
		isPreload = sPreferences.getBoolean(PREF_KEY_IS_PRELOAD, false);
		isSortToolsApp = sPreferences.getBoolean(
				PREF_KEY_IS_SORT_TOOLS_APP, false);
		isSortMovieApp = sPreferences.getBoolean(
				PREF_KEY_IS_SORT_MOVIE_APP, false);
		logLastUpdateTime = sPreferences.getLong(PREF_LOG_LAST_UPLOAD, 0);
		logLastUploadId = sPreferences.getLong(PREF_LOG_LAST_UPLOAD_ID, 0);
		manualUpdate = sPreferences.getBoolean(PREF_MANUAL_UPDATE, false);
		updateApkmd5 = sPreferences.getString(PREF_UPDATE_APK_MD5, null);
		lastUpdateCheck = sPreferences.getLong(PREF_LAST_CHECK_UPDATE_TIME, 0);
		homePage = sPreferences.getString(PREF_KEY_HOMEPAGE, null);
		lastCheckHomePage = sPreferences.getLong(PREF_LAST_CHECK_HOMEPAGE, 0);
		cppa=sPreferences.getBoolean(PREF_CPPA, false);
		shownHotAppList=sPreferences.getBoolean(PREF_KEY_SHOWN_HOT_APP_LIST, false);
		lastShownRecommend=sPreferences.getLong(PREF_KEY_LAST_SHOW_RECOMMEND, 0);
		isSortCommonApp = sPreferences.getBoolean(PREF_KEY_IS_SORT_COMMON_APP, false);
		isSortPlayApp = sPreferences.getBoolean(PREF_KEY_IS_SORT_PLAY_APP, false);
		isSortCommonListApp = sPreferences.getBoolean(PREF_KEY_IS_SORT_COMMONLIST_APP, false);
		isSortGameListApp = sPreferences.getBoolean(PREF_KEY_IS_SORT_GAMELIST_APP, false);
		lastSoftUpdateAutoCheckSuccess = sPreferences.getLong(PREF_KEY_LAST_SUCCESS_AUTO_CHECK_SOFT_UPDATE, 0);
		lastSoftUpdateManualCheck = sPreferences.getLong(PREF_KEY_LAST_MANUAL_CHECK_SOFT_UPDATE, 0);
		lastSoftUpdateAutoCheck = sPreferences.getLong(PREF_KEY_LAST_AUTO_CHECK_SOFT_UPDATE, 0);
		// When nothing is stored, the interval is 24 * 3600 * 1000 = 86,400,000, one day in
		// milliseconds.
		offlineMsgInterval = sPreferences.getLong(PREF_KEY_OFFLINE_MSG_INTERVAL, 24 * 3600 * 1000);
		offlineMsgLastShowTime = sPreferences.getLong(PREF_KEY_OFFLINE_MSG_LAST_SHOW_TIME, 0);
		lastGetOfflineMsgList = sPreferences.getLong(PREF_KEY_LAST_GET_OFFLINE_MSG_LIST_TIME, 0);
		// courseOrder and autoUpdate default to true, unlike most booleans here, which default to
		// false.
		courseOrder = sPreferences.getBoolean(PREF_COURSE_ORDER, true);
		pushTag = sPreferences.getString(PREF_PUSH_TAG, null);
		pushToken = sPreferences.getString(PREF_PUSH_TOKEN, null);		
		// The auto counter starts at 0 when its key is absent.
		autoSoftCheckUpdateCount = sPreferences.getInt(PREF_KEY_AUTO_SOFTUPDATE_CHECK_COUNT, 0);
		// Unlike the auto counter, this one defaults to -1 when its key is absent. setAppVersion
		// sets it to 0 on a version change, and save then stores that 0.
		manualSoftCheckUpdateCount = sPreferences.getInt(PREF_KEY_MANUAL_SOFTUPDATE_CHECK_COUNT, -1);
		autoUpdate=sPreferences.getBoolean(PREF_AUTO_UPDATE, true);
		autoUpdatePrompt=sPreferences.getBoolean(PREF_AUTO_UPDATE_PROMPT, false);
		provinceTraffic=sPreferences.getBoolean(PREF_PROVINCE_TRAFFIC, false);
		// Without a stored value, serverUrl takes a comma-separated default list of hosts. save
		// stores whatever this field holds at that moment.
		serverUrl=sPreferences.getString(PREF_URL_SERVER, "api.store.example,pl.mirror.example,pl.mirror.example,pl.mirror.example,pl.mirror.example,pl.mirror.example");
		requestFailCount=sPreferences.getInt(PREF_REQUEST_FAIL_COUNT, 0);
		softUpdatePrompt=sPreferences.getBoolean(PREF_SOFT_UPDATE_PROMPT, true);
		delApkInstalled=sPreferences.getBoolean(PREF_DEL_APK_INSTALLED, false);
		skin=sPreferences.getString( PREF_SKIN, null);
		userExperience=sPreferences.getBoolean(PREF_USER_EXPERIENCE, true);
		// protectDays is stored as a long and defaults to 15 when absent.
		protectDays=sPreferences.getLong(PREF_PROTECT_DAYS, 15);
		userActiveTimeCount=sPreferences.getLong(RREF_USER_ACTIVE_TIME_COUNT, 0);
		provinceTrafficPrompt=sPreferences.getBoolean(PREF_PROVINCE_TRAFFIC_PROMPT, false);
		bookUrlList=sPreferences.getString(PREF_KEY_BOOKURL, null);
		lastCheckBoolUrl = sPreferences.getLong( PREF_KEY_LAST_CHECK_BOOKURL, 0 );
		addedWidget = sPreferences.getBoolean(PREF_ADDED_WIDGET, false);
		intervalAutoCheckSoftUpdate=sPreferences.getLong( PREF_KEY_INTERVAL_AUTO_CHECK_SORT_UPDATE, 0 );
		// Swipe-back is on by default, and the edge-tracking int defaults to 1.
		swipebacklayout=sPreferences.getBoolean( PREF_SWIPEBACK_LAYOUT, true);
		swipebackedgetracking=sPreferences.getInt( PREF_SWIPEBACK_EDGETRACKING, 1);		
		clearinstalledpackage=sPreferences.getBoolean(PREF_CLEAR_INSTALLED_PACKAGE, false);
		checkappupdateenable=sPreferences.getBoolean( PREF_CHECKAPPUPDATE_ENABLE, true);
		// These string settings default to empty text rather than null, so callers can use them
		// without a null check.
		apkcachedir=sPreferences.getString( PREF_APKCACHE_DIR, "");
		floatSwitch=sPreferences.getBoolean( PREF_FLOAT_SWITCH, true);
		phoneNetDownloadPrompt=sPreferences.getBoolean( PREF_PHONENET_DOWNLOD_PROMPT, true);
		
		shownGuide = sPreferences.getInt( PREF_SHOWN_GUIDE, 19 );
		
		lbscity=sPreferences.getString( PREF_LBS_CITY, "");
		lbsdistrict=sPreferences.getString( PREF_LBS_DISTRICT, "");
		lbsprovince=sPreferences.getString( PREF_LBS_PROVINCE, "");
		// Defaults when the key is absent: shortcut is "0", updateVersionName is "nocheck" and
		// usergroupid is "-1". appVersionName defaults to null, so setAppVersion treats the first
		// non-empty name as a change.
		shortcut=sPreferences.getString(PREF_SHORTCUT, "0");
		speedUpNew=sPreferences.getBoolean( PREF_SPEED_UP_NEW, false);
		clearCacheNew=sPreferences.getBoolean( PREF_CLEAR_CACHE_NEW, false);
		uninstallNew=sPreferences.getBoolean( PREF_UNINSTALL_NEW, false);		
		lastGetScreenAdInfo=sPreferences.getLong( PREF_LAST_GET_SCREENAD_INFO, 0);
		appVersionName = sPreferences.getString(PREF_APP_VERSION_NAME, null);
		updateVersionName = sPreferences.getString(PREF_UPDATE_VERSION_NAME, "nocheck");
		usergroupid=sPreferences.getString( PREF_USER_GROUPID, "-1");
		autoUpdateClick=sPreferences.getBoolean( PREF_AUTO_UPDATE_CLICK, false);
		firstSearch=sPreferences.getInt( PREF_FIRST_SEARCH, 0);
		actionMarketTimes = sPreferences.getInt(PREF_ACTION_MARKET_TIMES, 0);
		setAlarmAutoUpdate=sPreferences.getLong(PREF_SET_ALARM_AUTOUPDATE, 0);
		isAddedTwoShortcut=sPreferences.getBoolean(PREF_KEY_IS_ADDED_TWO_SHORTCUT, false);
		
		
		wwbIsAcceptNotification = sPreferences.getBoolean(WWB_IS_ACCEPT_NOTIFICATION, true);
	}    
	
	/**
	 * Sets the field and commits only this one key. Other fields changed in memory stay unsaved
	 * until save runs.
	 */
	public void setIsAcceptNotification(boolean wwbIsAcceptNotification) {
		this.wwbIsAcceptNotification = wwbIsAcceptNotification;
		final SharedPreferences sPreferences = App.getInstance()
		.getApplicationContext().getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		Editor sEditor = sPreferences.edit();
		sEditor.putBoolean(WWB_IS_ACCEPT_NOTIFICATION, wwbIsAcceptNotification);
		sEditor.commit();
	}
	
	public boolean getIsAcceptNotification(){
		return wwbIsAcceptNotification;
	}
	/**
	 * Collects every field except the notification flag into one editor and commits them together,
	 * so the store never holds half of one save. A null String field, for example pushTag, skin or
	 * homePage, removes its key. The next load then returns that key's default instead of null.
	 */
	public void save(){
		final SharedPreferences sPreferences = App.getInstance()
				.getApplicationContext().getSharedPreferences(PREF_NAME,
						Context.MODE_PRIVATE);
		final Editor sEditor = sPreferences.edit();
		sEditor.putBoolean(PREF_KEY_IS_ADDED_SHORTCUT, isAddedShortcut);
		sEditor.putBoolean(PREF_KEY_IS_PRELOAD, isPreload);
		sEditor.putBoolean(PREF_KEY_IS_SORT_TOOLS_APP, isSortToolsApp);
		sEditor.putBoolean(PREF_KEY_IS_SORT_MOVIE_APP, isSortMovieApp);
		sEditor.putLong(PREF_LOG_LAST_UPLOAD, logLastUpdateTime);
		sEditor.putLong(PREF_LOG_LAST_UPLOAD_ID, logLastUploadId);
		sEditor.putBoolean(PREF_MANUAL_UPDATE, manualUpdate);
		sEditor.putString(PREF_UPDATE_APK_MD5, updateApkmd5);
		sEditor.putLong(PREF_LAST_CHECK_UPDATE_TIME, lastUpdateCheck);
		sEditor.putString(PREF_KEY_HOMEPAGE, homePage);
		sEditor.putLong(PREF_LAST_CHECK_HOMEPAGE, lastCheckHomePage);
		sEditor.putBoolean(PREF_CPPA, cppa);
		sEditor.putBoolean(PREF_KEY_SHOWN_HOT_APP_LIST, shownHotAppList);
		sEditor.putLong(PREF_KEY_LAST_SHOW_RECOMMEND, lastShownRecommend);
		sEditor.putBoolean(PREF_KEY_IS_SORT_COMMON_APP, isSortCommonApp);
		sEditor.putBoolean(PREF_KEY_IS_SORT_PLAY_APP, isSortPlayApp);
		sEditor.putBoolean(PREF_KEY_IS_SORT_COMMONLIST_APP, isSortCommonListApp);
		sEditor.putBoolean(PREF_KEY_IS_SORT_GAMELIST_APP, isSortGameListApp);
		sEditor.putLong(PREF_KEY_LAST_SUCCESS_AUTO_CHECK_SOFT_UPDATE, lastSoftUpdateAutoCheckSuccess);
		sEditor.putLong(PREF_KEY_LAST_AUTO_CHECK_SOFT_UPDATE, lastSoftUpdateAutoCheck);
		sEditor.putLong(PREF_KEY_LAST_MANUAL_CHECK_SOFT_UPDATE, lastSoftUpdateManualCheck);
		sEditor.putLong(PREF_KEY_OFFLINE_MSG_INTERVAL, offlineMsgInterval);
		sEditor.putLong(PREF_KEY_OFFLINE_MSG_LAST_SHOW_TIME, offlineMsgLastShowTime);
		sEditor.putLong(PREF_KEY_LAST_GET_OFFLINE_MSG_LIST_TIME, lastGetOfflineMsgList);
		sEditor.putBoolean(PREF_COURSE_ORDER, courseOrder);
		sEditor.putString(PREF_PUSH_TAG, pushTag);
		sEditor.putString(PREF_PUSH_TOKEN, pushToken);
		// The manual and auto counters are written here in the opposite order to load. Order does
		// not matter within one editor, because only the final key-value pairs are committed.
		sEditor.putInt( PREF_KEY_MANUAL_SOFTUPDATE_CHECK_COUNT, manualSoftCheckUpdateCount);
		sEditor.putInt( PREF_KEY_AUTO_SOFTUPDATE_CHECK_COUNT, autoSoftCheckUpdateCount);
		sEditor.putBoolean( PREF_AUTO_UPDATE, autoUpdate);
		sEditor.putBoolean( PREF_AUTO_UPDATE_PROMPT, autoUpdatePrompt);
		sEditor.putBoolean( PREF_PROVINCE_TRAFFIC, provinceTraffic);
		sEditor.putString(PREF_URL_SERVER, serverUrl);
		sEditor.putInt(PREF_REQUEST_FAIL_COUNT, requestFailCount);
		sEditor.putBoolean(PREF_SOFT_UPDATE_PROMPT, softUpdatePrompt);
		sEditor.putBoolean(PREF_DEL_APK_INSTALLED, delApkInstalled);
		sEditor.putString( PREF_SKIN, skin);
		sEditor.putBoolean( PREF_USER_EXPERIENCE, userExperience);	
		sEditor.putLong( PREF_PROTECT_DAYS, protectDays);
		sEditor.putLong( RREF_USER_ACTIVE_TIME_COUNT, userActiveTimeCount);		
		sEditor.putBoolean( PREF_PROVINCE_TRAFFIC_PROMPT, provinceTrafficPrompt);
		sEditor.putString(PREF_KEY_BOOKURL, bookUrlList);
		sEditor.putLong(PREF_KEY_LAST_CHECK_BOOKURL, lastCheckBoolUrl);
		sEditor.putBoolean(PREF_ADDED_WIDGET, addedWidget);
		sEditor.putLong(PREF_KEY_INTERVAL_AUTO_CHECK_SORT_UPDATE, intervalAutoCheckSoftUpdate);
		sEditor.putBoolean(PREF_SWIPEBACK_LAYOUT, swipebacklayout);
		sEditor.putInt(PREF_SWIPEBACK_EDGETRACKING, swipebackedgetracking);		
		sEditor.putBoolean(PREF_CLEAR_INSTALLED_PACKAGE, clearinstalledpackage);
		sEditor.putBoolean(PREF_CHECKAPPUPDATE_ENABLE, checkappupdateenable);
		sEditor.putString(PREF_APKCACHE_DIR, apkcachedir);
		sEditor.putBoolean(PREF_FLOAT_SWITCH, floatSwitch);
		sEditor.putBoolean( PREF_PHONENET_DOWNLOD_PROMPT, phoneNetDownloadPrompt);
		sEditor.putInt( PREF_SHOWN_GUIDE, shownGuide);
		sEditor.putString(PREF_LBS_CITY, lbscity);
		sEditor.putString(PREF_LBS_DISTRICT, lbsdistrict);
		sEditor.putString(PREF_LBS_PROVINCE, lbsprovince);
		sEditor.putString(PREF_SHORTCUT, shortcut);
		sEditor.putBoolean(PREF_SPEED_UP_NEW, speedUpNew);
		sEditor.putBoolean(PREF_UNINSTALL_NEW, uninstallNew);
		sEditor.putBoolean(PREF_CLEAR_CACHE_NEW, clearCacheNew);
		sEditor.putLong(PREF_LAST_GET_SCREENAD_INFO, lastGetScreenAdInfo);
		sEditor.putString(PREF_APP_VERSION_NAME, appVersionName);
		sEditor.putString(PREF_UPDATE_VERSION_NAME, updateVersionName);
		sEditor.putString(PREF_USER_GROUPID, usergroupid);
		sEditor.putInt(PREF_FIRST_SEARCH, firstSearch);
		sEditor.putBoolean(PREF_AUTO_UPDATE_CLICK, autoUpdateClick);
		sEditor.putInt(PREF_ACTION_MARKET_TIMES, actionMarketTimes);
		sEditor.putLong(PREF_SET_ALARM_AUTOUPDATE, setAlarmAutoUpdate);
		sEditor.putBoolean(PREF_KEY_IS_ADDED_TWO_SHORTCUT, isAddedTwoShortcut);
		
		// commit writes on the calling thread and returns only after the write finishes, unlike
		// apply.
		sEditor.commit();
	}
	

	/**
	 * Stores the array's JSON text only when that text is not empty, then calls save. Because save
	 * writes nearly all fields, this also persists any other field changes made in memory. Calling
	 * it with null throws NullPointerException at toString.
	 */
	public void setHomePage(JSONArray link) {
		 if(!TextUtils.isEmpty(link.toString())) {
			 homePage=link.toString();
			 save();
		 }
	}
	
	/**
	 * Returns the last stored JSON text, or null if none was ever saved or loaded.
	 */
	public String getHomePage(){
		return homePage;
	}
	
	/**
	 * Same pattern as setHomePage: stores the array's JSON text when it is non-empty, then saves
	 * everything.
	 */
	public void setBookUrls( JSONArray boolUrlList ){
		if( !TextUtils.isEmpty(boolUrlList.toString()) ){
			bookUrlList=boolUrlList.toString();
			save();
		}
	}
	
	public String getBookUrl(){
		return bookUrlList;
	}

	/**
	 * Acts only when the name is non-null, non-empty and different from the stored one. It then
	 * records the name, zeroes the soft-update counters, check times and interval, clears cppa,
	 * and saves. Example: stored "1.0" and called with "1.1" resets everything; a second call with
	 * "1.1" does nothing; null or "" also does nothing.
	 */
	public void setAppVersion(String currentAppVersionName){
		if(null != currentAppVersionName && !currentAppVersionName.equals("") && !currentAppVersionName.equals(appVersionName) ){
			appVersionName=currentAppVersionName;
			this.autoSoftCheckUpdateCount=0;
			// This sets the manual counter to 0, not to load's -1 default, so after a version
			// change it starts from zero like the auto counter.
			this.manualSoftCheckUpdateCount=0;
			this.lastSoftUpdateAutoCheckSuccess=0;
			this.lastSoftUpdateManualCheck=0;
			this.intervalAutoCheckSoftUpdate=0;
			this.lastSoftUpdateAutoCheck=0;
			this.cppa=false;
			save();
		}
	}
}
