/*
 * Shows a paged list of course entries for the entity passed in the arguments, loading pages in
 * the background and adding more as the user scrolls. refreshList submits a LoadListTask to a
 * single-thread executor. The task fetches a page of 20 through HttpController, flattens each
 * CourseGroupInfo into a header row followed by its courses, and posts the result to MyHandler on
 * the UI thread. The handler inserts the rows into CommonListAdapter ahead of its footer, then
 * sets a More or End footer and picks the loading, no-content or no-network view. onScroll
 * requests the next page when the last row is visible and the footer is More; mLoading and
 * mPageIndex are shared between the UI thread and the task.
 */
package com.main.apps.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.apple.gl.knifetower.R;
import com.main.apps.activity.AppDetailActivity;
import com.main.apps.entity.AppInfo;
import com.main.apps.entity.BaseEntity;
import com.main.apps.entity.CourseGroupInfo;
import com.main.apps.entity.CourseInfo;
import com.main.apps.entity.End;
import com.main.apps.entity.More;
import com.main.apps.entity.SettingInfo;
import com.main.apps.net.HttpController;
import com.main.apps.util.Util;
import com.main.apps.view.BaseListFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.main.apps.util.ImageLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CourseListFragment extends BaseListFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	private View mLoadingView;
	private View mNoContentView;
	private TextView mNoContentTextView;
	private View mNoNetView;
	private ListView mListView;
	private CommonListAdapter mCommonListAdapter;
	/**
	 * Created on the main thread, so every message the background task posts through it is handled
	 * on the UI thread.
	 */
	private MyHandler mHandler;
	private LoadListTask mLoadListTask;
	/**
	 * True from refreshList until MSG_ADD_LIST is handled or the task is cancelled; onScroll
	 * checks it so a second page request is not started while one is pending.
	 */
	private boolean mLoading;
	/**
	 * Single thread, so queued tasks run one after another. Created lazily in refreshList and shut
	 * down and nulled in onDestroyView, so a recreated view gets a fresh executor.
	 */
	private ExecutorService mThreadPool;
	private long mType;
	private boolean resume;
	/**
	 * Read from the "entity" argument; its sId is sent with every page request.
	 */
	private BaseEntity mBaseEntity;
	/**
	 * Next page to request. It starts at 1, is advanced by loadList after each request that was
	 * not cancelled, and is ignored while the adapter is empty.
	 */
	private int mPageIndex = 1;
	private long mFrom;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Built here, before onActivityCreated starts the first load that posts to it.
		mHandler = new MyHandler(this);
		View sView = inflater.inflate(R.layout.layout_common_listview, container, false);
		return sView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The "from", "type" and "entity" arguments below are required, so a missing bundle fails
		// at once instead of on the first request.
		if(getArguments()==null){
			throw new NullPointerException("Arguments is null!!!");
		}
		mFrom = getArguments().getLong("from");
		mType = getArguments().getLong("type");
		mBaseEntity = getArguments().getParcelable("entity");
		
		mLoadingView = getView().findViewById(R.id.layout_loading);
		mNoContentView = getView().findViewById(R.id.layout_no_content);
		mNoContentView.findViewById(R.id.btn_reload).setOnClickListener(this);
		mNoContentTextView = (TextView) mNoContentView.findViewById(R.id.text_no_content);
		mNoNetView = getView().findViewById(R.id.layout_no_net);
		getView().findViewById(R.id.btn_set_net).setOnClickListener(this);
		
		mListView = (ListView) getView().findViewById(R.id.listview);
		mCommonListAdapter = new CommonListAdapter(mActivity);
		mListView.setAdapter(mCommonListAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(this);
		mListView.setVerticalScrollBarEnabled(false);
		
		refreshList(true,null);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		resume = true;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancelling keeps a request that is still running from posting rows to views being torn
		// down; shutdownNow interrupts the worker.
		if(mLoadListTask!=null){
			mLoadListTask.cancel();
		}
		if(mThreadPool!=null){
			mThreadPool.shutdownNow();
			mThreadPool = null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_reload:
			// Hidden before reloading; MSG_REFRESH_NO_CONTENT shows it again if the list is still
			// empty.
			mNoContentView.setVisibility(View.GONE);
			refreshList(true,null);
			break;
		case R.id.btn_set_net:
			Util.startSettings(mActivity);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The instanceof check also skips group headers and the More and End footer rows.
		BaseEntity sBaseEntity = mCommonListAdapter.getItem(position);
		if(sBaseEntity instanceof CourseInfo){
			CourseInfo sCourseInfo = (CourseInfo) sBaseEntity;
			AppInfo sAppInfo = new AppInfo();
			sAppInfo.sId = sCourseInfo.sId;
			sAppInfo.title = sCourseInfo.softwareName;
			sAppInfo.imageUrl =  sCourseInfo.icon;
			sAppInfo.from = 51;
			AppDetailActivity.actionAppDetailActivity(mActivity, position, sAppInfo, 1); 
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		
		// Example: 20 rows plus a More footer give 21 items; showing rows 15 to 20 gives 15 + 6 =
		// 21 >= 21, so the next page is requested. An End footer makes showMore false and stops
		// paging.
		if(isNetWorkConnect()&&!mLoading&&mCommonListAdapter!=null&&(firstVisibleItem+visibleItemCount)>=mCommonListAdapter.getCount()&&mCommonListAdapter.showMore()){
			refreshList(true,null);
			return;
		}
	}

	@Override
	protected void onConnectionStateChanged(int state) {
		super.onConnectionStateChanged(state);
		// Reloads only on the change from disconnected to connected.
		if (isNetWorkConnect() && !mLastNetworkConnect) {
			refreshList(true, null);
		}
	}
	
	/**
	 * Keeps only AppInfo entries from a copy of the adapter's rows, so header and footer rows are
	 * dropped.
	 */
	public ArrayList<AppInfo> getAllItems() {
		ArrayList<BaseEntity> items = mCommonListAdapter.getAllItems();
		ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
		for (BaseEntity item : items) {
			if (item instanceof AppInfo) {
				AppInfo sAppInfo = (AppInfo) item;
				apps.add(sAppInfo);
			}
		}
		return apps;
	}
	
	/**
	 * Cancels any unfinished task so that only the newest one posts its result. Cancelling clears
	 * mLoading, which is set true again just below; the new task queues behind any request still
	 * running on the single worker.
	 */
	private synchronized void refreshList(boolean loadNew, ArrayList<BaseEntity> items) {
		if(mThreadPool==null){
			mThreadPool = Executors.newSingleThreadExecutor();
		}
		if(mLoadListTask!=null&&!mLoadListTask.mCancel){
			mLoadListTask.cancel();
			mLoadListTask = null;
		}
		mLoading = true;
		mLoadListTask = new LoadListTask(loadNew, items);
		mThreadPool.submit(mLoadListTask);
	}
	
	/**
	 * Holds a flat list of group headers and courses with at most one trailing More or End footer.
	 */
	class CommonListAdapter extends BaseAdapter{
		private Context mContext;
		private LayoutInflater mLayoutInflater;
		private static final int VIEW_GROUP_TYPE_COURSE = 1;
		private static final int VIEW_CHILD_TYPE_1 = 2;//带图数据
		private static final int VIEW_CHILD_TYPE_2 = 3;//App数据
		private static final int VIEW_GROUP_TYPE_MORE = 4;
		private static final int VIEW_GROUP_TYPE_END = 5;
		private DisplayImageOptions mLargeDisplayImageOptions;
		private DisplayImageOptions mIconDisplayImageOptions;
		private ArrayList<BaseEntity> mList = new ArrayList<BaseEntity>();
		
		public CommonListAdapter(Context ctx){
			this.mContext = ctx;
			mLayoutInflater = LayoutInflater.from(mContext);
			mLargeDisplayImageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_subject_loading)
					.showImageOnFail(R.drawable.ic_subject_loading).cacheInMemory(true).cacheOnDisc(true).build();
			mIconDisplayImageOptions =  new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_icon_loading)
					.showImageOnFail(R.drawable.ic_icon_loading).cacheInMemory(true).cacheOnDisc(true).build();
		}
		
		/**
		 * Inserts before the last row when the list is not empty, because that row is the footer
		 * set by refreshMoreBtnState. Example: [a, b, More] plus [c, d] gives [a, b, c, d, More].
		 */
		public void addAll(ArrayList<BaseEntity> list){
			if(getCount()==0){
				mList.addAll(list);
			}else{
				mList.addAll(getCount()-1, list);
			}
			notifyDataSetChanged();
		}
		
		/**
		 * True only when the last row is a More footer, meaning another page may exist.
		 */
		public boolean showMore(){
			boolean z = false;
			if(getCount()>0){
				BaseEntity item = getItem(getCount()-1);
				if(item instanceof More){
					z = true;
				}
			}
			return z;
		}
		
		/**
		 * When show is true, appends More unless it is already last. When show is false, replaces
		 * a trailing More with End, or appends End if the last row is not already End. On an empty
		 * list nothing is added, so the empty-state views stand alone.
		 */
		public void refreshMoreBtnState(boolean show){
			BaseEntity item = getItem(getCount()-1);
			if(show){
				if(item==null||!(item instanceof More)){
					mList.add(new More());
					notifyDataSetChanged();
				}
			}else{
				if(item!=null&&!(item instanceof End)){
					if(item instanceof More){
						mList.remove(item);
					}
					End end = new End();
					mList.add(end);
					notifyDataSetChanged();
				}
			}
		}
		
		/**
		 * Returns a copy, so callers cannot change the adapter's rows; the result is never null.
		 */
		public ArrayList<BaseEntity> getAllItems(){
			ArrayList<BaseEntity> tempList = new ArrayList<BaseEntity>();
			tempList.addAll(mList);
			return tempList;
		}

		@Override
		public int getCount() {
			return mList==null?0:mList.size();
		}

		@Override
		public BaseEntity getItem(int position) {
			// Returns null when the list is empty or the position is at or past the end.
			return mList!=null&&getCount()>0&&position<mList.size()?mList.get(position):null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			// BaseAdapter returns 1 here, giving 6 types, which covers the values 1 to 5 below,
			// since types must be smaller than this count.
			return super.getViewTypeCount()+5;
		}

		@Override
		public int getItemViewType(int position) {
			BaseEntity sBaseEntity = getItem(position);
			// A course right after a group header uses the large-image layout; any other course
			// uses the icon layout. Example: [G, c1, c2] gives types 1, 2, 3. Anything that is not
			// a header, course or More is drawn as End.
			return sBaseEntity instanceof CourseGroupInfo?VIEW_GROUP_TYPE_COURSE:sBaseEntity instanceof CourseInfo?getItem(position-1) instanceof CourseGroupInfo?VIEW_CHILD_TYPE_1:VIEW_CHILD_TYPE_2:sBaseEntity instanceof More?VIEW_GROUP_TYPE_MORE:VIEW_GROUP_TYPE_END;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			switch(getItemViewType(position)){
				case VIEW_GROUP_TYPE_COURSE:
					view = bindGroupCourseView(position, convertView);
					break;
				case VIEW_CHILD_TYPE_1:
					view = bindCourse1View(position, convertView);
					break;
				case VIEW_CHILD_TYPE_2:
					view = bindCourse2View(position, convertView);
					break;
				case VIEW_GROUP_TYPE_MORE:
					view = bindMoreView(convertView);
					break;
				case VIEW_GROUP_TYPE_END:
				default:
					view = bindEndView(convertView);
					break;
			}
			return view;
		}
		
		private View bindCourse1View(int position, View convertView){
			CourseViewHolder sViewHolder;
			if(convertView==null){
				convertView = mLayoutInflater.inflate(R.layout.list_item_course1, null);
				sViewHolder = new CourseViewHolder();
				sViewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_title);
				sViewHolder.ivDescript = (ImageView) convertView.findViewById(R.id.iv_descript);
				
				// The image spans the row's inner width at 2:1. Example: a 1080-pixel screen with
				// 24 pixels of padding on each side gives 1032 x 516. The size is set once at
				// inflation and reused with the holder.
				int width = mContext.getResources().getDisplayMetrics().widthPixels-convertView.getPaddingLeft()-convertView.getPaddingRight();
				int height =(int) (((float)width)/2);
				ViewGroup.LayoutParams sLayoutParams = sViewHolder.ivDescript.getLayoutParams();
				sLayoutParams.width = width;
				sLayoutParams.height = height;
				sViewHolder.ivDescript.setLayoutParams(sLayoutParams);
				
				convertView.setTag(sViewHolder);
			}else{
				sViewHolder = (CourseViewHolder) convertView.getTag();
			}
			BaseEntity sBaseEntity = getItem(position);
			if(sBaseEntity instanceof CourseInfo){
				CourseInfo sCourseInfo = (CourseInfo) sBaseEntity;
				sViewHolder.tvName.setText(sCourseInfo.softwareName+"："+sCourseInfo.title);
				ImageLoader.getInstance().displayImage(sCourseInfo.image, sViewHolder.ivDescript, mLargeDisplayImageOptions,SettingInfo.getInstance().provinceTraffic);
			}
			return convertView;
		}
		
		private View bindCourse2View(int position, View convertView){
			final CourseViewHolder sViewHolder;
			if(convertView==null){
				convertView = mLayoutInflater.inflate(R.layout.list_item_course2, null);
				sViewHolder = new CourseViewHolder();
				sViewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
				sViewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_title);
				sViewHolder.divide = convertView.findViewById(R.id.divide);
				convertView.setTag(sViewHolder);
			}else{
				sViewHolder = (CourseViewHolder) convertView.getTag();
			}
			BaseEntity sBaseEntity = getItem(position);
			if(sBaseEntity instanceof CourseInfo){
				CourseInfo sCourseInfo = (CourseInfo) sBaseEntity;
				sViewHolder.tvName.setText(sCourseInfo.softwareName+"："+sCourseInfo.title);
				ImageLoader.getInstance().displayImage(sCourseInfo.icon, sViewHolder.ivIcon, mIconDisplayImageOptions,SettingInfo.getInstance().provinceTraffic);
			}
			// The divider shows only between two courses of the same group; it is hidden on the
			// last row and before a group header.
			if(position!=getCount()-1&&!(getItem(position+1) instanceof CourseGroupInfo)){
				sViewHolder.divide.setVisibility(View.VISIBLE);
			}else{
				sViewHolder.divide.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}
		
		/**
		 * Footer rows are inflated anew on every call; convertView is not reused.
		 */
		private View bindEndView(View convertView){
			return mLayoutInflater.inflate(R.layout.layout_list_end, null);
		}
		
		private View bindMoreView(View convertView){
			return mLayoutInflater.inflate(R.layout.list_item_more, null);
		}
		
		private View bindGroupCourseView(int position, View convertView){
			if(convertView==null){
				// There is no holder, so tv_group is looked up on every bind.
				convertView = mLayoutInflater.inflate(R.layout.list_item_course_group, null);
			}
			BaseEntity sBaseEntity = getItem(position);
			if(sBaseEntity instanceof CourseGroupInfo){
				CourseGroupInfo sCourseGroupInfo = (CourseGroupInfo) sBaseEntity;
				TextView tvDate = (TextView) convertView.findViewById(R.id.tv_group);
				tvDate.setText(formatDate(sCourseGroupInfo.date));
			}
			return convertView;
		}
		
		/**
		 * Uses the today and yesterday labels only inside the current year and month. Example: if
		 * today is the 15th, a time on the 14th shows yesterday, and one on the 13th goes to
		 * Util.formatDate with the format resource.
		 */
		private String formatDate(long time){
			final Calendar sCurrCalendar = Calendar.getInstance();
			sCurrCalendar.setTimeInMillis(System.currentTimeMillis());
			final Calendar sCalendar = Calendar.getInstance();
			sCalendar.setTimeInMillis(time);
			
			if(sCalendar.get(Calendar.YEAR)==sCurrCalendar.get(Calendar.YEAR)&&sCalendar.get(Calendar.MONTH)==sCurrCalendar.get(Calendar.MONTH)){
				if(sCalendar.get(Calendar.DAY_OF_MONTH)==sCurrCalendar.get(Calendar.DAY_OF_MONTH)){
					return mActivity.getString(R.string.list_course_date_today);
				}else if(sCalendar.get(Calendar.DAY_OF_MONTH)==sCurrCalendar.get(Calendar.DAY_OF_MONTH)-1){
					return mActivity.getString(R.string.list_course_date_yesterday);
				}
			}
			return Util.formatDate(time, getString(R.string.list_course_date_format));
		}
		
	}

	/**
	 * Submitted to the executor as a Runnable, so run executes on the executor's worker thread,
	 * not on a thread of its own.
	 */
	class LoadListTask extends Thread {
		/**
		 * Set by cancel from the UI thread; checked before the page index advances and before the
		 * result is posted.
		 */
		private boolean mCancel;
		private ArrayList<BaseEntity> list;
		private boolean mLoadNew;

		public LoadListTask(boolean loadNew,ArrayList<BaseEntity> items) {
			list = items;
			mLoadNew = loadNew;
		}

		@Override
		public void run() {
			super.run();

			if (mLoadNew) {
				// Starts from page 1 whenever the adapter is empty, so a reload after an empty
				// result begins at the first page.
				int pageIndex = mCommonListAdapter.getCount() == 0 ? 1 : mPageIndex;
				list = loadList(pageIndex);
			}
			// When mLoadNew is false, the items given to the constructor are flattened in the same
			// way.
			list = mergerList(list);

			// A cancelled task drops its result so that a stale page is not inserted.
			if (!mCancel) {
				mHandler.addList(list, mLoadNew);
			}
		}

		/**
		 * Clearing mLoading lets onScroll or refreshList start a new load right away.
		 */
		public void cancel() {
			mCancel = true;
			mLoading = false;
		}
		
		private synchronized ArrayList<BaseEntity> loadList(int pageIndex) {
			boolean showMore = true;
			// Requests a page of 20 items for the entity's sId.
			ArrayList<? extends BaseEntity> list = HttpController.getInstance().getAppList(-4L, pageIndex, 20, mBaseEntity.sId);
			if (!showMore) {
				mHandler.refreshMoreBtnState(false);
			}
			// Example: after page 2 loads, mPageIndex becomes 3; a cancelled request leaves it
			// unchanged so that page is requested again.
			if(!mCancel){
				mPageIndex = pageIndex + 1;
			}
			return (ArrayList<BaseEntity>) list;
		}
		
		/**
		 * Example: [G1{c1, c2}, G2{c3}] becomes [G1, c1, c2, G2, c3]. A null input stays null,
		 * which the handler treats as no more pages.
		 */
		private ArrayList<BaseEntity> mergerList(ArrayList<BaseEntity> list){
			ArrayList<BaseEntity> result;
			if(list==null){
				result = null;
			}else{
				result = new ArrayList<BaseEntity>();
				for(BaseEntity baseEntity:list){
					result.add(baseEntity);
					if(baseEntity instanceof CourseGroupInfo){
						CourseGroupInfo sCourseGroupInfo = (CourseGroupInfo) baseEntity;
						if(sCourseGroupInfo.mList!=null){
							result.addAll(sCourseGroupInfo.mList);
						}
						// Clears the children so they are held only in the flat list.
						sCourseGroupInfo.mList = null;
					}
				}
			}
			return result;
		}
	}

	/**
	 * Static, with an explicit fragment reference; its public methods post messages to itself, so
	 * all view and adapter changes run on the UI thread.
	 */
	static class MyHandler extends Handler {

		public static final int MSG_REFRESH_MORE_BTN_STATE = 1;
		public static final int MSG_REFRESH_NO_CONTENT = 2;
		public static final int MSG_ADD_LIST = 3;
		private CourseListFragment mFragment;

		public MyHandler(CourseListFragment fragment) {
			this.mFragment = fragment;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REFRESH_MORE_BTN_STATE:
				boolean show = msg.getData().getBoolean("show");
				mFragment.mCommonListAdapter.refreshMoreBtnState(show);
				break;
			case MSG_REFRESH_NO_CONTENT:
				// Hides the loading view, then shows no empty view if rows exist, the no-content
				// view if the network is connected, and the no-network view otherwise.
				mFragment.mNoContentTextView.setText(R.string.no_content);
				mFragment.mLoadingView.setVisibility(View.GONE);
				if(mFragment.mCommonListAdapter.getAllItems()!=null&&mFragment.mCommonListAdapter.getAllItems().size()>0){
					mFragment.mNoContentView.setVisibility(View.GONE);
					mFragment.mNoNetView.setVisibility(View.GONE);
				}else{
					// 没有内容当前显示网络不可用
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
				final ArrayList<BaseEntity> list = (ArrayList<BaseEntity>) msg.obj;
				if (list != null && list.size() > 0) {
					mFragment.mCommonListAdapter.addAll(list);
				}
				// An empty or null page means no more pages, so the More footer becomes End. Rows
				// are inserted first so that they land before the old footer.
				refreshMoreBtnState(list != null && list.size() > 0);
				refreshNoContentView();
				// Cleared only after the rows are in place, so onScroll cannot request the next
				// page before this one is shown.
				mFragment.mLoading = false;
				break;
			}
		}

		public void refreshNoContentView() {
			// Removing pending copies first collapses repeated calls into one update.
			removeMessages(MSG_REFRESH_NO_CONTENT);
			sendEmptyMessage(MSG_REFRESH_NO_CONTENT);
		}

		public void addList(ArrayList<BaseEntity> list, boolean loadNew) {
			// Replaces any MSG_ADD_LIST not yet delivered with this list.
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
	 * bindCourse1View fills tvName and ivDescript; bindCourse2View fills ivIcon, tvName and
	 * divide. Each row type receives its own convertView, so the two kinds of holders do not mix.
	 */
	static class CourseViewHolder{
		TextView tvName;
		ImageView ivIcon;
		ImageView ivDescript;
		View divide;
	}
	
	static class GroupViewHolder{
		TextView tvTitle;
	}
}
