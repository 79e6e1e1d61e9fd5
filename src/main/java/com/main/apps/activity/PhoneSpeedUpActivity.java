/*
 * Shows how much memory is in use and lists running apps so the user can stop the checked ones.
 * onCreate builds the list header and calls getSystemAvaialbeMemorySize, which starts a
 * ProgressTask thread that animates the used-memory percentage through MyHandler. A LoadListTask
 * thread reads the running processes, splits them into a pre-checked "kill" group and an unchecked
 * "keep" group, and hands them to MyHandler, which fills AppListAdapter and enables the button.
 * Clicking the button runs startSpeed, which stops each checked entry and then posts
 * MSG_SPEED_FINISH so the handler can show the result. The button's text doubles as the screen's
 * state.
 */
package com.main.apps.activity;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.apple.gl.knifetower.R;
import com.main.apps.App;
import com.main.apps.clear.ScaleAnimationHelper;
import com.main.apps.database.DbContent;
import com.main.apps.entity.AppInfo;
import com.main.apps.entity.BaseEntity;
import com.main.apps.entity.Group;
import com.main.apps.log.StatisticsUtil;
import com.main.apps.util.PackageUtil;
import com.main.apps.util.Util;
import com.main.apps.view.SpeedUpProgressView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PhoneSpeedUpActivity extends BaseActivity implements
		View.OnClickListener, ExpandableListView.OnGroupClickListener {

	private Button btn;
	private ExpandableListView mListView;
	private ActionBar mActionBar;

	private TextView availableSize;
	/**
	 * Groups built by LoadListTask. The adapter copies only the Group references, so when
	 * startSpeed removes an entry from a group's child list, the adapter's view of that group
	 * changes too.
	 */
	private ArrayList<Group> mList;
	private LoadListTask mLoadListTask;
	private MyHandler mHandler;
	private AppListAdapter mAppListAdapter;

	public SpeedUpProgressView speedUpProgressView;
	private TextView titleRight;
	/**
	 * Running total of AppInfo.size for stopped entries, in the kilobyte units of
	 * dalvikPrivateDirty. The finish message divides it by 1024 to show MB.
	 */
	private long speedSize;
	private View clearFinishLayout;
	private TextView clearFinishText;
	/**
	 * When true, the activity stays open after it launches the uninstall or manager screen.
	 */
	private boolean fromShortcut;
	private String keepItem = "";

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getTheme().applyStyle(R.style.MAppTheme_NoShadow, true);

		mActionBar = getSupportActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setCustomView(R.layout.layout_phone_speed_up_actionbar);
		View castomView = mActionBar.getCustomView();
		titleRight = (TextView) castomView.findViewById(R.id.appupdate_count);

		setContentView(R.layout.layout_phone_speed_up_manager);
		int height = this.getWindowManager().getDefaultDisplay().getHeight();
		Intent intent = this.getIntent();
		fromShortcut = intent.getBooleanExtra("fromShortcut", false);

		mHandler = new MyHandler();
		LayoutInflater inflater = LayoutInflater.from(this);
		View listViewHeaders = inflater.inflate(
				R.layout.layout_phone_speed_up_list_header, null);

		availableSize = (TextView) listViewHeaders
				.findViewById(R.id.availableSize);
		RelativeLayout progressLayout = (RelativeLayout) listViewHeaders
				.findViewById(R.id.progressLayout);
		speedUpProgressView = (SpeedUpProgressView) listViewHeaders
				.findViewById(R.id.progress_view);
		titleRight.setText(DbContent.UpdateAppInfo.getUpdateCount() + "");
		btn = (Button) findViewById(R.id.btn);
		clearFinishLayout = findViewById(R.id.clear_finish_layout);
		clearFinishText = (TextView) findViewById(R.id.clear_finish_info);
		mListView = (ExpandableListView) findViewById(R.id.list_app);
		mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		mListView.addHeaderView(listViewHeaders);

		// Makes the header's progress area 3/7 of the screen height. For example, 1280 / 7 = 182
		// with integer division, and 182 * 3 gives 546 pixels.
		progressLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, height / 7 * 3));

		mAppListAdapter = new AppListAdapter(this);
		mListView.setAdapter(mAppListAdapter);
		mListView.setOnGroupClickListener(this);
		btn.setOnClickListener(this);
		// Stays unclickable until MSG_ADD_LIST has filled the list and set the start text.
		btn.setClickable(false);
		clearFinishLayout.setOnClickListener(this);
		castomView.setOnClickListener(this);
		// Called for its side effects, which set the available-memory label and start the
		// percentage animation. The returned string is not used here.
		getSystemAvaialbeMemorySize();
		mLoadListTask = new LoadListTask();
		mLoadListTask.start();

	}

	/**
	 * Returns the formatted available memory. It also computes used memory as total minus
	 * available and animates the used percentage.
	 */
	private String getSystemAvaialbeMemorySize() {
		long avaialbeSize = Util.getAvailMem(this);
		String size = Formatter.formatFileSize(this, avaialbeSize);
		availableSize.setText(size + "可用");

		long totalSize = Util.getTotalMemory();
		long usedSize = totalSize - avaialbeSize;

		NumberFormat numberFormat = NumberFormat.getInstance();
		// 不保留小数
		numberFormat.setMaximumFractionDigits(0);
		// With no fraction digits the value is rounded. For example, 1536 used of 2048 total gives
		// 75.0, which formats as "75" and is parsed to 75 for ProgressTask.
		String result = numberFormat.format((float) usedSize / totalSize * 100);
		speedUpProgressView.setBottomDesc("已用内存");
		ProgressTask progressTask = new ProgressTask(Integer.parseInt(result));
		progressTask.start();
		return size;
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {

		// Returning false leaves group expand and collapse to the list's default handling.
		return false;
	}

	private void startAnimation() {
		speedUpProgressView.setBigAnimation();
		speedUpProgressView.setId(3);
		ScaleAnimationHelper scaleHelper = new ScaleAnimationHelper(this, 2);
		scaleHelper.ScaleOutAnimation(speedUpProgressView);
	}

	public void finishSpeed() {
		speedUpProgressView.finish();
	}

	/**
	 * Stops one checked entry per call: it adds the entry's size, kills its background processes,
	 * tries forceStopPackage by reflection, removes it and calls itself again from the start.
	 * Restarting the scan avoids stale indices after the removal. When no checked entry is left,
	 * it posts the finish message. Recursion depth equals the number of checked entries.
	 */
	private void startSpeed() {
		for (int i = 0; i < mList.size(); i++) {
			for (int j = 0; j < mList.get(i).mList.size(); j++) {
				AppInfo mAppInfo = (AppInfo) mList.get(i).mList.get(j);
				if (mAppInfo.isselect) {
					speedSize = speedSize + mAppInfo.size;
					ActivityManager am = (ActivityManager) this
							.getSystemService(ACTIVITY_SERVICE);
					am.killBackgroundProcesses(mAppInfo.packageName);

					try {
						Class<?> activityManager = Class
								.forName("android.app.ActivityManager");
						// Looked up by reflection at run time. Every failure, including any
						// exception raised inside forceStopPackage and wrapped in
						// InvocationTargetException, is printed and ignored, and the entry is
						// still removed.
						Method forceStopPackage = activityManager.getMethod(
								"forceStopPackage", String.class);
						forceStopPackage.invoke(am, mAppInfo.packageName);
					} catch (NoSuchMethodException e) {
						e.printStackTrace();
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					}
					// Removing the entry before recursing is what ends the recursion, because
					// otherwise the same checked entry would be found again.
					mList.get(i).mList.remove(j);
					mAppListAdapter.notifyDataSetChanged();

					startSpeed();
					return;
				}
			}
		}

		mHandler.sendEmptyMessage(MyHandler.MSG_SPEED_FINISH);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn:
			// The finish message is handled only after this click returns, so the second text
			// check cannot match in the same click that starts the speed-up.
			if (btn.getText()
					.equals(getResources().getString(R.string.speed_up_all_btn))) {
				speedUpProgressView.setBigAnimation();
				startSpeed();
				StatisticsUtil.addPhoneSpeedUpLog();
			}
			if (btn.getText().equals(
					getResources().getString(R.string.speed_finish_btn))) {
				finish();
			}
			break;
		case R.id.clear_finish_layout:
			UninstallManagerActivity.actionUninstallManager(this) ;
			if (!fromShortcut) {
				finish();
			}
			break;
		// Opens the manager screen with the fixed arguments shown, and closes this one unless it
		// was opened from a shortcut.
		case R.id.iv_right_panel:
			Intent intent = ManagerActivity.actionManagerActivityForIntentShortCut(this,
					1, false, false, true);
			startActivity(intent);
			if (!fromShortcut) {
				finish();
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Caches the child row's views in the row's tag so recycled rows skip the findViewById
	 * lookups.
	 */
	class ViewHolder {
		ImageView icon;
		TextView name;
		CheckBox check;
		TextView content;
		TextView size;
		View divide;
	}

	class AppListAdapter extends BaseExpandableListAdapter {
		/**
		 * Shadows the activity's mList, so inside the adapter, mList means this copy of the group
		 * references.
		 */
		private ArrayList<Group> mList = new ArrayList<Group>();

		private Context mContext;

		private LayoutInflater mLayoutInflater;

		public AppListAdapter(Context ctx) {
			mContext = ctx;
			mLayoutInflater = LayoutInflater.from(mContext);
		}

		/**
		 * Replaces the contents instead of appending, so adding the same list twice does not
		 * duplicate groups.
		 */
		public void addAll(ArrayList<Group> list) {
			removeAllItems();
			mList.addAll(list);
			notifyDataSetChanged();
		}

		private void removeAllItems() {
			if (null != mList) {
				mList.clear();
				notifyDataSetChanged();
			}
		}

		/**
		 * Returns a new list that holds the same Group objects.
		 */
		public ArrayList<Group> getAllItems() {
			final ArrayList<Group> tempList = new ArrayList<Group>();
			tempList.addAll(mList);
			return tempList;
		}

		public int getGroupCount() {
			return null == mList ? 0 : mList.size();
		}

		/**
		 * Total number of children across all groups. This is separate from getChildrenCount,
		 * which counts one group.
		 */
		public int getChildCount() {
			int count = 0;
			for (int index = 0, size = getGroupCount(); index < size; ++index) {
				count += getGroup(index).mList.size();
			}
			return count;
		}

		public int getChildrenCount(int groupPosition) {
			Group sGroup = getGroup(groupPosition);
			return (sGroup.mList == null) ? 0 : sGroup.mList.size();
		}

		public Group getGroup(int groupPosition) {
			return mList.get(groupPosition);
		}

		public BaseEntity getChild(int groupPosition, int childPosition) {
			Group sGroup = getGroup(groupPosition);
			return (sGroup.mList == null) ? null : sGroup.mList
					.get(childPosition);
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		public boolean hasStableIds() {
			return true;
		}

		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			if (null == convertView) {
				convertView = mLayoutInflater.inflate(
						R.layout.list_item_phone_speed_up_group, null);
			}
			// 绑定组元素视图
			Group sGroup = getGroup(groupPosition);

			// 绑定组元素中tv_group视图
			TextView tvTitle = (TextView) convertView
					.findViewById(R.id.tv_group);
			TextView tv_descript = (TextView) convertView
					.findViewById(R.id.tv_descript);
			tv_descript.setVisibility(View.VISIBLE);
			tv_descript.setText(sGroup.mList.size() + "个");
			tvTitle.setVisibility(View.VISIBLE);
			tvTitle.setText(sGroup.title);
			return convertView;
		}

		public int getChildTypeCount() {
			// 定义子元素类型的总数
			return 3;
		}

		/**
		 * Returns 2 for a group titled clear_apk_title and 1 otherwise, both within the range 0 to
		 * 2 that getChildTypeCount declares. Every type inflates the same row layout.
		 */
		public int getChildType(int groupPosition, int childPosition) {
			BaseEntity sBaseEntity = getGroup(groupPosition);
			// 组标题为 clear_apk_title 时使用类型 2
			return ((sBaseEntity != null && getString(R.string.clear_apk_title)
					.equals(sBaseEntity.title)) ? 2 : 1);
		}

		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			final int viewType = getChildType(groupPosition, childPosition);
			ViewHolder sViewHolder;

			if (null == convertView) {
				convertView = mLayoutInflater.inflate(
						R.layout.list_item_phone_speed_up_manager, null);
				sViewHolder = new ViewHolder();
				sViewHolder.icon = (ImageView) convertView
						.findViewById(R.id.app_icon);
				sViewHolder.name = (TextView) convertView
						.findViewById(R.id.title);
				sViewHolder.check = (CheckBox) convertView
						.findViewById(R.id.btn_check);
				sViewHolder.content = (TextView) convertView
						.findViewById(R.id.content);
				sViewHolder.divide = convertView.findViewById(R.id.divide);
				convertView.setTag(sViewHolder);

			} else {
				sViewHolder = (ViewHolder) convertView.getTag();
			}
			// The divider shows under every child except the last one in its group.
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

		private void bindAppView(final int groupPosition,
				final int childPosition, final int viewType,
				final ViewHolder viewHolder) {
			BaseEntity sBaseEntity;
			// If the lookup throws, for example on an index out of range, binding is skipped and
			// the row keeps its earlier content.
			try {
				sBaseEntity = getChild(groupPosition, childPosition);
			} catch (final Exception e) {
				return;
			}
			AppInfo item = null;
			if ((sBaseEntity != null) && (sBaseEntity instanceof AppInfo)) {
				item = (AppInfo) sBaseEntity;
			}
			if (item != null) {
				if (null != item.icon) {
					viewHolder.icon.setImageDrawable(item.icon);
				} else {
					viewHolder.icon.setImageResource(R.drawable.icon_clear_default);
				}
				viewHolder.name.setText(item.title);
				viewHolder.check.setTag(item);
				// The listener is replaced on every bind so it writes to the entry at this row's
				// current positions. Because setChecked runs after it, the new listener fires on
				// recycled rows and writes back the entry's own isselect value.
				viewHolder.check
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								Group sGroup = mList.get(groupPosition);
								AppInfo item = (AppInfo) sGroup.mList
										.get(childPosition);
								item.isselect = isChecked;
								notifyDataSetChanged();

							}
						});
				// Truncates to two decimals rather than rounding. For example, 51234 kB / 1024 =
				// 50.0332, times 100 gives 5003, which displays as 50.03MB.
				double memSize = (double) item.size / 1024;
				int temp = (int) (memSize * 100);
				memSize = (double) temp / 100;
				viewHolder.content.setText(memSize + "MB");
				viewHolder.check.setChecked(item.isselect);
			}
		}
	}

	/**
	 * Orders entries by size, largest first. For example, a.size 300 and b.size 500 give 200, so a
	 * sorts after b.
	 */
	public class SortComparator implements Comparator {

		@Override
		public int compare(Object lhs, Object rhs) {
			AppInfo a = (AppInfo) lhs;
			AppInfo b = (AppInfo) rhs;

			return Integer.parseInt(String.valueOf(b.size - a.size));

		}

	}

	class LoadListTask extends Thread {
		private boolean mCancel;

		public LoadListTask() {
		}

		@Override
		public void run() {
			super.run();
			// Builds the groups only when none exist yet.
			if (null == mList || mList.size() == 0) {

				PackageManager pm = getPackageManager();
				ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

				List<ActivityManager.RunningAppProcessInfo> apps = am.getRunningAppProcesses();
				mList = new ArrayList<Group>();
				AppInfo appinfo;

				// 保留的进程
				ArrayList<AppInfo> keepAppList = new ArrayList<AppInfo>();
				// 待结束的进程
				ArrayList<AppInfo> killAppList = new ArrayList<AppInfo>();
				for (int i = 0; i < apps.size(); i++) {

					// The process name is used as a package name. Processes whose name is not a
					// package fail the lookup with NameNotFoundException and are left out.
					String appPackStr = apps.get(i).processName
							.toString();

					try {
						ApplicationInfo info = pm.getApplicationInfo(appPackStr,
								0);
						// Skips this app's own processes by matching its package name as a
						// substring.
						if ((!apps.get(i).processName.toString()
								.contains(getPackageName()))
								&& (info.loadLabel(pm) != null)) {
							appinfo = new AppInfo();
							appinfo.title = info.loadLabel(pm).toString();
							appinfo.icon = info.loadIcon(pm);
							appinfo.isselect = true;
							int pid = apps.get(i).pid;

							int uid = apps.get(i).uid;

							int[] myMempid = new int[] { pid };

							Debug.MemoryInfo[] memoryInfo = am
									.getProcessMemoryInfo(myMempid);
							// 进程当前已分配到的内存
							int memSize = memoryInfo[0].dalvikPrivateDirty;
							System.out.println("进程大小" + memSize);

							appinfo.size = memSize;
							appinfo.packageName = apps.get(i).processName
									.toString();
							// Entries matched by keepItem whose package is that fixed launcher
							// name are listed unchecked in the keep group.
							if (keepItem.contains(appinfo.title)
									&& appinfo.packageName
											.equals("com.mycheering.launcher")) {
								appinfo.isselect = false;
								keepAppList.add(appinfo);
							} else {
								// User-installed apps are listed checked in the kill group, and
								// all other apps are listed unchecked in the keep group.
								if (PackageUtil.isUserApp(
										PhoneSpeedUpActivity.this,
										appinfo.packageName)) {
									killAppList.add(appinfo);
								} else {
									appinfo.isselect = false;
									keepAppList.add(appinfo);
								}
							}
						}
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
				}
				Comparator comp = new SortComparator();
				Collections.sort(killAppList, comp);
				Collections.sort(keepAppList, comp);

				// Empty groups are not added. When the kill group exists it comes first, so the
				// expandGroup(0) call in the handler opens it.
				if (killAppList.size() > 0) {
					Group installedGroup = new Group();
					installedGroup.title = getString(R.string.speed_up_kill_title);
					installedGroup.mList = killAppList;
					installedGroup.mType = 1;
					mList.add(installedGroup);
				}
				if (keepAppList.size() > 0) {
					Group installedGroup = new Group();
					installedGroup.title = getString(R.string.speed_up_keep_title);
					installedGroup.mList = keepAppList;
					installedGroup.mType = 2;
					mList.add(installedGroup);
				}
				// The result is posted only if cancel has not been called. The handler then
				// applies it on its own thread.
				if (mList != null && !mCancel) {
					mHandler.addList(mList);
				}
			}
		}

		public void cancel() {
			mCancel = true;
		}
	}

	/**
	 * Created in onCreate, so messages are handled on the main thread, where the views may be
	 * touched.
	 */
	class MyHandler extends Handler {
		public static final int MSG_SPEED_START = 1;
		public static final int MSG_SPEED_FINISH = 2;
		public static final int MSG_ADD_LIST = 3;
		public static final int MSG_KILL_ITEM = 4;
		public static final int MSG_REFRENSH = 5;
		public static final int MSG_SPEED_FINISH_ITEM = 6;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case MyHandler.MSG_ADD_LIST:
				ArrayList<Group> list = (ArrayList<Group>) msg.obj;
				if (list != null) {
					mAppListAdapter.addAll(list);
				}
				if (mAppListAdapter.getGroupCount() > 0) {
					mListView.expandGroup(0);
				}
				mListView.setVisibility(View.VISIBLE);
				btn.setText(getResources().getString(R.string.speed_up_all_btn));
				btn.setClickable(true);
				break;
			// Refreshes the memory figures, switches the button to its finish text so the next
			// click closes the screen, shows the freed amount using the row-size rounding and
			// clears the list.
			case MyHandler.MSG_SPEED_FINISH:
				getSystemAvaialbeMemorySize();
				btn.setText(getResources().getString(R.string.speed_finish_btn));
				btn.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.btn_clear_gray_ed));
				btn.setTextColor(Color.parseColor("#000000"));
				speedUpProgressView.setBottomDesc("已用内存");
				double memSize = (double) speedSize / 1024;
				int temp = (int) (memSize * 100);
				memSize = (double) temp / 100;
				availableSize.setText("释放了" + memSize + "MB");
				speedUpProgressView.finish();
				mAppListAdapter.removeAllItems();
				clearFinishText.setText(R.string.speed_up_update_manager);
				clearFinishLayout.setVisibility(View.VISIBLE);
				App.getInstance().showToast(R.string.speed_up_complete);
				break;
			case MyHandler.MSG_KILL_ITEM:
				mAppListAdapter.notifyDataSetChanged();
				break;

			// obj holds the boxed int from refreshProgress and is parsed back from its string
			// form.
			case MyHandler.MSG_REFRENSH:
				int my = Integer.parseInt(msg.obj.toString());
				speedUpProgressView.setProgress(my);
			}
		}

		public void addList(ArrayList<Group> list) {
			// Drops any pending list message so only the latest list is applied.
			removeMessages(MSG_ADD_LIST);
			Message message = obtainMessage(MyHandler.MSG_ADD_LIST);
			message.obj = list;
			sendMessage(message);
		}

		public void removeProItem(AppInfo list) {
			removeMessages(MSG_KILL_ITEM);
			Message message = obtainMessage(MyHandler.MSG_KILL_ITEM);
			message.obj = list;
			sendMessage(message);
		}

		public void refreshProgress(int progress) {
			// Drops a pending, older progress value so the view only receives the newest one.
			removeMessages(MSG_REFRENSH);
			Message message = obtainMessage(MyHandler.MSG_REFRENSH);
			message.obj = progress;
			sendMessage(message);
		}
	}

	/**
	 * Counts from 0 up to the target percentage, posting each step and sleeping 5 ms between
	 * steps. A target of 75 takes 75 steps, or about 375 ms.
	 */
	class ProgressTask extends Thread {
		private boolean mCancel;
		private int progress = 0;
		int my = 0;

		public ProgressTask(int progress) {
			this.progress = progress;
		}

		@Override
		public void run() {
			super.run();
			while (my < progress) {
				my++;
				mHandler.refreshProgress(my);
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
		}

	}

}
