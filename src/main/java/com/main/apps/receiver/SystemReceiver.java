package com.main.apps.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.main.apps.download.DownloadService;
import com.main.apps.entity.SettingInfo;

/**
 * 亮屏/灭屏：亮屏期间累计用户活跃时间；灭屏时通知下载服务(灭屏处理、闲时自动更新)
 */
public class SystemReceiver extends BroadcastReceiver {
	private long mScreenOnTime = System.currentTimeMillis();

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_SCREEN_ON.equals(action)) {
			mScreenOnTime = System.currentTimeMillis();
		} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			SettingInfo setting = SettingInfo.getInstance();
			setting.userActiveTimeCount += Math.max(0, System.currentTimeMillis() - mScreenOnTime);
			setting.save();
			DownloadService.actionDownloadService(context, DownloadService.ACTION_SCREEN_OFF);
			DownloadService.actionDownloadService(context, DownloadService.ACTION_START_AUTOUPDATE);
		}
	}
}
