/*
 * Runs download commands one at a time on a background worker: static helpers pack a command key,
 * a type and task data into an intent, and onHandleIntent reads them back and forwards the work to
 * the shared DownloadTaskManager. Adding or resuming a task first checks storage and network. An
 * auto-update command, run at most once per eight hours outside active time, queues updates for
 * apps with no download task yet. Helpers and handler must agree on the extra keys action, type,
 * task, autoUpdate and fromDetail.
 */
package com.main.apps.download;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.apple.gl.knifetower.R;
import com.main.apps.App;
import com.main.apps.database.DbContent;
import com.main.apps.entity.AppInfo;
import com.main.apps.entity.DownloadTask;
import com.main.apps.entity.SettingInfo;
import com.main.apps.net.NetworkStatus;
import com.main.apps.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

public class DownloadService extends IntentService {
	// 做操作，该action下的信息存放在intent的extras中;
	public static final String ACTION_CONNECTIVITY = "i";
	public static final String ACTION_SCREEN_OFF = "j";
	/**
	 * The private keys are produced only by this class's own helpers; the public ones can also be
	 * sent through actionDownloadService.
	 */
	private static final String ACTION_START_DOWNLOAD = "a";
	private static final String ACTION_ADD_DOWNLOAD_TASK = "b";
	private static final String ACTION_PAUSE_DOWNLOAD_TASK = "c";
	private static final String ACTION_DELETE_DOWNLOAD_TASK = "d";
	private static final String ACTION_GOON_DOWNLOAD_TASK = "e";
	private static final String ACTION_PAUSE_ALL_DOWNLOAD_TASK = "g";
	private static final String ACTION_GOON_ALL_DOWNLOAD_TASK = "h";
	public static final String ACTION_START_AUTOUPDATE = "n";

	/**
	 * Sends a bare command with no type or task, so the handler reads type as 0.
	 */
	public static void actionDownloadService(Context context, String action) {
		Intent sIntent = new Intent(context, DownloadService.class);
		sIntent.putExtra("action", action);
		context.startService(sIntent);
	}

	public static void startDownload(Context context) {
		Intent sIntent = new Intent(context, DownloadService.class);
		sIntent.putExtra("action", ACTION_START_DOWNLOAD);
		context.startService(sIntent);
	}

	/**
	 * Builds a task for a raw URL whose file name, taken from the URI, serves as both title and
	 * package key; id and detail id are both detailId, position is 0 and fromDetail false.
	 */
	public static void downloadUrl(Context context, int type, String downloadUrl, long detailId, long from) {
		String title = Util.getFileNameFromUri(downloadUrl);
		DownloadTask sDownloadTask = new DownloadTask();
		sDownloadTask.sId = detailId;
		sDownloadTask.detailId = detailId;
		sDownloadTask.type = type;
		sDownloadTask.downloadUrl = downloadUrl;
		sDownloadTask.from = from;
		sDownloadTask.title = title;
		sDownloadTask.pkg = title;
		sDownloadTask.downloadTime = System.currentTimeMillis();
		sDownloadTask.mimeType = 1;
		addDownloadTask(context, type, 0, sDownloadTask, false);
	}

	/**
	 * Queues the download of an app package.
	 */
	public static void downloadApp(Context context, int type, int position, String pkg, String downloadUrl, String version, int versionCode, long from,
			long fromId, boolean fromDetail) {
		// Only package, URL, version data and origin are filled in; the handler later sets type,
		// fromDetail and autoUpdate.
		DownloadTask sDownloadTask = new DownloadTask();
		sDownloadTask.pkg = pkg;
		sDownloadTask.downloadUrl = downloadUrl;
		sDownloadTask.version = version;
		sDownloadTask.versionCode = versionCode;
		sDownloadTask.from = from;
		sDownloadTask.fromid = fromId;
		addDownloadTask(context, type, position, sDownloadTask, fromDetail);
	}

	public static void addDownloadTask(Context context, int type, int position, DownloadTask downloadTask, boolean fromDetail) {
		downloadTask.position = position;
		// A single task is wrapped in a one-element list so every add path shares one intent
		// format.
		ArrayList<DownloadTask> list = new ArrayList<DownloadTask>();
		list.add(downloadTask);
		addDownloadTask(context, type, list, fromDetail);
	}

	public static void addDownloadTask(Context context, int type, ArrayList<DownloadTask> list, boolean fromDetail) {
		addDownloadTask(context, type, list, false, fromDetail);
	}

	/**
	 * 自动更新时任务列表调用
	 */
	public static void autoUpdateTask(Context context, int type, ArrayList<DownloadTask> list) {
		// 自动更新
		addDownloadTask(context, type, list, true, false);
	}

	/**
	 * autoUpdate is true only when called from autoUpdateTask, and it suppresses the download
	 * toast in the handler.
	 */
	private static void addDownloadTask(Context context, int type, ArrayList<DownloadTask> list, boolean autoUpdate, boolean fromDetail) {
		Intent sIntent = new Intent(context, DownloadService.class);
		sIntent.putExtra("action", ACTION_ADD_DOWNLOAD_TASK);
		sIntent.putExtra("type", type);
		sIntent.putExtra("task", list);
		sIntent.putExtra("autoUpdate", autoUpdate);
		sIntent.putExtra("fromDetail", fromDetail);
		context.startService(sIntent);
	}

	/**
	 * Pause, delete and resume each carry one task plus the type; fromDetail is never set here, so
	 * the handler reads it as false.
	 */
	public static void pauseDownloadTask(Context context, int type, DownloadTask downloadTask) {
		Intent sIntent = new Intent(context, DownloadService.class);
		sIntent.putExtra("action", ACTION_PAUSE_DOWNLOAD_TASK);
		sIntent.putExtra("type", type);
		sIntent.putExtra("task", downloadTask);
		context.startService(sIntent);
	}

	public static void deleteDownloadTask(Context context, int type, DownloadTask downloadTask) {
		Intent sIntent = new Intent(context, DownloadService.class);
		sIntent.putExtra("action", ACTION_DELETE_DOWNLOAD_TASK);
		sIntent.putExtra("type", type);
		sIntent.putExtra("task", downloadTask);
		context.startService(sIntent);
	}

	public static void goOnDownloadTask(Context context, int type, DownloadTask downloadTask) {
		Intent sIntent = new Intent(context, DownloadService.class);
		sIntent.putExtra("action", ACTION_GOON_DOWNLOAD_TASK);
		sIntent.putExtra("type", type);
		sIntent.putExtra("task", downloadTask);
		context.startService(sIntent);
	}

	/**
	 * The bulk pause and resume commands carry only a type, which the handler does not use.
	 */
	public static void pauseAllDownloadTask(Context context, int type) {
		Intent sIntent = new Intent(context, DownloadService.class);
		sIntent.putExtra("action", ACTION_PAUSE_ALL_DOWNLOAD_TASK);
		sIntent.putExtra("type", type);
		context.startService(sIntent);
	}

	public static void goonAllDownloadTask(Context context, int type) {
		Intent sIntent = new Intent(context, DownloadService.class);
		sIntent.putExtra("action", ACTION_GOON_ALL_DOWNLOAD_TASK);
		sIntent.putExtra("type", type);
		context.startService(sIntent);
	}

	public DownloadService() {
		super("DownloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getStringExtra("action");
			Bundle args = intent.getExtras();
			int type = args.getInt("type");
			boolean fromDetail = intent.getBooleanExtra("fromDetail", false);

			if (ACTION_START_DOWNLOAD.equals(action)) {
				DownloadTaskManager.getInstance().startDownloadTask();
			} else if (ACTION_ADD_DOWNLOAD_TASK.equals(action)) {
				// Adding needs storage and a connection; without them a toast explains why and
				// nothing is added.
				if (!downloadPre()) {
					return;
				}
				ArrayList<DownloadTask> list = args.getParcelableArrayList("task");
				boolean autoUpdate = args.getBoolean("autoUpdate");
				// Each task receives the intent-level type, fromDetail and autoUpdate before it
				// reaches the manager.
				for (DownloadTask task : list) {
					task.type = type;
					task.fromDetail = fromDetail;
					task.autoUpdate = autoUpdate;
					DownloadTaskManager.getInstance().addDownloadTask(task);
				}
				// Auto-update batches stay silent; user-started adds show one toast per batch, not
				// per task.
				if (!autoUpdate) {
					App.getInstance().showToast(R.string.prompt_download);
				}
			} else if (ACTION_PAUSE_DOWNLOAD_TASK.equals(action)) {
				DownloadTask task = (DownloadTask) args.getParcelable("task");
				task.type = type;
				task.fromDetail = fromDetail;
				DownloadTaskManager.getInstance().pauseDownloadTask(task);
			} else if (ACTION_DELETE_DOWNLOAD_TASK.equals(action)) {
				DownloadTask task = (DownloadTask) args.getParcelable("task");
				task.type = type;
				task.fromDetail = fromDetail;
				DownloadTaskManager.getInstance().deleteDownloadTask(task);
			} else if (ACTION_GOON_DOWNLOAD_TASK.equals(action)) {
				if (!downloadPre()) {
					return;
				}
				DownloadTask task = (DownloadTask) args.getParcelable("task");
				task.type = type;
				task.fromDetail = fromDetail;
				// Resuming always clears autoUpdate and, unlike pause and delete, requires storage
				// and network first.
				task.autoUpdate = false;
				DownloadTaskManager.getInstance().goOnDownloadTask(task);
				App.getInstance().showToast(R.string.prompt_download);
			} else if (ACTION_PAUSE_ALL_DOWNLOAD_TASK.equals(action)) {
				DownloadTaskManager.getInstance().pauseAllTasks();
			} else if (ACTION_GOON_ALL_DOWNLOAD_TASK.equals(action)) {
				DownloadTaskManager.getInstance().goonAllTasks();
			} else if (ACTION_CONNECTIVITY.equals(action)) {
				int netState = NetworkStatus.getInstance().getNetWorkState();
				DownloadTaskManager.getInstance().onConnectionStateChanged(netState);
			} else if (ACTION_SCREEN_OFF.equals(action)) {

			} else if (ACTION_START_AUTOUPDATE.equals(action)) {
				// The last run time is kept in settings and 60*60*8*1000 is eight hours in
				// milliseconds; for example a run at 10:00 allows the next one only after 18:00,
				// and only when Util.isActiveTime is false.
				long oldtime = SettingInfo.getInstance().setAlarmAutoUpdate;
				long now = System.currentTimeMillis();
				if (!Util.isActiveTime() && (now - oldtime) > 60 * 60 * 8 * 1000) {
					int netState = NetworkStatus.getInstance().getNetWorkState();
					handleAutoUpdate(netState);
					// Saved even when auto-update is off or nothing is queued, so the next check
					// still waits eight hours.
					SettingInfo.getInstance().setAlarmAutoUpdate = System.currentTimeMillis();
					SettingInfo.getInstance().save();
				}
			}
		}
	}

	/**
	 * Storage is checked before the network, so a missing card is reported even when offline; true
	 * only when both pass.
	 */
	private boolean downloadPre() {
		boolean result = false;
		if (!Util.isSDCardAvailable()) {
			App.getInstance().showToast(R.string.sdcard_unavailable);
		} else if (!NetworkStatus.getInstance().isConnected()) {
			App.getInstance().showToast(R.string.net_unconnect);
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * 更新下载列表，所有需要更新的应用都加入到下载列表，等待下载
	 */
	private void handleAutoUpdate(int netState) {
		// Does nothing when the setting is off; netState 1 starts existing auto-update tasks and
		// queues new ones, any other state pauses them.
		if (SettingInfo.getInstance().autoUpdate) {
			if (netState == 1) {
				DownloadTaskManager.getInstance().startAutoUpdateTasks();
				

				// Apps that already have a market download task, keyed by package, are skipped so
				// no duplicate is queued.
				HashMap<String, DownloadTask> downloadTasks = DownloadTask.getDownloadTasks(DownloadTask.TYPE_MARKET);
				ArrayList<DbContent.UpdateAppInfo> updateAppList = DbContent.UpdateAppInfo.getAllUpdateAppList(false);
				ArrayList<DownloadTask> appList = new ArrayList<DownloadTask>();
				for (DbContent.UpdateAppInfo updateAppInfo : updateAppList) {
					if (!downloadTasks.containsKey(updateAppInfo.pkg)) {
						AppInfo sAppInfo = new AppInfo();
						sAppInfo.convert(updateAppInfo);
						sAppInfo.autoUpdate = true;
						// An otg flag of 1 gives origin -12, anything else -1.
						sAppInfo.from = sAppInfo.otg == 1 ? -12 : -1;
						DownloadTask updateTask = DownloadTask.convert(sAppInfo);
						updateTask.autoUpdate = true;
						appList.add(updateTask);
					}
				}
				// An empty list sends nothing; otherwise the batch re-enters this service as an
				// add command without the download toast.
				if (appList.size() > 0) {
					autoUpdateTask(getApplicationContext(), 3, appList);
				}
			} else {
				DownloadTaskManager.getInstance().pauseAutoUpdateTasks();
			}
		}
	}

}
