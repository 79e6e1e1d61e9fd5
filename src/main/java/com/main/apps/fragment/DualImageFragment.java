/*
 * Shows a paged list of subject entries two per row, each cell with an image and a title, fetched
 * for the entity passed in the fragment arguments. refreshList queues a LoadListTask on a
 * single-thread executor; the task fetches a page of 20 over HTTP and hands it to MyHandler. On
 * the main thread MyHandler appends the page to CommonListAdapter, adds or removes the trailing
 * More marker, updates the empty and no-network views and clears mLoading. Scrolling to the last
 * row while a More marker is present, tapping reload, or regaining the network starts another
 * refreshList. The adapter keeps one flat list and maps each row to the entries at indices 2*row
 * and 2*row+1.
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.apple.gl.knifetower.R;
import com.main.apps.activity.CommonListActivity;
import com.main.apps.entity.BaseEntity;
import com.main.apps.entity.More;
import com.main.apps.entity.SettingInfo;
import com.main.apps.entity.SubjectInfo;
import com.main.apps.net.HttpController;
import com.main.apps.util.Util;
import com.main.apps.view.BaseListFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.main.apps.util.ImageLoader;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 主题页面 双图样式
 */
public class DualImageFragment extends BaseListFragment implements View.OnClickListener {

    /**
     * The task most recently submitted; refreshList cancels it before replacing it, so only the
     * newest load posts its result.
     */
    private LoadListTask mLoadListTask;
    private CommonListAdapter mCommonListAdapter;
    private View mNoContentView;
    private TextView mNoContentTextView;
    private View mNoNetView;
    private View mLoadingView;
    /**
     * Created in onCreateView, before onActivityCreated starts the first load, because the load
     * task posts all of its results through it.
     */
    private MyHandler mHandler;
    /**
     * Single-thread executor, so page loads run one at a time in submission order; refreshList
     * creates it lazily and onDestroyView shuts it down.
     */
    private ExecutorService mThreadPool;
    private ListView mListView;
    /**
     * Next page number to request. It starts at 1 and becomes the requested page plus one after
     * each fetch that was not cancelled, so after page 1 it holds 2.
     */
    private int mPageIndex = 1;
    /**
     * Parent entity read from the "entity" argument; its sId is sent with every page request.
     */
    private BaseEntity mBaseEntity;
    /**
     * True from refreshList until MSG_ADD_LIST is handled or the task is cancelled; onScroll
     * checks it so scrolling does not start a second load while one is running.
     */
    private boolean mLoading;
    private boolean resume;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mHandler = new MyHandler(this);
        return inflater.inflate(R.layout.layout_common_listview, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Arguments are required because the "entity" inside them supplies the id for every
        // request; the fragment fails here instead of later on the worker thread.
        if (getArguments() == null) {
            throw new NullPointerException("Arguments is null!!!");
        }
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
        mListView.setOnScrollListener(this);
        mListView.setVerticalScrollBarEnabled(false);
        // First load: loadNew is true with no items, and because the adapter is still empty the
        // task requests page 1.
        refreshList(true, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        resume = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mThreadPool != null) {
            // shutdownNow interrupts a running load; setting the field to null lets refreshList
            // build a new executor if the view is created again.
            mThreadPool.shutdownNow();
            mThreadPool = null;
        }

    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_reload:
                // Hides the empty view before retrying; MSG_REFRESH_NO_CONTENT decides again what
                // to show once the load finishes.
                mNoContentView.setVisibility(View.GONE);
                refreshList(true, null);
                break;
            case R.id.btn_set_net:
                Util.startSettings(mActivity);
                break;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        // Loads the next page only when online, with no load running, the last row on screen and a
        // More marker at the end. getCount counts rows, not entries: with 21 entries (11 rows), a
        // first visible row of 5 with 6 rows visible gives 11 and starts the load.
        if (isNetWorkConnect()) {
            if (!mLoading && mCommonListAdapter != null) {
                if ((firstVisibleItem + visibleItemCount) >= mCommonListAdapter.getCount()) {
                    if (mCommonListAdapter.showMore()) {
                        refreshList(true, null);
                    }
                }
            }
        }
    }

    @Override
    protected void onConnectionStateChanged(int state) {
        super.onConnectionStateChanged(state);
        // Reloads only on a change to connected, using the flag kept by the base class, so
        // repeated connected notifications do not each start a load.
        if (isNetWorkConnect() && !mLastNetworkConnect) {
            refreshList(true, null);
        }
    }

    /**
     * Returns a copy of the adapter's flat entry list, including a trailing More marker if one is
     * present; changing the copy does not change the adapter.
     */
    public ArrayList<BaseEntity> getAllItems() {
        ArrayList<BaseEntity> items = mCommonListAdapter.getAllItems();
        return items;
    }

    /**
     * Synchronized so two callers cannot both create an executor or both replace mLoadListTask.
     * The previous task is only flagged; if it has already passed its cancel check it can still
     * post, and MyHandler.addList then drops its message if that message is still pending.
     */
    private synchronized void refreshList(boolean loadNew, ArrayList<BaseEntity> items) {
        if (mThreadPool == null) {
            mThreadPool = Executors.newSingleThreadExecutor();
        }
        if (mLoadListTask != null) {
            if (!mLoadListTask.mCancel) {
                mLoadListTask.cancel();
                mLoadListTask = null;
            }
        }
        mLoading = true;
        mLoadListTask = new LoadListTask(loadNew, items);
        mThreadPool.submit(mLoadListTask);
    }

    /**
     * 主线程Handler，刷新UI等操作
     */
    static class MyHandler extends Handler {
        /**
         * Message codes; each helper method below removes pending messages of its own code before
         * sending, so only the newest request of each kind is handled.
         */
        public static final int MSG_REFRESH_MORE_BTN_STATE = 1;
        public static final int MSG_REFRESH_NO_CONTENT = 2;
        public static final int MSG_ADD_LIST = 3;
        /**
         * Every case dereferences the fragment's views and adapter, which onActivityCreated sets.
         */
        private DualImageFragment mFragment;

        public MyHandler(DualImageFragment fragment) {
            this.mFragment = fragment;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_MORE_BTN_STATE:
                    // The flag travels in the message Bundle under "show"; true appends a More
                    // marker and false removes a trailing one.
                    boolean show = msg.getData().getBoolean("show");
                    mFragment.mCommonListAdapter.refreshMoreBtnState(show);
                    break;
                case MSG_REFRESH_NO_CONTENT:
                    // The text is reset on each run; which view to show depends on the adapter
                    // contents and the current network state.
                    mFragment.mNoContentTextView.setText(R.string.no_content);
                    mFragment.mLoadingView.setVisibility(View.GONE);
                    // Any loaded entry hides both empty views. Otherwise a connected device shows
                    // the no-content view with its reload button, and an offline one shows the
                    // no-network view.
                    if (mFragment.mCommonListAdapter.getAllItems() != null && mFragment.mCommonListAdapter.getAllItems().size() > 0) {
                        mFragment.mNoContentView.setVisibility(View.GONE);
                        mFragment.mNoNetView.setVisibility(View.GONE);
                        break;
                    }
                    if (mFragment.isNetWorkConnect()) {
                        mFragment.mNoContentView.setVisibility(View.VISIBLE);
                        mFragment.mNoNetView.setVisibility(View.GONE);
                    } else {
                        mFragment.mNoContentView.setVisibility(View.GONE);
                        mFragment.mNoNetView.setVisibility(View.VISIBLE);
                    }
                    break;
                case MSG_ADD_LIST:
                    ArrayList<BaseEntity> list = (ArrayList<BaseEntity>) msg.obj;
                    // A null or empty page adds nothing but still runs the steps below, so the
                    // More marker is removed and mLoading is cleared.
                    if (list != null && list.size() > 0) {
                        mFragment.mCommonListAdapter.addAll(list);
                    }
                    // A full page of 20 requests a More marker; fewer than 20, or null, removes
                    // it. For example, 20 entries keep or add More, and 13 remove it. The marker
                    // change runs as a later message, after addAll has inserted the page.
                    if (list == null || list.size() < 20) {
                        refreshMoreBtnState(false);
                    } else {
                        refreshMoreBtnState(true);
                    }
                    refreshNoContentView();
                    // Cleared last, so onScroll cannot start the next page before this page has
                    // been added.
                    mFragment.mLoading = false;
                    break;
            }
        }

        public void refreshNoContentView() {
            // Removing the pending copy first merges repeated requests into one.
            removeMessages(MSG_REFRESH_NO_CONTENT);
            sendEmptyMessage(MSG_REFRESH_NO_CONTENT);
        }

        public void addList(ArrayList<BaseEntity> list, boolean loadNew) {
            // Drops an earlier page result that has not been handled yet, so only the latest list
            // is added; loadNew is stored in the message Bundle.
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

    class CommonListAdapter extends BaseAdapter implements View.OnClickListener {

        /**
         * Row types are chosen from the row's first entry: SubjectInfo gives the two-cell view and
         * More gives the load-more row.
         */
        private static final int VIEW_TYPE_SUBJECT_VIEW = 1;
        private static final int VIEW_TYPE_MORE_VIEW = 2;
        private static final int VIEW_TYPE_NULL = 3;

        private Context mContext;
        private LayoutInflater mLayoutInflater;
        private DisplayImageOptions mDisplayImageOptions;
        /**
         * Width and height in pixels applied to both row images; computed once in the constructor.
         */
        private int mWidth;
        private int mHeight;

        public CommonListAdapter(Context ctx) {
            mContext = ctx;
            mLayoutInflater = LayoutInflater.from(mContext);
            mDisplayImageOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.ic_subject_loading)
                    .showImageOnFail(R.drawable.ic_subject_loading)
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .build();
            // Inflates list_item_double_line only to read the row padding and the left cell's
            // padding and margins for the size calculation.
            View contentView = mLayoutInflater.inflate(R.layout.list_item_double_line, null);
            View itemClassify = contentView.findViewById(R.id.layout_left);
            int displayWidth = mContext.getResources().getDisplayMetrics().widthPixels;
            LinearLayout.LayoutParams sLayoutParams2 = (LinearLayout.LayoutParams) itemClassify.getLayoutParams();
            // Half the screen width inside the row padding, minus the left cell's own padding and
            // margins. For example, width 1080, row padding 0, cell padding 10 on each side and
            // margins 5 on each side give 1080/2 - 20 - 10 = 510.
            mWidth = ((displayWidth - contentView.getPaddingLeft() - contentView.getPaddingRight()) / 2 - itemClassify.getPaddingLeft() - itemClassify.getPaddingRight() - sLayoutParams2.leftMargin - sLayoutParams2.rightMargin);
            // Keeps a 512:360 aspect ratio using integer division, so a width of 510 gives
            // 510*360/512 = 358.
            mHeight = mWidth * 360 / 512;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            // position is a row index; the row's type comes from its first entry at flat index
            // 2*position, so a More marker at an even index fills its own row.
            BaseEntity sBaseEntity = getItem(position * 2);
            return (sBaseEntity instanceof SubjectInfo ? VIEW_TYPE_SUBJECT_VIEW : (sBaseEntity instanceof More ? VIEW_TYPE_MORE_VIEW : VIEW_TYPE_NULL));
        }

        /**
         * Flat list of entries in display order, optionally ending with one More marker; rows are
         * formed from consecutive pairs.
         */
        private ArrayList<BaseEntity> mList = new ArrayList<BaseEntity>();

        /**
         * getCount is zero only when the list is empty. Otherwise new entries go before a trailing
         * More marker so it stays last: with 20 subjects plus More (size 21), the page is inserted
         * at index 20 and More moves to the end.
         */
        public void addAll(ArrayList<BaseEntity> list) {
            if (getCount() == 0) {
                mList.addAll(list);
            } else {
                mList.addAll(showMore() ? mList.size() - 1 : mList.size(), list);
            }
            notifyDataSetChanged();
        }

        /**
         * True when the last flat entry is a More marker; onScroll uses it as the sign that
         * another page may exist.
         */
        public boolean showMore() {
            boolean showMore = false;
            if (getCount() > 0) {
                BaseEntity item = getItem(mList.size() - 1);
                if (item instanceof More) {
                    showMore = true;
                }
            }
            return showMore;
        }

        public void refreshMoreBtnState(boolean show) {
            // On an empty list getItem returns null because getCount is 0, so show appends a
            // marker and hide does nothing.
            BaseEntity item = getItem(mList.size() - 1);
            if (show) {
                if (item == null || !(item instanceof More)) {
                    // Appended only when the last entry is not already a marker, so at most one
                    // marker sits at the end.
                    mList.add(new More());
                    notifyDataSetChanged();
                }
            } else {
                if (item != null && item instanceof More) {
                    mList.remove(item);
                    notifyDataSetChanged();
                }
            }
        }

        public ArrayList<BaseEntity> getAllItems() {
            ArrayList<BaseEntity> tempList = new ArrayList<BaseEntity>();
            tempList.addAll(mList);
            return tempList;
        }


        @Override
        public int getCount() {
            // Rows needed for two entries per row, rounded up: 21 entries give 21/2 + 21%2 = 11
            // rows.
            return mList == null ? 0 : mList.size() / 2 + mList.size() % 2;
        }

        /**
         * Takes a flat entry index, not a row index like getView; returns null for an index at or
         * past the end, or when the list is empty.
         */
        @Override
        public BaseEntity getItem(int position) {
            return (mList == null || getCount() <= 0 || position >= mList.size() ? null : mList.get(position));
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            int viewType = getItemViewType(position);
            switch (viewType) {
                case VIEW_TYPE_SUBJECT_VIEW:
                    view = bindSubjectDoubleImageView(position, convertView);
                    break;
                case VIEW_TYPE_MORE_VIEW:
                    view = bindMoreView(convertView);
                    break;
            }
            return view;
        }

        /**
         * Binds row position to entries 2*position and 2*position+1, so row 3 shows entries 6 and
         * 7. A cell whose entry is missing or not a SubjectInfo becomes INVISIBLE rather than
         * GONE, so it keeps its space and the left cell stays half width.
         */
        private View bindSubjectDoubleImageView(int position, View contentView) {
            ViewHolder sViewHolder = null;
            if (contentView == null) {
                contentView = mLayoutInflater.inflate(R.layout.list_item_dualimage, null);
                sViewHolder = new ViewHolder();
                sViewHolder.layoutDualImage1 = contentView.findViewById(R.id.layout_left);
                sViewHolder.layoutDualImage2 = contentView.findViewById(R.id.layout_right);
                sViewHolder.ivIcon1 = (ImageView) contentView.findViewById(R.id.iv_icon_left);
                sViewHolder.ivIcon2 = (ImageView) contentView.findViewById(R.id.iv_icon_right);
                sViewHolder.tvName1 = (TextView) contentView.findViewById(R.id.tv_name_left);
                sViewHolder.tvName2 = (TextView) contentView.findViewById(R.id.tv_name_right);

                // Image sizes are set only when a row is first inflated; recycled rows keep them,
                // since mWidth and mHeight do not change after construction.
                ViewGroup.LayoutParams sLayoutParams1 = sViewHolder.ivIcon1.getLayoutParams();
                sLayoutParams1.width = mWidth;
                sLayoutParams1.height = mHeight;
                ViewGroup.LayoutParams sLayoutParams2 = sViewHolder.ivIcon2.getLayoutParams();
                sLayoutParams2.width = mWidth;
                sLayoutParams2.height = mHeight;

                contentView.setTag(sViewHolder);
            } else {
                sViewHolder = (ViewHolder) contentView.getTag();
            }

            BaseEntity mSubjectInfo1 = getItem(position * 2);
            BaseEntity mSubjectInfo2 = getItem(position * 2 + 1);
            if (mSubjectInfo1 != null && mSubjectInfo1 instanceof SubjectInfo) {
                SubjectInfo subjectInfo1 = (SubjectInfo) mSubjectInfo1;
                sViewHolder.layoutDualImage1.setVisibility(View.VISIBLE);
                // The flat index is stored as the cell's tag so onClick can find the entry; the
                // tag and listener are set on every bind because recycled rows move to other
                // positions.
                sViewHolder.layoutDualImage1.setTag(Integer.valueOf(position * 2));
                sViewHolder.layoutDualImage1.setOnClickListener(this);
                sViewHolder.tvName1.setText(subjectInfo1.title);
                // Loads the image with the shared options (placeholder while loading and on
                // failure, memory and disc cache) and passes the provinceTraffic setting through.
                ImageLoader.getInstance().displayImage(subjectInfo1.mImageUrl, sViewHolder.ivIcon1, mDisplayImageOptions, SettingInfo.getInstance().provinceTraffic);
            } else {
                sViewHolder.layoutDualImage1.setVisibility(View.INVISIBLE);
            }

            if (mSubjectInfo2 != null && mSubjectInfo2 instanceof SubjectInfo) {
                SubjectInfo subjectInfo2 = (SubjectInfo) mSubjectInfo2;
                sViewHolder.layoutDualImage2.setVisibility(View.VISIBLE);
                sViewHolder.layoutDualImage2.setTag(Integer.valueOf(position * 2 + 1));
                sViewHolder.layoutDualImage2.setOnClickListener(this);
                sViewHolder.tvName2.setText(subjectInfo2.title);
                ImageLoader.getInstance().displayImage(subjectInfo2.mImageUrl, sViewHolder.ivIcon2, mDisplayImageOptions, SettingInfo.getInstance().provinceTraffic);
            } else {
                sViewHolder.layoutDualImage2.setVisibility(View.INVISIBLE);
            }
            return contentView;
        }

        @Override
        public void onClick(View v) {
            // The tag holds the flat entry index set in bindSubjectDoubleImageView, and the entry
            // is looked up in the adapter at click time. It opens CommonListActivity with the
            // entry's title and sId, the same -5L constant used for page requests, and the entry
            // itself.
            int position = (Integer) v.getTag();
            BaseEntity mBaseEntity = mCommonListAdapter.getItem(position);
            if (mBaseEntity != null) {
                CommonListActivity.actionCommonListActivity(mActivity, mBaseEntity.title, mBaseEntity.sId, -5L, mBaseEntity);
            }

        }

        private View bindMoreView(View convertView) {
            // Inflates a new view on every call instead of reusing convertView.
            convertView = mLayoutInflater.inflate(R.layout.list_item_more, null);
            return convertView;
        }
    }

    /**
     * Runs on the executor's worker thread through run(); here the Thread base serves only as a
     * Runnable.
     */
    class LoadListTask extends Thread {
        /**
         * Set by cancel; once it is true the task neither advances mPageIndex nor posts its list.
         */
        private boolean mCancel;
        private ArrayList<BaseEntity> list;
        private boolean mLoadNew;

        public LoadListTask(boolean loadNew, ArrayList<BaseEntity> items) {
            list = items;
            mLoadNew = loadNew;
        }

        @Override
        public void run() {
            super.run();
            if (mLoadNew) {
                // Requests page 1 while the adapter is empty and the stored next page otherwise;
                // when loadNew is false, the list given to the constructor is posted as it is.
                list = loadList(mCommonListAdapter.getCount() == 0 ? 1 : mPageIndex);
            }
            if (!mCancel) {
                // Skipped after cancel, so the result of a replaced task does not reach the
                // adapter.
                mHandler.addList(list, mLoadNew);
            }
        }

        public void cancel() {
            mCancel = true;
            // Also clears mLoading, because a cancelled task does not reach the MSG_ADD_LIST
            // handler that would clear it.
            mLoading = false;
        }

        private synchronized ArrayList<BaseEntity> loadList(int pageIndex) {
            ArrayList<? extends BaseEntity> list;
            boolean showMore = true;

            // Requests 20 entries per page for the parent's sId with the -5L constant; this page
            // size matches the threshold of 20 that MyHandler uses to decide whether a More marker
            // follows.
            list = HttpController.getInstance().getAppList(-5L, pageIndex, 20, mBaseEntity.sId);
            if (!showMore) {
                mHandler.refreshMoreBtnState(false);
            }
            if (!mCancel) {
                // Advances only while the task is still live, so a cancelled fetch does not skip a
                // page.
                mPageIndex = pageIndex + 1;
            }
            // A null result reaches MyHandler, which treats it as an empty page.
            return (ArrayList<BaseEntity>) list;
        }
    }

    /**
     * Caches the two cells of a dual-image row, with their icons and titles, so recycled rows skip
     * findViewById.
     */
    class ViewHolder {
        View layoutDualImage1, layoutDualImage2;
        TextView tvName1, tvName2;
        ImageView ivIcon1, ivIcon2;
    }
}
