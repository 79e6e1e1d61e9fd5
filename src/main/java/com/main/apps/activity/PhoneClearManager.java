/*
 * Scans the device for app trash files and APK files through the trash engine, shows the scan
 * progress in a ring header, and then lists what it found in an expandable list of checkable
 * groups so the checked items can be deleted. onCreate starts the scan. The scan callbacks update
 * the header and the per-type status list. Scan completion starts LoadListTask, a worker thread
 * that turns raw TrashItems into AppInfo rows and groups, then posts them through MyHandler to the
 * UI. The main button's current text decides what a tap does; startClear passes the checked items
 * to the same scan handle, and each cleaned item is removed from the shared group lists while
 * progress is posted back. The size counters, selection flags and group lists are fields shared by
 * the scan callbacks, the worker thread and the handler.
 */
package com.main.apps.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.apple.gl.knifetower.R;
import com.daldato.optimizer.engine.EngineManager;
import com.daldato.optimizer.engine.trash.ITrashCleanListener;
import com.daldato.optimizer.engine.trash.ITrashScanListener;
import com.daldato.optimizer.engine.trash.TrashItem;
import com.daldato.optimizer.engine.trash.TrashManager;
import com.daldato.optimizer.engine.trash.TrashScanHandler;
import com.daldato.optimizer.engine.trash.TrashType;
import com.main.apps.entity.AppInfo;
import com.main.apps.entity.BaseEntity;
import com.main.apps.entity.Group;
import com.main.apps.log.StatisticsUtil;
import com.main.apps.util.PackageUtil;
import com.main.apps.util.PackageUtil.AppSnippet;
import com.main.apps.view.TasksCompletedView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity is its own click listener for the main button, the back title, the finish banner
 * and the expandable list's group taps.
 */
public class PhoneClearManager extends BaseActivity implements OnClickListener, OnGroupClickListener, OnChildClickListener {
	private TasksCompletedView mTasksView;
	private MyHandler mHandler;

	private Button btn;
	/**
	 * Handle returned by scanTrashes; startClear also calls clean on it, so a scan must have been
	 * started before cleaning.
	 */
	private TrashScanHandler mScanHandler;
	private TrashManager mTM;

	private List<PackageInfo> packageInfos;

	/**
	 * Groups built by LoadListTask. The adapter copies these Group references into its own list,
	 * so removing a child from a group here also removes that row from the adapter.
	 */
	private ArrayList<Group> mList;

	private ArrayList<AppInfo> mAppCacheList;// 应用缓存要清理的数据
	private ArrayList<AppInfo> mApkFileList;// 清理安装包的数据

	/**
	 * Only positions 0 and 1 are shown by TypeListAdapter, which reports a count of 2; all three
	 * types are passed to the scan.
	 */
	private TrashType[] mTypes = new TrashType[] { TrashType.APP_TRASH_FILE, TrashType.APK_FILE, TrashType.APP_CACHE };

	private AppListAdapter mAppListAdapter;
	private ExpandableListView mListView;
	private LinearLayout clear_finish_layout;
	private LoadListTask mLoadListTask;
	private TextView mNoContentTextView;
	private View mNoContentView;
	private View mLoadingView;

	private LinearLayout progressLayout;

	private CheckBox topCheck;

	private TextView topinfo;

	private RelativeLayout topInfoLayout;

	/**
	 * Sum of every item size reported while scanning; it is only ever added to, and it feeds both
	 * the header ring and the sticky top bar.
	 */
	private long totoalCacheSize;

	/**
	 * Per-group totals summed by LoadListTask; these become each Group's cacheSize and are then
	 * reduced as items are cleaned.
	 */
	private long appCacheSize;
	private long apkCacheSize;

	private ListView type_list;

	/**
	 * Done flags for the two type rows, indexed like positions 0 and 1 of mTypes; written by the
	 * scan listener and read by TypeListAdapter.getView.
	 */
	private boolean[] scanFinish = new boolean[2];

	private TypeListAdapter mtypeListAdapter;
	/**
	 * Stops a running scan and marks the loader cancelled so it does not post its list; the loader
	 * still posts MSG_SCAN_FINISH.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mScanHandler != null) {
			mScanHandler.cancel();
		}
		if (mLoadListTask != null) {
			mLoadListTask.cancel();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * Launcher helper; it adds no extras, because the activity needs no input.
	 */
	public static void actionPhoneClearManager(Context mContext) {
		Intent mIntent = new Intent(mContext, PhoneClearManager.class);
		mContext.startActivity(mIntent);
	}

	
	private float y;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_phone_clear_manager);
		// The progress header is sized to three sevenths of this height using integer division;
		// for 1920 this gives 1920 / 7 = 274, then 274 * 3 = 822.
		int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		mList = new ArrayList<Group>();
		mAppCacheList = new ArrayList<AppInfo>();
		mApkFileList = new ArrayList<AppInfo>();
		mHandler = new MyHandler();
		View headerView = LayoutInflater.from(this).inflate(R.layout.layout_phone_clear_list_header, null);
		progressLayout = (LinearLayout) headerView.findViewById(R.id.progressLayout);
		LinearLayout titleLayout = (LinearLayout) headerView.findViewById(R.id.titleLayout);
		
		btn = (Button) findViewById(R.id.btn);
		mNoContentView = findViewById(R.id.layout_no_content);
		mNoContentView.findViewById(R.id.btn_reload).setOnClickListener(this);
		mNoContentTextView = (TextView) mNoContentView.findViewById(R.id.text_no_content);
		mLoadingView = findViewById(R.id.layout_loading);
		clear_finish_layout = (LinearLayout) findViewById(R.id.clear_finish_layout);
		type_list = (ListView) findViewById(R.id.type_list);
		// The same header view, holding the ring, is also added to mListView below; MSG_ADD_LIST
		// later hides type_list and shows mListView.
		type_list.addHeaderView(headerView);
		mtypeListAdapter = new TypeListAdapter(this);
		type_list.setAdapter(mtypeListAdapter);

		mTasksView = (TasksCompletedView) headerView.findViewById(R.id.tasks_view);

		topInfoLayout = (RelativeLayout) findViewById(R.id.topInfoLayout);
		topCheck = (CheckBox) findViewById(R.id.topCheck);
		topinfo = (TextView) findViewById(R.id.topinfo);

		mListView = (ExpandableListView) findViewById(R.id.list_app);
		mListView.addHeaderView(headerView);
		progressLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, screenHeight / 7 * 3));
		mAppListAdapter = new AppListAdapter(this);
		mListView.setAdapter(mAppListAdapter);


		mListView.setOnChildClickListener(this);
		mListView.setOnGroupClickListener(this);
		titleLayout.setOnClickListener(this);
		clear_finish_layout.setOnClickListener(this);
		// Drives the sticky top bar. A packed child index of -1 means that flat row is not a child
		// (a group row or the header). The bar shows only when the row after the first visible one
		// is a child; for example, a group row on top with its first child below gives cid -1 and
		// nid 0, so the bar is visible.
		mListView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				ExpandableListView listView = (ExpandableListView) view;
				int gid = ExpandableListView.getPackedPositionGroup(listView.getExpandableListPosition(firstVisibleItem));
				int cid = ExpandableListView.getPackedPositionChild(listView.getExpandableListPosition(firstVisibleItem));
				int nid = ExpandableListView.getPackedPositionChild(listView.getExpandableListPosition(firstVisibleItem + 1));
				AppListAdapter adapter = (AppListAdapter) listView.getExpandableListAdapter();
				Group groupEntity = null;
				if (gid > -1) {
					groupEntity = adapter.getGroup(gid);
					groupEntity.toString();
				}

				if (cid == -1 && nid == -1) {
					// 如果没有子项的情况下，只显示title
					topInfoLayout.setVisibility(View.GONE);
				} else if (nid == -1 && cid >= 0) {
					topInfoLayout.setVisibility(View.GONE);
				} else {
					// 如果下一个是子项，则即潜入当前Title
					topInfoLayout.setVisibility(View.VISIBLE);
					topinfo.setText("可清理垃圾" + Formatter.formatFileSize(PhoneClearManager.this, totoalCacheSize));
					topinfo.postInvalidate();
				}
			}
		});

		btn.setOnClickListener(this);
		// The engine must be initialised before TrashManager is obtained and the scan is started.
		EngineManager.getInstance(getApplicationContext()).init();
		mTM = TrashManager.getInstance(this);
		startScan();

		// Master checkbox: it sets isselect on every child of every group; the refresh redraws the
		// child boxes and recomputes each group box from its children.
		topCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				for (int j = 0; j < mAppListAdapter.getGroupCount(); j++) {
					for (int i = 0; i < mAppListAdapter.getGroup(j).mList.size(); i++) {
						((AppInfo) mAppListAdapter.getGroup(j).mList.get(i)).isselect = isChecked;
					}
				}
				mAppListAdapter.notifyDataSetChanged();
			}
		});

	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		return false;
	}

	/**
	 * Toggles expansion itself and swaps the arrow icon; returning true keeps the list's default
	 * handling from toggling the group a second time.
	 */
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

		if (mListView.isGroupExpanded(groupPosition)) {
			ImageView arrow = (ImageView) v.findViewById(R.id.arrow);
			mListView.collapseGroup(groupPosition);
			arrow.setImageResource(R.drawable.icon_group_down);
		} else {
			mListView.expandGroup(groupPosition);
			ImageView arrow = (ImageView) v.findViewById(R.id.arrow);
			arrow.setImageResource(R.drawable.icon_group_up);
		}

		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titleLayout:
			finish();
			break;
		// Each state sets the button text: scanning sets the stop text, MSG_SCAN_FINISH sets
		// clear-all, MSG_CLEAR_START sets pause and MSG_CLEAR_FINISH sets return-home. The
		// start-scan and pause states do nothing when tapped.
		case R.id.btn:
			String btnText = btn.getText().toString();
			if (btnText.equals(getResources().getString(R.string.clear_stop_scan_btn))) {
				mScanHandler.cancel();

			}
			if (btnText.equals(getResources().getString(R.string.clear_all_btn))) {
				startClear();
				StatisticsUtil.addPhoneClearLog();
			}
			if (btnText.equals(getResources().getString(R.string.clear_start_scan_btn))) {

			}
			if (btnText.equals(getResources().getString(R.string.clear_return_home))) {
				finish();
			}
			if (btnText.equals(getResources().getString(R.string.clear_pause_clear_btn))) {

			}
			break;

		// Shown only when cleaning left no items; it opens the speed-up screen and closes this
		// one.
		case R.id.clear_finish_layout:
			Intent phoneMemory = new Intent(PhoneClearManager.this, PhoneSpeedUpActivity.class);
			startActivity(phoneMemory);
			finish();
			break;
		}
	}

	/**
	 * Expandable adapter over the activity's groups; each child is an AppInfo, and its isselect
	 * flag is the selection state that getNeedClear later reads.
	 */
	class AppListAdapter extends BaseExpandableListAdapter {

		private ArrayList<Group> mList = new ArrayList<Group>();
		private LayoutInflater mLayoutInflater;
		private Context mContext;

		public AppListAdapter(Context ctx) {
			super();
			mContext = ctx;
			mLayoutInflater = LayoutInflater.from(mContext);
		}

		/**
		 * Replaces the contents instead of appending, so posting the same group list twice does
		 * not duplicate rows.
		 */
		public void addAll(ArrayList<Group> list) {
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

		/**
		 * Returns a new list holding the groups; changes made to the returned list do not reach
		 * the adapter.
		 */
		public ArrayList<Group> getAllItems() {
			ArrayList<Group> tempList = new ArrayList<Group>();
			tempList.addAll(mList);
			return tempList;
		}

		@Override
		public int getGroupCount() {
			return mList == null ? 0 : mList.size();
		}

		/**
		 * Total child rows across all groups; MSG_CLEAR_FINISH uses a result of zero to detect
		 * that every listed item was cleaned.
		 */
		public int getChildCount() {
			int count = 0;
			for (int i = 0; i < getGroupCount(); i++) {
				count += getGroup(i).mList.size();
			}
			return count;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			Group sGroup = getGroup(groupPosition);
			return sGroup.mList == null ? 0 : sGroup.mList.size();
		}

		@Override
		public Group getGroup(int groupPosition) {
			return mList.get(groupPosition);
		}

		@Override
		public BaseEntity getChild(int groupPosition, int childPosition) {
			Group sGroup = getGroup(groupPosition);
			return sGroup.mList == null ? null : sGroup.mList.get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		/**
		 * The old listener is removed before the box state is derived, so the setChecked calls do
		 * not fire a listener bound to whatever group this recycled view showed before. The box is
		 * checked only if the group is non-empty and every child is selected; three children with
		 * one unselected gives unchecked.
		 */
		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.list_item_phone_clear_group, null);
			}

			final Group sGroup = getGroup(groupPosition);
			// 设置title
			TextView tvTitle = (TextView) convertView.findViewById(R.id.tv_group);

			TextView tv_descript = (TextView) convertView.findViewById(R.id.tv_descript);
			tv_descript.setVisibility(View.VISIBLE);

			CheckBox check_1 = (CheckBox) convertView.findViewById(R.id.check_1);
			check_1.setOnCheckedChangeListener(null);

			if (!(sGroup.mList == null || sGroup.mList.size() == 0)) {
				check_1.setChecked(true);
				for (BaseEntity baseEntity : sGroup.mList) {
					AppInfo appInfo = (AppInfo) baseEntity;
					if (!appInfo.isselect) {
						check_1.setChecked(false);
						break;
					}
				}
			} else {
				check_1.setChecked(false);
			}

			// Types 1 and 2 mark the cache and APK groups set by LoadListTask; both show the
			// group's remaining size.
			if (sGroup.mType == 1) {
				tv_descript.setText(Formatter.formatFileSize(mContext, sGroup.cacheSize));
			}

			if (sGroup.mType == 2) {
				tv_descript.setText(Formatter.formatFileSize(mContext, sGroup.cacheSize));
			}

			tvTitle.setVisibility(View.VISIBLE);
			tvTitle.setText(sGroup.title);

			// Checking the group box sets the same selection on every child and redraws so the
			// child boxes follow.
			check_1.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					for (int i = 0; i < sGroup.mList.size(); i++) {
						((AppInfo) sGroup.mList.get(i)).isselect = isChecked;
					}
					notifyDataSetChanged();

				}
			});

			return convertView;

		}

		/**
		 * getChildType returns only 1 or 2; both are below this count, as the list view requires.
		 */
		@Override
		public int getChildTypeCount() {
			return 3;
		}

		@Override
		public int getChildType(int groupPosition, int childPosition) {
			BaseEntity sBaseEntity = getGroup(groupPosition);
			// The child type comes from matching the group title with the APK title string: 2 for
			// the APK group and 1 for every other group.
			return (sBaseEntity != null && getString(R.string.clear_apk_title).equals(sBaseEntity.title)) ? 2 : 1;
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			int viewType = getChildType(groupPosition, childPosition);
			ViewHolder sViewHolder;
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.list_item_phone_clear_manager, null);
				sViewHolder = new ViewHolder();
				sViewHolder.icon = (ImageView) convertView.findViewById(R.id.app_icon);
				sViewHolder.name = (TextView) convertView.findViewById(R.id.title);
				sViewHolder.size = (TextView) convertView.findViewById(R.id.size);
				sViewHolder.check = (CheckBox) convertView.findViewById(R.id.btn_check);
				sViewHolder.content = (TextView) convertView.findViewById(R.id.content);
				sViewHolder.divide = convertView.findViewById(R.id.divide);
				convertView.setTag(sViewHolder);
			} else {
				sViewHolder = (ViewHolder) convertView.getTag();
			}

			// The divider is hidden under the last child so that no line is drawn before the next
			// group.
			if (childPosition < getChildrenCount(groupPosition) - 1) {
				sViewHolder.divide.setVisibility(View.VISIBLE);
			} else {
				sViewHolder.divide.setVisibility(View.INVISIBLE);
			}

			bindAppView(groupPosition, childPosition, viewType, sViewHolder);
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		/**
		 * Fills a child row from its AppInfo. The lookup is guarded because a stale position can
		 * throw on get; in that case the row is left as it was.
		 */
		private void bindAppView(final int groupPosition, final int childPosition, final int viewType, ViewHolder viewHolder) {
			AppInfo item = null;
			BaseEntity sBaseEntity;
			try {
				sBaseEntity = getChild(groupPosition, childPosition);
				if (sBaseEntity != null && sBaseEntity instanceof AppInfo) {
					item = (AppInfo) sBaseEntity;
				}

			} catch (Exception e) {
				return;
			}

			if (item != null) {
				if (item.icon != null) {
					viewHolder.icon.setImageDrawable(item.icon);
				} else {
					viewHolder.icon.setImageResource(R.drawable.icon_clear_default);
				}

				viewHolder.name.setText(item.title);
				viewHolder.check.setTag(item);
				// The listener writes through the adapter's own list using the captured positions.
				// Because it is attached before setChecked below, a recycled box whose state
				// differs fires it once with the item's own value, which leaves isselect
				// unchanged.
				viewHolder.check.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						((AppInfo) mList.get(groupPosition).mList.get(childPosition)).isselect = isChecked;
						notifyDataSetChanged();
					}
				});
				viewHolder.size.setText(Formatter.formatFileSize(mContext, item.cachesize));

				// Cache rows show a size line with advice text; APK rows show an installed or
				// not-installed tag followed by the version name read from the file.
				if (viewType == 1) {
					viewHolder.content.setText("缓存垃圾" + Formatter.formatFileSize(mContext, item.cachesize) + "(建议清理)");
				}
				if (viewType == 2) {
					if (item.isInstalled) {
						viewHolder.content.setText("[已安装]" + item.versionName);
					} else {
						viewHolder.content.setText("[未安装]" + item.versionName);
					}
				}
				viewHolder.check.setChecked(item.isselect);
			}
		}
	}

	/**
	 * Cached child row views, stored in the row's tag so that rebinding skips findViewById.
	 */
	class ViewHolder {
		ImageView icon;
		TextView name;
		TextView size;
		TextView content;
		CheckBox check;
		View divide;
	}

	/**
	 * Created in onCreate on the UI thread, so every message here runs on that thread. This lets
	 * the worker thread and the engine callbacks change views through it.
	 */
	class MyHandler extends Handler {
		public final static int MSG_CLEAR_START = 1;
		public final static int MSG_CLEAR_FINISH = 2;
		public final static int MSG_REFRESH_NO_CONTENT = 3;
		public final static int MSG_ADD_LIST = 4;
		public final static int MSG_SHOW_PROGRESS = 5;
		public final static int MSG_DISMISS_PROGRESS = 6;
		public final static int MSG_REMOVE_CACHE = 7;
		public final static int MSG_SCAN_FINISH = 8;
		public final static int MSG_SCAN_FINISH_GROUP = 9;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// No-content, show-progress and dismiss-progress are accepted but do nothing.
			case MSG_REFRESH_NO_CONTENT:
				break;
			case MSG_CLEAR_START:
				btn.setText(getResources().getString(R.string.clear_pause_clear_btn));
				btn.setBackgroundResource(R.drawable.btn_clear_gray_ed);
				btn.setTextColor(Color.BLACK);
				break;
			// The percentage is clearSize / needClearSize * 100, formatted with no fraction
			// digits; for example 30 MB cleaned of 120 MB gives 25, shown as "25%", and the same
			// string is parsed back into the ring's int progress.
			case MSG_REMOVE_CACHE:

				mAppListAdapter.notifyDataSetChanged();

				long totalSize = needClearSize;
				NumberFormat numberFormat = java.text.NumberFormat.getInstance();
				numberFormat.setMaximumFractionDigits(0);
				String result = numberFormat.format((float) clearSize / (float) totalSize * 100);
				mTasksView.setProgress(Integer.parseInt(result));
				mTasksView.setCenterDesc(result + "%");
				mTasksView.setBottomDesc("清理中");

				break;
			// The bottom line shows needClearSize, the total that was selected for cleaning. If no
			// child rows remain, the groups are dropped and the finish banner appears.
			case MSG_CLEAR_FINISH:
				btn.setText(getResources().getString(R.string.clear_return_home));
				btn.setBackgroundResource(R.drawable.btn_clear_gray_ed);
				mTasksView.setProgress(0);
				long usedMemory = needClearSize;
				mTasksView.setCenterDesc("清理完成");
				progressLayout.setBackgroundColor(getResources().getColor(R.color.bg_phone_clear_loading_green));
				mTasksView.setGreenColor();
				mTasksView.setBottomDesc("本次共清理:" + Formatter.formatFileSize(PhoneClearManager.this, usedMemory));

				if (mAppListAdapter.getChildCount() == 0) {
					mAppListAdapter.getAllItems().clear();
					mList.clear();
					mAppListAdapter.notifyDataSetChanged();
					clear_finish_layout.setVisibility(View.VISIBLE);
				}
				mTasksView.drawFinish(true);
				break;
			// Loads the groups, expands each one and swaps the type status list for the result
			// list.
			case MSG_ADD_LIST:
				ArrayList<Group> list = (ArrayList<Group>) msg.obj;
				if (list != null) {
					mAppListAdapter.addAll(list);
				}

				refreshNoContentView();

				for (int i = 0; i < mAppListAdapter.getGroupCount(); i++) {
					mListView.expandGroup(i);
				}
				mListView.setVisibility(View.VISIBLE);
				type_list.setVisibility(View.GONE);
				break;

			case MSG_SHOW_PROGRESS:

				break;
			case MSG_DISMISS_PROGRESS:
				break;
			// Switches the header to yellow and sets the button to clear-all, so the next tap
			// starts cleaning.
			case MSG_SCAN_FINISH:
				progressLayout.setBackgroundColor(getResources().getColor(R.color.bg_phone_clear_loading_yellow));
				btn.setBackgroundResource(R.drawable.btn_clear_green_ed);
				btn.setTextColor(Color.WHITE);
				mTasksView.setYellowColor();
				mTasksView.setBottomDesc("可清理垃圾");
				btn.setText(getResources().getString(R.string.clear_all_btn));

				break;
			// Redraws the type rows so that a newly set scanFinish flag swaps its spinner for the
			// tick.
			case MSG_SCAN_FINISH_GROUP:

				mtypeListAdapter.notifyDataSetChanged();

			}

		}

		/**
		 * Any pending copy of the message is removed first, so at most one is queued.
		 */
		public void refreshNoContentView() {
			removeMessages(MSG_REFRESH_NO_CONTENT);
			sendEmptyMessage(MSG_REFRESH_NO_CONTENT);
		}

		/**
		 * Coalesces list posts, so only the newest list waits in the queue.
		 */
		public void addList(ArrayList<Group> list) {
			removeMessages(MSG_ADD_LIST);
			Message sMessage = obtainMessage(MSG_ADD_LIST);
			sMessage.obj = list;
			sendMessage(sMessage);
		}

		/**
		 * Coalesces progress redraws; the handler ignores obj and reads clearSize and
		 * needClearSize when the message runs.
		 */
		public void removeTrashItem(TrashItem list) {
			removeMessages(MSG_REMOVE_CACHE);
			Message sMessage = obtainMessage(MSG_REMOVE_CACHE);
			sMessage.obj = list;
			sendMessage(sMessage);
		}

	}


	/**
	 * Scans only when no groups are loaded yet, so a call made after results exist does nothing.
	 */
	private void startScan() {
		if (mList == null || mList.size() == 0) {

			mScanHandler = mTM.scanTrashes(mTypes, new ITrashScanListener() {
				@Override
				public void onTrashFound(TrashItem trashItem) {

					System.out.println("trashItem.trashType" + trashItem.trashType);

					// Running total shown live in the ring during onProgressUpdate and later in
					// the sticky bar.
					totoalCacheSize += trashItem.size;

					// Row 0's done flag is set as soon as any APK, app-cache or log item arrives;
					// onFinish sets both flags.
					if (trashItem.trashType == TrashType.APK_FILE || trashItem.trashType == TrashType.APP_CACHE || trashItem.trashType == TrashType.LOG_FILE) {
						scanFinish[0] = true;
					}

					mHandler.sendEmptyMessage(MyHandler.MSG_SCAN_FINISH_GROUP);
				}

				@Override
				public void onStart() {
					btn.setText(getResources().getString(R.string.clear_stop_scan_btn));
				}

				@Override
				public void onProgressUpdate(int progress, String progressDesc) {
					mTasksView.setProgress(progress);
					long cacheSize = totoalCacheSize;

					mTasksView.setCenterDesc(Formatter.formatFileSize(PhoneClearManager.this, cacheSize));
					mTasksView.setBottomDesc("扫描中...");

				}

				@Override
				public void onFinish(List<TrashItem> trashes) {
					scanFinish[0] = true;
					scanFinish[1] = true;
					mHandler.sendEmptyMessage(MyHandler.MSG_SCAN_FINISH_GROUP);
					// The worker thread receives the full result list; grouping and icon lookups
					// happen off the UI thread.
					mLoadListTask = new LoadListTask(trashes, true);
					mLoadListTask.start();
				}
			}, null);
		}
	}

	/**
	 * clearSize is the sum of the items removed in onCleaned and is the progress numerator;
	 * needClearSize is the selected total from getNeedClear and is the denominator.
	 */
	private long clearSize;
	private long needClearSize;

	/**
	 * Builds the clean request from the selected rows. APK rows go under APK_FILE and cache rows
	 * go under APP_TRASH_FILE. Both keys are always present, possibly holding empty lists, and
	 * each selected size is added onto needClearSize rather than assigned.
	 */
	private Map<TrashType, List<TrashItem>> getNeedClear() {

		Map<TrashType, List<TrashItem>> trashmap = new HashMap<TrashType, List<TrashItem>>();
		ArrayList<TrashItem> itemA = new ArrayList<TrashItem>();
		ArrayList<TrashItem> itemB = new ArrayList<TrashItem>();
		if (null != mApkFileList) {
			for (int i = 0; i < mApkFileList.size(); i++) {
				AppInfo appInfo = mApkFileList.get(i);
				if (appInfo.isselect) {

					itemA.add(appInfo.trashItem);
					needClearSize += appInfo.cachesize;
				}
			}
		}
		if (null != mApkFileList) {
			for (int i = 0; i < mAppCacheList.size(); i++) {
				AppInfo appInfo = mAppCacheList.get(i);
				if (appInfo.isselect) {

					itemB.add(appInfo.trashItem);
					needClearSize += appInfo.cachesize;
				}
			}
		}

		trashmap.put(TrashType.APK_FILE, itemA);
		trashmap.put(TrashType.APP_TRASH_FILE, itemB);

		return trashmap;

	}

	/**
	 * Reuses the scan handle, so it must follow a started scan; the start and finish callbacks
	 * only post messages for the handler to apply.
	 */
	public void startClear() {
		mScanHandler.clean(getNeedClear(), new ITrashCleanListener() {
			@Override
			public void onStart() {
				mHandler.sendEmptyMessage(MyHandler.MSG_CLEAR_START);
			}

			@Override
			public void onGroupStart(TrashType type) {

			}

			@Override
			public void onGroupFinish(TrashType type) {

			}

			@Override
			public void onFinish() {
				mHandler.sendEmptyMessage(MyHandler.MSG_CLEAR_FINISH);
			}

			// Finds the row by identity of its TrashItem, removes it, lowers its group total and
			// raises clearSize; for example, removing a 40 MB item from a 100 MB group leaves 60
			// MB. Any exception is swallowed, and an unmatched item still posts a progress redraw.
			@Override
			public void onCleaned(int index, TrashItem trashItem) {

				try {
					for (int i = 0; i < mList.size(); i++) {
						for (int j = 0; j < mList.get(i).mList.size(); j++) {
							AppInfo info = (AppInfo) mList.get(i).mList.get(j);
							if (info.trashItem == trashItem) {

								mList.get(i).mList.remove(j);
								mList.get(i).cacheSize = mList.get(i).cacheSize - trashItem.size;
								clearSize += trashItem.size;
								mHandler.removeTrashItem(trashItem);
								return;
							}
						}
					}
				} catch (Exception e) {
				}
				mHandler.removeTrashItem(trashItem);
			}
		}, true);
	}

	/**
	 * Worker thread that turns scan results into AppInfo rows, sorts them and groups them, then
	 * hands the groups to MyHandler.
	 */
	class LoadListTask extends Thread {

		private boolean mCancel;
		private boolean mLoadNew;
		private List<TrashItem> trashes;

		public LoadListTask(List<TrashItem> trashes, boolean loadNew) {
			this.trashes = trashes;
			mLoadNew = loadNew;
		}

		@Override
		public void run() {
			super.run();
			// The installed package list is fetched once and cached in a field for later runs.
			if (packageInfos == null) {
				PackageManager sPackageManager = getPackageManager();
				// 获取手机里面所有的应用程序包
				packageInfos = sPackageManager.getInstalledPackages(0);
			}

			for (int i = 0; i < trashes.size(); i++) {
				TrashItem trashItem = trashes.get(i);

				// Cache items come from installed apps and start selected; the icon is taken from
				// the matching installed package, and items of size 0 are counted but not listed.
				if (trashItem.trashType == TrashType.APP_TRASH_FILE) {

					appCacheSize += trashItem.size;

					AppInfo cacheinfo = new AppInfo();
					cacheinfo.cachesize = trashItem.size;
					cacheinfo.packageName = trashItem.pkgName;
					cacheinfo.title = trashItem.appName;
					cacheinfo.isInstalled = true;
					cacheinfo.isselect = true;
					cacheinfo.filePath = trashItem.filePath;
					cacheinfo.trashType = trashItem.trashType;
					cacheinfo.trashItem = trashItem;

					for (PackageInfo packageInfo : packageInfos) {
						if (trashItem.pkgName.equals(packageInfo.packageName)) {
							PackageManager sPackageManager = getPackageManager();
							try {
								cacheinfo.icon = sPackageManager.getApplicationIcon(packageInfo.packageName);
							} catch (NameNotFoundException e) {
								e.printStackTrace();
							}
						}
					}
					if (!(trashItem.size == 0)) {
						mAppCacheList.add(cacheinfo);
					}
				}
				// APK items start unselected and marked not installed; they become installed and
				// selected only when their package name matches an installed package.
				if (trashItem.trashType == TrashType.APK_FILE) {

					apkCacheSize += trashItem.size;

					AppInfo cacheinfo = new AppInfo();
					cacheinfo.cachesize = trashItem.size;
					cacheinfo.packageName = trashItem.pkgName;
					cacheinfo.title = trashItem.appName;
					cacheinfo.isInstalled = false;
					cacheinfo.isselect = false;
					cacheinfo.filePath = trashItem.filePath;
					cacheinfo.trashType = trashItem.trashType;
					cacheinfo.trashItem = trashItem;
					for (PackageInfo packageInfo : packageInfos) {
						try {
							if (trashItem.pkgName.equals(packageInfo.packageName)) {
								cacheinfo.isInstalled = true;
								cacheinfo.isselect = true;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					AppSnippet sAppSnippet = null;
					// Icon and version name are read from the APK file itself; a null result falls
					// back to the default APK icon.
					sAppSnippet = PackageUtil.getAppSnippet(PhoneClearManager.this, Uri.parse(trashItem.filePath));

					if (null != sAppSnippet) {
						cacheinfo.icon = sAppSnippet.icon;
						cacheinfo.versionName = sAppSnippet.versionName;
					} else {
						cacheinfo.icon = (getResources().getDrawable(R.drawable.icon_apk_default));
					}
					mApkFileList.add(cacheinfo);

				}
			}

			// Both lists are sorted largest first before being grouped.
			Comparator comp = new SortComparator();
			Collections.sort(mAppCacheList, comp);
			Collections.sort(mApkFileList, comp);
			// Only non-empty groups are added, with the cache group first, so the list shows cache
			// and then APK groups; mType 1 and 2 identify them for the adapter.
			if (mAppCacheList.size() > 0) {
				Group installedGroup = new Group();
				installedGroup.title = getString(R.string.clear_cache_title);
				installedGroup.mList = mAppCacheList;
				installedGroup.cacheSize = appCacheSize;
				installedGroup.mType = 1;
				installedGroup.trashType = TrashType.APP_TRASH_FILE;
				mList.add(installedGroup);
			}
			if (mApkFileList.size() > 0) {
				Group installedGroup = new Group();
				installedGroup.title = getString(R.string.clear_apk_title);
				installedGroup.cacheSize = apkCacheSize;
				installedGroup.mList = mApkFileList;
				installedGroup.mType = 2;
				installedGroup.trashType = TrashType.APK_FILE;
				mList.add(installedGroup);
			}

			// Cancel is checked only here, after all the work is done; the scan-finish message is
			// posted even when cancelled.
			if (mList != null && !mCancel) {
				mHandler.addList(mList);
			}
			mHandler.sendEmptyMessage(MyHandler.MSG_SCAN_FINISH);
		}

		public void cancel() {
			mCancel = true;
		}
	}

	/**
	 * Status list with one row per scanned type; each row shows a spinner until its scanFinish
	 * flag is set, then a tick.
	 */
	class TypeListAdapter extends BaseAdapter {

		private Context mContext;
		private LayoutInflater mLayoutInflater;

		public TypeListAdapter(Context ctx) {
			super();
			mContext = ctx;
			mLayoutInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {

			return 2;
		}

		@Override
		public Object getItem(int position) {
			return mTypes[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			TypeViewHolder tViewHolder;
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.list_item_phone_clear_type, null);
				tViewHolder = new TypeViewHolder();
				tViewHolder.bar = (ProgressBar) convertView.findViewById(R.id.bar);
				tViewHolder.ok = (ImageView) convertView.findViewById(R.id.ok);
				tViewHolder.type = (TextView) convertView.findViewById(R.id.type);
				tViewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
				convertView.setTag(tViewHolder);
			} else {
				tViewHolder = (TypeViewHolder) convertView.getTag();
			}

			if (mTypes[position] == TrashType.APP_TRASH_FILE) {
				tViewHolder.type.setText("应用缓存");
				tViewHolder.icon.setImageResource(R.drawable.icon_clear_cache_type);
			}
			if (mTypes[position] == TrashType.APK_FILE) {
				tViewHolder.type.setText("无用安装包");
				tViewHolder.icon.setImageResource(R.drawable.icon_clear_apk_type);
			}

			if (scanFinish[position]) {
				tViewHolder.bar.setVisibility(View.GONE);
				tViewHolder.ok.setVisibility(View.VISIBLE);
			} else {
				tViewHolder.ok.setVisibility(View.GONE);
				tViewHolder.bar.setVisibility(View.VISIBLE);
			}
			return convertView;
		}

	}

	/**
	 * Orders rows by descending cachesize using comparisons rather than subtraction, so large long
	 * values cannot overflow; a 5 MB row sorts before a 2 MB row, and equal sizes compare as 0.
	 */
	public class SortComparator implements Comparator {

		@Override
		public int compare(Object lhs, Object rhs) {
			AppInfo left = (AppInfo) lhs;
			AppInfo right = (AppInfo) rhs;
			return right.cachesize > left.cachesize ? 1 : (right.cachesize < left.cachesize ? -1 : 0);

		}

	}

	/**
	 * Cached views for a type status row, stored in the row's tag.
	 */
	class TypeViewHolder {
		ProgressBar bar;
		ImageView icon;
		ImageView ok;
		TextView type;
	}

}
