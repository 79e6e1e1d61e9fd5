/*
 * Records user, download, push and widget events as numbered actions in the statistics store and
 * schedules their upload. Each public helper maps its event to an action code and a fixed group
 * number (3, 4 or 5), except addOpenAppLog, which takes the group from the caller. The helper
 * flattens its arguments into an Object list for addLog, which hands them to DbContent.Statistics.
 * setStatisticsAlarm registers a repeating alarm that starts CommonService. uploadLog starts
 * UploadLogTask only when the network is connected and the stored last upload time is over five
 * hours old or later than the current clock.
 */
package com.main.apps.log;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.main.apps.App;
import com.main.apps.database.DbContent;
import com.main.apps.entity.AppInfo;
import com.main.apps.entity.DownloadTask;
import com.main.apps.entity.SettingInfo;
import com.main.apps.net.NetworkStatus;
import com.main.apps.service.CommonService;

public class StatisticsUtil {
	/**
	 * UploadLogTask joins header fields with the first separator and ends the header with the
	 * third; format strips all three from values so a value cannot split a field.
	 */
	public static final String LOG_SPLITE_1 = "_";
	public static final String LOG_SPLITE_2 = ";";
	public static final String LOG_SPLITE_3 = "|";

	/**
	 * Each stored record carries one of these action codes. Private ones are used only by helpers
	 * in this class, while public ones are passed in by callers, for example through
	 * addButtonClickLog, addSwitchLog or addOpenAppLog.
	 */
	private static final int ACTION_APP_DOWNLOAD_ADD = 100;
	private static final int ACTION_APP_DOWNLOAD_FINISH = 101;
	private static final int ACTION_APP_INSTALLED = 102;

	private static final int ACTION_ADD_PUSH_TOKEN = 110;
	public static final int ACTION_OPEN_APP = 111;
	private static final int ACTION_OPEN_VIEW = 112;
	private static final int ACTION_UPDATE_NOTIFICATION_CLICK = 115;
	private static final int ACTION_IGNORE_UPDATE = 116;
	public static final int ATION_SWITCH_UPDATE = 117;
	public static final int ATION_SWITCH_COURSE_ORDER = 118;
	public static final int ATION_SWITCH_AUTO_UPDATE = 119;
	public static final int ATION_SWITCH_PROVINCE_TRAFFIC = 120;
	public static final int ATION_SWITCH_DEL_APK_INSTALLED = 121;
	private static final int ACTION_COURSE_CLICK = 122;
	private static final int ACTION_SLIDINGMENU_OPEN = 123;
	private static final int ACTION_SEARCH_WORD = 124;
	private static final int ACTION_SEARCH_HOT_WORD_CLICK = 125;
	public static final int ACTION_BUTTON_CLEAR_CACHE = 126;
	public static final int ACTION_BUTTON_UPDATE_ALL = 127;
	public static final int ACTION_BUTTON_DISCOVER = 128;
	public static final int ACTION_BOOK_APK_DOWNLOAD = 129;
	public static final int ATION_SWITCH_USER_EXPERIENCE = 130;
	public static final int ACTION_PHONE_CLEAR = 131;
	public static final int ACTION_PHONE_SPEED_UP = 132;
	public static final int ACTION_DOWNLOAD_FAILE = 133;
	private static final int ACTION_DELETE_APP = 114;

	// widget log
	private static final int ACTION_FOLDER_ADDED_APP = 3000;
	private static final int ACTION_FOLDER_DELETE_APP = 3001;
	private static final int ACTION_WIDGET_DELETE = 3002;
	private static final int ACTION_OPEN_WIDGET = 3003;
	public static final int ACTION_OPEN_APP_FROM_WIDGET = 3004;
	private static final int ACTION_WIDGET_DOWNLOAD_ADD = 3005;
	private static final int ACTION_WIDGET_DOWNLOAD_FINISH = 3006;
	private static final int ACTION_WIDGET_INSTALLED = 3007;

	// push log
	private static final int ACTION_PUSH_RECEIVE = 1000;
	private static final int ACTION_PUSH_SHOW = 1001;
	private static final int ACTION_PUSH_CLICK = 1002;
	private static final int ACTION_PUSH_OPEN_APP = 1003;
	private static final int ACTION_PUSH_OPEN_URL = 1004;
	private static final int ACTION_PUSH_DOWNLOAD_APP = 1005;
	private static final int ACTION_PUSH_DOWNLOADED_APP = 1006;
	private static final int ACTION_PUSH_INSTALLED_APP = 1007;

	// off push log
	private static final int ACTION_OFF_PUSH_SHOW = 2000;
	private static final int ACTION_OFF_PUSH_CLICK = 2001;
	private static final int ACTION_OFF_PUSH_OPEN_APP = 2002;

	private static final int ACTION_PUSH_DOWNLOAD_FAILED = 5000;
	private static final int ACTION_WIDGET_DOWNLOAD_FAILED = 5001;
	private static final int ACTION_APP_DOWNLOAD_FAILED = 5002;
	// open web
	private static final int ACTION_OPEN_WEB = 4000;

	/**
	 * Five hours in milliseconds: 1000 × 60 × 60 × 5 = 18,000,000. It is both the alarm repeat
	 * interval and the minimum gap between uploads checked in uploadLog.
	 */
	public static final long LOG_UPLOAD_BETWEEN = 1000 * 60 * 60 * 5L;

	/**
	 * Null and empty input both become an empty string. Every underscore, semicolon, vertical bar
	 * and space is then removed, so "a_b c|d" becomes "abcd".
	 */
	public static String format(String data) {
		if (TextUtils.isEmpty(data)) {
			data = "";
		}
		data = data.replace(LOG_SPLITE_1, "");
		data = data.replace(LOG_SPLITE_2, "");
		data = data.replace(LOG_SPLITE_3, "");
		data = data.replace(" ", "");
		return data;
	}

	public static void addButtonClickLog(int what) {
		addLog(3, what, false, false);
	}

	public static void addSearchWordLog(String word) {
		addLog(3, ACTION_SEARCH_WORD, false, false, word);
	}

	public static void addSearchHotWordClick(String word) {
		addLog(3, ACTION_SEARCH_HOT_WORD_CLICK, false, false, word);
	}

	public static void addSlidingMenuOpenLog() {
		addLog(3, ACTION_SLIDINGMENU_OPEN, false, false);
	}

	public static void addCourseClickLog(long id) {
		addLog(3, ACTION_COURSE_CLICK, false, false, id);
	}

	/**
	 * The switch state is stored as 1 for on and 0 for off under the action code the caller
	 * passes.
	 */
	public static void addSwitchLog(int what, boolean isOpen) {
		int value = isOpen ? 1 : 0;
		addLog(3, what, false, false, value);
	}

	/**
	 * appInfo must be non-null, since its detailId is read directly.
	 */
	public static void addIgnoreUpdateLog(AppInfo appInfo) {
		addLog(3, ACTION_IGNORE_UPDATE, false, false,
				appInfo.detailId);
	}

	public static void addUpdateNotificationClick() {
		addLog(3, ACTION_UPDATE_NOTIFICATION_CLICK, false, false);
	}

	public static void addUninstallApp(String pkg, boolean isSlient) {
	}

	public static void addPushTokenLog(String token) {
		addLog(3, ACTION_ADD_PUSH_TOKEN, false, true, token);
	}

	/**
	 * The group number comes from the caller through from rather than being fixed as in the other
	 * helpers.
	 */
	public static void addOpenAppLog(int from, int action, String pkg,
			long fromId) {
		addLog(from, action, false, false, pkg, fromId);
	}

	public static void addOpenMarketViewLog(long fromId, long id) {
		addLog(3, ACTION_OPEN_VIEW, false, false, fromId, id);
	}

	/**
	 * Same record as the long overload, but fromId is stored as text in the same position.
	 */
	public static void addOpenMarketViewLog(String fromId, long id) {
		addLog(3, ACTION_OPEN_VIEW, false, false, fromId, id);
	}

	/**
	 * task must be non-null. Type 4 writes a group 4 push download record with fromid and pkg, and
	 * type 1 writes nothing. Other types write a record only when mimeType is 0, with fields from,
	 * detailId, fromid, position, fromDetail as 1 or 0, and fatherId.
	 */
	public static void addDownloadStartLog(DownloadTask task) {
		if (task.type == 4) {
			addLog(4, ACTION_PUSH_DOWNLOAD_APP, false, false,
					task.fromid, task.pkg);
		} else if (task.type != 1) {
			if (task.mimeType == 0) {

				addLog(3, ACTION_APP_DOWNLOAD_ADD, false, false, task.from,
						task.detailId, task.fromid, task.position, task.fromDetail ? 1
								: 0, task.fatherId);

			}
		}

	}

	public static void addDownLoadFaileLog(DownloadTask task, int errorCode) {
	}

	/**
	 * Branches like addDownloadStartLog, except that non-push tasks are logged for every mimeType.
	 * installMode and hasExist (as 1 or 0) come before fatherId in the record.
	 */
	public static void addDownloadFinishLog(DownloadTask task,
			int installMode, boolean hasExist) {
		if (task.type == 4) {
			addLog(4, ACTION_PUSH_DOWNLOADED_APP, false, false,
					task.fromid, task.pkg, installMode, hasExist ? 1 : 0);
		} else if (task.type != 1) {
			addLog(3, ACTION_APP_DOWNLOAD_FINISH, false, false, task.from,
					task.detailId, task.fromid, task.position, task.fromDetail ? 1
							: 0, installMode, hasExist ? 1 : 0,
					task.fatherId);
		}
	}

	/**
	 * The duplicated flag is true in both branches, as in addPushTokenLog, while every other
	 * helper passes false. The push branch records both task.pkg and the pkg argument.
	 */
	public static void addAppInstalledLog(DownloadTask task, String pkg,
			int mode) {
		if (task.type == 4) {
			addLog(4, ACTION_PUSH_INSTALLED_APP, false, true,
					task.fromid, task.pkg, pkg);
		} else if (task.type != 1) {
			// mimeType 0 writes a full install record ending with pkg, mode and fatherId. mimeType
			// 1 writes a record without fields only when task.from is 33, and any other mimeType
			// writes nothing.
			switch (task.mimeType) {
			case 0:
				addLog(3, ACTION_APP_INSTALLED, false, true, task.from,
						task.detailId, task.fromid, task.position, task.fromDetail ? 1
								: 0, pkg, mode, task.fatherId);
				break;
			case 1:
				if (task.from == 33L) {
					// 开卷有益下载事件
					addLog(3, ACTION_BOOK_APK_DOWNLOAD, false, false);
				}

				break;
			default:
				break;
			}

		}
	}

	/**
	 * isVPush selects group 5 with the off-push action code; otherwise group 4 with the push code
	 * is used. addPushShowLog and addPushClickLog split the same way.
	 */
	public static void addPushOpenAppLog(long msgId, String pkg, boolean isVPush) {
		if (isVPush) {
			addLog(5, ACTION_OFF_PUSH_OPEN_APP, false, false, msgId, pkg);
		} else {
			addLog(4, ACTION_PUSH_OPEN_APP, false, false, msgId, pkg);
		}

	}

	public static void addPushOpenUrlLog(long msgId, String url) {
		addLog(4, ACTION_PUSH_OPEN_URL, false, false, msgId, url);
	}

	public static void addPushReceiveLog(long msgId, boolean isVPush) {
		// Only non-VPush receipts are recorded, since there is no group 5 receive action.
		if (!isVPush)
			addLog(4, ACTION_PUSH_RECEIVE, false, false, msgId);
	}

	public static void addPushShowLog(long msgId, boolean isVPush) {
		if (isVPush) {
			addLog(5, ACTION_OFF_PUSH_SHOW, false, false, msgId);
		} else {
			addLog(4, ACTION_PUSH_SHOW, false, false, msgId);
		}
	}

	public static void addPushClickLog(long msgId, boolean isVPush) {
		if (isVPush) {
			addLog(5, ACTION_OFF_PUSH_CLICK, false, false, msgId);
		} else {
			addLog(4, ACTION_PUSH_CLICK, false, false, msgId);
		}
	}

	public static void addWidgetAddAppLog(String pkg, long id) {
	}

	public static void addWidgetDelAppLog(String pkg, long id) {
	}

	public static void addDeleteWidgetLog(long id) {
	}

	public static void addOpenWidgetLog(long id) {
	}

	public static void addOpenBrowserLog() {
	}

	/**
	 * 手机一健清理
	 */
	public static void addPhoneClearLog() {

	}

	/**
	 * 手机加速清理
	 */
	public static void addPhoneSpeedUpLog() {
	}

	public static void addOpenWidgetLog(String wPkg) {

	}

	/**
	 * Every helper reaches storage through this one method, and datas is passed on as the same
	 * varargs array. isIgnore is false in every call in this class.
	 */
	private static void addLog(int type, int action, boolean isIgnore,
			boolean duplicated, Object... datas) {
		DbContent.Statistics.addLog(type, action, isIgnore, duplicated, datas);
	}

	public static void setStatisticsAlarm() {

		Context con = App.getInstance().getApplicationContext();
		AlarmManager alarmMgr = (AlarmManager) con
				.getSystemService(Context.ALARM_SERVICE);
		Intent alarmIntent = CommonService.pendingCommonService(con,
				"d");
		// Request code 0 with FLAG_UPDATE_CURRENT matches the same PendingIntent on each call, so
		// AlarmManager replaces the earlier alarm instead of adding a second one.
		PendingIntent pendIntent = PendingIntent.getService(con, 0,
				alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		long timeBetween = LOG_UPLOAD_BETWEEN;

		// Five minutes is 300,000 ms. With ELAPSED_REALTIME this time is measured from boot, so on
		// a device up longer than that the first run fires at once. The alarm does not wake a
		// sleeping device.
		long timeStart = 1000 * 60 * 5;
		alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME, timeStart,
				timeBetween, pendIntent);
	}

	/**
	 * 统计数据上传
	 */
	public synchronized static void uploadLog() {
		try {
			// The method is synchronized on the class, so concurrent callers run this check one at
			// a time; the upload itself runs asynchronously after execute returns.
			if (!NetworkStatus.getInstance().isConnected()) {
				return;
			}

			long lastTime = SettingInfo.getInstance().logLastUpdateTime;

			// A negative difference means the stored time is later than the current clock, for
			// example after the clock was set back. That case also triggers an upload instead of
			// waiting.
			if ((System.currentTimeMillis() - lastTime) > LOG_UPLOAD_BETWEEN
					|| (System.currentTimeMillis() - lastTime) < 0) {
				new UploadLogTask().execute();

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Left-pads the hex form with zeros to totalNum digits: totalNum 4 and value 255 give "ff",
	 * then "00ff". Longer results are not cut, and negative values give eight digits in two's
	 * complement, so -1 becomes "ffffffff".
	 */
	public static String formatNumberToHex(int totalNum, int value) {
		String str = Integer.toHexString(value);
		int len = totalNum - str.length();
		for (int i = 0; i < len; i++) {
			str = "0" + str;
		}
		return str;
	}

	/**
	 * Pads value with leading zeros to totalNum characters without any hex conversion, and value
	 * must be non-null.
	 */
	public static String formatNumberToHex(int totalNum, String value) {
		int len = totalNum - value.length();
		for (int i = 0; i < len; i++) {
			value = "0" + value;
		}
		return value;
	}
}
