/*
 * Shows a recommended-app list after an optional delay and offers to download every eligible app
 * in it at once. onResume posts a message to MyHandler, delayed by 3500 ms when the "delay"
 * argument is true. The handler adds an AppListFragment into layout_container, hooks up the
 * download-all and exit buttons, and records in SettingInfo that the recommendation was shown.
 * Download-all collects the eligible apps into mDownloadList and asks for confirmation; the
 * dialog's positive button turns that list into download tasks for DownloadService.
 */
package com.main.apps.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.apple.gl.knifetower.R;
import com.main.apps.download.DownloadService;
import com.main.apps.entity.AppInfo;
import com.main.apps.entity.BaseEntity;
import com.main.apps.entity.DownloadTask;
import com.main.apps.entity.SettingInfo;
import com.main.apps.log.StatisticsUtil;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 推荐界面
 */
public class AppRecommendFragment extends BaseFragment implements View.OnClickListener,
		DialogInterface.OnClickListener {

	private AppListFragment mAppListFragment;

	private ArrayList<AppInfo> mDownloadList;
	private MyHandler mHandler;

	boolean delay = true;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The handler is created here, before onResume can post to it.
		mHandler = new MyHandler();
		View sView = inflater.inflate(R.layout.layout_activity_app_recommend, container, false);
		return sView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		StatisticsUtil.addOpenMarketViewLog(-7, 0);
		// getArguments() must be non-null; a missing "delay" key reads as false, so the list
		// appears without waiting.
		delay = getArguments().getBoolean("delay");
	}

	@Override
	public void onResume() {
		super.onResume();
		if(delay){
			mHandler.sendEmptyMessageDelayed(0, 3500);
		} else {
			mHandler.sendEmptyMessage(0);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		switch (keyCode) {
		// Back is consumed here, returning true whatever exit does.
		case KeyEvent.KEYCODE_BACK:
			exit();
			result = true;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_download_all:
			downloadAllApps();
			break;
		case R.id.btn_exit:
			exit();
			break;
		}
	}

	private void exit() {
	}

	/**
	 * Reached only after MyHandler has set the button listeners, so mAppListFragment is non-null.
	 * Example: selected titles "", "Maps", "Mail" give appName "Maps" and count 3, because appName
	 * takes the first non-empty title among the selected apps.
	 */
	private void downloadAllApps() {
		ArrayList<AppInfo> appList = mAppListFragment.getAllItems();
		mDownloadList = new ArrayList<AppInfo>();
		if (appList != null) {
			String appName = null;
			int count = 0;
			BaseEntity sBaseEntity = mAppListFragment.getParentEntity();
			for (int i = 0; i < appList.size(); i++) {
				AppInfo sAppInfo = appList.get(i);
				// skip apps in update states 1 and 4
				if (sAppInfo.updateState != 1
						&& sAppInfo.updateState != 4) {
					if (TextUtils.isEmpty(appName)) {
						appName = sAppInfo.title;
					}
					// Each selected app is tagged with its source before it is queued, using the
					// list fragment's parent entity id.
					sAppInfo.from = -7;
					sAppInfo.fromId = sBaseEntity.sId;
					mDownloadList.add(sAppInfo);
					count++;
				}
			}
			// No dialog appears when nothing is eligible, and mDownloadList is left empty.
			if (count > 0) {
				showDownloadPromptDialog(appName, count);
			}
		}
	}

	private void showDownloadPromptDialog(String appName, int count) {
		// Skipped when the fragment is not resumed, so no dialog is shown over a paused screen.
		if(!isResumed()){
			return;
		}
		AlertDialog downloadDialog = new AlertDialog.Builder(mActivity)
				.setTitle(R.string.btn_install_all)
				.setMessage(getString(R.string.dialog_message_install_all, appName, count))
				.setPositiveButton(R.string.btn_download, this).setNegativeButton(R.string.btn_cancel, null)
				.create();
		downloadDialog.show();
	}

	/**
	 * Runs for the positive button only; Cancel has no listener and just dismisses. Every app
	 * collected by the last downloadAllApps call becomes a DownloadTask, and all of them are
	 * submitted in one batch.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		ArrayList<DownloadTask> tasks = new ArrayList<DownloadTask>();
		Iterator<AppInfo> iterator = mDownloadList.iterator();
		while(iterator.hasNext()){
			AppInfo appInfo = iterator.next();
			tasks.add(DownloadTask.convert(appInfo));
		}
		DownloadService.addDownloadTask(mActivity, 3, tasks, false);

		exit();
	}


	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A message that fires while the fragment is paused is dropped; the next onResume
			// posts a new one.
			if(!isResumed()){
				return;
			}
			// The null check makes this run once per fragment instance, so later resumes neither
			// add a second list fragment nor rewrite the settings.
			if (mAppListFragment == null) {
				Bundle args = AppListFragment.newArgumengs(-7, -7);
				mAppListFragment = new AppListFragment();
				mAppListFragment.setArguments(args);
				FragmentTransaction sFragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
				sFragmentTransaction.add(R.id.layout_container, mAppListFragment);
				sFragmentTransaction.commit();
				getView().findViewById(R.id.btn_download_all).setOnClickListener(AppRecommendFragment.this);
				getView().findViewById(R.id.btn_exit).setOnClickListener(AppRecommendFragment.this);
				SettingInfo.getInstance().lastShownRecommend = System.currentTimeMillis();
				SettingInfo.getInstance().shownHotAppList = true;
				SettingInfo.getInstance().save();
			}
		}
	}

}
