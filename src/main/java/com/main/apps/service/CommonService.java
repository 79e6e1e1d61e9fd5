package com.main.apps.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.main.apps.activity.AppDetailActivity;
import com.main.apps.activity.MainActivity;
import com.main.apps.browser.BrowserActivity;
import com.main.apps.database.DbContent;
import com.main.apps.entity.AppInfo;
import com.main.apps.entity.SettingInfo;
import com.main.apps.log.StatisticsUtil;
import com.main.apps.net.HttpController;
import com.main.apps.notification.NotificationManager;
import com.main.apps.push.PushUtil;
import com.main.apps.widget.FloatWidgetManager;

import org.json.JSONObject;

/**
 * 后台公共服务，action 放在 extra "action" 中：
 * d 上传统计日志，g 程序启动(统计上传定时器、定期检查应用更新)，j 点击推送消息，p 显示悬浮窗
 */
public class CommonService extends IntentService {
	public static final String ACTION_START_UPLOAD_LOG = "d";
	public static final String ACTION_START = "g";
	public static final String ACTION_PUSH_CLICK = "j";
	public static final String ACTION_SHOW_FLOAT_WIDGET = "p";

	/** 推送消息类型：1 打开网址，2 打开或下载应用(data: {pkg,url})，3 应用详情(data: 应用id) */
	public static final int PUSH_TYPE_URL = 1;
	public static final int PUSH_TYPE_APP = 2;
	public static final int PUSH_TYPE_DETAIL = 3;

	private static final long DEFAULT_SOFT_UPDATE_INTERVAL = 24 * 60 * 60 * 1000L;

	public static void actionCommonService(Context context, String action) {
		context.startService(actionCommonServiceIntent(context, action, null));
	}

	public static Intent actionCommonServiceIntent(Context context, String action, Bundle bundle) {
		Intent sIntent = new Intent(context, CommonService.class);
		sIntent.putExtra("action", action);
		if (bundle != null) {
			sIntent.putExtras(bundle);
		}
		return sIntent;
	}

	public static Intent pendingCommonService(Context context, String action) {
		return actionCommonServiceIntent(context, action, null);
	}

	public CommonService() {
		super("CommonService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent == null ? null : intent.getStringExtra("action");
		if (ACTION_START_UPLOAD_LOG.equals(action)) {
			StatisticsUtil.uploadLog();
		} else if (ACTION_START.equals(action)) {
			StatisticsUtil.setStatisticsAlarm();
			FloatWidgetManager.getInstance().showFloatWidget();
			checkSoftUpdate();
		} else if (ACTION_PUSH_CLICK.equals(action)) {
			handlePushClick(intent.getExtras());
		} else if (ACTION_SHOW_FLOAT_WIDGET.equals(action)) {
			FloatWidgetManager.getInstance().showFloatWidget();
		}
	}

	/** 距上次自动检查超过间隔时检查已安装应用的更新，有更新且开启提示时发通知 */
	private void checkSoftUpdate() {
		SettingInfo setting = SettingInfo.getInstance();
		long interval = setting.intervalAutoCheckSoftUpdate > 0 ? setting.intervalAutoCheckSoftUpdate
				: DEFAULT_SOFT_UPDATE_INTERVAL;
		long since = System.currentTimeMillis() - setting.lastSoftUpdateAutoCheck;
		if (since >= 0 && since < interval) {
			return;
		}
		boolean hasUpdate = HttpController.getInstance().checkSoftUpdateSync(null,
				setting.lastSoftUpdateAutoCheck == 0, false, false);
		if (hasUpdate && setting.softUpdatePrompt) {
			// 通知栏列出的是 UpdateAppInfoCache 中的应用
			for (DbContent.UpdateAppInfo app : DbContent.UpdateAppInfo.getUpdateAppList(false)) {
				DbContent.UpdateAppInfoCache.addItem(app.imageUrl, app.title, app.pkg, app.size);
			}
			NotificationManager.getInstance().showAppUpdateNotification();
		}
	}

	private void handlePushClick(Bundle args) {
		long id = args.getLong("id");
		String data = args.getString("data");
		StatisticsUtil.addPushClickLog(id, args.getBoolean("offlineMsg"));
		try {
			switch (args.getInt("type")) {
			case PUSH_TYPE_URL:
				StatisticsUtil.addPushOpenUrlLog(id, data);
				BrowserActivity.actionBrowserActivity(this, data);
				return;
			case PUSH_TYPE_APP:
				JSONObject app = new JSONObject(data);
				String pkg = app.getString("pkg");
				if (PushUtil.isAppInstalled(pkg)) {
					PushUtil.openApp(id, pkg);
				} else if (!TextUtils.isEmpty(app.optString("url"))) {
					PushUtil.downloadApp(id, pkg, app.getString("url"));
				}
				return;
			case PUSH_TYPE_DETAIL:
				AppInfo appInfo = new AppInfo();
				appInfo.sId = Long.parseLong(data);
				appInfo.title = args.getString("title");
				AppDetailActivity.actionAppDetailActivity(this, 0, appInfo);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Intent main = new Intent(this, MainActivity.class);
		main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(main);
	}
}
