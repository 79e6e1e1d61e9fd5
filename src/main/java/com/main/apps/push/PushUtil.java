package com.main.apps.push;

import com.main.apps.App;
import com.main.apps.download.DownloadService;
import com.main.apps.entity.DownloadTask;
import com.main.apps.log.StatisticsUtil;
import com.main.apps.util.PackageUtil;

/**
 * 推送消息和网页(JS)里对应用的操作：是否已安装、打开、下载
 */
public class PushUtil {

	public static boolean isAppInstalled(String pkg) {
		return PackageUtil.isInstalledApk(pkg);
	}

	public static void openApp(long msgId, String pkg) {
		if (PackageUtil.startApp(pkg)) {
			StatisticsUtil.addPushOpenAppLog(msgId, pkg, false);
		}
	}

	public static void downloadApp(long msgId, String pkg, String url) {
		DownloadService.downloadApp(App.getInstance().getApplicationContext(), DownloadTask.TYPE_PUSH, 0, pkg, url,
				null, 0, 0, msgId, false);
	}
}
