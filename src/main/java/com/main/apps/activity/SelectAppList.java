/*
 * Lets the user pick several launchable apps from a grid and hands the picks back to the fragment
 * that opened it. onCreate reads the folder type and starts LoadAppListTask. The task queries the
 * launcher activities in the background, leaves out those already added by hand to this folder
 * type, and fills AppListAdapter on the UI thread. Taps toggle positions in the adapter's
 * selection list. The OK button turns those positions into AppInfo objects and returns them with
 * the type as the activity result.
 */
package com.main.apps.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.apple.gl.knifetower.R;
import com.main.apps.database.DbContent;
import com.main.apps.entity.AppInfo;
import com.main.apps.log.StatisticsUtil;
import com.main.apps.util.Util;
import com.main.apps.view.HorizontalGridView;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity that hosts the selection grid; it listens both for grid item taps and for clicks on its
 * buttons and background.
 */
public class SelectAppList extends BaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	public static final String KEY_APPLIST = "appList";
	public static final String KEY_TYPE = "type";

	private HorizontalGridView mAppList;
	private AppListAdapter mAppListAdapter;

	private LoadAppListTask mLoadAppListTask;
	private boolean resume;
	private int mAppType;

	/**
	 * The result comes back to the fragment's onActivityResult with request code 0, and the type
	 * travels in the KEY_TYPE extra.
	 */
	public static void actionSelectAppList(Fragment fragment, int type) {
		Intent sIntent = new Intent(fragment.getActivity(), SelectAppList.class);
		sIntent.putExtra(KEY_TYPE, type);
		fragment.startActivityForResult(sIntent, 0);
	}

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.layout_activity_select_app);
		// Falls back to 74 when the caller passed no type; the title choice and the manual-app
		// filter below both key off this value.
		mAppType = getIntent().getIntExtra(KEY_TYPE, 74);
		StatisticsUtil.addOpenWidgetLog(getClass().getSimpleName());
		mAppList = (HorizontalGridView) findViewById(R.id.gridview);
		mAppList.setOnItemClickListener(this);
		mAppListAdapter = new AppListAdapter(this);
		mAppList.setItemView(R.layout.grid_item_app);
		mAppList.setAdapter(mAppListAdapter);

		TextView tvTitle = (TextView)findViewById(R.id.tv_title);
		// Folder types 97 and 73 hold games
		tvTitle.setText((mAppType == 97 || mAppType == 73) ? R.string.title_select_game : R.string.title_select_app);

		findViewById(R.id.tv_title).setOnClickListener(this);
		findViewById(R.id.layout_main).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);

		// Loading starts only after the adapter is attached, because the task's onPostExecute
		// writes straight into mAppListAdapter.
		loadAppList();
	}

	@Override
	protected void onResume() {
		super.onResume();
		resume = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Sets the task's own cancel flag so a background loop that is still running stops at its
		// next entry.
		mLoadAppListTask.cancel();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			back();
			break;
		// The background, the title and Cancel all close the screen without calling setResult, so
		// the caller receives RESULT_CANCELED and no list.
		case R.id.layout_main:
		case R.id.tv_title:
		case R.id.btn_cancel:
			finish();
			break;
		}
	}

	private void back() {
		// Reuses the launching intent as the result intent, so its original extras travel back
		// along with the selected list and the type.
		Intent sIntent = getIntent();
		Bundle extras = new Bundle();
		extras.putParcelableArrayList(KEY_APPLIST, mAppListAdapter.getSelectedItems());
		extras.putInt(KEY_TYPE, mAppType);
		sIntent.putExtras(extras);
		setResult(RESULT_OK, sIntent);
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		mAppListAdapter.onItemClick(position);
	}

	private void loadAppList() {
		showProgressDialog(R.string.progress_loading);

		// Hands any earlier load task to Util.cancelTask before starting a new one; the progress
		// dialog shown above is dismissed in onPostExecute.
		Util.cancelTask(mLoadAppListTask, true);
		mLoadAppListTask = new LoadAppListTask();
		mLoadAppListTask.execute(new Boolean[0]);
	}

	/**
	 * Grid adapter that keeps the loaded apps plus a list of selected positions; the selection
	 * refers to indexes in appInfos, not to the AppInfo objects themselves.
	 */
	class AppListAdapter extends BaseAdapter {
		private ArrayList<AppInfo> appInfos = new ArrayList<AppInfo>();
		private Context mContext;
		private LayoutInflater mLayoutInflater;
		/**
		 * Positions in the order they were tapped, for example tapping 3 then 1 gives [3, 1].
		 */
		private ArrayList<Integer> selected = new ArrayList<Integer>();

		public AppListAdapter(Context ctx) {
			mContext = ctx;
			mLayoutInflater = LayoutInflater.from(mContext);
		}

		/**
		 * Toggles a position in or out of the selection and redraws the grid so the check mark
		 * follows.
		 */
		public synchronized void onItemClick(int position) {
			if (selected.contains(position)) {
				// Integer.valueOf forces remove(Object), which drops the value; remove(int) would
				// instead drop whatever entry sits at that index.
				selected.remove(Integer.valueOf(position));
			} else {
				selected.add(Integer.valueOf(position));
			}
			notifyDataSetChanged();
		}

		/**
		 * Maps each selected position to its app in tap order: a selection of [3, 1] returns
		 * [appInfos[3], appInfos[1]].
		 */
		public ArrayList<AppInfo> getSelectedItems() {
			ArrayList<AppInfo> selectedApps = new ArrayList<AppInfo>();
			for (int position : selected) {
				selectedApps.add(appInfos.get(position));
			}
			return selectedApps;
		}

		public void addItem(AppInfo appInfo) {
			appInfos.add(appInfo);
			notifyDataSetChanged();
		}

		/**
		 * Replaces the whole contents instead of appending, so a reload never duplicates entries.
		 */
		public void addAll(ArrayList<AppInfo> list) {
			appInfos.clear();
			appInfos.addAll(list);
			notifyDataSetChanged();
		}

		public void removeItem(AppInfo appInfo) {
			appInfos.remove(appInfo);
			notifyDataSetChanged();
		}

		public void removeAllItems() {
			if (appInfos != null) {
				appInfos.clear();
				notifyDataSetChanged();
			}
		}

		public ArrayList<AppInfo> getAllItems() {
			ArrayList<AppInfo> tempList = new ArrayList<AppInfo>();
			tempList.addAll(appInfos);
			return tempList;
		}

		@Override
		public int getCount() {
			return appInfos == null ? 0 : appInfos.size();
		}

		@Override
		public AppInfo getItem(int position) {
			return appInfos == null ? null : appInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder sViewHolder = null;
			// View holder pattern: the child views are looked up once per inflated view and cached
			// in its tag, so recycled views skip findViewById.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(
						R.layout.grid_item_select_app, null);
				sViewHolder = new ViewHolder();
				sViewHolder.ivIcon = (ImageView) convertView
						.findViewById(R.id.iv_icon);
				sViewHolder.tvAppName = (TextView) convertView
						.findViewById(R.id.tv_app_name);
				sViewHolder.ivSelect = (ImageView) convertView
						.findViewById(R.id.iv_select);
				convertView.setTag(sViewHolder);
			} else {
				sViewHolder = (ViewHolder) convertView.getTag();
			}
			AppInfo sAppInfo = getItem(position);
			if (sAppInfo != null) {
				sViewHolder.ivIcon.setImageDrawable(sAppInfo.icon);
				sViewHolder.tvAppName.setText(sAppInfo.title);
				// INVISIBLE rather than GONE keeps the check mark's space, so selected and
				// unselected cells keep the same size.
				if (selected.contains(position)) {
					sViewHolder.ivSelect.setVisibility(View.VISIBLE);
				} else {
					sViewHolder.ivSelect.setVisibility(View.INVISIBLE);
				}
			}
			return convertView;
		}
	}

	/**
	 * Builds the list of launchable apps off the UI thread; the Boolean parameter is not read.
	 */
	class LoadAppListTask extends AsyncTask<Boolean, AppInfo, ArrayList<AppInfo>> {
		private boolean mCancel;

		@Override
		protected ArrayList<AppInfo> doInBackground(Boolean... params) {
			// Apps already added by hand for this folder type are loaded first so the loop below
			// can leave them out.
			ArrayList<DbContent.AppInfo> sManualAppList = DbContent.AppInfo.getManualAddAppList(mAppType);
			ArrayList<AppInfo> appList = new ArrayList<AppInfo>();
			Intent sIntent = new Intent(Intent.ACTION_MAIN);
			sIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			PackageManager sPackageManager = getPackageManager();
			// Asks the package manager for every activity that handles MAIN with the LAUNCHER
			// category, meaning every entry a home screen would show.
			List<ResolveInfo> sResolveInfos = sPackageManager.queryIntentActivities(sIntent, 0);
			if (sResolveInfos != null) {
				AppInfo sAppInfo;
				for (ResolveInfo resolveInfo : sResolveInfos) {
					// When cancel() has been called, the loop stops here and only the apps
					// collected so far are returned.
					if (mCancel) {
						break;
					}
					sAppInfo = new AppInfo();
					sAppInfo.packageName = resolveInfo.activityInfo.packageName;
					sAppInfo.className = resolveInfo.activityInfo.name;

					sAppInfo.title = resolveInfo.activityInfo.loadLabel(sPackageManager).toString();
					sAppInfo.icon = resolveInfo.activityInfo.loadIcon(sPackageManager);
					// If the package lookup fails, versionName stays unset and the app is still
					// listed.
					try {
						sAppInfo.versionName = getPackageManager().getPackageInfo(resolveInfo.activityInfo.packageName, 0).versionName;
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Skips an app when its package and class both match an entry added by hand
					// under the same folder type.
					if(isExist(sManualAppList, sAppInfo)){
						continue;
					}
					appList.add(sAppInfo);
				}
			}
			return appList;
		}

		@Override
		protected void onPostExecute(ArrayList<AppInfo> result) {
			super.onPostExecute(result);

			dismissProgressDialog();
			// Fills the adapter only when a list came back; the progress dialog is closed either
			// way.
			if (result != null) {
				mAppListAdapter.addAll(result);
			}
		}

		/**
		 * Sets mCancel for the background loop, then cancels through AsyncTask with interruption
		 * allowed.
		 */
		public void cancel() {
			mCancel = true;
			super.cancel(true);
		}

		/**
		 * Returns false for a null or empty list; otherwise it is true only when an entry matches
		 * mAppType, the package name and the class name.
		 */
		public boolean isExist(ArrayList<DbContent.AppInfo> manualAppList, AppInfo sAppInfo) {
			if(manualAppList == null || manualAppList.size() == 0){
				return false;
			}
			for(DbContent.AppInfo manualAddedAppInfo : manualAppList){
				if(manualAddedAppInfo.folderType == mAppType && manualAddedAppInfo.pkg.equals(sAppInfo.packageName)&& manualAddedAppInfo.className.equals(sAppInfo.className)){
					return true;
				}
			}
			return false;
		}
	}

	class ViewHolder {
		public ImageView ivIcon;
		public TextView tvAppName;
		public ImageView ivSelect;
	}
}
