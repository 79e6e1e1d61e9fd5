package com.main.apps.download;

import android.content.Context;

import com.main.apps.App;
import com.main.apps.database.DbContent;
import com.main.apps.entity.DownloadTask;
import com.main.apps.log.Log;
import com.main.apps.log.StatisticsUtil;
import com.main.apps.net.HttpController;
import com.main.apps.net.NetworkStatus;
import com.main.apps.notification.NotificationManager;
import com.main.apps.util.PackageUtil;
import com.main.apps.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 下载队列：任务状态保存在数据库(dt 表)，一个后台线程依次下载等待中的任务，
 * 支持暂停、继续、删除、断点续传，下载完成后安装并通知各界面
 */
public class DownloadTaskManager {
	private static final int MAX_RETRY = 3;
	private static DownloadTaskManager mInstance;

	private final CopyOnWriteArrayList<DownloadTaskListener> mListeners = new CopyOnWriteArrayList<DownloadTaskListener>();
	private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
	private boolean mRunning;
	private DownloadTask mCurrentTask;
	private HttpDownloader mCurrentDownloader;

	private DownloadTaskManager() {
	}

	public static synchronized DownloadTaskManager getInstance() {
		if (mInstance == null) {
			mInstance = new DownloadTaskManager();
		}
		return mInstance;
	}

	public void addListener(DownloadTaskListener listener) {
		mListeners.addIfAbsent(listener);
	}

	public void removeListener(DownloadTaskListener listener) {
		mListeners.remove(listener);
	}

	/** 启动下载线程，处理所有等待中的任务 */
	public synchronized void startDownloadTask() {
		if (mRunning) {
			return;
		}
		mRunning = true;
		mWorker.execute(new Runnable() {
			public void run() {
				App.getInstance().acquireWakeLock();
				try {
					App.getInstance().acquireWiFiLock();
				} catch (RuntimeException e) {
					// 锁只是为了下载时保持 WiFi，拿不到也继续下载
					Log.error(DownloadTaskManager.class, "acquireWiFiLock", e);
				}
				try {
					DownloadTask task;
					while ((task = nextTask()) != null) {
						runTask(task);
					}
				} finally {
					synchronized (DownloadTaskManager.this) {
						mRunning = false;
					}
					App.getInstance().releaseWiFiLock();
					App.getInstance().releaseWakeLock();
				}
			}
		});
	}

	private synchronized DownloadTask nextTask() {
		mCurrentTask = NetworkStatus.getInstance().isConnected() ? DownloadTask.loadOneDownloaddingTask(context(), 0)
				: null;
		mCurrentDownloader = null;
		if (mCurrentTask == null) {
			mRunning = false;
		}
		return mCurrentTask;
	}

	public void addDownloadTask(DownloadTask task) {
		task.state = DownloadTask.STATE_WAIT;
		task.delete = false;
		DownloadTask.addDownloadTask(context(), task);
		refreshUI();
		startDownloadTask();
	}

	public void pauseDownloadTask(DownloadTask task) {
		task.updateState(context(), DownloadTask.STATE_PAUSE);
		cancelIfCurrent(task);
		refreshUI();
	}

	public void deleteDownloadTask(DownloadTask task) {
		DownloadTask.deleteDownloadTask(context(), task);
		cancelIfCurrent(task);
		new File(Util.getDownloadingFilePath(task)).delete();
		new File(Util.getDownloadedFilePath(task)).delete();
		refreshUI();
	}

	public void goOnDownloadTask(DownloadTask task) {
		task.updateState(context(), DownloadTask.STATE_WAIT);
		refreshUI();
		startDownloadTask();
	}

	public void pauseAllTasks() {
		DownloadTask.pauseAllDownloadingTasks();
		cancelCurrent(false);
		refreshUI();
	}

	public void goonAllTasks() {
		for (DownloadTask task : DownloadTask.getAllPausedTasks()) {
			task.updateState(context(), DownloadTask.STATE_WAIT);
		}
		refreshUI();
		startDownloadTask();
	}

	/** 网络断开时中断当前任务(保持等待状态)，恢复后继续下载 */
	public void onConnectionStateChanged(int netState) {
		if (netState == -1) {
			cancelCurrent(false);
		} else {
			startDownloadTask();
		}
	}

	public void startAutoUpdateTasks() {
		DownloadTask.goonAllAutoDownloadingTasks();
		startDownloadTask();
	}

	public void pauseAutoUpdateTasks() {
		DownloadTask.pauseAllAutoDownloadingTasks();
		cancelCurrent(true);
		refreshUI();
	}

	private synchronized void cancelIfCurrent(DownloadTask task) {
		if (mCurrentTask != null && mCurrentTask.type == task.type && mCurrentTask.pkg.equals(task.pkg)) {
			cancelCurrent(false);
		}
	}

	private synchronized void cancelCurrent(boolean onlyAutoUpdate) {
		if (mCurrentDownloader != null && (!onlyAutoUpdate || mCurrentTask.autoUpdate)) {
			mCurrentDownloader.cancel();
		}
	}

	private void runTask(final DownloadTask task) {
		task.updateState(context(), DownloadTask.STATE_ONGOING);
		for (DownloadTaskListener l : mListeners) {
			l.startConnecting(task, task.type, task.position);
		}
		HttpDownloader downloader = HttpController.getInstance().downloadFile(task, task.downloadUrl,
				new HttpDownloader.DownloadListener() {
					public void downloadStarted(DownloadTask t, long size) {
						for (DownloadTaskListener l : mListeners) {
							l.downloadStarted(t, t.type, t.position, size);
						}
					}

					public void downloadProgress(DownloadTask t, long current, long total) {
						t.currDownloadSize = current;
						for (DownloadTaskListener l : mListeners) {
							l.downloadProgress(t, t.type, t.position, current, total);
						}
					}

					public void downloadEnded(DownloadTask t) {
						for (DownloadTaskListener l : mListeners) {
							l.downloadEnded(t, t.type, t.position);
						}
					}
				});
		synchronized (this) {
			mCurrentDownloader = downloader;
		}
		File tmp = new File(Util.getDownloadingFilePath(task));
		File done = new File(Util.getDownloadedFilePath(task));
		tmp.getParentFile().mkdirs();
		DownloadException error = null;
		for (int attempt = 1; attempt <= MAX_RETRY; attempt++) {
			try {
				long offset = tmp.length();
				downloader.download(new FileOutputStream(tmp, offset > 0), offset > 0 ? offset : -1L);
				error = null;
				break;
			} catch (DownloadException e) {
				error = e;
				if (e.getCode() == 1) {
					break;
				}
			} catch (Exception e) {
				Log.error(DownloadTaskManager.class, "download " + task.downloadUrl, e);
				error = new DownloadException(6, String.valueOf(e.getMessage()));
				tmp.delete();
			}
		}
		if (error == null) {
			tmp.renameTo(done);
			task.currDownloadSize = done.length();
			task.updateState(context(), DownloadTask.STATE_FINISH);
			HttpController.getInstance().uploadDownloadState(NetworkStatus.getInstance().getNetWorkState(),
					task.downloadUrl);
		} else if (error.getCode() != 1) {
			// 失败：暂停任务，由用户继续
			task.updateState(context(), DownloadTask.STATE_PAUSE);
			StatisticsUtil.addDownLoadFaileLog(task, error.getCode());
		}
		for (DownloadTaskListener l : mListeners) {
			l.endConnecting(task, task.type, task.position, error);
		}
		if (error == null) {
			install(task, done);
			for (DownloadTaskListener l : mListeners) {
				l.downloadTaskDone(task.type, task.position, task.autoUpdate);
			}
		}
	}

	/** 自动更新在有权限时静默安装并提示更新完成，其余弹出系统安装界面 */
	private void install(DownloadTask task, File file) {
		boolean silent = task.autoUpdate && PackageUtil.installApkSilent(file.getPath());
		StatisticsUtil.addDownloadFinishLog(task, silent ? 1 : 0, PackageUtil.isInstalledApk(task.pkg));
		if (silent) {
			DbContent.UpdateAppInfoCache.addItem(task.imageUrl, task.title, task.pkg, task.taskSize);
			DbContent.UpdateAppInfo info = new DbContent.UpdateAppInfo();
			info.sId = task.sId;
			info.title = task.title;
			info.imageUrl = task.imageUrl;
			NotificationManager.getInstance().showUpdateCompleteNotification(info);
		} else if (!task.autoUpdate) {
			PackageUtil.installApkNormal(task);
		}
	}

	private static Context context() {
		return App.getInstance().getApplicationContext();
	}

	private void refreshUI() {
		for (DownloadTaskListener l : mListeners) {
			l.refreshUI();
		}
	}
}
