/*
 * Shows a paged, mixed list of apps and collections and keeps each app's download, install and
 * update state current. A load goes refreshList → LoadListTask on a single-thread executor →
 * fetch, flatten collections into rows, stamp source ids and download state → MyHandler.addList →
 * the adapter on the main thread. Download callbacks from DownloadTaskManager take the same
 * Handler path and repaint only the row tagged with the task's package name. The fragment, task
 * and handler share mPageIndex, mLoading and the adapter's rows and downloadTasks map. Arguments
 * from newArgumengs must exist before onActivityCreated, and onCreateView must build the handler
 * before any load or callback can post.
 */
package com.main.apps.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.apple.gl.knifetower.R;
import com.main.apps.App;
import com.main.apps.activity.AppDetailActivity;
import com.main.apps.activity.CommonListActivity;
import com.main.apps.activity.WebActivity;
import com.main.apps.database.DbContent;
import com.main.apps.dialog.CustomAlertDialogBuilder;
import com.main.apps.download.DownloadException;
import com.main.apps.download.DownloadService;
import com.main.apps.download.DownloadTaskListener;
import com.main.apps.download.DownloadTaskManager;
import com.main.apps.entity.AppInfo;
import com.main.apps.entity.BaseEntity;
import com.main.apps.entity.DownloadTask;
import com.main.apps.entity.End;
import com.main.apps.entity.HotWordInfo;
import com.main.apps.entity.More;
import com.main.apps.entity.SettingInfo;
import com.main.apps.entity.SubjectInfo;
import com.main.apps.net.HttpController;
import com.main.apps.net.NetworkStatus;
import com.main.apps.util.PackageUtil;
import com.main.apps.util.Util;
import com.main.apps.view.BaseListFragment;
import com.main.apps.view.ListItemButton;
import com.main.apps.view.MyHorizontalScrollView;
import com.main.apps.view.ScrollingBannerView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.main.apps.util.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves as listener for row clicks, long presses, the reload and network-settings buttons, and
 * the positive button of both mobile-data download prompts. The view click and the dialog click
 * are told apart by their parameter types.
 */
public class AppListFragment extends BaseListFragment implements AdapterView.OnItemLongClickListener,
		AdapterView.OnItemClickListener, View.OnClickListener, DialogInterface.OnClickListener {

	/**
	 * Compared by identity in onClick(DialogInterface) to choose between queuing a new task and
	 * resuming a paused one.
	 */
	private Dialog downloadDialog;
	private BaseEntity mBaseEntity;
	private Dialog goonDownloadDialog;
	/**
	 * App waiting on the open prompt. Each new prompt overwrites it, so a confirm always acts on
	 * the app from the most recent prompt.
	 */
	private AppInfo mCurrDownloadApp;
	/**
	 * Custom body shared by both prompts. The "stop asking" checkbox is read from it when the
	 * positive button is pressed.
	 */
	private View dialogCustomView;
	private CommonListAdapter mCommonListAdapter;
	private MyHandler mHandler;// 处理消息类
	private long mFrom;// 页面来源
	/**
	 * Drives the data source in loadList (-2 searches by a hot word, -11 shows a collection's
	 * embedded list, anything else pages from the server) and many padding and width choices in
	 * the adapter.
	 */
	private long mType;// 页面类型
	/**
	 * Next server page to request. loadList sets it to the loaded page plus one, and
	 * formatRankIndex relies on that by subtracting 2.
	 */
	private int mPageIndex = 1;// 所加载的页码
	private View mLoadingView, mNoContentView, mNoNetView;
	/**
	 * True from the moment a load is queued until MSG_ADD_LIST is handled or the task is
	 * cancelled. onScroll checks it so that reaching the bottom does not queue a second page load.
	 */
	private boolean mLoading;
	private TextView mNoContentViewText;
	private ExecutorService mThreadPool;
	private LoadListTask mLoadListTask;
	private ListView mListView;
	private Button mNoContentReloadBtn;// 没有内容时重试按钮
	private DownloadListener mDownloadListener;
	private int firstVisibleItem;
	private int visibleItemCount;
	/**
	 * Time of the last accepted row click, used for a 500 ms debounce.
	 */
	private long lastClick;
	private int mRankIndex = 0;
	/**
	 * Number of cells prebuilt for four-item rows and for related-app strips: three rows of four.
	 */
	final int SHOWITEM_MAXCOUNT = 12;

	/**
	 * 
	 * @param from  页面来源
	 * @param type  页面类型
	 * @return
	 */
	public static Bundle newArgumengs(long from, long type) {
		BaseEntity sBaseEntity = new BaseEntity();
		sBaseEntity.sId = from;
		return newArgumengs(from, type, sBaseEntity);
	}

	/**
	 * 
	 * @param from  页面来源
	 * @param type  页面类型
	 * @param baseEntity  父实体
	 * @return
	 */
	public static Bundle newArgumengs(long from, long type, BaseEntity baseEntity) {
		// Writes the three keys that onActivityCreated reads back. The entity is stored only when
		// non-null.
		Bundle args = new Bundle();
		args.putLong("from", from);
		args.putLong("type", type);
		if (baseEntity != null) {
			args.putParcelable("entity", baseEntity);
		}
		return args;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The Handler is created on the thread that calls onCreateView, which is the main thread,
		// so handleMessage and every adapter change run there. The listener stays registered until
		// onDestroyView.
		mHandler = new MyHandler(this);
		mDownloadListener = new DownloadListener();
		DownloadTaskManager.getInstance().addListener(mDownloadListener);
		View sView = inflater.inflate(R.layout.layout_common_listview, container, false);
		return sView;
	}

	@SuppressLint("NewApi")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Fails at once when the fragment was built without newArgumengs, before any load can run
		// with mType and mFrom left at zero.
		if (getArguments() == null) {
			throw new NullPointerException("Arguments is null!!!");
		}
		mFrom = getArguments().getLong("from");
		mType = getArguments().getLong("type");
		mBaseEntity = getArguments().getParcelable("entity");
		mNoContentView = getView().findViewById(R.id.layout_no_content);
		mNoContentReloadBtn = (Button) mNoContentView.findViewById(R.id.btn_reload);
		mNoContentReloadBtn.setOnClickListener(this);
		mNoContentViewText = (TextView) mNoContentView.findViewById(R.id.text_no_content);
		mNoNetView = getView().findViewById(R.id.layout_no_net);
		getView().findViewById(R.id.btn_set_net).setOnClickListener(this);
		mLoadingView = getView().findViewById(R.id.layout_loading);
		mListView = (ListView) getView().findViewById(R.id.listview);
		mListView.setVerticalScrollBarEnabled(false);
		// The adapter constructor reads mType to compute widths, so mType must already be set from
		// the arguments.
		mCommonListAdapter = new CommonListAdapter(mActivity);
		mListView.setAdapter(mCommonListAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(this);
		mListView.setOnItemLongClickListener(this);
		int listPadding =  getResources().getDimensionPixelSize(R.dimen.fragment_margin_new);
		// Types 49–53 and -7 remove all list padding. Types 58–63 get the fragment margin on the
		// left and right. Other types keep the padding from the layout.
		if ((mType >= 49 && mType <= 53) || mType == -7) {
			mListView.setPadding(0, 0, 0, 0);
		} else if (mType >= 58 && mType <= 63) {
			mListView.setPadding(listPadding, 0, listPadding, 0);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Fetches a fresh page when the list is empty or holds only the More footer (count 1 while
		// showMore is true). Otherwise it re-runs the formatting pipeline on a copy of the current
		// rows without a network fetch, so download and install state catch up with changes made
		// while paused.
		if (mCommonListAdapter.getCount() == 0 || (mCommonListAdapter.showMore() && mCommonListAdapter.getCount() == 1)) {
			refreshList(true, null);
		} else {
			ArrayList<BaseEntity> items = new ArrayList<BaseEntity>();
			items.addAll(mCommonListAdapter.getAllItems());
			refreshList(false, items);
		}
		// Paired with unRegisterDbObserver in onPause, so changes to the download task table are
		// observed only while the fragment is resumed.
		registerDbObserver(DownloadTask.CONTENT_URI, mHandler);
	}

	@Override
	public void onPause() {
		super.onPause();
		unRegisterDbObserver();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// cancel sets the flag that stops a finishing task from posting its rows. shutdownNow
		// interrupts the worker. Setting the pool to null lets refreshList create a new executor
		// if the view is built again.
		if (mLoadListTask != null) {
			mLoadListTask.cancel();
		}
		if (mThreadPool != null) {
			mThreadPool.shutdownNow();
			mThreadPool = null;
		}
		DownloadTaskManager.getInstance().removeListener(mDownloadListener);
	}

	@Override
	protected void onContentChanged() {
		super.onContentChanged();
		// Re-runs the formatting pipeline on the current rows with loadNew false. No page is
		// fetched, and MSG_ADD_LIST then replaces the rows with the reformatted ones.
		refreshList(false, mCommonListAdapter.getAllItems());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_reload:
			mNoContentView.setVisibility(View.GONE);
			refreshList(true, null);
			break;
		case R.id.btn_set_net:
			Util.startSettings(mActivity);
			break;
		default:
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		// Loads the next page only while connected, while no load is pending, and while the
		// adapter still offers more pages, once the last visible position reaches the row count.
		// Example: 20 apps plus a More footer make 21 rows; with first visible 15 and 6 visible,
		// 15 + 6 = 21 ≥ 21, so a page is queued.
		if (isNetWorkConnect()) {
			if (!mLoading && mCommonListAdapter != null
					&& firstVisibleItem + visibleItemCount >= mCommonListAdapter.getCount()) {
				if (mCommonListAdapter.showMore()) {
					refreshList(true, null);
				}
			}
			this.firstVisibleItem = firstVisibleItem;
			this.visibleItemCount = visibleItemCount;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Ignores clicks that come within 500 ms of the last accepted one. An app opens its detail
		// page. A collection opens a web page: its url is preferred over its inline content, and a
		// four-item collection with neither only clears the row's selected state.
		if (System.currentTimeMillis() - lastClick >= 500) {
			lastClick = System.currentTimeMillis();
			BaseEntity sBaseEntity = mCommonListAdapter.getItem(position);
			if (sBaseEntity != null && sBaseEntity instanceof AppInfo) {
				AppDetailActivity.actionAppDetailActivity(mActivity, position, ((AppInfo) sBaseEntity));
			} else if (sBaseEntity instanceof SubjectInfo) {
				SubjectInfo  subjectInfo=((SubjectInfo) sBaseEntity);
				if(!TextUtils.isEmpty(subjectInfo.url)){
					WebActivity.actionWebActivity(mActivity, subjectInfo.title, subjectInfo.url, null,subjectInfo.sId);
				}else if(!TextUtils.isEmpty(subjectInfo.content)){
					WebActivity.actionWebActivity(mActivity, subjectInfo.title, null, subjectInfo.content,subjectInfo.sId);
				}else if(subjectInfo.isFourItem){
					v.setSelected(false);
				}
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Returns false, so the long press is not consumed.
		return false;
	}

	@Override
	protected void onConnectionStateChanged(int connectionState) {
		super.onConnectionStateChanged(connectionState);
		// Reloads only when the network is up now and mLastNetworkConnect records it as down
		// before, so a recovered connection refetches but repeated connected events do not.
		if (isNetWorkConnect() && !mLastNetworkConnect) {
			refreshList(true, null);
		}
	}

	/**
	 * 继续下载
	 * 
	 * @param appInfo
	 */
	private void goonDownloadApp(AppInfo appInfo) {
		// Without an SD card it only shows a toast. On mobile data with the prompt setting on, it
		// asks first; otherwise it resumes the task at once.
		if (!Util.isSDCardAvailable()) {
			showToast(R.string.sdcard_unavailable);
			return;
		}
		if (NetworkStatus.getInstance().isMobileConnected() && SettingInfo.getInstance().phoneNetDownloadPrompt) {
			showGoonDownloadPromptDialog(appInfo);
		} else {
			DownloadService.goOnDownloadTask(mActivity, 3, DownloadTask.convert(appInfo));
		}
	}

	/**
	 * 手机继续下载提示框
	 */
	private void showGoonDownloadPromptDialog(AppInfo appInfo) {
		// The positive button routes back to onClick(DialogInterface) with this dialog. The
		// negative button has no listener and only dismisses.
		mCurrDownloadApp = appInfo;
		dialogCustomView = LayoutInflater.from(mActivity).inflate(R.layout.layout_phonenet_download_prompt, null);
		goonDownloadDialog = new CustomAlertDialogBuilder(mActivity).setTitle(R.string.dialog_title)
				.setView(dialogCustomView).setPositiveButton(R.string.btn_goon_download, this)
				.setNegativeButton(R.string.btn_cancel_download, null).create();
		goonDownloadDialog.show();
	}

	/**
	 * 下载
	 * 
	 * @param appInfo
	 */
	private void downloadApp(AppInfo appInfo) {
		// Same checks as goonDownloadApp, but this path adds a new task. updateState 1 makes the
		// button show a percentage until real progress arrives.
		if (!Util.isSDCardAvailable()) {
			showToast(R.string.sdcard_unavailable);
			return;
		}
		if (NetworkStatus.getInstance().isMobileConnected() && SettingInfo.getInstance().phoneNetDownloadPrompt) {
			showDownloadPromptDialog(appInfo);
		} else {
			DownloadService.addDownloadTask(mActivity, 3, appInfo.position, DownloadTask.convert(appInfo), false);
			appInfo.updateState = 1;
		}
	}


	/**
	 * 手机下载提示框
	 */
	private void showDownloadPromptDialog(AppInfo appInfo) {
		mCurrDownloadApp = appInfo;
		dialogCustomView = LayoutInflater.from(mActivity).inflate(R.layout.layout_phonenet_download_prompt, null);
		downloadDialog = new CustomAlertDialogBuilder(mActivity).setTitle(R.string.dialog_title)
				.setView(dialogCustomView).setPositiveButton(R.string.btn_goon_download, this)
				.setNegativeButton(R.string.btn_cancel_download, null).create();
		downloadDialog.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// A checked "stop asking" box saves phoneNetDownloadPrompt as false, so later downloads on
		// mobile data skip the prompt. The new-download branch also marks the app as downloading
		// and redraws the list; the resume branch only resumes.
		if (dialog == downloadDialog) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				if (dialogCustomView != null) {
					CheckBox sCheckBox = (CheckBox) dialogCustomView.findViewById(R.id.cb_close_prompt);
					if (sCheckBox.isChecked()) {
						SettingInfo.getInstance().phoneNetDownloadPrompt = false;
						SettingInfo.getInstance().save();
					}
				}
				DownloadService.addDownloadTask(mActivity, 3, mCurrDownloadApp.position,
						DownloadTask.convert(mCurrDownloadApp), false);
				mCurrDownloadApp.updateState = 1;
				mCommonListAdapter.notifyDataSetChanged();
			}
		} else if (dialog == goonDownloadDialog) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				if (dialogCustomView != null) {
					CheckBox sCheckBox = (CheckBox) dialogCustomView.findViewById(R.id.cb_close_prompt);
					if (sCheckBox.isChecked()) {
						SettingInfo.getInstance().phoneNetDownloadPrompt = false;
						SettingInfo.getInstance().save();
					}
				}
				DownloadService.goOnDownloadTask(mActivity, 3, DownloadTask.convert(mCurrDownloadApp));
			}
		}
	}

	/**
	 * One listener per fragment for every task. It writes a state code into the task (3 while
	 * connecting or downloading, 5 when connecting ends without an exception, 4 when it ends with
	 * one) and forwards it through mHandler. progressSize and totalSize keep the last reported
	 * values so endConnecting can pass them on.
	 */
	class DownloadListener implements DownloadTaskListener {

		long progressSize;
		long totalSize;

		@Override
		public void startConnecting(DownloadTask downloadTask, int totalTask, int progressTask) {
			progressSize = 0;
			// No size has been reported yet, so the task's own taskSize serves as the total.
			totalSize = downloadTask.taskSize;
			downloadTask.state = 3;
			mHandler.refreshDownloadProgress(downloadTask, progressSize, totalSize);
		}

		@Override
		public void downloadStarted(DownloadTask downloadTask, int totalTask, int progressTask, long totalSize) {
			progressSize = 0;
			this.totalSize = totalSize;
			downloadTask.state = 3;
			mHandler.refreshDownloadProgress(downloadTask, progressSize, this.totalSize);
		}

		@Override
		public void downloadProgress(DownloadTask downloadTask, int totalTask, int progressTask, long progressSize,
				long totalSize) {
			this.progressSize = progressSize;
			this.totalSize = totalSize;
			downloadTask.state = 3;
			mHandler.refreshDownloadProgress(downloadTask, this.progressSize, this.totalSize);
		}

		@Override
		public void downloadEnded(DownloadTask downloadTask, int totalTask, int progressTask) {

		}

		@Override
		public void endConnecting(DownloadTask downloadTask, int totalTask, int progressTask,
				DownloadException downloadException) {
			if (downloadException == null) {
				// These codes match the switch in formatDownloadState and
				// formateAppDownloadButtonStatus: 5 leads to install or start, and 4 leads to
				// continue.
				downloadTask.state = 5;
			} else {
				downloadTask.state = 4;
			}
			mHandler.refreshDownloadProgress(downloadTask, progressSize, totalSize);
		}

		@Override
		public void refreshUI() {
		}

		@Override
		public void downloadTaskDone(int totalTask, int progressTask, boolean success) {
			// A finished batch re-runs the whole formatting pipeline through MSG_REFRESH_LIST
			// rather than patching single rows.
			mHandler.refreshDownloadList();
		}
	}

	/**
	 * Holds the fragment and makes every change to the adapter and the placeholder views. Each
	 * send method removes pending messages of the same kind before posting, so bursts collapse to
	 * the latest one.
	 */
	static class MyHandler extends Handler {
		public static final int MSG_REFRESH_DOWNLOAD_PROGRESS = 1;
		public static final int MSG_REFRESH_LIST = 2;
		public static final int MSG_REFRESH_MORE_BTN_STATE = 3;
		public static final int MSG_REFRESH_NO_CONTENT = 4;
		public static final int MSG_ADD_LIST = 5;
		private AppListFragment mFragment;

		public MyHandler(AppListFragment fragment) {
			mFragment = fragment;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REFRESH_DOWNLOAD_PROGRESS:
				DownloadTask task = msg.getData().getParcelable("task");
				// Merges the task into the adapter's downloadTasks by package name and repaints
				// that package's visible button.
				mFragment.mCommonListAdapter.refrefhProgress(task);
				break;
			case MSG_REFRESH_LIST:
				mFragment.refreshList(false, mFragment.mCommonListAdapter.getAllItems());
				break;
			case MSG_REFRESH_MORE_BTN_STATE:
				boolean show = msg.getData().getBoolean("show");
				mFragment.mCommonListAdapter.refreshMoreBtnState(show);
				break;
			case MSG_REFRESH_NO_CONTENT:
				// In search mode (-2) the reload button is hidden and the message text comes from
				// the caller. The loading view is hidden in every case. With rows present both
				// placeholders hide; with none, connectivity picks the no-content view or the
				// no-network view.
				mFragment.mNoContentReloadBtn.setVisibility(mFragment.mType == -2 ? View.GONE
						: View.VISIBLE);
				mFragment.mLoadingView.setVisibility(View.GONE);
				if (mFragment.mType == -2) {
					String content = msg.getData().getString("searchNoNet");
					mFragment.mNoContentViewText.setText(content);
				}
				if (mFragment.mCommonListAdapter.getAllItems() != null && mFragment.mCommonListAdapter.getAllItems().size() > 0) {
					mFragment.mNoContentView.setVisibility(View.GONE);
					mFragment.mNoNetView.setVisibility(View.GONE);
				} else {
					if (mFragment.isNetWorkConnect()) {
						mFragment.mNoContentView.setVisibility(View.VISIBLE);
						mFragment.mNoNetView.setVisibility(View.GONE);
					} else {
						mFragment.mNoContentView.setVisibility(View.GONE);
						mFragment.mNoNetView.setVisibility(View.VISIBLE);
					}
				}
				break;
			case MSG_ADD_LIST:
				ArrayList<BaseEntity> list = (ArrayList<BaseEntity>) msg.obj;
				boolean loadNew = msg.getData().getBoolean("loadNew");
				// In search mode an empty list and a null list each turn off paging and show their
				// own message, and neither reaches the add step.
				if (mFragment.mType == -2) {
					if (list != null && list.size() == 0) {
						refreshMoreBtnState(false);
						refreshNoContentView("当前网络不稳，请稍后再试！");
						return;
					} else if (list == null) {
						refreshMoreBtnState(false);
						refreshNoContentView("未找到您搜索的应用！");
						return;
					}
				}
				if (list != null && list.size() > 0) {
					// With loadNew false the list is a complete reformatted copy, so the old rows
					// are cleared before it is added. With loadNew true the page is appended
					// before the More footer.
					if (!loadNew) {
						mFragment.mCommonListAdapter.removeAllItems();
					}
					mFragment.mCommonListAdapter.addAll(list);
				}
				// A page shorter than the page size of 20 counts as the last one, so More is
				// replaced by End. Example: a page of 13 rows ends paging. The same check runs on
				// refreshes, where the list is the whole current list. The state change is posted,
				// so it is handled after this message.
				if (list == null || list.size() < 20) {
					refreshMoreBtnState(false);
				}
				refreshNoContentView();
				mFragment.mLoading = false;
				break;
			default:
				break;
			}
		}

		public void refreshDownloadProgress(DownloadTask task, long currDownloadSize, long totalSize) {
			// Writes the size into the task before posting. removeMessages drops any pending
			// progress message, including one for another package, so under rapid updates only the
			// newest task is delivered.
			task.currDownloadSize = currDownloadSize;
			removeMessages(MSG_REFRESH_DOWNLOAD_PROGRESS);
			Message sMessage = obtainMessage(MSG_REFRESH_DOWNLOAD_PROGRESS);
			sMessage.getData().putParcelable("task", task);
			sendMessage(sMessage);
		}

		public void refreshDownloadList() {
			removeMessages(MSG_REFRESH_LIST);
			sendEmptyMessage(MSG_REFRESH_LIST);
		}

		public void refreshNoContentView() {
			removeMessages(MSG_REFRESH_NO_CONTENT);
			sendEmptyMessage(MSG_REFRESH_NO_CONTENT);
		}
		
		public void refreshNoContentView(String searchNoNet) {
			removeMessages(MSG_REFRESH_NO_CONTENT);
			Message sMessage=obtainMessage(MSG_REFRESH_NO_CONTENT);
			sMessage.getData().putString("searchNoNet",searchNoNet);
			sendMessage(sMessage);
		}

		/**
		 * Only the newest pending page survives. A replaced message's list is never delivered.
		 */
		public void addList(ArrayList<BaseEntity> list, boolean loadNew) {
			removeMessages(MSG_ADD_LIST);
			Message sMessage = obtainMessage(MSG_ADD_LIST);
			sMessage.obj = list;
			sMessage.getData().putBoolean("loadNew", loadNew);
			sendMessage(sMessage);
		}

		public void refreshMoreBtnState(boolean show) {
			removeMessages(MSG_REFRESH_MORE_BTN_STATE);
			Message sMessage = obtainMessage(MSG_REFRESH_MORE_BTN_STATE);
			sMessage.getData().putBoolean("show", show);
			sendMessage(sMessage);
		}

	}

	/**
	 * 获取父实体
	 * 
	 * @return
	 */
	public BaseEntity getParentEntity() {
		return mBaseEntity;
	}

	/**
	 * 获取界面所有子项
	 * 
	 * @return
	 */
	public ArrayList<AppInfo> getAllItems() {
		// Copies the app rows only, leaving out collections and the More or End footers.
		ArrayList<BaseEntity> items = mCommonListAdapter.getAllItems();
		ArrayList<AppInfo> result = new ArrayList<AppInfo>();
		for (BaseEntity baseEntity : items) {
			if (baseEntity instanceof AppInfo) {
				AppInfo sAppInfo = (AppInfo) baseEntity;
				result.add(sAppInfo);
			}
		}
		return result;
	}

	/**
	 * Synchronized so concurrent callers queue tasks one at a time. The single-thread executor
	 * runs them in submission order, so a newer task waits behind the one already running.
	 * Creating the executor lazily lets a load follow onDestroyView's shutdown.
	 */
	private synchronized void refreshList(boolean loadNew, ArrayList<BaseEntity> items) {
		if (mThreadPool == null) {
			mThreadPool = Executors.newSingleThreadExecutor();
		}
		if (mLoadListTask != null && mLoadListTask.getState() == Thread.State.RUNNABLE) {
			mLoadListTask.cancel();
			mLoadListTask = null;
		}
		mLoading = true;
		mLoadListTask = new LoadListTask(loadNew, items);
		mThreadPool.submit(mLoadListTask);
	}

	/**
	 * Carries one load through fetch, flatten, source stamping, download state and ranking, then
	 * posts the rows unless cancelled. It runs on the executor's worker thread.
	 */
	class LoadListTask extends Thread {

		private boolean mLoadNew;
		private boolean mCancel;
		private ArrayList<BaseEntity> list;

		public LoadListTask(boolean loadNew, ArrayList<BaseEntity> items) {
			this.list = items;
			mLoadNew = loadNew;
		}

		@Override
		public void run() {
			super.run();
			if (mLoadNew) {
				// An empty adapter always requests page 1. Otherwise mPageIndex gives the next
				// page.
				list = loadList(mCommonListAdapter.getCount() == 0 ? 1 : mPageIndex);
			}
			list = mergerList(list);
			// Types -5 and -11, the types used when a collection is opened, stamp every row with
			// the parent's sId as fromId.
			formatAttribute(list, mType == -5 || mType == -11,mBaseEntity);
			formatDownloadState(list);
			// Ranks are assigned only on fresh pages of types 60 and 61, the same types for which
			// formatAppRank shows the number.
			if (mLoadNew && (mType == 61 || mType == 60)) {
				formatRankIndex(list);
			}
			if (!mCancel) {
				mHandler.addList(list, mLoadNew);
			}

		}

		/**
		 * The flag is checked by run and by each formatting loop. mLoading is cleared so that
		 * scrolling can queue another load.
		 */
		public void cancel() {
			mCancel = true;
			mLoading = false;
		}

		/**
		 * 加载数据
		 * 
		 * @param pageIndex
		 * @return
		 */
		private synchronized ArrayList<BaseEntity> loadList(int pageIndex) {
			// Search and the default branch fetch 20 items per page and enable More. Type -11 uses
			// the parent collection's own list with no paging, and yields null when that list is
			// empty. A follow-up page cannot turn More back on once the adapter has turned it off.
			// Example: loading page 3 leaves mPageIndex at 4.
			boolean showMore = false;
			ArrayList<BaseEntity> list = null;
			if (mType == -2) {
				showMore = true;
				HotWordInfo sHotWordInfo = (HotWordInfo) mBaseEntity;
				list = HttpController.getInstance().searchApp(sHotWordInfo.title, pageIndex, 20);
			} else if (mType == -11) {
				if(mBaseEntity instanceof SubjectInfo){
					SubjectInfo subjectInfo=(SubjectInfo) mBaseEntity;
					ArrayList<BaseEntity> sList=(ArrayList<BaseEntity>) subjectInfo.mList;
					if(sList!=null&&sList.size()>0){
						list=sList; 
					}
				}
			} else {
				showMore = true;
				list = HttpController.getInstance().getAppList(mType, pageIndex, 20, mBaseEntity.sId);
			}
			if (pageIndex > 1 && !mCommonListAdapter.showMore()) {
				showMore = false;
			}
			mHandler.refreshMoreBtnState(showMore);
			mPageIndex = pageIndex + 1;
			return list;
		}

		/**
		 * 
		 * @param list
		 * @return 过滤后的列表
		 */
		private ArrayList<BaseEntity> mergerList(ArrayList<BaseEntity> list) {
			// Flattens collections into rows. Each kept collection is followed by rows that depend
			// on visibleType: 3, 10 and 11 append all children; 8 appends a four-item copy; 9
			// appends up to showAppCount children, each with related apps attached; 12 appends a
			// two-image copy when there are at least two children. Each handled header's mList is
			// then set to null, so it draws without children. Other types keep their children for
			// the adapter.
			if (list == null) {
				return null;
			}
			ArrayList<BaseEntity> result = new ArrayList<BaseEntity>();
			for (BaseEntity baseEntity : list) {
				if (baseEntity instanceof com.main.apps.entity.SubjectInfo) {
					SubjectInfo subjectInfo = (SubjectInfo) baseEntity;
					if (isFilterSubject(subjectInfo)) {
						continue;
					}
					result.add(subjectInfo);
					if (subjectInfo.visibleType == 3) {
						if (subjectInfo.mList != null) {
							result.addAll(subjectInfo.mList);
						}
						subjectInfo.mList = null;
					} else if (subjectInfo.visibleType == 8) {
						if (subjectInfo.mList != null) {
							// The copy reads mList, so it must be made before mList is cleared
							// below.
							result.add(cloneSubjectInfo(baseEntity, null, true, false, -1));
						}
						subjectInfo.mList = null;
					} else if (subjectInfo.visibleType == 9) {
						if (subjectInfo.mList != null) {
							// A showAppCount of 0 means one child, and the count is capped at the
							// list size. Example: 0 with 5 children gives 1; 3 with 2 children
							// gives 2.
							int showcount = subjectInfo.showAppCount == 0 ? 1 : subjectInfo.showAppCount;
							if (showcount > subjectInfo.mList.size()) {
								showcount = subjectInfo.mList.size();
							}
							for (int i = 0; i < showcount; i++) {
								result.add(cloneAppInfo(subjectInfo.mList.get(i)));
							}
						}
						subjectInfo.mList = null;
					}else if(subjectInfo.visibleType == 11
							||subjectInfo.visibleType == 10){
						if (subjectInfo.mList != null) {
							result.addAll(subjectInfo.mList);
						} 
						subjectInfo.mList = null;
					}else if(subjectInfo.visibleType == 12){
						if (subjectInfo.mList != null) {
							if(subjectInfo.mList.size()>=2){
								result.add(cloneSubjectInfo(baseEntity,null,false,true,2));
							} 
						} 
						subjectInfo.mList = null;
					}
				} else {
					result.add(baseEntity);
				}
			}
			return result;
		}

		/**
		 * 过滤合辑（过滤逻辑若次数超过指定次数)
		 * 
		 * @param subjectInfo
		 * @return
		 */
		private boolean isFilterSubject(SubjectInfo subjectInfo) {
			// A positive showCount limits how many times the collection appears. Each pass under
			// the limit stores a kind-2 history record for this sId, refreshes included. Example:
			// with showCount 3 it appears on the first three passes and is filtered on the fourth.
			boolean filter = false;
			if (subjectInfo.showCount > 0) {
				int count = DbContent.HistoryRecord.getCount(2, subjectInfo.sId);
				if (count < subjectInfo.showCount) {
					DbContent.HistoryRecord.addItem(2, subjectInfo.sId, false);
				} else {
					filter = true;
				}
			}
			return filter;
		}

		/**
		 * 根据所给应用参数,查询出相对应的相似应用并填充数据
		 * 
		 * @param baseEntity父实体
		 */
		private AppInfo cloneAppInfo(BaseEntity baseEntity) {
			// Changes the given AppInfo in place rather than copying it. Related apps are fetched
			// one request per call on the loader thread, and a null result becomes an empty list,
			// so isRecommend stays true and the row still uses the recommend layout.
			AppInfo appInfo = (AppInfo) baseEntity;
			ArrayList<BaseEntity> recommendRelevantAppInfo = HttpController.getInstance().getRecommendRelevantAppInfo(
					appInfo.sId);
			appInfo.recommendList = recommendRelevantAppInfo == null ? new ArrayList<BaseEntity>()
					: recommendRelevantAppInfo;
			appInfo.isRecommend = true;
			return appInfo;
		}

		/**
		 * 根据所给应用参数,查询出相对应的相似合辑并填充数据
		 * 
		 * @param baseEntity父实体
		 * @param sList 将要填充的列表
		 * @param isFourItem
		 *            是否是fouritem形式,true为fouritem 否则为double image
		 */
		private SubjectInfo cloneSubjectInfo(BaseEntity baseEntity,ArrayList<BaseEntity> sList,boolean isFourItem,boolean isDualImage,int size) {
			// Builds a new SubjectInfo with the source's identity and image fields and the given
			// layout flags. It holds the same child objects, taken from sList when given, else
			// from the source. Count is showAppCount (0 means 4) capped at the child count, but
			// any size other than -1 replaces it unchecked. Example: 0 with 6 children gives 4;
			// size 2 gives 2.
			SubjectInfo subjectInfo = new SubjectInfo();
			SubjectInfo mBaseEntity=((SubjectInfo) baseEntity);
			ArrayList<BaseEntity> mList;
			if(sList==null){
				mList=(ArrayList<BaseEntity>) mBaseEntity.mList;
			}else{
				mList=sList;
			}
			subjectInfo.from = baseEntity.from;
			subjectInfo.fromId=baseEntity.fromId;
			subjectInfo.mType=baseEntity.mType;
			subjectInfo.position=baseEntity.position;
			subjectInfo.sId=baseEntity.sId;
			subjectInfo.title=baseEntity.title;
			subjectInfo.mId=baseEntity.mId ;
			subjectInfo.mDescription =mBaseEntity.mDescription ;
			subjectInfo.mImageUrl =mBaseEntity.mImageUrl;
			subjectInfo.showAppCount = mBaseEntity.showAppCount;
			subjectInfo.isFourItem = isFourItem;
			subjectInfo.isDualImage= isDualImage;
			ArrayList<BaseEntity> myList = new ArrayList<BaseEntity>();
			int length=subjectInfo.showAppCount == 0 ? 4 : subjectInfo.showAppCount;
			if(length > mList.size()){
				length= mList.size();
			}
			if(size!=-1){
				length=size;
			}
			for(int i=0;i<length;i++){ 
	        	BaseEntity myBaseEntity=mList.get(i); 
	        	myList.add(myBaseEntity);
	        } 
			subjectInfo.mList = myList;
			return subjectInfo;
		}

		/**
		 * 添加位次
		 * 
		 * @param list
		 */
		private void formatRankIndex(ArrayList<BaseEntity> list) {
			// loadList has already advanced mPageIndex, so mPageIndex - 2 is the zero-based page
			// just loaded. Example: page 2 leaves mPageIndex at 3, giving index 20 + i, which
			// formatAppRank shows as 21 + i. i counts every row, including collections and
			// recommend apps.
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					if (mCancel) {
						break;
					}
					BaseEntity sBaseEntity = list.get(i);
					if (sBaseEntity instanceof AppInfo) {
						AppInfo sAppInfo = (AppInfo) sBaseEntity;
						if (!sAppInfo.isRecommend) {
							sAppInfo.index = (mPageIndex - 2) * 20 + i;
						}
					}
				}
			}
		}

		/**
		 * 给list中的每一个对象添加from
		 * 
		 * @param list
		 */
		private void formatAttribute(ArrayList<BaseEntity> list, boolean fromSubject, BaseEntity parent) {
			// Every row gets this fragment's source. Children of a collection are stamped
			// recursively with that collection as parent, and headers cleared by mergerList stop
			// the recursion.
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					if (mCancel) {
						break;
					}
					BaseEntity sBaseEntity = list.get(i);
					sBaseEntity.from = mFrom;
					if (fromSubject) {
						sBaseEntity.fromId = parent.sId;
					}
					if (sBaseEntity instanceof SubjectInfo) {
						ArrayList<BaseEntity> sList = (ArrayList<BaseEntity>) ((SubjectInfo) sBaseEntity).mList;
						formatAttribute(sList, true,sBaseEntity);
					}
				}
			}
		}

		/**
		 * 格式化列表数据下载状态
		 * 
		 * @param list
		 */
		private void formatDownloadState(ArrayList<BaseEntity> list) {
			// The market task map is loaded once per pass. isRecommend is recomputed from whether
			// recommendList exists, then related apps and four-item children are formatted along
			// with their parents.
			if (list != null) {
				Context sContext = App.getInstance().getApplicationContext();
				HashMap<String, DownloadTask> downloadTasks = DownloadTask.getDownloadTasks(DownloadTask.TYPE_MARKET);
				for (int i = 0; i < list.size(); i++) {
					if (mCancel) {
						break;
					}
					BaseEntity sBaseEntity = list.get(i);
					if (sBaseEntity instanceof AppInfo) {
						AppInfo sAppInfo = (AppInfo) sBaseEntity;
						sAppInfo.isRecommend = sAppInfo.recommendList != null ? true : false;
						if (sAppInfo.isRecommend) {
							for (BaseEntity appInfo : sAppInfo.recommendList) {
								AppInfo mAppInfo = (AppInfo) appInfo;
								formatDownloadState(sContext, downloadTasks, mAppInfo);
							}
						}
						formatDownloadState(sContext, downloadTasks, sAppInfo);
					}else if(sBaseEntity instanceof SubjectInfo){
						SubjectInfo subjectInfo=(SubjectInfo) sBaseEntity;
						if(subjectInfo.isFourItem){
							for (BaseEntity appInfo : subjectInfo.mList) {
								AppInfo sAppInfo = (AppInfo) appInfo;
								formatDownloadState(sContext, downloadTasks, sAppInfo);
							}
						}
					}
				}
			}
		}

		/**
		 * Maps a stored task to updateState: states 1–3 give 1 with progress, 4 gives 2 with
		 * progress, and 5 gives 3 only when the downloaded file's package matches; otherwise the
		 * file and the task are deleted. No task gives -1. The installed-package check then
		 * overrides any of these: a higher server versionCode gives 0, else 4. Example: installed
		 * 10 and server 12 give 0. getPackageInfo throws for a package that is not installed, and
		 * the empty catch keeps the download state.
		 */
		public void formatDownloadState(Context context, HashMap<String, DownloadTask> downloadTasks, AppInfo appInfo) {
			if (downloadTasks.containsKey(appInfo.packageName)) {
				DownloadTask sDownloadTask = downloadTasks.get(appInfo.packageName);
				switch (sDownloadTask.state) {
				case 1:
				case 2:
				case 3:
					appInfo.updateState = 1;
					appInfo.progress = Util.getDownloadProgress(sDownloadTask);
					break;
				case 4:
					appInfo.updateState = 2;
					appInfo.progress = Util.getDownloadProgress(sDownloadTask);
					break;
				case 5:
					String filePath = Util.getDownloadedFilePath(3, appInfo);
					PackageUtil.AppSnippet sAppSnippet = PackageUtil.getAppSnippet(context, Uri.parse(filePath));
					if (sAppSnippet != null && sAppSnippet.packageName.equals(appInfo.packageName)) {
						appInfo.updateState = 3;
					} else {
						Util.deleteFile(filePath);
						DownloadTask.deleteDownloadTask(context, sDownloadTask);
					}
					break;
				default:
					break;
				}
			} else {
				appInfo.updateState = -1;
			}
			// 判断是否更新&&是否安装
			try {
				PackageInfo sPackageInfo = context.getPackageManager().getPackageInfo(appInfo.packageName, 0);
				if (sPackageInfo != null) {
					if ((appInfo).versionCode > sPackageInfo.versionCode) {
						appInfo.updateState = 0;
					} else {
						appInfo.updateState = 4;
					}
				}
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Holds the rows and downloadTasks, a map keyed by package name that is filled only by
	 * progress messages and is consulted before each app's updateState. Sizes that depend on
	 * screen width are computed once in the constructor.
	 */
	@SuppressWarnings("unchecked")
	class CommonListAdapter extends BaseAdapter implements View.OnClickListener {

		private ArrayList<BaseEntity> mList = new ArrayList<BaseEntity>();// 列表数据
		private Context mContext;// 上下文环境
		private LayoutInflater mLayoutInflater;// 布局填充器
		private DisplayImageOptions mAppDisplayImageOptions;// 图片配置参数
		private DisplayImageOptions mSubjectImageOptions;// 图片配置参数
		/**
		 * Any entry here takes priority over updateState when drawing buttons and handling their
		 * clicks. It is cleared together with the rows.
		 */
		private HashMap<String, DownloadTask> downloadTasks = new HashMap<String, DownloadTask>();
		private boolean showMore = true;// 是否显示更多按钮
		private int mSubjectItemWidth;
		private int mSubjectItemHeight;
		private int mSubjectMargins;
		private int mFourImageItemWidth; 
		private int mFourItemWidth; 
		private int mSelfMargins;
		private int mFourItemRootWidth; 
		private int iconHuge;
		private int iconBig;
		private int iconNormal;
		private int parentHuge;
		private int parentBig;
		private int parentNormalWidth;
		private int parentNormalHeight;
		private int nameMarginsNormal;
		private int nameMarginsSmall;
		private int iconMarginNormal;

		/**
		 * View type ids go up to 18, which is why getViewTypeCount returns 19. ListView requires
		 * every type to be below that count.
		 */
		private final int VIEW_TYPE_APP = 1;// 应用
		private final int VIEW_TYPE_SUBJECT = 2;// 合辑
		private final int VIEW_TYPE_SUBJECT_BANNER = 3;// 合辑横幅
		private final int VIEW_TYPE_BUTTON = 4;// 分类
		private final int VIEW_TYPE_SUBJECT_IMAGE = 5;// 专题图标
		private final int VIEW_TYPE_MORE = 6;// 更多 
		private final int VIEW_TYPE_SUBJECT_FOURITEM = 7;// 精品组合
		private final int VIEW_TYPE_RANK = 8;// 热门组合
		private final int VIEW_TYPE_RECOMMEND = 9;// 专题组合
		private final int VIEW_TYPE_RECOMMEND_APP = 10;// 组合应用
		private final int VIEW_TYPE_SUBJECT_IMAGETEXT = 11;// 图片与文字合辑
		private final int VIEW_TYPE_SUBJECT_DUALIMAGE = 12;// 单层图片组
		private final int VIEW_TYPE_SUBJECT_DOUBLEIMAGE = 13;// 双层图片组 
		private final int VIEW_TYPE_SUBJECT_DOUBLEIMAGE_ITEM = 14;// 双图片项
		private final int VIEW_TYPE_SUBJECT_SINGLEIMAGE = 15;// 单张图片
		private final int VIEW_TYPE_SUBJECT_FOURIMAGE = 16;// 四张图片组
		private final int VIEW_TYPE_END = 17;// 已加载完毕
		private final int VIEW_TYPE_NULL = 18;// 空布局
 
		/**
		 * Size tiers for four-item cells, picked from the number of children shown.
		 */
		private final int FOUR_ITEM_TYPE_NORMAL=-1;//fouritem小图
		private final int FOUR_ITEM_TYPE_LARGE=-2;//fouritem大图
		private final int FOUR_ITEM_TYPE_HUGE=-3;//fouritem特大图

		/**
		 * Inflates the two-image template only to read its paddings and margins for the width
		 * math.
		 */
		public CommonListAdapter(Context ctx) {
			mContext = ctx;
			mLayoutInflater = LayoutInflater.from(mContext);
			View contentView=mLayoutInflater.inflate(R.layout.list_item_double_image, null);
			ImageView ivClassify = (ImageView) contentView.findViewById(R.id.iv_icon_left);
			mSubjectMargins=mContext.getResources().getDimensionPixelSize(R.dimen.subject_padding); 
			mFourItemWidth=mContext.getResources().getDimensionPixelSize(R.dimen.icon_parent_normal_width); 
			mSelfMargins=mContext.getResources().getDimensionPixelSize(R.dimen.dualimage_padding); 
			int mWidth=mContext.getResources().getDisplayMetrics().widthPixels;
			int mPadding=mContext.getResources().getDimensionPixelSize(R.dimen.fragment_margin_new);
			// Types other than 50, 51, 53 and -7 subtract the fragment padding on both sides.
			// mFourItemRootWidth subtracts it once more.
			if( mType!=50&&mType!=51&&
					mType!=53&&
					mType!=-7){
				mWidth-=2*mPadding;
			}
			mFourItemRootWidth=mWidth-2*mPadding;
			LinearLayout.LayoutParams sLayoutParams3 = (LinearLayout.LayoutParams) ivClassify.getLayoutParams();
			// Half the usable width minus the template's paddings and margins, with height half of
			// that. Example: a 1032 px width with no extra padding gives 516 × 258.
			mSubjectItemWidth = (mWidth / 2) - contentView.getPaddingLeft()-contentView.getPaddingRight()-ivClassify.getPaddingLeft()-ivClassify.getPaddingRight()-sLayoutParams3.leftMargin-sLayoutParams3.rightMargin; 
			mSubjectItemHeight = mSubjectItemWidth / 2;
			// Four image cells share the width after paddings and six line margins. Example: (1032
			// − 6 × 8) / 4 = 246 px, shown 164 px tall by formatFourImageItem's width / 1.5.
			mFourImageItemWidth=(mWidth-contentView.getPaddingLeft()-contentView.getPaddingRight()-getResources().getDimensionPixelSize(R.dimen.list_item_double_line_margin)*6)/4;
			mAppDisplayImageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_icon_loading)
					.showImageOnFail(R.drawable.ic_icon_loading).cacheInMemory(true).cacheOnDisc(true).build();
			mSubjectImageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_subject_loading)
					.showImageOnFail(R.drawable.ic_subject_loading).cacheInMemory(true).cacheOnDisc(true).build();
			iconHuge=mContext.getResources().getDimensionPixelSize(R.dimen.icon_huge_size); 
			iconBig=mContext.getResources().getDimensionPixelSize(R.dimen.icon_big_size); 
			iconNormal=mContext.getResources().getDimensionPixelSize(R.dimen.icon_normal_size); 
			parentHuge=mContext.getResources().getDimensionPixelSize(R.dimen.icon_parent_huge_size); 
			parentBig=mContext.getResources().getDimensionPixelSize(R.dimen.icon_parent_big_size); 
			parentNormalWidth=mContext.getResources().getDimensionPixelSize(R.dimen.icon_parent_normal_width); 
			parentNormalHeight=mContext.getResources().getDimensionPixelSize(R.dimen.icon_parent_normal_height); 
			nameMarginsNormal=mContext.getResources().getDimensionPixelSize(R.dimen.four_item_name_margins_normal); 
			nameMarginsSmall=mContext.getResources().getDimensionPixelSize(R.dimen.four_item_name_margins_small); 
			iconMarginNormal=mContext.getResources().getDimensionPixelSize(R.dimen.btn_vertical_margin); 
		}

		public void addItem(BaseEntity item) {
			mList.add(item);
			notifyDataSetChanged();
		}

		/**
		 * Keeps a trailing More footer last. Example: [a, b, More] plus [c, d] gives [a, b, c, d,
		 * More].
		 */
		public void addAll(ArrayList<BaseEntity> list) {
			if (getCount() == 0) {
				mList.addAll(list);
			} else {
				BaseEntity item = getItem(getCount() - 1);
				if (item != null && item instanceof More) {
					mList.addAll(getCount() - 1, list);
				} else {
					mList.addAll(list);
				}
			}
			notifyDataSetChanged();
		}

		public void removeAllItems() {
			if (mList != null) {
				mList.clear();
				downloadTasks.clear();
				notifyDataSetChanged();
			}
		}

		/**
		 * Updates an existing entry's state and size in place, or stores the task, then repaints
		 * only the matching row.
		 */
		public void refrefhProgress(DownloadTask task) {
			if (downloadTasks.containsKey(task.pkg)) {
				DownloadTask sTask = downloadTasks.get(task.pkg);
				sTask.state = task.state;
				sTask.currDownloadSize = task.currDownloadSize;
			} else {
				downloadTasks.put(task.pkg, task);
			}
			notifyDataSetChanged(task);
		}

		/**
		 * Finds the first view tagged with the package name (app rows and four-item cells set this
		 * tag). A throwaway AppInfo is built only to carry the package name; because the package
		 * is now in downloadTasks, the live task decides the text. Rows off screen get the text on
		 * their next getView.
		 */
		public void notifyDataSetChanged(DownloadTask task) {
			View view = mListView.findViewWithTag(task.pkg);
			if(view!=null){
				ListItemButton btnDownload = (ListItemButton) view.findViewById(R.id.btn_manager);
				AppInfo sAppInfo = new AppInfo();
				sAppInfo.packageName = task.pkg;
				sAppInfo.updateState = task.state;
				sAppInfo.progress = Util.getDownloadProgress(task);
				formateAppDownloadButtonStatus(sAppInfo, btnDownload);
			} 
		}

		public boolean showMore() {
			return showMore;
		}

		/**
		 * 刷新更多按钮状态
		 * 
		 * @param show
		 */
		public void refreshMoreBtnState(boolean show) {
			// If show is true and the list has rows, a More footer is added unless one is already
			// last. Otherwise a trailing More is replaced by End unless End is already last, and
			// an empty list is left as it is.
			showMore = show;
			BaseEntity item = getItem(getCount() - 1);
			if (show && mListView.getCount() != 0) {
				if (item == null || !(item instanceof More)) {
					mList.add(new More());
					this.notifyDataSetChanged();
				}
			} else if (item != null && !(item instanceof End)) {
				if (item instanceof More) {
					mList.remove(item);
				}
				End end = new End();
				mList.add(end);
				this.notifyDataSetChanged();
			}
		}

		/**
		 * A new list over the same entity objects, so a caller can iterate it while the adapter's
		 * own list changes.
		 */
		public ArrayList<BaseEntity> getAllItems() {
			ArrayList<BaseEntity> tempList = new ArrayList<BaseEntity>();
			tempList.addAll(mList);
			return tempList;
		}

		@Override
		public int getCount() {
			return mList == null ? 0 : mList.size();
		}

		@Override
		public BaseEntity getItem(int position) {
			// Returns null instead of throwing for positions at or past the end, which covers
			// getItem(getCount() - 1) on an empty list.
			return (mList != null && getCount() > 0 && position < mList.size()) ? mList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			BaseEntity sBaseEntity = getItem(position);
			return sBaseEntity == null ? 0 : sBaseEntity.sId;
		}

		/**
		 * 指示分组的行数
		 */
		private int getChildrenCount(int groupPosition) {
			int count = 0;
			BaseEntity sBaseEntity = getItem(groupPosition);
			
			if (sBaseEntity instanceof SubjectInfo) {
				SubjectInfo sGroup = (SubjectInfo) sBaseEntity;
				if (sGroup.visibleType == 3
						|| sGroup.visibleType == 8
						|| sGroup.visibleType == 9
						|| sGroup.visibleType == 11
						||sGroup.visibleType == 10
						||sGroup.visibleType == 12
						||sGroup.isDualImage
						||sGroup.isFourItem
						||sGroup.visibleType == 14
						||sGroup.visibleType == 16) {
					count = sGroup.mList == null ? 0 : sGroup.mList.size();
				} else if(sGroup.visibleType == 1){
					int realcount=sGroup.mList == null ? 0 : sGroup.mList.size();
					count = realcount%2==0?realcount/2:(realcount/2+1);
				} else { 
					if (sGroup.visibleType != 2 && sGroup.mList != null && sGroup.mList.size() != 0) {
						count = 1;
					}
				}
			}
			return count;
		}
		
		
		/**
		 * 
		 *  获取指定的子项甬
		 */
		private BaseEntity getChild(int groupPosition, int childPosition) {
			BaseEntity sEntity = null;
			BaseEntity sBaseEntity = getItem(groupPosition);
			if (sBaseEntity instanceof SubjectInfo) {
				SubjectInfo sGroup = (SubjectInfo) sBaseEntity;
				sEntity = sGroup;
				if (sGroup.visibleType == 3
						|| sGroup.visibleType == 8
						|| sGroup.visibleType == 9
						|| sGroup.visibleType == 11
						||sGroup.visibleType == 10
						||sGroup.visibleType == 12
						||sGroup.isDualImage
						||sGroup.isFourItem
						||sGroup.visibleType == 1
						||sGroup.visibleType == 2
						||sGroup.visibleType==14
						||sGroup.visibleType == 16) {
					sEntity=sGroup.mList != null && sGroup.mList.size() > 0 && childPosition < sGroup.mList.size() ? sGroup.mList
							.get(childPosition) : null;
				}
			}
			return sEntity;
		}

		/**
		 * 适配器能使用多少xml模版去填充数据
		 */
		public int getViewTypeCount() {
			return 19;
		}
 
		/**
		 * 用于衡量模版的使用情况
		 */
		public int getItemViewType(int position) {
			// Collection flags (four-item, then dual-image) win over visibleType. Unlisted
			// visibleTypes, such as the header of type 3, fall back to the group layout. Entries
			// that are none of these kinds, including null, get a blank view.
			int int_view_type = VIEW_TYPE_SUBJECT;
			BaseEntity sBaseEntity = getItem(position);
			if (sBaseEntity instanceof AppInfo) {
				AppInfo appInfo = (AppInfo) sBaseEntity;
				int_view_type = appInfo.isRecommend ? VIEW_TYPE_RECOMMEND_APP : VIEW_TYPE_APP;
			} else if (sBaseEntity instanceof SubjectInfo) {
				SubjectInfo subjectInfo=(SubjectInfo) sBaseEntity;
				if(subjectInfo.isFourItem){
					int_view_type = VIEW_TYPE_SUBJECT_FOURITEM;
				}else if(subjectInfo.isDualImage){
					int_view_type = VIEW_TYPE_SUBJECT_DOUBLEIMAGE_ITEM;
				}else{
					switch (subjectInfo.visibleType) {
					case 8:
						int_view_type = VIEW_TYPE_RANK;
						break;
					case 9:
						int_view_type = VIEW_TYPE_RECOMMEND;
						break;
					case 1:
						int_view_type = VIEW_TYPE_SUBJECT_IMAGE;
						break;
					case 5:
						int_view_type = VIEW_TYPE_BUTTON;
						break;
					case 2:
						int_view_type = VIEW_TYPE_SUBJECT_BANNER;
						break;
					case 10:
						int_view_type = VIEW_TYPE_SUBJECT_IMAGETEXT;
						break;
					case 12:
						int_view_type = VIEW_TYPE_SUBJECT_DOUBLEIMAGE;
						break;
					case 11:
						int_view_type = VIEW_TYPE_SUBJECT_DUALIMAGE;
						break;
					case 14:
						int_view_type = VIEW_TYPE_SUBJECT_SINGLEIMAGE;
						break;
					case 16:
						int_view_type = VIEW_TYPE_SUBJECT_FOURIMAGE;
						break;
					default:
						break;
					}
				}
			} else if (sBaseEntity instanceof More) {
				int_view_type = VIEW_TYPE_MORE;
			} else if (sBaseEntity instanceof End) {
				int_view_type = VIEW_TYPE_END;
			} else {
				int_view_type = VIEW_TYPE_NULL;
			}
			return int_view_type;
		}

		/**
		 * The banner, button and blank rows are built fresh on each call. The others reuse
		 * convertView through their holders.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			BaseEntity sEntity = getItem(position);
			Log.i("visibleType", String.valueOf(getItemViewType(position)));
			switch (getItemViewType(position)) {
			case VIEW_TYPE_APP:
				view = bindAppView(position, sEntity, convertView);
				break;
			case VIEW_TYPE_SUBJECT:
				view = bindGroupView((SubjectInfo) sEntity, convertView,position);
				break;
			case VIEW_TYPE_SUBJECT_BANNER:
				view = bindSubjectScrollingView(position, convertView);
				break;
			case VIEW_TYPE_BUTTON:
				view = bindSubjectButtonView(position, convertView);
				break;
			case VIEW_TYPE_SUBJECT_IMAGE:
				view = bindSubjectImageView(position, convertView);
				break;
			case VIEW_TYPE_MORE:
				view = bindMoreView((More) sEntity, convertView);
				break;
			case VIEW_TYPE_SUBJECT_FOURITEM:
				view = bindSubjectFourItemView(position, convertView);
				break;
			case VIEW_TYPE_RANK:
				view = bindSubjectMoreView(position, convertView);
				break;
			case VIEW_TYPE_RECOMMEND:
				view = bindSubjectMoreView(position, convertView);
				break;
			case VIEW_TYPE_RECOMMEND_APP:
				view = bindRecommendAppView(position, sEntity, convertView);
				break;
			case VIEW_TYPE_SUBJECT_IMAGETEXT:
				view = bindSubjectImageTextView((SubjectInfo) sEntity, convertView,position);
				break;
			case VIEW_TYPE_SUBJECT_DUALIMAGE:
				view = bindSubjectDualImageView((SubjectInfo) sEntity, convertView,position);
				break;
			case VIEW_TYPE_SUBJECT_DOUBLEIMAGE:
				view = bindSubjectMoreView(position, convertView);
				break;
			case VIEW_TYPE_SUBJECT_DOUBLEIMAGE_ITEM:
				view=bindSubjectDoubleImageView(position,convertView);
				break;
			case VIEW_TYPE_SUBJECT_SINGLEIMAGE:
				view = bindSubjectSingleImageView((SubjectInfo) sEntity, convertView,position);
				break;
			case VIEW_TYPE_SUBJECT_FOURIMAGE:
				view = bindSubjectFourImageView(position, convertView);
				break;
			case VIEW_TYPE_END:
				view = bindEndView(convertView);
				break;
			case VIEW_TYPE_NULL:
			default:
				view = new View(mContext);
				break;
			}
			return view;
		}
		
		private View bindEndView(View convertView) {
			return convertView==null?mLayoutInflater.inflate(R.layout.layout_list_end, null):convertView;
		} 
		
		/**
		 *  四张图片列表
		 * @param position
		 * @param convertView
		 * @return
		 */
		private View bindSubjectFourImageView(int position,View convertView){ 
			SubjectFourImageViewHolder sViewHolder;
			if (convertView == null) {
				 convertView = mLayoutInflater.inflate(R.layout.list_item_four_image, null);
				 sViewHolder = new SubjectFourImageViewHolder();
				 sViewHolder.ivIcon1 = (ImageView) convertView.findViewById(R.id.iv_icon_1);
				 sViewHolder.ivIcon2 = (ImageView) convertView.findViewById(R.id.iv_icon_2);
				 sViewHolder.ivIcon3 = (ImageView) convertView.findViewById(R.id.iv_icon_3);
				 sViewHolder.ivIcon4 = (ImageView) convertView.findViewById(R.id.iv_icon_4);
				 convertView.setTag(sViewHolder);
			} else {
				sViewHolder = (SubjectFourImageViewHolder) convertView.getTag();
			} 
			formatFourImageItem(position,0,sViewHolder.ivIcon1);
			formatFourImageItem(position,1,sViewHolder.ivIcon2);
			formatFourImageItem(position,2,sViewHolder.ivIcon3);
			formatFourImageItem(position,3,sViewHolder.ivIcon4);
			return convertView;
		}
		
		/**
		 * Records the cell index in the child's position and tags the icon so onClick knows which
		 * collection was tapped.
		 */
		private void formatFourImageItem(int position, int index,ImageView icon) {
			BaseEntity item = getChild(position, index);
			if (item != null && item instanceof SubjectInfo) {
				SubjectInfo subjectInfo = (SubjectInfo) item;
				subjectInfo.position=index;
				icon.setTag(subjectInfo);
				icon.setVisibility(View.VISIBLE);
				icon.setOnClickListener(this);
				ImageLoader.getInstance().displayImage(subjectInfo.mImageUrl, icon, mSubjectImageOptions,
						SettingInfo.getInstance().provinceTraffic); 
				ViewGroup.LayoutParams sLayoutParams1 = icon.getLayoutParams();
				sLayoutParams1.width = mFourImageItemWidth; 
				sLayoutParams1.height = (int) (mFourImageItemWidth/1.5);
			} else {
				icon.setVisibility(View.INVISIBLE);
			}
		}
		

		/**
		 *  单张图片合辑
		 * @param item
		 * @param convertView
		 * @param position 
		 * @return
		 */
		private View bindSubjectSingleImageView(SubjectInfo item,
				View convertView, int position) {
			SubjectViewHolder mSubjectViewHolder;
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.list_item_dual_image, null);
				mSubjectViewHolder = new SubjectViewHolder();
				mSubjectViewHolder.descriptView = (TextView) convertView
						.findViewById(R.id.subject_descript);
				mSubjectViewHolder.imageView = (ImageView) convertView
						.findViewById(R.id.subject_imageview);
				convertView.setTag(mSubjectViewHolder);
			} else {
				mSubjectViewHolder = (SubjectViewHolder) convertView.getTag();
			}
			formateViewSize(convertView,mSubjectViewHolder.imageView, TextUtils.isEmpty(item.mDescription)); 
			mSubjectViewHolder.descriptView.setVisibility(View.GONE);
			if (!TextUtils.isEmpty(item.mImageUrl)) {
				ImageLoader.getInstance().displayImage(item.mImageUrl, mSubjectViewHolder.imageView,
						mSubjectImageOptions, SettingInfo.getInstance().provinceTraffic); 
				mSubjectViewHolder.imageView.setVisibility(View.VISIBLE);
				mSubjectViewHolder.imageView.setTag(item);
				mSubjectViewHolder.imageView.setOnClickListener(this); 
			} else {
				mSubjectViewHolder.imageView.setVisibility(View.GONE);
			} 
			return convertView;
		}

		/**
		 *  并排图片
		 * @param position
		 * @param convertView
		 * @return
		 */
		private View bindSubjectDoubleImageView(int position,
				View convertView) {
			SubjectImageViewHolder sViewHolder;
			if (convertView == null) {
				 convertView = mLayoutInflater.inflate(R.layout.list_item_dualimage, null);
				 sViewHolder = new SubjectImageViewHolder();
				 sViewHolder.ivIconLeft = (ImageView) convertView.findViewById(R.id.iv_icon_left);
				 sViewHolder.ivIconRight = (ImageView) convertView.findViewById(R.id.iv_icon_right);
				 sViewHolder.ivNameLeft = (TextView) convertView.findViewById(R.id.tv_name_left);  
				 sViewHolder.ivNameRight = (TextView) convertView.findViewById(R.id.tv_name_right); 
				 ViewGroup.LayoutParams sLayoutParams1 = sViewHolder.ivIconLeft.getLayoutParams();
				 sLayoutParams1.width = mSubjectItemWidth; 
				 sLayoutParams1.height = mSubjectItemWidth*360/512; 
				 ViewGroup.LayoutParams sLayoutParams2 = sViewHolder.ivIconRight.getLayoutParams();
				 sLayoutParams2.width = mSubjectItemWidth; 
				 sLayoutParams2.height = mSubjectItemWidth*360/512;  
				 convertView.setTag(sViewHolder);
			} else {
				sViewHolder = (SubjectImageViewHolder) convertView.getTag();
			}
			BaseEntity item1 = getChild(position, 0); 
			BaseEntity item2 = getChild(position, 1);
			if (item1 != null && item1 instanceof SubjectInfo) { 
				SubjectInfo subjectInfo = (SubjectInfo) item1;
				subjectInfo.position=0;
				sViewHolder.ivNameLeft.setText(subjectInfo.title); 
				sViewHolder.ivIconLeft.setTag(subjectInfo);
				sViewHolder.ivIconLeft.setVisibility(View.VISIBLE);
				sViewHolder.ivIconLeft.setOnClickListener(this);
				ImageLoader.getInstance().displayImage(subjectInfo.mImageUrl, sViewHolder.ivIconLeft,
						mSubjectImageOptions, SettingInfo.getInstance().provinceTraffic); 
			} else {
				sViewHolder.ivIconLeft.setVisibility(View.INVISIBLE);
			}
			if (item2!= null&&item2 instanceof SubjectInfo) {
				SubjectInfo subjectInfo = (SubjectInfo) item2;
				subjectInfo.position=1;
				sViewHolder.ivNameRight.setText(subjectInfo.title); 
				sViewHolder.ivIconRight.setTag(subjectInfo);
				sViewHolder.ivIconRight.setVisibility(View.VISIBLE);
				sViewHolder.ivIconRight.setOnClickListener(this);
				ImageLoader.getInstance().displayImage(subjectInfo.mImageUrl, sViewHolder.ivIconRight,
						mSubjectImageOptions, SettingInfo.getInstance().provinceTraffic); 
			} else {
				sViewHolder.ivIconRight.setVisibility(View.INVISIBLE);
			} 
			return convertView;
		}

		/**
		 * 续写体样式合辑
		 * 
		 * @param item  合辑实例 
		 * @param convertView
		 * @param position
		 * @return
		 */
		private View bindSubjectImageTextView(SubjectInfo item, View convertView, int position) {
			SubjectViewHolder mSubjectViewHolder;
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.list_item_image_text, null);
				mSubjectViewHolder = new SubjectViewHolder();
				mSubjectViewHolder.imageView = (ImageView) convertView
						.findViewById(R.id.subject_imageview);
				mSubjectViewHolder.layoutView = convertView
						.findViewById(R.id.subject_content);
				mSubjectViewHolder.descriptView = (TextView) convertView
						.findViewById(R.id.subject_descript);
				mSubjectViewHolder.titleView = (TextView) convertView
						.findViewById(R.id.subject_title);
				LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) mSubjectViewHolder.layoutView
						.getLayoutParams();
				int width = mContext.getResources().getDisplayMetrics().widthPixels
						- convertView.getPaddingLeft() - convertView.getPaddingRight()
						- params1.leftMargin ;
				if(mType!=50&&mType!=51&&
						mType!=53){
					width -= mSubjectMargins*2;
				}
				width = width / 3;
				ViewGroup.LayoutParams sLayoutParams = mSubjectViewHolder.imageView.getLayoutParams();
				sLayoutParams.width = width;
				sLayoutParams.height = width;
				mSubjectViewHolder.imageView.setLayoutParams(sLayoutParams); 
				sLayoutParams = mSubjectViewHolder.layoutView.getLayoutParams();
				sLayoutParams.width = width * 2; 
				sLayoutParams.height =  width; 
				mSubjectViewHolder.layoutView.setLayoutParams(sLayoutParams);
				convertView.setTag(mSubjectViewHolder);
			} else {
				mSubjectViewHolder = (SubjectViewHolder) convertView.getTag();
			}
			if (!TextUtils.isEmpty(item.mDescription)) {
				mSubjectViewHolder.descriptView.setVisibility(View.VISIBLE);
				mSubjectViewHolder.descriptView.setText("　　" + item.mDescription);
				boolean fineType=(mType==50||mType==51||
						mType==53);
				mSubjectViewHolder.descriptView.setMaxLines(isSmallScreen() ? (fineType ? 4 : 3)
						: (fineType ? 5 : 4)); 
			} else {
				mSubjectViewHolder.descriptView.setVisibility(View.GONE);
			}
			if (!TextUtils.isEmpty(item.title)) {
				mSubjectViewHolder.titleView.setVisibility(View.VISIBLE);
				mSubjectViewHolder.titleView.setText(item.title);
			} else {
				mSubjectViewHolder.titleView.setVisibility(View.GONE);
			}
			if (!TextUtils.isEmpty(item.mImageUrl)) {
				mSubjectViewHolder.imageView.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(item.mImageUrl, mSubjectViewHolder.imageView,
						mSubjectImageOptions, SettingInfo.getInstance().provinceTraffic); 
			} else {
				mSubjectViewHolder.imageView.setVisibility(View.GONE);
			}
			return convertView;
		}
		
		
		@SuppressLint("NewApi")
		private View bindSubjectDualImageView(SubjectInfo item, View convertView, int position) {
			SubjectViewHolder mSubjectViewHolder;
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.list_item_dual_image, null);
				mSubjectViewHolder = new SubjectViewHolder();
				mSubjectViewHolder.descriptView = (TextView) convertView
						.findViewById(R.id.subject_descript);
				mSubjectViewHolder.imageView = (ImageView) convertView
						.findViewById(R.id.subject_imageview);
				convertView.setTag(mSubjectViewHolder);
			} else {
				mSubjectViewHolder = (SubjectViewHolder) convertView.getTag();
			}
			formateViewSize(convertView,mSubjectViewHolder.imageView, TextUtils.isEmpty(item.mDescription)); 
			if (!TextUtils.isEmpty(item.mDescription)) {
				mSubjectViewHolder.descriptView.setVisibility(View.VISIBLE); 
				mSubjectViewHolder.descriptView.setText("　　" + item.mDescription); 
				mSubjectViewHolder.descriptView.setMaxLines(isSmallScreen() ?  3 : 4); 
			} else {
				mSubjectViewHolder.descriptView.setVisibility(View.GONE);
			}
			if (!TextUtils.isEmpty(item.mImageUrl)) {
				
				mSubjectViewHolder.imageView.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(item.mImageUrl, mSubjectViewHolder.imageView,
						mSubjectImageOptions, SettingInfo.getInstance().provinceTraffic); 
				mSubjectViewHolder.imageView.setTag(null);
			} else {
				mSubjectViewHolder.imageView.setVisibility(View.GONE);
			} 
			return convertView;
		}

		/**
		 * Without a description the image fills the width at half that height. With one it gets
		 * mSelfMargins padding and mSubjectMargins of extra height. Example: 1048 wide gives 524
		 * tall without a description, or 524 + mSubjectMargins with one.
		 */
		private void formateViewSize(View convertView, ImageView imageView, boolean  desIsNull) {
			int width = mContext.getResources().getDisplayMetrics().widthPixels
					- convertView.getPaddingLeft() - convertView.getPaddingRight();
			ViewGroup.LayoutParams sLayoutParams = imageView.getLayoutParams();
			if(mType!=50&&mType!=51&&
					mType!=53){
				width -=mSubjectMargins*2;
			}	
			if(desIsNull){
				imageView.setPadding(0, 0, 0, 0);
				sLayoutParams.width =width;   
				sLayoutParams.height = width/2;
				imageView.setLayoutParams(sLayoutParams);	
			}else{
				imageView.setPadding(mSelfMargins, mSelfMargins, mSelfMargins, mSelfMargins);
				int desHeight = width / 2 + mSubjectMargins; 
				sLayoutParams.width = width; 
				sLayoutParams.height = desHeight;  
				imageView.setLayoutParams(sLayoutParams);
			} 
			convertView.setPadding(0, 0, 0, mSelfMargins);
		}

		/**
		 * 金刚区合辑
		 * 
		 * @param position
		 * @param convertView
		 * @return
		 */
		private View bindSubjectButtonView(int position, View convertView) {
			View view = mLayoutInflater.inflate(R.layout.list_item_subject_buttom, null);
			LinearLayout layoutBtnList = (LinearLayout) view;
			BaseEntity sObject = getItem(position);
			if (sObject instanceof SubjectInfo) {
				SubjectInfo subjectInfo = (SubjectInfo) sObject;
				// 每个金刚区的宽度
				if (subjectInfo.mList != null) { 
					int margin = mContext.getResources().getDimensionPixelSize(R.dimen.list_item_widget_margin);
					int width = mContext.getResources().getDisplayMetrics().widthPixels / subjectInfo.mList.size()
							- margin * 2;
					LinearLayout.LayoutParams sLayoutParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
					sLayoutParams.setMargins(margin, margin, margin, margin); 
					Button sButton; 
					for (BaseEntity baseEntity : subjectInfo.mList) {
						sButton = new Button(mContext);
						sButton.setLayoutParams(sLayoutParams);
						sButton.setText(baseEntity.title);
						sButton.setTag(baseEntity);
						layoutBtnList.addView(sButton);
						sButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								SubjectInfo subjectInfo = (SubjectInfo) arg0.getTag();
								if (subjectInfo.visibleType == 3) {
									CommonListActivity.actionCommonListActivity(mContext, subjectInfo.title, mFrom,
											mFrom, subjectInfo);
								}
							}
						});
					}
				}

			}
			return view;
		}

		/**
		 * 横幅合辑
		 * 
		 * @param position
		 * @param convertView
		 * @return
		 */
		private View bindSubjectScrollingView(int position, View convertView) {
			BaseEntity sBaseEntity = getItem(position); 
			if (sBaseEntity instanceof SubjectInfo) {
				View view = new ScrollingBannerView(mContext, mFrom, sBaseEntity.sId);
				SubjectInfo  subjectInfo=((SubjectInfo) sBaseEntity);
				if (subjectInfo.mList == null) {
					return view;
				} else {
					if (subjectInfo.mList.size() == 1) {
						view.setFocusable(false);
					}
					ArrayList<BaseEntity> list = (ArrayList<BaseEntity>) subjectInfo.mList;
					((ScrollingBannerView) view).setSubjectInfo(list);
					return view;
				}
			}
			return convertView;
		}

		/**
		 * 合辑图标
		 * 
		 * @param position
		 * @param convertView
		 * @return
		 */
		private View bindSubjectImageView(int position, View convertView) {
			SubjectInfo mSubjectInfo = ((SubjectInfo) getItem(position));
			SubjectImageViewHolder sViewHolder;
			if (convertView == null) {
				 convertView = mLayoutInflater.inflate(R.layout.list_item_double_image, null);
				 sViewHolder = new SubjectImageViewHolder();
				 sViewHolder.ivIconLeft = (ImageView) convertView.findViewById(R.id.iv_icon_left);
				 sViewHolder.ivIconRight = (ImageView) convertView.findViewById(R.id.iv_icon_right);
				 ViewGroup.LayoutParams sLayoutParams1 = sViewHolder.ivIconLeft.getLayoutParams();
				 sLayoutParams1.width = mSubjectItemWidth;
				 sLayoutParams1.height = mSubjectInfo.isDualImage?mSubjectItemWidth:mSubjectItemHeight;
				 ViewGroup.LayoutParams sLayoutParams2 = sViewHolder.ivIconRight.getLayoutParams();
				 sLayoutParams2.width = mSubjectItemWidth;
				 sLayoutParams2.height =  mSubjectInfo.isDualImage?mSubjectItemWidth:mSubjectItemHeight; 
				 convertView.setTag(sViewHolder);
			} else {
				sViewHolder = (SubjectImageViewHolder) convertView.getTag();
			}
			BaseEntity item1 = getChild(position, 0); 
			BaseEntity item2 = getChild(position, 1);
			if (item1 != null && item1 instanceof SubjectInfo) { 
				SubjectInfo subjectInfo = (SubjectInfo) item1;
				subjectInfo.position=0;
				sViewHolder.ivIconLeft.setTag(subjectInfo);
				sViewHolder.ivIconLeft.setVisibility(View.VISIBLE);
				sViewHolder.ivIconLeft.setOnClickListener(this);
				ImageLoader.getInstance().displayImage(subjectInfo.mImageUrl, sViewHolder.ivIconLeft,
						mSubjectImageOptions, SettingInfo.getInstance().provinceTraffic); 
			} else {
				sViewHolder.ivIconLeft.setVisibility(View.INVISIBLE);
			}
			if (item2!= null&&item2 instanceof SubjectInfo) {
				SubjectInfo subjectInfo = (SubjectInfo) item2;
				subjectInfo.position=1;
				sViewHolder.ivIconRight.setTag(subjectInfo);
				sViewHolder.ivIconRight.setVisibility(View.VISIBLE);
				sViewHolder.ivIconRight.setOnClickListener(this);
				ImageLoader.getInstance().displayImage(subjectInfo.mImageUrl, sViewHolder.ivIconRight,
						mSubjectImageOptions, SettingInfo.getInstance().provinceTraffic); 
			} else {
				sViewHolder.ivIconRight.setVisibility(View.INVISIBLE);
			} 
			return convertView;
		} 
	 
		/**
		 * 底部刷新视图
		 * 
		 * @param item
		 * @param convertView
		 * @return
		 */
		private View bindMoreView(More item, View convertView) {
			return convertView == null ? mLayoutInflater.inflate(R.layout.list_item_more, null) : convertView;
		}

		/**
		 * 
		 * 合辑
		 * 
		 * @param item
		 * @param convertView
		 * @return
		 */
		private View bindGroupView(SubjectInfo item, View convertView,int position) {
			if (item.showgraypanel == 0 ) {
				View view = new View(mContext); 
				view.setTag(null);
				return view;
			}
			convertView = convertView != null && convertView.getTag() == null ? null : convertView;
			GroupViewHolder sGroupViewHolder;
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.list_item_group, null);
				sGroupViewHolder = new GroupViewHolder();
				sGroupViewHolder.layoutGroup = convertView.findViewById(R.id.layout_group);
				sGroupViewHolder.tvTitle = (TextView) convertView.findViewById(R.id.tv_group);
				sGroupViewHolder.tvDescript = (TextView) convertView.findViewById(R.id.tv_descript);
				sGroupViewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageview);
				int width = mContext.getResources().getDisplayMetrics().widthPixels
						- convertView.getPaddingLeft() - convertView.getPaddingRight();
				if(mType!=50&&mType!=51&&
						mType!=53){
					width = width - mSubjectMargins*2;
				}
				int height = width / 2;
				ViewGroup.LayoutParams sLayoutParams = sGroupViewHolder.imageView.getLayoutParams();
				sLayoutParams.width = width;
				sLayoutParams.height = height; 
				sGroupViewHolder.imageView.setLayoutParams(sLayoutParams);
				convertView.setTag(sGroupViewHolder);
			} else {
				sGroupViewHolder = (GroupViewHolder) convertView.getTag();
			}
			if (item.visibleType == 3) {
				if (!TextUtils.isEmpty(item.title)) {
					sGroupViewHolder.tvTitle.setVisibility(View.VISIBLE);
					sGroupViewHolder.tvTitle.setText(item.title);
				} else {
					sGroupViewHolder.tvTitle.setVisibility(View.GONE);
				}
				if (!TextUtils.isEmpty(item.mDescription)) {
					sGroupViewHolder.tvDescript.setVisibility(View.VISIBLE);
					sGroupViewHolder.tvDescript.setText(item.mDescription);
				} else {
					sGroupViewHolder.tvDescript.setVisibility(View.GONE);
				}
				if (!TextUtils.isEmpty(item.mImageUrl)) {
					sGroupViewHolder.imageView.setVisibility(View.VISIBLE);
					ImageLoader.getInstance().displayImage(item.mImageUrl, sGroupViewHolder.imageView,
							mSubjectImageOptions, SettingInfo.getInstance().provinceTraffic); 
				} else {
					sGroupViewHolder.imageView.setVisibility(View.GONE);
				}
			} 
			return convertView;
		}

		/**
		 * 专题更多界面
		 * 
		 * @param position
		 * @param convertView
		 */
		private View bindSubjectMoreView(int position, View convertView) {
			SubjectInfo subjectInfo = (SubjectInfo) getItem(position);
			if (subjectInfo.showgraypanel==0) {
				View view = new View(mContext);
				view.setTag(R.id.subjectmore_tag_viewinfo, null);
				return view;
			}
			convertView = convertView != null && convertView.getTag(R.id.subjectmore_tag_viewinfo) == null ? null
					: convertView;
			SubjectMoreView subjectView;
			if (convertView == null) {
				subjectView = new SubjectMoreView();
				convertView = mLayoutInflater.inflate(R.layout.layout_subject_more, null);
				convertView.setTag(R.id.subjectmore_tag_viewinfo, subjectView);
			} else {
				subjectView = (SubjectMoreView) convertView.getTag(R.id.subjectmore_tag_viewinfo);
			}
			subjectView.subjecttitle = (TextView) convertView.findViewById(R.id.subject_new_title);
			subjectView.subjecttitle.setText(getItem(position).title);
			subjectView.showmore = convertView.findViewById(R.id.subject_show_more);
			convertView.setId(R.id.subjectmore_view);
			convertView.setTag(R.id.subjectmore_tag_subjectinfo, (SubjectInfo) getItem(position));
			convertView.setOnClickListener(this);
			return convertView;
		}

		/**
		 * 初始化精品组合布局
		 * 
		 * @param position
		 * @param convertView
		 * @return
		 */
		private View bindSubjectFourItemView(int position, View convertView) {
			SubjectInfo subjectInfo = (SubjectInfo) getItem(position);
			SubjectItemView subjectView;
			int maxCount = SHOWITEM_MAXCOUNT;
			int showcount = subjectInfo.showAppCount == 0 ? 4 : subjectInfo.showAppCount; 
			if(showcount>subjectInfo.mList.size()){
				showcount=subjectInfo.mList.size();
			}
			int fourItemType=FOUR_ITEM_TYPE_NORMAL;
			switch(showcount){
			case 2:
				fourItemType=FOUR_ITEM_TYPE_HUGE;
				break;
			case 3:
				fourItemType=FOUR_ITEM_TYPE_LARGE;
				break;
			} 
			// 超出默认子项数时不复用旧视图
			if(showcount > SHOWITEM_MAXCOUNT){
				maxCount = showcount;
				convertView=null;
			}
			if (convertView == null) {
				subjectView = new SubjectItemView();
				subjectView.itemView = new ArrayList<View>();
				convertView = mLayoutInflater.inflate(R.layout.list_item_fouritem_parent, null);
				for (int i = 0; i < (maxCount + 3) / 4; i++) {
					View childView = createFourItemRootView();
					for (int j = i * 4; j < i * 4 + 4; j++) {
						subjectView.itemView.add(j, createFourItemView());
						((LinearLayout) childView).addView(subjectView.itemView.get(j));
					}
					((LinearLayout) convertView).addView(childView);
				}
				convertView.setTag(subjectView);
			} else {
				subjectView = (SubjectItemView) convertView.getTag();
			}
			for (int i = 0; i < showcount; i++) {
				initFourItemView(subjectView.itemView.get(i), subjectInfo.mList.get(i),position,fourItemType);
			}
			formatShowItemVisible(showcount,subjectView.itemView);
			return convertView;
		}

		/**
		 * The first showcount cells are visible, and the rest are GONE so they take no space.
		 */
		private void formatShowItemVisible(int showcount,ArrayList<View> mList) {
			if(mList==null||mList.size()==0){
				return;
			} 
			for(int i=0;i<showcount;i++){
				mList.get(i).setVisibility(View.VISIBLE);
			}
			if(mList.size()-showcount>0){
				for (int j = showcount; j < mList.size(); j++) { 
					mList.get(j).setVisibility(View.GONE);
				}
			} 
		}

		/**
		 * 精品组合中单个子项布局
		 * 
		 * @return
		 */
		private View createFourItemView() {
			View item = mLayoutInflater.inflate(R.layout.list_fouritem_appview, null);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT, 1f);
			item.setLayoutParams(params);
			return item;
		}

		/**
		 * 精品组合根布局
		 * 
		 * @return
		 */
		private View createFourItemRootView() {
			LinearLayout child = new LinearLayout(mActivity);
			child.setOrientation(LinearLayout.HORIZONTAL);
			child.setGravity(Gravity.CENTER);
			child.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
			return child;
		}

		/**
		 * 填充每个子项
		 * 
		 * @param mView
		 * @param object
		 *            数据实例
		 * @param position listview索引
		 * @param type 子项尺寸类型
		 */
		private View initFourItemView(View mView, Object object,int position,int type) {
			FrameLayout iconParent = (FrameLayout) mView.findViewById(R.id.icon_parent);
			ImageView tagBackIcon = (ImageView) mView.findViewById(R.id.iv_tag_back_top);
			TextView tagFrontIcon = (TextView) mView.findViewById(R.id.iv_tag_left_top);
			ImageView ivIcon = (ImageView) mView.findViewById(R.id.iv_icon_f);
			TextView tvName = (TextView) mView.findViewById(R.id.tv_name);
			TextView tvClassify = (TextView) mView.findViewById(R.id.tv_classify);
			ListItemButton btnDownload = (ListItemButton) mView.findViewById(R.id.btn_manager);
			ViewGroup.LayoutParams iconParams = ivIcon.getLayoutParams();
			LinearLayout.LayoutParams parentParams=(LinearLayout.LayoutParams) iconParent.getLayoutParams();  
			ViewGroup.MarginLayoutParams btnParams=(ViewGroup.MarginLayoutParams) btnDownload.getBtnLayoutParams();
			ViewGroup.MarginLayoutParams nameparams=(ViewGroup.MarginLayoutParams) tvName.getLayoutParams();
			switch(type){
			case FOUR_ITEM_TYPE_NORMAL:
			default:
				parentParams.width=parentNormalWidth;
				parentParams.height=parentNormalHeight;
				iconParams.width=iconNormal;
				iconParams.height=iconNormal;  
				btnParams.width=iconNormal;  
				btnParams.topMargin=iconMarginNormal;
				nameparams.topMargin=nameMarginsNormal;
				break;
			case FOUR_ITEM_TYPE_LARGE:
				parentParams.width=parentBig;
				parentParams.height=parentBig;
				iconParams.width=iconBig;
				iconParams.height=iconBig; 
				btnParams.width=(int) (iconBig/1.2);
				btnParams.topMargin=nameMarginsSmall;
				nameparams.topMargin=0;
				break;
			case FOUR_ITEM_TYPE_HUGE:
				parentParams.width=parentHuge;
				parentParams.height=parentHuge;
				iconParams.width=iconHuge;
				iconParams.height=iconHuge; 
				btnParams.width=(int) (iconHuge/1.2);
				btnParams.topMargin=nameMarginsSmall; 
				nameparams.topMargin=0;
				break;
			} 
			iconParent.setLayoutParams(parentParams);
			ivIcon.setLayoutParams(iconParams);
			btnDownload.setBtnLayoutParams(btnParams);	
			if (object != null) {
				AppInfo sAppInfo = (AppInfo) object;
				sAppInfo.position = position;
				String classify = sAppInfo.classifyname; 
				tvClassify.setText(classify);
				ImageLoader.getInstance().displayImage(sAppInfo.imageUrl, ivIcon, mAppDisplayImageOptions,
						SettingInfo.getInstance().provinceTraffic);
				tvName.setText(sAppInfo.title);
				ivIcon.setTag(sAppInfo);
				ivIcon.setOnClickListener(this);
				btnDownload.setTag(sAppInfo);
				btnDownload.setOnClickListener(this);
				formatAppTag(sAppInfo, tagBackIcon, tagFrontIcon);
				formateAppDownloadButtonStatus(sAppInfo, btnDownload);
				mView.setTag(sAppInfo.packageName);
			}
			return mView;
		}

		/**
		 * 相关推荐
		 * 
		 * @param position
		 * @param object
		 * @param convertView
		 */
		private View bindRecommendAppView(int position, Object object, View convertView) {
			AppViewHolder sViewHolder;
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.list_item_relevant_app, null);
				sViewHolder = new AppViewHolder();
				sViewHolder.ivRootView = convertView.findViewById(R.id.tv_root);
				sViewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
				sViewHolder.ivTagBackTop = (ImageView) convertView.findViewById(R.id.iv_tag_back_top);
				sViewHolder.ivTagLeftTop = (TextView) convertView.findViewById(R.id.iv_tag_left_top);
				sViewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
				sViewHolder.tvSize = (TextView) convertView.findViewById(R.id.tv_size);
				sViewHolder.tvDescription = (TextView) convertView.findViewById(R.id.tv_description);
				sViewHolder.ratingBar = (RatingBar) convertView.findViewById(R.id.ratingbar);
				sViewHolder.ratingBar2 = (RatingBar) convertView.findViewById(R.id.ratingbar2);
				sViewHolder.btnDownload = (ListItemButton) convertView.findViewById(R.id.btn_manager);
				sViewHolder.tvRank = (TextView) convertView.findViewById(R.id.tv_rank); 
				sViewHolder.tvTagCourse = (TextView) convertView.findViewById(R.id.tv_tag_course); 
				sViewHolder.tvClassify = (TextView) convertView.findViewById(R.id.tv_classify); 
				sViewHolder.rmShowMoreTitle=(TextView) convertView.findViewById(R.id.showmore_title); 
				sViewHolder.rmShowMore=(TextView) convertView.findViewById(R.id.btn_showmore); 
				sViewHolder.rmFourItemView= convertView.findViewById(R.id.recommend_foritemview);  
				sViewHolder.rmCloseMore= convertView.findViewById(R.id.btn_close_more);   
				sViewHolder.rmIconSmallView=(ImageView) convertView.findViewById(R.id.iv_icon_small);
				sViewHolder.rmIconParent=convertView.findViewById(R.id.icon_parent); 
				sViewHolder.rmHorizontalScrollShowView= (MyHorizontalScrollView) convertView.findViewById(R.id.horizontal_scrollview);
				sViewHolder.rmScrollShowView=convertView.findViewById(R.id.scroll_showview);
				convertView.setTag(R.id.tag_view, sViewHolder);
			} else {
				sViewHolder = (AppViewHolder) convertView.getTag(R.id.tag_view);
			}
			if (object instanceof AppInfo) {
				AppInfo sAppInfo = (AppInfo) object;
				convertView.setTag(sAppInfo.packageName);
				ImageLoader.getInstance().displayImage(sAppInfo.imageUrl, sViewHolder.ivIcon, mAppDisplayImageOptions,
						SettingInfo.getInstance().provinceTraffic);
				sViewHolder.tvName.setText(sAppInfo.title);
				sViewHolder.tvSize.setText(Formatter.formatFileSize(mContext, sAppInfo.size));
				sViewHolder.ratingBar.setRating(sAppInfo.star / 2.0F); //真实数据除以2(真实数据为10)
				sViewHolder.ratingBar2.setRating(sAppInfo.star / 2.0F);
				formatAppTag(sAppInfo,sViewHolder);
				sViewHolder.tvDescription.setText(sAppInfo.descript);
				sViewHolder.tvClassify.setText(sAppInfo.classifyname);
				sAppInfo.position = position;
				sViewHolder.btnDownload.setTag(sAppInfo);
				sViewHolder.btnDownload.setOnClickListener(this);
				formateAppDownloadButtonStatus(sAppInfo, sViewHolder.btnDownload);
				formatViewVisible(sViewHolder,sAppInfo.showMore);
				sViewHolder.ratingBar.setVisibility(isSmallScreen() ? View.GONE : View.VISIBLE);
				sViewHolder.ratingBar2.setVisibility(isSmallScreen() ? View.VISIBLE : View.GONE);
				if (sAppInfo.recommendList.size() != 0) {
					ImageLoader.getInstance().displayImage(sAppInfo.imageUrl, sViewHolder.rmIconSmallView
							, SettingInfo.getInstance().provinceTraffic);
					sViewHolder.rmShowMoreTitle.setText("“"+sAppInfo.title+"”的相关推荐");
					Animation mAnimation=new AlphaAnimation(0.0f, 1.0f);
					mAnimation.setDuration(500);
					final AppInfo appInfo=sAppInfo;
					final AppViewHolder mViewHolder=sViewHolder;
					sViewHolder.rmShowMore.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							mViewHolder.tvDescription.setVisibility(View.GONE);
							mViewHolder.rmIconParent.setVisibility(View.GONE);
							arg0.setVisibility(View.GONE);
							mViewHolder.rmIconSmallView.startAnimation(mAnimation);
							mViewHolder.rmIconSmallView.setVisibility(View.VISIBLE);
							mViewHolder.rmFourItemView.startAnimation(mAnimation);
							mViewHolder.rmFourItemView.setVisibility(View.VISIBLE);
							appInfo.showMore=true;
						}
					});
					sViewHolder.rmCloseMore.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							mViewHolder.rmIconSmallView.setVisibility(View.GONE);
							mViewHolder.rmFourItemView.setVisibility(View.GONE);
							mViewHolder.tvDescription.setVisibility(View.VISIBLE);
							mViewHolder.rmShowMore.setVisibility(View.VISIBLE);
							mViewHolder.rmIconParent.startAnimation(mAnimation);
							mViewHolder.rmIconParent.setVisibility(View.VISIBLE);
							appInfo.showMore=false;
						}
					});
					sViewHolder.hasRecomment=true;
					createRecommendItemView(position,sViewHolder,sAppInfo,sViewHolder.rmScrollShowView);
				}else{
					sViewHolder.rmShowMore.setVisibility(View.INVISIBLE);
				}
				
			}
			return convertView;
		}
		
		/**
		 * Switches between the two states: description and large icon, or small icon and related
		 * strip.
		 */
		private void formatViewVisible(AppViewHolder sAppViewHolder,boolean showMore) {
			sAppViewHolder.rmIconSmallView.setVisibility(showMore?View.VISIBLE:View.GONE);
			sAppViewHolder.rmIconParent.setVisibility(showMore?View.GONE:View.VISIBLE);
			sAppViewHolder.rmFourItemView.setVisibility(showMore?View.VISIBLE:View.GONE);
			sAppViewHolder.tvDescription.setVisibility(showMore?View.GONE:View.VISIBLE);
			sAppViewHolder.rmShowMore.setVisibility(!showMore?View.VISIBLE:View.GONE); 
		}

		/**
		 * 应用列表
		 * 
		 * @param position
		 * @param object
		 * @param convertView
		 * @return
		 */
		private View bindAppView(int position, Object object, View convertView) {
			AppViewHolder sViewHolder;
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.list_item_app, null);
				sViewHolder = new AppViewHolder();
				sViewHolder.ivRootView = convertView.findViewById(R.id.tv_root);
				sViewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
				sViewHolder.ivTagBackTop = (ImageView) convertView.findViewById(R.id.iv_tag_back_top);
				sViewHolder.ivTagLeftTop = (TextView) convertView.findViewById(R.id.iv_tag_left_top);
				sViewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
				sViewHolder.tvSize = (TextView) convertView.findViewById(R.id.tv_size);
				sViewHolder.tvDescription = (TextView) convertView.findViewById(R.id.tv_description);
				sViewHolder.ratingBar = (RatingBar) convertView.findViewById(R.id.ratingbar);
				sViewHolder.ratingBar2 = (RatingBar) convertView.findViewById(R.id.ratingbar2);
				sViewHolder.btnDownload = (ListItemButton) convertView.findViewById(R.id.btn_manager);
				sViewHolder.divide = convertView.findViewById(R.id.divide);
				sViewHolder.tvRank = (TextView) convertView.findViewById(R.id.tv_rank); 
				sViewHolder.tvTagCourse = (TextView) convertView.findViewById(R.id.tv_tag_course); 
				sViewHolder.tvClassify = (TextView) convertView.findViewById(R.id.tv_classify); 
				convertView.setTag(R.id.tag_view, sViewHolder);
			} else {
				sViewHolder = (AppViewHolder) convertView.getTag(R.id.tag_view);
			}
			if (object instanceof AppInfo) {
				AppInfo sAppInfo = (AppInfo) object;
				convertView.setTag(sAppInfo.packageName);
				ImageLoader.getInstance().displayImage(sAppInfo.imageUrl, sViewHolder.ivIcon, mAppDisplayImageOptions,
						SettingInfo.getInstance().provinceTraffic);
				sViewHolder.tvName.setText(sAppInfo.title);
				sViewHolder.tvSize.setText(Formatter.formatFileSize(mContext, sAppInfo.size));
				sViewHolder.ratingBar.setRating(sAppInfo.star / 2.0F); //真实数据除以2(真实数据为10)
				sViewHolder.ratingBar2.setRating(sAppInfo.star / 2.0F);
				formatLayout(sViewHolder);
				formatDivide(position,convertView,sViewHolder);
				formatAppRank(position,sAppInfo,sViewHolder);
				formatAppDesc(sAppInfo, sViewHolder);  
				formatAppTag(sAppInfo, sViewHolder);
				sViewHolder.tvClassify.setText(sAppInfo.classifyname);
				sViewHolder.ratingBar.setVisibility(isSmallScreen() ? View.GONE : View.VISIBLE);
				sViewHolder.ratingBar2.setVisibility(isSmallScreen() ? View.VISIBLE : View.GONE);
				sAppInfo.position = position;
				sViewHolder.btnDownload.setTag(sAppInfo);
				sViewHolder.btnDownload.setOnClickListener(this);
				formateAppDownloadButtonStatus(sAppInfo, sViewHolder.btnDownload);
			}
			return convertView;
		}

		/**
		 * 格式化按钮上的内容
		 * 
		 * @param item
		 * @param btnDownload
		 */
		private void formateAppDownloadButtonStatus(AppInfo item, ListItemButton btnDownload) {
			if (downloadTasks.containsKey(item.packageName)) {
				DownloadTask currDownloadTask = downloadTasks.get(item.packageName);
				int progress = Util.computeProgress(currDownloadTask.currDownloadSize, currDownloadTask.taskSize);
				switch (currDownloadTask.state) {
				default:
					btnDownload.setText(progress + "%");
					break;
				case 4:
					btnDownload.setText(R.string.btn_goon);
					break;
				case 5:
					if (item.updateState == 4) {
						btnDownload.setText(R.string.btn_start);
					} else {
						btnDownload.setText(R.string.btn_install);
					}
					break;
				}
			} else {
				switch (item.updateState) {
				default:
					btnDownload.setText(R.string.btn_download);
					break;
				case 1:
					btnDownload.setText(item.progress + "%");
					break;
				case 2:
					btnDownload.setText(R.string.btn_goon);
					break;
				case 3:
					btnDownload.setText(R.string.btn_install);
					break;
				case 4:
					btnDownload.setText(R.string.btn_start);
					break;
				case 0:
					btnDownload.setText(R.string.btn_update);
					break;
				}
			}
		}

		/**
		 * 填充相关推荐内容
		 * 
		 * @param position
		 * @param sAppViewHolder
		 * @param object
		 * @param convertView
		 */
		private void createRecommendItemView(int position, AppViewHolder sAppViewHolder, AppInfo object, View convertView) {
			int showcount = SHOWITEM_MAXCOUNT;
			long fatherId=object.sId;
			ArrayList<BaseEntity> list=object.recommendList ;
			int showItemCount=list.size();
			if (showItemCount > showcount) {
				showItemCount = showcount;
			}
			if (sAppViewHolder.itemView == null) {
				sAppViewHolder.itemView = new ArrayList<View>();
				for (int i = 0; i < SHOWITEM_MAXCOUNT; i++) {
					sAppViewHolder.itemView.add(i, createFourItemView()); 
					((LinearLayout) convertView).addView(sAppViewHolder.itemView.get(i));
				}
			}  
			for (int i = 0; i < showItemCount; i++) {
				View view = sAppViewHolder.itemView.get(i);
				formatRelevantItemMargin(view); 
			   
				AppInfo sAppInfo=(AppInfo) list.get(i);
				sAppInfo.fatherId=fatherId;
				initFourItemView(view, sAppInfo,position,FOUR_ITEM_TYPE_NORMAL);
			}
			formatShowItemVisible(showItemCount, sAppViewHolder.itemView);
		}

		/**
		 * For types 50, 51 and 53 the space left by four normal cells is split into twelve, and
		 * one share goes on each side of the cell. Example: (984 − 4 × 180) / 12 = 22. Other types
		 * get no margin.
		 */
		private void formatRelevantItemMargin(View v) { 
			boolean isFineArea=(mType==50||mType==51||
					mType==53);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
			int iMargins=(mFourItemRootWidth - mFourItemWidth * 4) / 12; 
			int lefts=isFineArea?iMargins:0;
			int rights=isFineArea?iMargins:0;
			params.setMargins(lefts, 0, rights, 0);
			v.setLayoutParams(params);
		}

		/**
		 * 化格式化分割线
		 * 
		 * @param position
		 * @param convertView
		 * @param viewHolder
		 */
		private void formatDivide(int position, View convertView, AppViewHolder viewHolder) {
			if( position==getCount()-1||getItem(position+1) instanceof SubjectInfo){
				viewHolder.divide.setVisibility(View.INVISIBLE);
			}else{
				viewHolder.divide.setVisibility(View.VISIBLE);
			} 
		}

		/**
		 * 调整根布局左右内边距与分割线边距
		 * 
		 * @param viewHolder
		 */
		@SuppressLint("NewApi")
		private void formatLayout(AppViewHolder viewHolder) {
			if(mType!=50&&mType!=51&&
					mType!=53){
				int paddingTop=viewHolder.ivRootView.getPaddingTop();
				int paddingBottom=viewHolder.ivRootView.getPaddingBottom();
				viewHolder.ivRootView.setPadding(0, paddingTop, 0, paddingBottom); 
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewHolder.divide.getLayoutParams();
				params.setMargins(0, 0, 0, 0);
				viewHolder.divide.setLayoutParams(params);
			}
		}

		/**
		 * 
		 * @param position
		 * @param item
		 * @param viewHolder
		 */
		private void formatAppRank(int position, AppInfo item, AppViewHolder viewHolder) {
			if(mType==60||mType==61){
				if (!item.isRecommend) {
					viewHolder.tvRank.setVisibility(View.VISIBLE); 
					viewHolder.tvRank.setText(String.valueOf(item.index + 1));
				} else { 
					viewHolder.tvRank.setVisibility(View.GONE);  
				}
			}
		}

		/**
		 * 填充描述
		 * 
		 * @param item
		 * @param viewHolder
		 */
		private void formatAppDesc(AppInfo item, AppViewHolder viewHolder) { 
			if (mType == 50) {
				if (TextUtils.isEmpty(item.descript)) {
					viewHolder.tvDescription.setVisibility(View.GONE);
				} else {
					viewHolder.tvDescription.setVisibility(View.VISIBLE);
					viewHolder.tvDescription.setText(item.descript);
				}
			}
		}

		/**
		 * 格式化应用标签内容
		 * 
		 * @param item
		 * @param viewHolder
		 */
		private void formatAppTag(AppInfo item, AppViewHolder viewHolder) {
			formatAppTag(item,viewHolder.ivTagBackTop,viewHolder.ivTagLeftTop);
		}

		/**
		 * 格式化应用标签内容
		 * 
		 * @param item
		 * @param tagBack
		 * @param tagFront
		 */
		private void formatAppTag(AppInfo item,ImageView tagBack,TextView tagFront) {
			ImageView ivTagBackTop=tagBack;
			TextView ivTagLeftTop=tagFront;
			if ((item.prioprity & 0x10) > 0) {
				ivTagBackTop.setVisibility(View.VISIBLE);
				ivTagLeftTop.setVisibility(View.VISIBLE);
				ivTagLeftTop.setText(R.string.tag_dujia);
			} else if ((item.prioprity & 0x20) > 0) {
				ivTagBackTop.setVisibility(View.VISIBLE);
				ivTagLeftTop.setVisibility(View.VISIBLE);
				ivTagLeftTop.setText(R.string.tag_shoufa);
			} else if ((item.prioprity & 0x80) > 0) {
				ivTagBackTop.setVisibility(View.VISIBLE);
				ivTagLeftTop.setVisibility(View.VISIBLE);
				ivTagLeftTop.setText(R.string.tag_xinre);
			} else if ((item.prioprity & 0x100) > 0) {
				ivTagBackTop.setVisibility(View.VISIBLE);
				ivTagLeftTop.setVisibility(View.VISIBLE);
				ivTagLeftTop.setText(R.string.tag_neice);
			} else if ((item.prioprity & 0x200) > 0) {
				ivTagBackTop.setVisibility(View.VISIBLE);
				ivTagLeftTop.setVisibility(View.VISIBLE);
				ivTagLeftTop.setText(R.string.tag_huodong);
			} else if ((item.prioprity & 0x400) > 0) {
				ivTagBackTop.setVisibility(View.VISIBLE);
				ivTagLeftTop.setVisibility(View.VISIBLE);
				ivTagLeftTop.setText(R.string.tag_libao);
			} else if ((item.prioprity & 0x800) > 0) {
				ivTagBackTop.setVisibility(View.VISIBLE);
				ivTagLeftTop.setVisibility(View.VISIBLE);
				ivTagLeftTop.setText(R.string.tag_guanfang);
			} else if ((item.prioprity & 0x1000) > 0) {
				ivTagBackTop.setVisibility(View.VISIBLE);
				ivTagLeftTop.setVisibility(View.VISIBLE);
				ivTagLeftTop.setText(R.string.tag_tuijian);
			} else if ((item.prioprity & 4) > 0) {
				ivTagBackTop.setVisibility(View.VISIBLE);
				ivTagLeftTop.setVisibility(View.VISIBLE);
				ivTagLeftTop.setText(R.string.tag_tuiguang);
			} else if (item.updateState == 0) {
				ivTagBackTop.setVisibility(View.VISIBLE);
				ivTagLeftTop.setVisibility(View.VISIBLE);
				ivTagLeftTop.setText(R.string.tag_gengxin);
			} else {
				ivTagBackTop.setVisibility(View.INVISIBLE);
				ivTagLeftTop.setVisibility(View.INVISIBLE);
			}
		}

		/**
		 * 
		 * 事件监听
		 */
		@Override
		public void onClick(View v) {
			// Dispatches on the view id. The plain tag holds the entity for every id except
			// subjectmore_view, which carries its collection under a keyed tag.
			BaseEntity sEntity = (BaseEntity) v.getTag();
			switch (v.getId()) {
			case R.id.btn_manager: {
				AppInfo sAppInfo = (AppInfo) sEntity;
				onDownloadBtnClick(sAppInfo);
				break;
			}
			case R.id.iv_icon_f: {
				AppInfo item = (AppInfo) sEntity;
				AppDetailActivity.actionAppDetailActivity(mContext, item.position, item);
				break;
			}
			case R.id.subjectmore_view: {
				 SubjectInfo subjectInfo=(SubjectInfo) v.getTag(R.id.subjectmore_tag_subjectinfo);
				 // Collections of visibleType 12 open list type -9, and all others open -5.
				 int visityType=subjectInfo.visibleType==12?-9:-5;
				CommonListActivity.actionCommonListActivity(mActivity,
						subjectInfo.title, mFrom,
						visityType , subjectInfo);
				break;
			}
			// The first child decides: an app opens its detail page, and a collection opens list
			// type -11, which loadList fills from this collection's embedded list.
			case R.id.subject_imageview:
				if (sEntity != null) {
					SubjectInfo subjectInfo = (SubjectInfo) sEntity;
					ArrayList<BaseEntity> list = (ArrayList<BaseEntity>) subjectInfo.mList;
					if (list == null || list.size() == 0) {
						return;
					}
					BaseEntity child = list.get(0);
					if (child instanceof AppInfo) {
						AppInfo sAppInfo = (AppInfo) child;
						AppDetailActivity.actionAppDetailActivity(mContext, sAppInfo.position, sAppInfo);
					} else if (child instanceof SubjectInfo) {
						CommonListActivity.actionCommonListActivity(mContext, subjectInfo.title, -11, -11,
								subjectInfo);
					}
				}
				break;
			case R.id.iv_icon_left:
			case R.id.iv_icon_right:
			case R.id.iv_icon_1:
			case R.id.iv_icon_2:
			case R.id.iv_icon_3:
			case R.id.iv_icon_4: {
				SubjectInfo subjectInfo = (SubjectInfo) sEntity;
				// visibleType 4 opens its first child's detail page when it is an app, 3 opens
				// list type -5, 7 opens -4, and other types do nothing.
				if (subjectInfo.visibleType == 4) {
					if (subjectInfo.mList == null || subjectInfo.mList.size() <= 0) {
						return;
					}
					BaseEntity sBaseEntity = subjectInfo.mList.get(0);
					if (sBaseEntity instanceof AppInfo) {
						AppInfo sAppInfo = (AppInfo) sBaseEntity;
						AppDetailActivity.actionAppDetailActivity(mContext, sAppInfo.position, sAppInfo);
					}
				}else if (subjectInfo.visibleType == 3) {
					CommonListActivity.actionCommonListActivity(mActivity, subjectInfo.title, mFrom, -5,
							subjectInfo);
				} else if (subjectInfo.visibleType == 7) {
					CommonListActivity.actionCommonListActivity(mActivity, subjectInfo.title, mFrom, -4,
							subjectInfo);
				}
				break;
			}
			default:
				break;
			}
		}

		/**
		 * 下载按钮点击事件处理
		 * 
		 * @param appInfo
		 */
		private void onDownloadBtnClick(AppInfo appInfo) {
			if (mCommonListAdapter.downloadTasks.containsKey(appInfo.packageName)) {
				DownloadTask currDownloadTask = mCommonListAdapter.downloadTasks.get(appInfo.packageName);
				switch (currDownloadTask.state) {
				default:
					appInfo.updateState = 2;
					DownloadService.pauseDownloadTask(mActivity, 3, DownloadTask.convert(appInfo));
					break;
				case 4:
					appInfo.updateState = 1;
					downloadApp(appInfo);
					break;
				case 5:
					if (appInfo.updateState == 4) {
						PackageUtil.startApp(3, 111, appInfo.packageName, appInfo.from);
					} else {
						PackageUtil.installApkNormal(currDownloadTask);
					}
					break;
				}
			} else {
				switch (appInfo.updateState) {
				case 0:
					appInfo.from = -1;
					downloadApp(appInfo);
					break;
				case 1:
					appInfo.updateState = 2;
					DownloadService.pauseDownloadTask(mActivity, 3, DownloadTask.convert(appInfo));
					break;
				case 2:
					appInfo.updateState = 1;
					goonDownloadApp(appInfo);
					break;
				case 3:
					PackageUtil.installApkNormal(appInfo, 3);
					break;
				case 4:
					PackageUtil.startApp(3, 111, appInfo.packageName, appInfo.from);
					break;
				default:
					downloadApp(appInfo);
					break;
				}
			}
		}

	}

	/**
	 * Shared by plain app rows and recommend rows. The fields for the related-app strip are filled
	 * only by bindRecommendAppView, and itemView is created on first use.
	 */
	class AppViewHolder {
		boolean hasRecomment=false;//是否有相关推 
		ImageView ivTagBackTop, ivIcon,rmIconSmallView;// 用于LeftTopTextView的背景 ,应用图标
		ListItemButton btnDownload;// 下载按钮
		TextView ivTagLeftTop, tvName,rmShowMoreTitle, tvSize, tvDescription,tvTagCourse, tvRank,rmShowMore,tvClassify;// 左上角标签文字,应用名字,大小,描述,课程标签，排行数字,显示更多按钮
		RatingBar ratingBar,ratingBar2;// 应用评分
		View divide,rmFourItemView,ivRootView,rmCloseMore,rmIconParent;//分割线，相关推荐项，根布局，关闭相关推荐按钮，图标父布局
		ArrayList<View> itemView;//相关推荐应用的所有子项
		MyHorizontalScrollView rmHorizontalScrollShowView;//水平滚动的父布局
		View rmScrollShowView;//显示相关推荐子项的父布局
	}

	class SubjectViewHolder {
		ImageView imageView;// 合辑图标
		TextView titleView;// 合辑标题
		TextView descriptView;// 合辑描述
		View layoutView;
	}
	
	class SubjectImageViewHolder{
		TextView ivNameLeft,ivNameRight;
		ImageView ivIconLeft,ivIconRight;
	}
	
	class SubjectFourImageViewHolder{
		ImageView ivIcon1,ivIcon2,ivIcon3,ivIcon4;
		ArrayList<ImageView> imageList;
	}

	class GroupViewHolder {
		TextView tvTitle, tvDescript; // 标题和描述
		View layoutGroup; // 合辑组
		ImageView imageView;// 主页图标
	}

	/**
	 * Cells in display order, four per row.
	 */
	class SubjectItemView {
		ArrayList<View> itemView;
	}

	class SubjectMoreView {
		TextView subjecttitle;// 合辑主页的标题
		View showmore;// 更多按钮
	}

}
