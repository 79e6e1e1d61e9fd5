/*
 * Keeps one app-wide floating overlay and a cached list of folder entities, and hands both to the
 * rest of the app. LoadDataTask loads folder data off the main thread from the DbContent tables
 * and may re-sort a folder first. It stores the result in mFolderInfos and then passes it to every
 * registered OnFloderChangeListener. Window changes and task launches are posted to a Handler on
 * the main looper, so they run on the UI thread whichever thread calls in. The showBigFloat flag
 * links the small overlay to the expanded screen: while it is set, showFloatWidget adds nothing
 * until openFloatWidget clears it.
 */
package com.main.apps.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.main.apps.App;
import com.main.apps.database.DbContent;
import com.main.apps.database.DbContent.FolderInfo;
import com.main.apps.entity.FolderInfoEntity;
import com.main.apps.entity.SettingInfo;
import com.main.apps.service.CommonService;
import com.main.apps.util.SortAppsUtil;

import java.lang.reflect.Field;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FloatWidgetManager {

	private static FloatWidgetManager mInstance;

	private Context mContext;
	private Handler mHandler;
	private WindowManager mWindowManager;
	/**
	 * Set by showBigWidget and cleared by openFloatWidget; while it is true, showFloatWidget
	 * attaches no overlay.
	 */
	private boolean showBigFloat;
	/**
	 * Non-null exactly while the overlay is attached, which is what isWidgetShowing tests.
	 */
	private FloatWidgetView mFloatWidgetView;

	/**
	 * Stays null until the first LoadDataTask finishes, so getFolderInfoList can return null just
	 * after the first getInstance.
	 */
	private ArrayList<FolderInfoEntity> mFolderInfos;

	private LoadDataTask mLoadDataTask;
	/**
	 * True from the start of a load until its onPostExecute; it is read and written only in code
	 * that runs on the main thread.
	 */
	private boolean loading;

	private FloatWidgetManager() {
		mHandler = new MyHandler();
		mContext = App.getInstance().getApplicationContext();
		mWindowManager = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		// The first getInstance call therefore already starts a folder load.
		refreshFolders();
	}

	/**
	 * Used as a concurrent set: the value is only a placeholder, adding the same listener twice
	 * keeps one entry, and iteration does not throw if listeners are added or removed during a
	 * notification.
	 */
	ConcurrentHashMap<OnFloderChangeListener, Object> mListenersMap = new ConcurrentHashMap<OnFloderChangeListener, Object>();
	/**
	 * Live view of the map's keys, so later adds and removes show up without rebuilding it.
	 */
	Set<OnFloderChangeListener> mListeners = ((AbstractMap<OnFloderChangeListener, Object>) mListenersMap).keySet();

	public void addListener(OnFloderChangeListener listener) {
		mListenersMap.put(listener, this);
	}

	public void removeListener(OnFloderChangeListener listener) {
		mListenersMap.remove(listener);
	}

	/**
	 * Called from onPostExecute, so listeners run on the main thread and get the same list object
	 * that getFolderInfoList returns.
	 */
	private void onFolderListChange(ArrayList<FolderInfoEntity> folderInfos) {
		for (OnFloderChangeListener listener : mListeners) {
			listener.onFolderChange(folderInfos);
		}
	}

	public interface OnFloderChangeListener {
		public void onFolderChange(ArrayList<FolderInfoEntity> folderInfos);
	}

	public static FloatWidgetManager getInstance() {
		if (mInstance == null) {
			mInstance = new FloatWidgetManager();
		}
		return mInstance;
	}

	public ArrayList<FolderInfoEntity> getFolderInfoList() {
		return mFolderInfos;
	}

	public boolean isWidgetShowing() {
		return mFloatWidgetView != null;
	}

	public void showFloatWidget() {
		if (!isWidgetShowing()) {
			// Nothing is added when the floating switch setting is off or while the expanded view
			// is open.
			if (SettingInfo.getInstance().floatSwitch && !showBigFloat) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						mFloatWidgetView = new FloatWidgetView(mContext);
						DisplayMetrics displayMetrics = mContext
								.getResources().getDisplayMetrics();
						WindowManager.LayoutParams mParams = new WindowManager.LayoutParams();

						// TYPE_SYSTEM_ALERT draws above other apps; the two flags keep the overlay
						// from taking key focus and let touches outside it reach the windows
						// below.
						mParams.type = LayoutParams.TYPE_SYSTEM_ALERT;
						mParams.format = PixelFormat.RGBA_8888;
						mParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE
								| LayoutParams.FLAG_NOT_TOUCH_MODAL;
						// gravity的取值位置：Gravity.LEFT（左边），Gravity.Right（右边）
						// Gravity.TOP（顶部），Gravity.BOTTOM（底部）
						// Gravity.CENTER_HORIZONTAL （水平居中）
						// Gravity.CENTER_VERTICAL（竖直居中），Gravity.CENTER(水平且竖直均居中)
						mParams.gravity = Gravity.LEFT | Gravity.TOP;

						mParams.width = LayoutParams.WRAP_CONTENT;
						mParams.height = LayoutParams.WRAP_CONTENT;

						// With left-top gravity, x is the full screen width and y half the screen
						// height, placing the overlay at the right edge, halfway down; on a
						// 1080×1920 screen x is 1080 and y is 960.
						mParams.x = displayMetrics.widthPixels;
						mParams.y = displayMetrics.heightPixels / 2;

						mFloatWidgetView.setLayoutParams(mParams);

						mWindowManager.addView(mFloatWidgetView, mParams);
					}

				});
			}
		}
	}

	public void openFloatWidget() {
		showBigFloat = false;
		CommonService.actionCommonService(mContext, "p");
	}

	// 关闭悬浮框的方法
	public void closeFloatWidget() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				// The check runs when the post executes, so a show posted earlier has already set
				// the view by then.
				if (isWidgetShowing()) {
					mWindowManager.removeView(mFloatWidgetView);
					mFloatWidgetView = null;
				}
			}
		});

	}

	public void addFolder(String name) {
		DbContent.FolderInfo.addItem(name);
		refreshFolders();
	}

	/**
	 * Setting the flag before closing keeps a later showFloatWidget from re-adding the overlay
	 * while the expanded activity is open.
	 */
	protected void showBigWidget() {
		showBigFloat = true;
		closeFloatWidget();
		FloatWidgetActivity.actionFloatWidgetActivity(mContext);

	}

	/**
	 * 用于获取状态栏的高度。
	 * 
	 * @return 返回状态栏高度的像素值。
	 */
	public int getStatusBarHeight() {
		int statusBarHeight = 0;
		try {
			// Reads the platform's internal status bar dimension id by reflection and converts it
			// to pixels; any failure, such as the class or field not existing, leaves the result
			// at 0.
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object o = c.newInstance();
			Field field = c.getField("status_bar_height");
			int x = (Integer) field.get(o);
			statusBarHeight = mContext.getResources().getDimensionPixelSize(x);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return statusBarHeight;
	}

	/**
	 * Bound to the application's main looper; it handles no message codes, and the manager only
	 * posts runnables to it.
	 */
	static class MyHandler extends Handler {

		public MyHandler() {
			super(App.getInstance().getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Posts to the main thread, where the loading flag allows one load at a time; a refresh
	 * requested while a load runs is dropped, not queued.
	 */
	public synchronized void refreshFolders() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (!loading) {
					if (mLoadDataTask != null
							&& mLoadDataTask.getStatus() == AsyncTask.Status.RUNNING) {
						mLoadDataTask.cancel(true);
						mLoadDataTask = null;
					}
					mLoadDataTask = new LoadDataTask();
					mLoadDataTask.execute();
					loading = true;
				}
			}
		});

	}

	class LoadDataTask extends AsyncTask<String, Object, ArrayList<FolderInfoEntity>> {

		@Override
		protected ArrayList<FolderInfoEntity> doInBackground(String... params) {
			// Runs on a worker thread and builds one entity per folder row, in the order the rows
			// are returned.
			ArrayList<FolderInfo> infos = DbContent.FolderInfo.getItems();
			ArrayList<FolderInfoEntity> folderInfos = new ArrayList<FolderInfoEntity>();
			for (FolderInfo folderInfo : infos) {
				// A folder whose sort setting is off is sorted before its app list is read, so the
				// list comes back in the new order.
				if (!isSort(folderInfo.mark)){
					new SortAppsUtil().execSort(folderInfo.mark);
				}
				FolderInfoEntity sFolderInfoEntity = new FolderInfoEntity();
				sFolderInfoEntity.mId = folderInfo.mId;
				sFolderInfoEntity.title = folderInfo.name;
				sFolderInfoEntity.mark = folderInfo.mark;
				sFolderInfoEntity.apps = DbContent.AppInfo
						.getAppList(folderInfo.mark);
				sFolderInfoEntity.promptCount = DbContent.AppInfo
						.getNewMessageCount(folderInfo.mark);
				folderInfos.add(sFolderInfoEntity);
			}
			return folderInfos;
		}

		@Override
		protected void onPostExecute(ArrayList<FolderInfoEntity> result) {
			super.onPostExecute(result);
			// Back on the main thread: publish the list, clear the flag so refreshFolders can
			// start again, then notify listeners.
			mFolderInfos = result;
			loading = false;
			onFolderListChange(mFolderInfos);
		}
		// 文件夹标记：72 影视，73 游戏，74 工具，75 常用
		private boolean isSort(int type){
			// Marks outside 72 to 75 keep the default true and are never sorted here; for mark 73
			// with isSortPlayApp false this returns false and the caller runs execSort(73).
			SettingInfo settingInfo = SettingInfo.getInstance();
			boolean sort = true;
			switch (type) {
			case 72:
				sort = settingInfo.isSortMovieApp;
				break;
			case 73:
				sort = settingInfo.isSortPlayApp;
				break;
			case 74:
				sort = settingInfo.isSortToolsApp;
				break;
			case 75:
				sort = settingInfo.isSortCommonApp;
				break;
			}
			return sort;
		}
	}

}
