/*
 * Lists the APK files found in the app's cache directory, lets the user install or delete each
 * one, and offers a bulk delete of all of them. A LoadListTask thread scans the directory, builds
 * an AppInfo for each file it can parse, and hands the list to MyHandler, which replaces the
 * adapter's contents on the main thread and then updates the empty view and bottom button.
 * refreshList is the single way to rescan. It runs on resume, on database content changes, when
 * DownloadListener reports a finished download, and after each delete or install. The download
 * listener lives from onCreateView to onDestroy, while the database observer lives only from
 * onResume to onPause.
 */
package com.main.apps.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.apple.gl.knifetower.R;
import com.main.apps.App;
import com.main.apps.activity.MarketActivity;
import com.main.apps.dialog.CustomAlertDialogBuilder;
import com.main.apps.download.DownloadException;
import com.main.apps.download.DownloadTaskListener;
import com.main.apps.download.DownloadTaskManager;
import com.main.apps.entity.AppInfo;
import com.main.apps.entity.DownloadTask;
import com.main.apps.log.StatisticsUtil;
import com.main.apps.util.PackageUtil;
import com.main.apps.util.Util;
import com.main.apps.view.BaseListFragment;
import com.main.apps.view.ListItemButton;
import com.main.apps.view.PopupMenu;

import java.io.File;
import java.util.ArrayList;

public class PackageManagerFragment extends BaseListFragment implements
		View.OnClickListener {

	/**
	 * Read from the "shortcut" argument; it decides whether the discover button returns a result
	 * to the caller or launches the market directly.
	 */
	private boolean fromShortCut;
	private ListView mListView;
	private AppListAdapter mAppListAdapter;
	private LoadListTask mLoadListTask;
	private DownloadListener mDownloadListener;
	private MyHandler mHandler;
	private View mNoContentView;
	private Button mBtnManager;
	private TextView mNoContentTextView;
	private ClearApkCacheTask mClearApkCacheTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Created in onCreateView, so it exists before the listener registered below can post to
		// it, and its messages run on the thread that created the fragment's views.
		mHandler = new MyHandler();
		mDownloadListener = new DownloadListener();
		DownloadTaskManager.getInstance().addListener(mDownloadListener);
		View sView = inflater.inflate(R.layout.layout_manager_listview,
				container, false);
		return sView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mNoContentView = getView().findViewById(R.id.layout_no_content);
		// Requires arguments to be set on the fragment; the default is used only when the key is
		// absent.
		fromShortCut = getArguments().getBoolean("shortcut",false);
		Button btnDiscover = (Button) mNoContentView
				.findViewById(R.id.btn_reload);
		btnDiscover.setText(R.string.btn_discover);
		btnDiscover.setOnClickListener(this);
		// 删除所有app
		mBtnManager = (Button) getView().findViewById(R.id.btn_manager);
		mBtnManager.setOnClickListener(this);
		mBtnManager.setText(R.string.btn_delete_all);

		mNoContentTextView = (TextView) mNoContentView
				.findViewById(R.id.text_no_content);

		mListView = (ListView) getView().findViewById(R.id.listview);
		mAppListAdapter = new AppListAdapter(mActivity);
		mListView.setAdapter(mAppListAdapter);
		mListView.setOnScrollListener(this);
		mListView.setVerticalScrollBarEnabled(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshView();
		// Observer notifications reach onContentChanged through mHandler; onPause unregisters, so
		// changes are watched only while the fragment is visible.
		registerDbObserver(DownloadTask.CONTENT_URI, mHandler);
	}

	@Override
	public void onPause() {
		super.onPause();
		unRegisterDbObserver();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mLoadListTask != null) {
			// Only sets the thread's flag; the scan stops before the next file and posts nothing.
			mLoadListTask.cancel();
		}
		DownloadTaskManager.getInstance().removeListener(mDownloadListener);
	}

	@Override
	protected void onContentChanged() {
		super.onContentChanged();
		refreshView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_manager:
			showClearApkDialog();
			break;
		case R.id.btn_reload:
			// Both branches log the same click id. A normal launch returns the market intent as
			// this activity's result, a shortcut launch opens the market itself, and either way
			// this activity then finishes.
			if(!fromShortCut){
				StatisticsUtil.addButtonClickLog(128);
				Intent sIntent = MarketActivity.actionMarketActivityForIntent(mActivity, 0);
				mActivity.setResult(Activity.RESULT_OK, sIntent);
			}else{
				StatisticsUtil.addButtonClickLog(128);
				MarketActivity.actionMarketFromOutSide(mActivity);
			}
			mActivity.finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void refreshView() {
		super.refreshView();
		refreshBottomButton();
		refreshList();
	}

	private void refreshBottomButton() {
		// Toggles the button's parent container so the whole bar disappears when the list is
		// empty. During refreshView this still sees the old count; MSG_REFRESH_NO_CONTENT calls it
		// again once the new list is in.
		View parentView = (View) mBtnManager.getParent();
		if (mAppListAdapter != null && mAppListAdapter.getCount() > 0) {
			parentView.setVisibility(View.VISIBLE);
		} else {
			parentView.setVisibility(View.GONE);
		}
	}

	private void showClearApkDialog() {
		StatisticsUtil.addButtonClickLog(126);
		// The total size drives the dialog text, e.g. three files of 2 MB, 3 MB and 5 MB give a
		// count of 3 and a formatted total of about 10 MB; a count of 0 picks the no-file message,
		// though OK still starts the clear task, which then finds nothing.
		ArrayList<AppInfo> list = mAppListAdapter.getAllItems();
		int fileCount = mAppListAdapter.getCount();
		long fileSize = 0;
		for (AppInfo appInfo : list) {
			fileSize += appInfo.size;
		}
		String strFileSize = Formatter.formatFileSize(mActivity, fileSize);

		String s = fileCount == 0 ? mActivity
				.getString(R.string.pref_dialog_text_clear_apk_no_file)
				: mActivity.getString(R.string.pref_dialog_text_clear_apk,
						fileCount, strFileSize);
		new CustomAlertDialogBuilder(mActivity)
				.setTitle(R.string.pref_dialog_title_clear_apk)
				.setMessage(s)
				.setPositiveButton(R.string.btn_ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								startClearApkCache();
							}
						}).setNegativeButton(R.string.btn_cancel, null)
				.create().show();
	}

	private void startClearApkCache() {
		// Only a task in RUNNING status is cancelled before a new one replaces the field.
		if (mClearApkCacheTask != null
				&& mClearApkCacheTask.getStatus() == AsyncTask.Status.RUNNING) {
			Util.cancelTask(mClearApkCacheTask, true);
		}
		mClearApkCacheTask = new ClearApkCacheTask();
		mClearApkCacheTask.execute();
	}

	class ClearApkCacheTask extends AsyncTask<String, String, String> {
		/**
		 * Checked between files, so a deletion already under way completes before the loop stops.
		 */
		private boolean mCancel = false;

		@Override
		protected String doInBackground(String... params) {
			// Iterates a copy from getAllItems, so a rescan replacing the adapter's list does not
			// change this loop.
			ArrayList<AppInfo> list = mAppListAdapter.getAllItems();
			for (AppInfo appInfo : list) {
				if (mCancel) {
					break;
				}
				deleteApk(appInfo);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the main thread after every file was handled; the rescan drops the deleted
			// entries from the list.
			Toast.makeText(mActivity, R.string.prompt_cache_cleared,
					Toast.LENGTH_SHORT).show();
			refreshList();
		}

		public void cancel() {
			mCancel = true;
			cancel(true);
		}
	}

	private void refreshList() {
		// A scan still running is flagged so it will not post its list, leaving only the new
		// scan's result to reach the adapter.
		if (mLoadListTask != null
				&& mLoadListTask.getState() == Thread.State.RUNNABLE) {
			mLoadListTask.cancel();
			mLoadListTask = null;
		}
		mLoadListTask = new LoadListTask();
		mLoadListTask.start();
	}

	private void deleteApk(AppInfo appInfo) {
		// Removes the file and then the download record for the same package name, so both the
		// list and the download database lose the entry.
		File sFile = new File(appInfo.filePath);
		Util.getTypeFromDownPath(sFile);
		Util.deleteFile(sFile);
		// 顺便删除数据库记录
		DownloadTask.deleteDownloadTask(mActivity, appInfo.packageName);
	}

	class MyHandler extends Handler {
		/**
		 * MSG_REFRESH_LIST rescans, MSG_ADD_LIST delivers a scanned list in msg.obj, and
		 * MSG_REFRESH_NO_CONTENT updates the empty view and the bottom bar.
		 */
		public static final int MSG_REFRESH_LIST = 2;
		public static final int MSG_REFRESH_NO_CONTENT = 3;
		public static final int MSG_ADD_LIST = 4;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			/* 刷新下载列表 */
			case MSG_REFRESH_LIST:
				refreshList();
				break;
			case MSG_REFRESH_NO_CONTENT:
				mNoContentTextView.setText(R.string.text_discover);
				// The empty view shows only when the adapter holds no items; in both cases the
				// bottom bar is recomputed from the same count.
				if (mAppListAdapter.getCount() > 0) {
					mNoContentView.setVisibility(View.GONE);
					refreshBottomButton();
				} else {
					mNoContentView.setVisibility(View.VISIBLE);
					refreshBottomButton();
				}
				break;
			case MSG_ADD_LIST:
				@SuppressWarnings("unchecked")
				ArrayList<AppInfo> list = (ArrayList<AppInfo>) msg.obj;
				if (list != null) {
					// addAll replaces rather than appends, so repeated scans never duplicate rows.
					mAppListAdapter.addAll(list);
				}
				refreshNoContentView();
				break;
			}
		}

		public void refreshDownloadList() {
			// Dropping pending copies first merges a burst of requests, e.g. several downloads
			// finishing together, into one rescan.
			removeMessages(MSG_REFRESH_LIST);
			sendEmptyMessage(MSG_REFRESH_LIST);
		}

		public void refreshNoContentView() {
			removeMessages(MSG_REFRESH_NO_CONTENT);
			sendEmptyMessage(MSG_REFRESH_NO_CONTENT);
		}

		public void addList(ArrayList<AppInfo> list) {
			// Only the newest scanned list waits in the queue; an older one not yet handled is
			// discarded.
			removeMessages(MSG_ADD_LIST);
			Message sMessage = obtainMessage(MSG_ADD_LIST);
			sMessage.obj = list;
			sendMessage(sMessage);
		}
	}

	class LoadListTask extends Thread {
		private boolean mCancel;

		@Override
		public void run() {
			super.run();
			String apkDir = App.getInstance().getApkCacheDir();
			File apkDirFile = new File(apkDir);
			ArrayList<AppInfo> list = new ArrayList<AppInfo>();
			if (apkDirFile != null && apkDirFile.exists()) {
				File[] apkFiles = apkDirFile.listFiles();
				Context sContext = App.getInstance()
						.getApplicationContext();
				for (File file : apkFiles) {
					if (mCancel) {
						break;
					}
					// Only names ending in ".apk" are parsed, and files for which PackageUtil
					// returns no snippet are skipped.
					if (file.getName().endsWith(".apk")) {
						PackageUtil.AppSnippet sAppSnippet = PackageUtil.getAppSnippet(
								sContext,
								Uri.parse(file.getAbsolutePath()));
						if (sAppSnippet != null) {
							AppInfo sAppInfo = new AppInfo();
							sAppInfo.icon = sAppSnippet.icon;
							sAppInfo.packageName = sAppSnippet.packageName;
							sAppInfo.versionCode = sAppSnippet.versionCode;
							sAppInfo.versionName = sAppSnippet.versionName;
							sAppInfo.title = String.valueOf(sAppSnippet.label);
							sAppInfo.size = file.length();
							// This flag later picks the row's button: Delete for an installed
							// package, Install otherwise.
							sAppInfo.isInstalled = PackageUtil
									.isInstalledApk(sAppInfo.packageName,
											sAppInfo.versionCode);
							sAppInfo.filePath = file.getAbsolutePath();
							list.add(sAppInfo);
						}
					}
				}
			}
			// A cancelled scan posts nothing, so a stale result cannot overwrite a newer one.
			if (list != null && !mCancel) {
				mHandler.addList(list);
			}
		}

		public void cancel() {
			mCancel = true;
		}
	}

	class DownloadListener implements DownloadTaskListener {

		@Override
		public void startConnecting(DownloadTask task, int totalTask,
				int progressTask) {
		}

		@Override
		public void downloadStarted(DownloadTask task, int totalTask,
				int progressTask, long totalSize) {
		}

		@Override
		public void downloadProgress(DownloadTask task, int totalTask,
				int progressTask, long progressSize, long totalSize) {
		}

		@Override
		public void downloadEnded(DownloadTask task, int totalTask,
				int progressTask) {
		}

		@Override
		public void endConnecting(DownloadTask task, int totalTask,
				int progressTask, DownloadException result) {
		}

		@Override
		public void downloadTaskDone(int totalTask, int progressTask,
				boolean success) {
			// Only the completion of a download task triggers a rescan; the other callbacks do
			// nothing.
			mHandler.refreshDownloadList();
		}

		@Override
		public void refreshUI() {
		}
	}

	class AppListAdapter extends BaseAdapter implements View.OnClickListener {
		private LayoutInflater mLayoutInflater;
		private ArrayList<AppInfo> mList = new ArrayList<AppInfo>();
		private Context mContext;

		public AppListAdapter(Context ctx) {
			this.mContext = ctx;
			mLayoutInflater = LayoutInflater.from(mContext);
		}

		public void addAll(ArrayList<AppInfo> list) {
			// Clears before adding, so the adapter always mirrors exactly the last scan.
			removeAllItems();
			mList.addAll(list);
			notifyDataSetChanged();
		}

		private void removeAllItems() {
			if (mList != null) {
				mList.clear();
				notifyDataSetChanged();
			}
		}

		public ArrayList<AppInfo> getAllItems() {
			// Returns a copy so callers, including the background clear task, iterate a snapshot.
			ArrayList<AppInfo> tempList = new ArrayList<AppInfo>();
			tempList.addAll(mList);
			return tempList;
		}

		@Override
		public int getCount() {
			return mList == null ? 0 : mList.size();
		}

		@Override
		public AppInfo getItem(int position) {
			// Returns null for a position past the end, e.g. position 5 with 3 items; getView and
			// onClick skip rows when this is null.
			return mList != null && getCount() > 0 && position < mList.size() ? mList
					.get(position) : null;

		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View contentView, ViewGroup root) {
			ViewHolder sViewHolder;
			// Rows are recycled: a new view is inflated only when none is passed in, and its child
			// views are cached in a ViewHolder tag.
			if (contentView == null) {
				contentView = mLayoutInflater.inflate(
						R.layout.list_item_package_manager, null);
				sViewHolder = new ViewHolder();
				sViewHolder.ivIcon = (ImageView) contentView
						.findViewById(R.id.iv_app_icon);
				sViewHolder.tvName = (TextView) contentView
						.findViewById(R.id.tv_title);
				sViewHolder.tvSize = (TextView) contentView
						.findViewById(R.id.tv_size);
				sViewHolder.tvVersion = (TextView) contentView
						.findViewById(R.id.tv_version);
				sViewHolder.btnManager = (ListItemButton) contentView
						.findViewById(R.id.btn_manager);
				sViewHolder.btnMore = (ImageView) contentView
						.findViewById(R.id.btn_more);
				contentView.setTag(sViewHolder);
			} else {
				sViewHolder = (ViewHolder) contentView.getTag();
			}
			AppInfo sItem = getItem(position);

			if (sItem != null) {
				sViewHolder.ivIcon.setImageDrawable(sItem.icon);
				sViewHolder.tvName.setText(sItem.title);
				// The row position is stored as the tag because both buttons share the adapter's
				// onClick, which looks the AppInfo up by it.
				sViewHolder.btnManager.setTag(position);
				sViewHolder.btnManager.setOnClickListener(this);
				sViewHolder.btnMore.setTag(position);
				sViewHolder.btnMore.setOnClickListener(this);
				sViewHolder.tvSize
						.setText(Formatter.formatFileSize(mContext, sItem.size));
				sViewHolder.tvVersion.setText(mActivity.getString(
						R.string.text_version, sItem.versionName));
				// An installed package gets Delete and no extra menu; an uninstalled one gets
				// Install, and its extra menu offers deletion.
				if (sItem.isInstalled) {
					sViewHolder.btnManager.setText(R.string.btn_delete);
					sViewHolder.btnMore.setVisibility(View.INVISIBLE);
				} else {
					sViewHolder.btnManager.setText(R.string.btn_install);
					sViewHolder.btnMore.setVisibility(View.VISIBLE);
				}
			}
			return contentView;
		}

		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag();
			final AppInfo sAppInfo = getItem(position);
			if (sAppInfo != null) {
				switch (v.getId()) {
				case R.id.btn_manager:
					onManagerBtnClick(sAppInfo);
					break;
				case R.id.btn_more:
					onMoreBtnClick(v, sAppInfo);
					break;
				default:
					break;
				}
			}

		}

		/**
		 * Deletes the file when the package is installed, otherwise starts installing it from the
		 * file path, and rescans in both cases.
		 */
		private synchronized void onManagerBtnClick(AppInfo appInfo) {
			if (appInfo.isInstalled) {
				deleteApk(appInfo);
			} else {
				PackageUtil.installApkNormal(appInfo.filePath);
			}
			refreshList();
		}

		private synchronized void onMoreBtnClick(View view,
				final AppInfo appInfo) {
			MenuBuilder sMenu = new MenuBuilder(mContext);
			MenuInflater sMenuInflater = new MenuInflater(mContext);
			sMenuInflater.inflate(R.menu.menu_package_manager, sMenu);
			PopupMenu sPopupMenu = new PopupMenu(mContext);
			sPopupMenu.setMenuItems(sMenu);
			sPopupMenu.setCallBack(new PopupMenu.PopupMenuCallBack() {

				@Override
				public boolean onMenuItemSelected(MenuItem item) {
					// Any menu item opens the same delete confirmation; the selected item is not
					// inspected.
					new CustomAlertDialogBuilder(mActivity)
							.setMessage("确认删除安装包？")
							.setTitle("安装包删除确认")
							.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									})
							.setNeutralButton("确认",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Confirming deletes the file and its record and
											// rescans; the negative button only dismisses.
											deleteApk(appInfo);
											refreshList();
										}
									}).create().show();
					return true;
				}
			});
			sPopupMenu.show(view);
		}
	}

	class ViewHolder {
		ImageView ivIcon;
		TextView tvName;
		TextView tvSize;
		TextView tvVersion;
		ListItemButton btnManager;
		ImageView btnMore;
	}
}
