/*
 * Shows an expandable list of apps in one of two modes chosen by the "from" argument. One mode
 * lists apps with pending updates, split into an update section and an ignored-update section. The
 * other lists installed user apps that have no pending update. A background LoadListTask builds
 * the groups from the update database and the package manager, matches each row with its stored
 * download task, and hands the result to MyHandler. MyHandler fills AppListAdapter on the main
 * thread and expands every group. Download callbacks and update-check results also pass through
 * MyHandler, and row buttons act on each AppInfo's updateState code.
 */
package com.main.apps.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.apple.gl.knifetower.R;
import com.main.apps.App;
import com.main.apps.activity.AppDetailActivity;
import com.main.apps.database.DbContent;
import com.main.apps.dialog.CustomAlertDialogBuilder;
import com.main.apps.download.DownloadException;
import com.main.apps.download.DownloadService;
import com.main.apps.download.DownloadTaskListener;
import com.main.apps.download.DownloadTaskManager;
import com.main.apps.entity.AppInfo;
import com.main.apps.entity.BaseEntity;
import com.main.apps.entity.DownloadTask;
import com.main.apps.entity.Group;
import com.main.apps.entity.SettingInfo;
import com.main.apps.log.StatisticsUtil;
import com.main.apps.net.HttpController;
import com.main.apps.net.NetworkStatus;
import com.main.apps.notification.NotificationManager;
import com.main.apps.util.PackageUtil;
import com.main.apps.util.Util;
import com.main.apps.view.BaseListFragment;
import com.main.apps.view.ListItemButton;
import com.main.apps.view.PopupMenu;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.main.apps.util.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The fragment itself handles list group and child clicks, its own buttons and the mobile-network
 * download dialog. The two onClick overloads are told apart by parameter type.
 */
public class AppManagerFragment extends BaseListFragment implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener, View.OnClickListener, DialogInterface.OnClickListener {
    /**
     * LoadListTask builds the update sections only for FROM_UPDATEMANAGER and the installed-app
     * section for any other value. The empty-state text and the reload button react only to
     * FROM_UNINSTALLMANAGER.
     */
    private static final int FROM_UPDATEMANAGER = 0;
    private static final int FROM_UNINSTALLMANAGER = 1;

    private Button mBtnManager;
    private ExpandableListView mListView;
    private AppListAdapter mAppListAdapter;
    private View mNoContentView;
    private View mNoNetView;
    private TextView mNoContentTextView;
    private MyHandler mHandler;
    private LoadListTask mLoadListTask;
    private View mLoadingView;

    private DownloadListener mDownloadListener;
    private HttpListenerImpl mHttpListener;
    /**
     * Starts true and is cleared after the single automatic "update all" run in
     * refreshBottomButton, so later refreshes do not start downloads again.
     */
    private boolean mDoneUpdate = true;
    /**
     * Apps waiting to be queued. downloadApps and the dialog's positive button both read this
     * field rather than a parameter, so it must hold the list before either of them runs.
     */
    private ArrayList<AppInfo> mDownloadList;
    /**
     * Passed to checkSoftUpdate each time LoadListTask starts a new update check.
     */
    private boolean mShowNotification;
    /**
     * When true, all eligible apps are downloaded automatically the first time the update section
     * becomes visible.
     */
    private boolean mAllUpdate;
    private int mFrom;
    /**
     * Time in milliseconds of the last accepted child click, used by onChildClick to ignore
     * repeated taps.
     */
    private long lastClick;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The handler is created before the listeners are registered because every listener
        // callback posts through mHandler. These registrations are undone in onDestroyView.
        mHandler = new MyHandler();
        mHttpListener = new HttpListenerImpl();
        mDownloadListener = new DownloadListener();
        HttpController.getInstance().addListener(mHttpListener);
        DownloadTaskManager.getInstance().addListener(mDownloadListener);
        View sView = inflater.inflate(R.layout.layout_fragment_app_manager, container, false);
        return sView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment expects arguments to be set. If they are missing, getArguments() returns
        // null and this line throws.
        mShowNotification = getArguments().getBoolean("showNotification", false);
        mAllUpdate = getArguments().getBoolean("allUpdate", false);
        mFrom = getArguments().getInt("from", FROM_UPDATEMANAGER);
        mNoContentView = getView().findViewById(R.id.layout_no_content);
        mNoContentView.findViewById(R.id.btn_reload).setOnClickListener(this);
        mNoContentTextView = (TextView) mNoContentView.findViewById(R.id.text_no_content);
        mNoNetView = getView().findViewById(R.id.layout_no_net);
        mLoadingView = getView().findViewById(R.id.layout_loading);
        getView().findViewById(R.id.btn_set_net).setOnClickListener(this);

        mBtnManager = (Button) getView().findViewById(R.id.btn_manager);
        mBtnManager.setOnClickListener(this);
        // The label never changes. Only the visibility of the button's container is managed, in
        // refreshBottomButton.
        mBtnManager.setText(R.string.btn_update_all);

        mListView = (ExpandableListView) getView().findViewById(R.id.list_app);
        mAppListAdapter = new AppListAdapter(mActivity);
        mListView.setAdapter(mAppListAdapter);
        mListView.setOnChildClickListener(this);
        mListView.setOnGroupClickListener(this);
        mListView.setOnScrollListener(this);
        mListView.setVerticalScrollBarEnabled(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is reloaded on every resume. The download task table is then observed only
        // while the fragment is resumed, and onPause unregisters it.
        refreshView();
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
        // Mirrors the registration in onCreateView so the shared singletons stop calling into a
        // fragment whose view is gone.
        HttpController.getInstance().removeListener(mHttpListener);
        DownloadTaskManager.getInstance().removeListener(mDownloadListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling only sets a flag. The thread keeps running, but it skips posting its result
        // to the adapter.
        if (mLoadListTask != null)
            mLoadListTask.cancel();
    }

    @Override
    protected void onContentChanged() {
        super.onContentChanged();
        // Any content change notification re-evaluates the bottom button and reruns the load.
        refreshView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_manager:
                downloadAllApps();
                break;
            case R.id.btn_reload:
                // With no progress requested, loadNew is still true when the adapter is empty, so
                // reloading an empty screen also starts a new update check.
                refreshList(false);
                break;
            case R.id.btn_set_net:
                Util.startSettings(mActivity);
                break;
        }
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // Returning true consumes header taps, so the groups expanded in MSG_ADD_LIST cannot be
        // collapsed by the user.
        return true;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        boolean sResult = false;
        // Clicks within 500 ms of the last accepted one are ignored and return false. For example,
        // taps at 1000 ms and 1300 ms act only on the first.
        if (System.currentTimeMillis() - lastClick >= 500) {
            lastClick = System.currentTimeMillis();
            BaseEntity sItem = mAppListAdapter.getChild(groupPosition, childPosition);
            if (sItem != null && sItem instanceof AppInfo) {
                AppInfo sAppInfo = (AppInfo) sItem;
                // Rows with updateState -1 and ignored updates go straight to uninstall. Every
                // other row opens the detail screen with its child index.
                if (sAppInfo.updateState == -1 || sAppInfo.ignoreUpdate)
                    PackageUtil.uninstallApp(mActivity, sAppInfo.packageName);
                else
                    AppDetailActivity.actionAppDetailActivity(mActivity, childPosition, sAppInfo);
                sResult = true;
            }
        }
        return sResult;
    }

    @Override
    public void refreshView() {
        super.refreshView();
        // The button is evaluated first and then the list is reloaded. The button is checked again
        // when MSG_REFRESH_NO_CONTENT runs after the load finishes.
        refreshBottomButton();
        refreshList();
    }

    private void refreshBottomButton() {
        View parentView = (View) mBtnManager.getParent();
        String strUpload = mActivity.getString(R.string.list_section_app_update);
        // The bar is shown only when the first group is the update section. LoadListTask adds that
        // group first whenever it exists, so a list with only the ignored section, or with the
        // installed section, hides the bar.
        if (mAppListAdapter == null || mAppListAdapter.getGroupCount() <= 0 || !strUpload.equals(mAppListAdapter.getGroup(0).title)) {
            parentView.setVisibility(View.GONE);
        } else {
            // The automatic update runs only on the GONE-to-VISIBLE transition and, because of
            // mDoneUpdate, only once per fragment instance.
            if (parentView.getVisibility() == View.GONE) {
                parentView.setVisibility(View.VISIBLE);
                if (mAllUpdate && mDoneUpdate) {
                    NotificationManager.getInstance().cancelAppUpdateNotification();
                    downloadAllApps();
                    mDoneUpdate = false;
                }
            }
        }
    }

    @Override
    protected void onConnectionStateChanged(int state) {
        super.onConnectionStateChanged(state);
        // Reloads only when the network changed from disconnected to connected, using the previous
        // state that the base class keeps.
        if (isNetWorkConnect() && !mLastNetworkConnect) {
            refreshList();
        }
    }

    private void downloadApp(AppInfo appInfo) {
        // Wraps one app in a fresh mDownloadList so the shared download path and the prompt dialog
        // see only that app.
        mDownloadList = new ArrayList<AppInfo>();
        mDownloadList.add(appInfo);
        downloadApps(mDownloadList);
    }

    private void downloadAllApps() {
        ArrayList<Group> list = mAppListAdapter.getAllItems();
        if (list == null || list.size() == 0)
            return;
        mDownloadList = new ArrayList<AppInfo>();
        for (Group group : list) {
            for (BaseEntity baseEntity : group.mList) {
                if (baseEntity instanceof AppInfo) {
                    AppInfo sAppInfo = (AppInfo) baseEntity;
                    // Picks apps that are not ignored, not set to auto-update, and have
                    // updateState 0 to 3. For example, rows in states 0, 2 and 4 with no flags set
                    // yield the first two.
                    if (!sAppInfo.ignoreUpdate && sAppInfo.updateState >= 0 && sAppInfo.updateState < 4 &&
                            !sAppInfo.autoUpdate) {
                        mDownloadList.add(sAppInfo);
                    }
                }
            }
        }
        // Logs the click under a fixed statistics id before queueing.
        StatisticsUtil.addButtonClickLog(127);
        downloadApps(mDownloadList);
    }

    private void downloadApps(ArrayList<AppInfo> list) {
        // A null or empty list does nothing. Missing storage is checked before the mobile-data
        // prompt. The prompt appears only on a mobile connection with the prompt setting on, and
        // then queueing waits for the dialog's positive button.
        if (list != null && list.size() != 0) {
            if (!Util.isSDCardAvailable()) {
                showToast(R.string.sdcard_unavailable);
            } else if (NetworkStatus.getInstance().isMobileConnected() && SettingInfo.getInstance().phoneNetDownloadPrompt) {
                showDownloadPromptDialog();
            } else {
                // All apps are queued as one batch, then each one is marked as downloading (state
                // 1) so its row shows progress before the first callback arrives.
                ArrayList<DownloadTask> tasks = new ArrayList<DownloadTask>();
                for (AppInfo appInfo : mDownloadList) {
                    tasks.add(DownloadTask.convert(appInfo));
                }
                DownloadService.addDownloadTask(mActivity, 3, tasks, false);
                updateDownloadState(mDownloadList);
            }
        }
    }

    private Dialog downloadDialog;
    private View dialogCustomView;

    /**
     * The inflated view is kept in a field so the positive-button handler can read its checkbox.
     */
    private void showDownloadPromptDialog() {
        dialogCustomView = LayoutInflater.from(mActivity).inflate(R.layout.layout_phonenet_download_prompt, null);
        downloadDialog = new CustomAlertDialogBuilder(mActivity)
                .setTitle(R.string.dialog_title)
                .setView(dialogCustomView)
                .setPositiveButton(R.string.btn_goon_download,this)
                .setNegativeButton(R.string.btn_cancel_download, null)
                .create();
        downloadDialog.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button of the current prompt dialog does anything. The negative button
        // has no listener, so cancelling leaves every row's state unchanged.
        if(dialog==downloadDialog && which== DialogInterface.BUTTON_POSITIVE){
            // 检查是否选择了下载弹窗提示
            if (dialogCustomView != null) {
                CheckBox sCheckBox = (CheckBox) dialogCustomView.findViewById(R.id.cb_close_prompt);
                // A checked box turns the prompt setting off and saves it, so later mobile
                // downloads skip this dialog.
                if (sCheckBox.isChecked()) {
                    SettingInfo.getInstance().phoneNetDownloadPrompt = false;
                    SettingInfo.getInstance().save();
                }
            }

            // Same queueing as in downloadApps, using the mDownloadList that was saved before the
            // dialog was shown.
            ArrayList<DownloadTask> tasks = new ArrayList<DownloadTask>();
            for (AppInfo appInfo : mDownloadList) {
                tasks.add(DownloadTask.convert(appInfo));
            }
            DownloadService.addDownloadTask(mActivity, 3, tasks, false);
            updateDownloadState(mDownloadList);
        }
    }

    /**
     * Sets state 1 on the AppInfo objects in place. They are the adapter's own entries, reached
     * through getAllItems or a row tag, so the redraw shows the change.
     */
    private void updateDownloadState(ArrayList<AppInfo> list) {
        for (AppInfo appInfo : list) {
            appInfo.updateState = 1;
        }
        mAppListAdapter.notifyDataSetChanged();
    }

    /**
     * Both shortcuts ask for a new update check (loadNew) only while the adapter is still empty.
     */
    private void refreshList() {
        refreshList(null, mAppListAdapter.getGroupCount() <= 0, true);
    }

    private void refreshList(boolean showProgress) {
        refreshList(null, mAppListAdapter.getGroupCount() <= 0, showProgress);
    }

    private synchronized void refreshList(ArrayList<Group> list, boolean loadNew, boolean showprogress) {
        // A task in the RUNNABLE state is flagged to stop and dropped. A task in any other thread
        // state is replaced without being flagged. The method is synchronized so two callers
        // cannot interleave the swap of mLoadListTask.
        if (mLoadListTask != null && mLoadListTask.getState() == Thread.State.RUNNABLE) {
            mLoadListTask.cancel();
            mLoadListTask = null;
        }
        mHandler.sendEmptyMessage(MyHandler.MSG_DISMISS_PROGRESS);
        if (mAppListAdapter.getGroupCount() == 0 && showprogress) {
        }
        // A null list makes the task rebuild the groups from the database and the package manager.
        // A non-null list only has its download states refreshed.
        mLoadListTask = new LoadListTask(list, loadNew);
        mLoadListTask.start();
    }

    /**
     * Holds Group sections whose children are AppInfo rows. Each row is drawn from its AppInfo's
     * updateState, and its two buttons route to onManagerBtnClick and onMoreBtnClick.
     */
    class AppListAdapter extends BaseExpandableListAdapter implements View.OnClickListener {
        private ArrayList<Group> mList = new ArrayList<Group>();
        private Context mContext;
        private LayoutInflater mLayoutInflater;
        private DisplayImageOptions mAppDisplayImageOptions;

        public AppListAdapter(Context ctx) {
            mContext = ctx;
            mLayoutInflater=LayoutInflater.from(mContext);
            // Icons show the loading drawable both while loading and on failure, and are cached in
            // memory and on disk.
            mAppDisplayImageOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.ic_icon_loading)
                    .showImageOnFail(R.drawable.ic_icon_loading)
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .build();
        }

        /**
         * Replaces all content. Callers must not pass mList itself, because removeAllItems clears
         * it before the copy is made. This is why MSG_REFRESH_LIST copies the groups first.
         */
        public void addAll(ArrayList<Group> list) {
            removeAllItems();
            mList.addAll(list);
            notifyDataSetChanged();
        }
        
        /**
         * Redraws one row in place without a full rebind. The shifted child index is made relative
         * to the first visible row. For example, childPosition 2 becomes 3, and with first visible
         * position 1 the offset is 2. A negative offset or an off-screen row is skipped.
         */
        public void notifyDataSetChanged(int groupPosition, int childPosition, AppInfo item) {
        	childPosition++;
        	System.out.println("childPosition"+childPosition);
    		// 更新列表里的项
    		int visiblePos = mListView.getFirstVisiblePosition();
    		int offset = childPosition - visiblePos;
       		if (offset >= 0) {
       			View view = mListView.getChildAt(offset);
       			if (view != null) {
       				ImageView ivIcon=(ImageView) view.findViewById(R.id.iv_app_icon);
       				TextView tvName=(TextView) view.findViewById(R.id.tv_title);
       				ListItemButton btnManager=(ListItemButton) view.findViewById(R.id.btn_manager);
       				TextView tvCurrentVersion=(TextView) view.findViewById(R.id.tv_current_version);
       				TextView tvNewVersion=(TextView) view.findViewById(R.id.tv_new_version);
       				TextView tvDownloadState=(TextView) view.findViewById(R.id.tv_download_state);
       				TextView tvSize=(TextView) view.findViewById(R.id.tv_size);
       				ImageView btnMore=(ImageView) view.findViewById(R.id.btn_more);
       				TextView ivTagUpdate=(TextView) view.findViewById(R.id.iv_tag_update);
       				view.findViewById(R.id.divide);

       				// Binding here repeats bindAppView but sets the row's views directly. An
       				// ignored item additionally triggers a full notifyDataSetChanged.
       				if (item != null) {
       					if (item.icon == null) {
       						ImageLoader.getInstance().displayImage(item.imageUrl, ivIcon, mAppDisplayImageOptions, SettingInfo.getInstance().provinceTraffic);
       					} else {
       						ivIcon.setImageDrawable(item.icon);
       					}
       					tvName.setText(item.title);
       					btnManager.setTag(item);
       					btnManager.setOnClickListener(this);
       					btnMore.setTag(item);
       					btnMore.setOnClickListener(this);
       					tvSize.setText(Formatter.formatFileSize(mContext, item.size));

       					if (item.updateState >= 0) {
       						tvNewVersion.setVisibility(View.VISIBLE);
       						tvDownloadState.setVisibility(View.VISIBLE);
       						tvNewVersion.setText(mActivity.getString(R.string.text_version, item.versionName));
       						tvCurrentVersion.setText(mActivity.getString(R.string.text_curr_version, item.localVersionName));
       						if(item.ignoreUpdate){
       							ivTagUpdate.setVisibility(View.INVISIBLE);
       						}else{
       							ivTagUpdate.setVisibility(View.VISIBLE);
       						}
       						switch (item.updateState) {
       						case 1:
       							tvDownloadState.setText(R.string.download_state_downloading);
       							break;
       						case 2:
       							tvDownloadState.setText(R.string.download_state_paused);
       							break;
       						case 3:
       							tvSize.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
       							tvDownloadState.setText(R.string.download_state_downloaded);
       							break;
       						default:
       							tvDownloadState.setText(R.string.download_state_update);
       							break;
       						}
       						// Text colors are changed only for update-layout rows: black once the
       						// file is downloaded, gray otherwise.
       						if (getChildType(groupPosition, childPosition) == 1) {
                                if (item.updateState == 3) {
                                    tvSize.setTextColor(mContext.getResources().getColor(R.color.black));
                                    tvDownloadState.setTextColor(mContext.getResources().getColor(R.color.black));
                                } else {
                                    tvSize.setTextColor(mContext.getResources().getColor(com.evreria.cathaymarket.R.color.gray));
                                    tvDownloadState.setTextColor(mContext.getResources().getColor(com.evreria.cathaymarket.R.color.gray));
                                }
                            }
       					} else {
       						tvNewVersion.setVisibility(View.GONE);
       						ivTagUpdate.setVisibility(View.INVISIBLE);
       						tvDownloadState.setVisibility(View.INVISIBLE);
       						tvCurrentVersion.setText(mActivity.getString(R.string.text_version, item.localVersionName));
       					}

       					if (item.ignoreUpdate) {
       						btnManager.setText(R.string.btn_uninstall);
       						notifyDataSetChanged();
       					} else {
       						switch (item.updateState) {
       						case 0:
       							btnManager.setText(R.string.btn_update);
       							break;
       						case 1:
       							btnManager.setText(new StringBuilder().append(item.progress).append("%").toString());
       							break;
       						case 2:
       							btnManager.setText(R.string.btn_goon);
       							break;
       						case 3:
       							btnManager.setText(R.string.btn_install);
       							break;
       						case 4:
       							btnManager.setText(R.string.btn_start);
       							break;
       						default:
       							btnManager.setText(R.string.btn_uninstall);
       							break;
       						}
       					}
       					view.invalidate();
       				}
       					
       			}
       		}
        	
        }

        /**
         * In every group, the first AppInfo whose package matches task.pkg copies the task's sizes
         * and recomputed progress. Task states 1 to 3 map to downloading (1), 4 to paused (2) and
         * 5 to downloaded (3); any other task state leaves updateState unchanged. The break leaves
         * only the inner loop, so a match in another group is updated as well.
         */
        public void refrefhProgress(DownloadTask task) {
            for (Group group : mList) {
                if (group.mList != null) {
                    for (BaseEntity item : group.mList) {
                        if (item instanceof AppInfo) {
                            AppInfo sAppInfo = (AppInfo) item;
                            if (sAppInfo.packageName.equals(task.pkg)) {
                                sAppInfo.currDownloadSize = task.currDownloadSize;
                                sAppInfo.size = task.taskSize;
                                sAppInfo.progress = Util.computeProgress(sAppInfo.currDownloadSize, sAppInfo.size);
                                switch (task.state) {
                                case 1:
                                case 2:
                                case 3:
                                    sAppInfo.updateState = 1;
                                    break;
                                case 4:
                                    sAppInfo.updateState = 2;
                                    break;
                                case 5:
                                    sAppInfo.updateState = 3;
                                    break;
                                }
                                notifyDataSetChanged();//刷新
                                break;
                                
                            }
                        }
                    }
                }

            }
            notifyDataSetChanged();
        }

        /**
         * Clears the groups and redraws. It is used by addAll before the new groups are copied in.
         */
        private void removeAllItems() {
            if (mList != null) {
                mList.clear();
                notifyDataSetChanged();
            }
        }

        /**
         * Returns a new list holding the same Group objects. Callers can iterate it while the
         * adapter's content is replaced, but changes to the AppInfo entries are visible to the
         * adapter.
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

        @Override
        public int getChildrenCount(int groupPosition) {
            Group sGroup = getGroup(groupPosition);
            // A group whose mList is null counts as having no children. A position outside mList
            // makes getGroup throw.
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

        /**
         * Group and child ids are just positions, and hasStableIds is false, so nothing relies on
         * ids surviving a reload.
         */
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
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.list_item_group, null);
            }
            Group sGroup = getGroup(groupPosition);
            TextView tvTitle = (TextView) convertView.findViewById(R.id.tv_group);
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(sGroup.title);
            return convertView;
        }

        @Override
        public int getChildTypeCount() {
            // getChildType returns only 1 or 2. View types must be below this count, so 3 is
            // enough to cover type 2.
            return 3;
        }

        @Override
        public int getChildType(int groupPosition, int childPosition) {
            BaseEntity sBaseEntity = getGroup(groupPosition);
            // Only the group whose title equals the uninstall-section string uses type 2 (the
            // local layout). Update and ignored sections, and a null group, use type 1. The check
            // compares title text.
            return (sBaseEntity == null || !getString(R.string.list_section_app_uninstall).equals(sBaseEntity.title)) ? 1 : 2;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ViewHolder sViewHolder;
            int viewType = getChildType(groupPosition, childPosition);
            if (convertView == null) {
                // The layout depends on the row type. A recycled convertView is assumed to match
                // that type, which the list ensures by grouping views by getChildType.
                if (viewType == 2) {
                    convertView = mLayoutInflater.inflate(R.layout.list_item_app_manager_local, null);
                } else {
                    convertView = mLayoutInflater.inflate(R.layout.list_item_app_manager_update, null);
                }
                sViewHolder = new ViewHolder();
                sViewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_app_icon);
                sViewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_title);
                sViewHolder.btnManager = (ListItemButton) convertView.findViewById(R.id.btn_manager);
                sViewHolder.tvCurrentVersion = (TextView) convertView.findViewById(R.id.tv_current_version);
                sViewHolder.tvNewVersion = (TextView) convertView.findViewById(R.id.tv_new_version);
                sViewHolder.tvDownloadState = (TextView) convertView.findViewById(R.id.tv_download_state);
                sViewHolder.tvSize = (TextView) convertView.findViewById(R.id.tv_size);
                sViewHolder.btnMore = (ImageView) convertView.findViewById(R.id.btn_more);
                sViewHolder.ivTagUpdateBack = (ImageView) convertView.findViewById(R.id.iv_tag_back_update);
                sViewHolder.ivTagUpdate = (TextView) convertView.findViewById(R.id.iv_tag_update);
                sViewHolder.divide = convertView.findViewById(R.id.divide);
                convertView.setTag(sViewHolder);
            } else {
                sViewHolder = (ViewHolder) convertView.getTag();
            }
            // The divider is hidden under the last child of each group. For example, with three
            // children, rows 0 and 1 show it and row 2 does not.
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
         * A child that is not an AppInfo leaves the recycled view as it was.
         */
        private void bindAppView(int groupPosition, int childPosition, int viewType, ViewHolder viewHolder) {
            BaseEntity sBaseEntity = getChild(groupPosition, childPosition);
            AppInfo item = null;
            if (sBaseEntity != null && sBaseEntity instanceof AppInfo) {
                item = (AppInfo) sBaseEntity;
            }

            if (item != null) {
                // Installed-app rows carry an icon drawable from the package manager. Update rows
                // load imageUrl through the image loader, passing the traffic setting along.
                if (item.icon == null) {
                    ImageLoader.getInstance().displayImage(item.imageUrl, viewHolder.ivIcon, mAppDisplayImageOptions, SettingInfo.getInstance().provinceTraffic);
                } else {
                    viewHolder.ivIcon.setImageDrawable(item.icon);
                }
                viewHolder.tvName.setText(item.title);
                viewHolder.btnManager.setTag(item);
                viewHolder.btnManager.setOnClickListener(this);
                viewHolder.btnMore.setTag(item);
                viewHolder.btnMore.setOnClickListener(this);
                viewHolder.tvSize.setText(Formatter.formatFileSize(mContext, item.size));

                // updateState 0 or above marks an update row, which shows the new and current
                // versions, a status text and the update tag unless the update is ignored. A
                // negative state marks a plain installed app that shows only its local version.
                if (item.updateState >= 0) {
                    viewHolder.tvNewVersion.setVisibility(View.VISIBLE);
                    viewHolder.tvDownloadState.setVisibility(View.VISIBLE);
                    viewHolder.tvNewVersion.setText(mActivity.getString(R.string.text_version, item.versionName));
                    viewHolder.tvCurrentVersion.setText(mActivity.getString(R.string.text_curr_version, item.localVersionName));
                    if(item.ignoreUpdate){
                        viewHolder.ivTagUpdateBack.setVisibility(View.INVISIBLE);
                        viewHolder.ivTagUpdate.setVisibility(View.INVISIBLE);
                    }else{
                        viewHolder.ivTagUpdateBack.setVisibility(View.VISIBLE);
                        viewHolder.ivTagUpdate.setVisibility(View.VISIBLE);
                    }
                    switch (item.updateState) {
                    case 1:
                        viewHolder.tvDownloadState.setText(R.string.download_state_downloading);
                        break;
                    case 2:
                        viewHolder.tvDownloadState.setText(R.string.download_state_paused);
                        break;
                    case 3:
                        viewHolder.tvSize.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                        viewHolder.tvDownloadState.setText(R.string.download_state_downloaded);
                        break;
                    default:
                        viewHolder.tvDownloadState.setText(R.string.download_state_update);
                        break;
                    }
                    // Text colors are changed only for update-layout rows: black when downloaded,
                    // gray otherwise.
                    if (getChildType(groupPosition, childPosition) == 1) {
                        if (item.updateState == 3) {
                            viewHolder.tvSize.setTextColor(mContext.getResources().getColor(R.color.black));
                            viewHolder.tvDownloadState.setTextColor(mContext.getResources().getColor(R.color.black));
                        } else {
                            viewHolder.tvSize.setTextColor(mContext.getResources().getColor(com.evreria.cathaymarket.R.color.gray));
                            viewHolder.tvDownloadState.setTextColor(mContext.getResources().getColor(com.evreria.cathaymarket.R.color.gray));
                        }
                    }
                } else {
                    viewHolder.tvNewVersion.setVisibility(View.GONE);
                    viewHolder.ivTagUpdateBack.setVisibility(View.INVISIBLE);
                    viewHolder.ivTagUpdate.setVisibility(View.INVISIBLE);
                    viewHolder.tvDownloadState.setVisibility(View.INVISIBLE);
                    viewHolder.tvCurrentVersion.setText(mActivity.getString(R.string.text_version, item.localVersionName));
                }

                // Ignored updates always offer uninstall. Otherwise the label follows the state: 0
                // update, 1 percent progress (progress 42 shows "42%"), 2 continue, 3 install, 4
                // start, and any other state uninstall.
                if (item.ignoreUpdate) {
                    viewHolder.btnManager.setText(R.string.btn_uninstall);
                } else {
                    switch (item.updateState) {
                    case 0:
                        viewHolder.btnManager.setText(R.string.btn_update);
                        break;
                    case 1:
                        viewHolder.btnManager.setText(new StringBuilder().append(item.progress).append("%").toString());
                        break;
                    case 2:
                        viewHolder.btnManager.setText(R.string.btn_goon);
                        break;
                    case 3:
                        viewHolder.btnManager.setText(R.string.btn_install);
                        break;
                    case 4:
                        viewHolder.btnManager.setText(R.string.btn_start);
                        break;
                    default:
                        viewHolder.btnManager.setText(R.string.btn_uninstall);
                        break;
                    }
                }
            }
        }

        @Override
        public void onClick(View v) {
            // Both buttons carry their AppInfo as the view tag, set during binding.
            AppInfo sAppInfo = (AppInfo) v.getTag();
            switch (v.getId()) {
            case R.id.btn_more:
                onMoreBtnClick(v,sAppInfo);
                break;
            case R.id.btn_manager:
                onManagerBtnClick(sAppInfo);

                break;
            }
        }

        /**
         * Ignored apps are uninstalled whatever their state. Otherwise 0 downloads this one app,
         * and 1 pauses or 2 resumes. For pause and resume, updateState is flipped first so the
         * final redraw shows the new label without waiting for a callback. 3 installs the
         * downloaded file, and 4 or any other state uninstalls.
         */
        private synchronized void onManagerBtnClick(AppInfo appInfo) {
            if(appInfo.ignoreUpdate){
                PackageUtil.uninstallApp(mContext,appInfo.packageName);
            }else{
            switch (appInfo.updateState) {
            case 0:
                downloadApp(appInfo);
                break;
            case 1:
                appInfo.updateState = 2;
                DownloadService.pauseDownloadTask(mContext, 3, DownloadTask.convert(appInfo));
                break;
            case 2:
                appInfo.updateState = 1;
                DownloadService.goOnDownloadTask(mContext, 3, DownloadTask.convert(appInfo));
                break;
            case 3:
                PackageUtil.installApkNormal(appInfo, 3);
                break;
            case 4:
                PackageUtil.uninstallApp(mContext, appInfo.packageName);
                break;
            default:
                PackageUtil.uninstallApp(mContext, appInfo.packageName);
                break;
            }
            }
            notifyDataSetChanged();
        }

        private synchronized void onMoreBtnClick(View view, final AppInfo appInfo) {
            MenuBuilder sMenu = new MenuBuilder(mContext);
            new MenuInflater(mContext).inflate(R.menu.menu_app_manager, sMenu);
            // Rows with a negative updateState lose uninstall and both ignore items. Ignored rows
            // keep only cancel-ignore among those three. Other update rows lose cancel-ignore, and
            // also lose uninstall when the package is not a user app.
            if (appInfo.updateState < 0) {
                sMenu.removeItem(R.id.menu_uninstall);
                sMenu.removeItem(R.id.menu_ignore_update);
                sMenu.removeItem(R.id.menu_cancel_ignore_update);
            } else {
                if (appInfo.ignoreUpdate) {
                    sMenu.removeItem(R.id.menu_uninstall);
                    sMenu.removeItem(R.id.menu_ignore_update);
                } else {
                    sMenu.removeItem(R.id.menu_cancel_ignore_update);
                    if (!PackageUtil.isUserApp(mContext, appInfo.packageName)) {
                        sMenu.removeItem(R.id.menu_uninstall);
                    }
                }
            }
            PopupMenu sPopupMenu = new PopupMenu(mContext);
            sPopupMenu.setMenuItems(sMenu);
            sPopupMenu.setCallBack(new PopupMenu.PopupMenuCallBack() {
                @Override
                public boolean onMenuItemSelected(MenuItem item) {
                    switch (item.getItemId()) {
                    case R.id.menu_open:
                        PackageUtil.startApp(3, 111, appInfo.packageName, -1L);
                        break;
                    case R.id.menu_uninstall:
                        PackageUtil.uninstallApp(mContext, appInfo.packageName);
                        break;
                    case R.id.menu_ignore_update:
                        // Changing the ignore flag writes to the database and reruns the load, so
                        // the app moves between the update and ignored sections.
                        DbContent.UpdateAppInfo.changeIgnoreState(appInfo.packageName, true);
                        StatisticsUtil.addIgnoreUpdateLog(appInfo);
                        refreshList();
                        break;
                    case R.id.menu_cancel_ignore_update:
                        DbContent.UpdateAppInfo.changeIgnoreState(appInfo.packageName, false);
                        refreshList();
                        break;
                    }
                    return true;
                }
            });
            sPopupMenu.show(view);
        }
    }

    /**
     * Created in onCreateView on the main thread, so it handles messages there. The loader thread
     * and the download callbacks reach views only through these messages.
     */
    @SuppressLint("HandlerLeak")
    class MyHandler extends Handler {
        public static final int MSG_REFRESH_DOWNLOAD_PROGRESS = 1;
        public static final int MSG_REFRESH_LIST = 2;
        public static final int MSG_REFRESH_NO_CONTENT = 3;
        public static final int MSG_ADD_LIST = 4;
        public static final int MSG_SHOW_PROGRESS = 5;
        public static final int MSG_DISMISS_PROGRESS = 6;
        public static final int MSG_RELOAD_LIST = 7;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_REFRESH_DOWNLOAD_PROGRESS:
                // The progress message carries the task as a parcelable in its data bundle.
                DownloadTask task = (DownloadTask) msg.getData().getParcelable("task");
                mAppListAdapter.refrefhProgress(task);
                break;
            case MSG_REFRESH_LIST:
                // The groups are copied because addAll clears mList first. The copy goes through
                // LoadListTask only to resync download states, without a new update check.
                ArrayList<Group>appInfos=new ArrayList<Group>();
                appInfos.addAll(mAppListAdapter.mList);
                refreshList(appInfos, false, true);
                break;
            case MSG_REFRESH_NO_CONTENT:
                // When there is content, both placeholders are hidden. An empty list with network
                // shows the no-content view, with reload hidden in uninstall mode. An empty list
                // without network shows the no-network view. Each path re-evaluates the bottom
                // button.
                mNoContentTextView.setText(mFrom == FROM_UNINSTALLMANAGER ? R.string.text_no_apps : R.string.text_discover);
                if (mAppListAdapter.getGroupCount() > 0) {
                    mNoContentView.setVisibility(View.GONE);
                    mNoNetView.setVisibility(View.GONE);
                    refreshBottomButton();
                } else if (isNetWorkConnect()) {
                    mNoContentView.setVisibility(View.VISIBLE);
                    mNoContentView.findViewById(R.id.btn_reload).setVisibility(mFrom == FROM_UNINSTALLMANAGER ? View.GONE : View.VISIBLE);
                    mNoNetView.setVisibility(View.GONE);
                    refreshBottomButton();
                } else {
                    mNoContentView.setVisibility(View.GONE);
                    mNoNetView.setVisibility(View.VISIBLE);
                    refreshBottomButton();
                }
                break;
            case MSG_ADD_LIST:
                // A null list leaves the adapter unchanged but still refreshes the placeholders.
                // All groups are then expanded.
                ArrayList<Group> list = (ArrayList<Group>) msg.obj;
                if (list != null) {
                    mAppListAdapter.addAll(list);
                }
                refreshNoContentView();
                for (int i = 0; i < mAppListAdapter.getGroupCount(); i++) {
                    mListView.expandGroup(i);
                }
                break;
            case MSG_SHOW_PROGRESS:
                mLoadingView.setVisibility(View.VISIBLE);
                break;
            case MSG_DISMISS_PROGRESS:
                mLoadingView.setVisibility(View.GONE);
                break;
            case MSG_RELOAD_LIST:
                // The flag becomes loadNew, so true would start another update check after the
                // load.
                boolean reload = msg.getData().getBoolean("reload");
                refreshList(null, reload, true);
                break;
            }
        }

        /**
         * Stores the downloaded size on the task, then drops any queued progress message, for any
         * task, so only the newest one is delivered.
         */
        public void refreshDownloadProgress(DownloadTask task, long currDownloadSize, long totalSize) {
            task.currDownloadSize = currDownloadSize;
            removeMessages(MSG_REFRESH_DOWNLOAD_PROGRESS);
            Message sMessage = obtainMessage(MSG_REFRESH_DOWNLOAD_PROGRESS);
            sMessage.getData().putParcelable("task", task);
            sendMessage(sMessage);
        }

        /**
         * Pending reload requests collapse into this one, so a burst of callbacks causes a single
         * load.
         */
        public void reloadList(boolean reload) {
            Message sMessage = obtainMessage(MSG_RELOAD_LIST);
            sMessage.getData().putBoolean("reload", reload);
            removeMessages(MSG_RELOAD_LIST);
            sendMessage(sMessage);
        }

        /**
         * A burst of finished batches collapses into one resync of the current list.
         */
        public void refreshDownloadList() {
            removeMessages(MSG_REFRESH_LIST);
            sendEmptyMessage(MSG_REFRESH_LIST);
        }

        public void refreshNoContentView() {
            removeMessages(MSG_REFRESH_NO_CONTENT);
            sendEmptyMessage(MSG_REFRESH_NO_CONTENT);
        }

        /**
         * If several loads finish before the main thread runs, only the newest list is delivered.
         */
        public void addList(ArrayList<Group> list) {
            removeMessages(MSG_ADD_LIST);
            Message sMessage = obtainMessage(MSG_ADD_LIST);
            sMessage.obj = list;
            sendMessage(sMessage);
        }
    }

    /**
     * Turns download callbacks into task states that the adapter maps: 3 while connecting or
     * transferring, 5 after a clean end, 4 after an error. The fields keep the last sizes so
     * endConnecting can report them.
     */
    class DownloadListener implements DownloadTaskListener {
        long progressSize;
        long totalSize;

        @Override
        public void startConnecting(DownloadTask task, int totalTask, int progressTask) {
            // Connecting resets progress to zero and takes the expected size from the task itself.
            progressSize = 0;
            totalSize = task.taskSize;
            task.state = 3;
            mHandler.refreshDownloadProgress(task, progressSize, totalSize);
        }

        @Override
        public void downloadStarted(DownloadTask task, int totalTask, int progressTask, long totalSize) {
            progressSize = 0;
            this.totalSize = totalSize;
            task.state = 3;
            mHandler.refreshDownloadProgress(task, progressSize, this.totalSize);
        }

        @Override
        public void downloadProgress(DownloadTask task, int totalTask, int progressTask, long progressSize, long totalSize) {
            this.progressSize = progressSize;
            this.totalSize = totalSize;
            task.state = 3;
            mHandler.refreshDownloadProgress(task, this.progressSize, this.totalSize);
        }

        @Override
        public void downloadEnded(DownloadTask task, int totalTask, int progressTask) {
        }

        @Override
        public void endConnecting(DownloadTask task, int totalTask, int progressTask, DownloadException result) {
            // A null result means success, so the row becomes downloaded (3). Any exception maps
            // to paused (2) through task state 4.
            if (result == null) {
                task.state = 5;
            } else {
                task.state = 4;
            }
            mHandler.refreshDownloadProgress(task, progressSize, totalSize);
        }

        @Override
        public void downloadTaskDone(int totalTask, int progressTask, boolean success) {
            // When a batch ends, the shown list reruns its state sync.
            mHandler.refreshDownloadList();
        }

        @Override
        public void refreshUI() {
        }
    }

    class HttpListenerImpl extends HttpController.HttpListener {
        @Override
        public void checkSoftUpdateCallBack(ArrayList<AppInfo> list, int progress) {
            // Reloads only when the check has finished (progress 100) and found at least one
            // update. reloadList(false) rebuilds from the database without starting another check,
            // so this callback cannot loop.
            if (progress == 100 && list != null && list.size() > 0) {
                mHandler.reloadList(false);
            }
        }
    }

    /**
     * Runs list building off the main thread. The cancel flag is checked between entries, and a
     * cancelled task never posts its list.
     */
    class LoadListTask extends Thread {
        private ArrayList<Group> mList;
        private boolean mCancel;
        private boolean mLoadNew;

        public LoadListTask(ArrayList<Group> list, boolean loadNew) {
            mList = list;
            mLoadNew = loadNew;
        }

        @Override
        public void run() {
            super.run();
            if (mList == null) {
                HashMap<String, AppInfo> appList = getUpdateAppList();
                Iterator<String> keys = appList.keySet().iterator();
                Context sContext = App.getInstance().getApplicationContext();
                PackageManager sPackageManager = sContext.getPackageManager();
                // The installed package list is fetched in both modes but read only by the
                // installed-app branch.
                List<PackageInfo> packageInfos = sPackageManager.getInstalledPackages(0);
                mList = new ArrayList<Group>();
                ArrayList<AppInfo> updateList = new ArrayList<AppInfo>();
                ArrayList<AppInfo> ignoreUpdateList = new ArrayList<AppInfo>();
                ArrayList<AppInfo> installedList = new ArrayList<AppInfo>();
                if (mFrom == FROM_UPDATEMANAGER) {
                    while (keys.hasNext()) {
                        AppInfo sAppInfo = appList.get(keys.next());
                        if (mCancel) {
                            break;
                        }
                        // This app itself is excluded. Only entries whose package is installed
                        // become rows, marked state 0 with the installed version name.
                        if (!App.getInstance().getPackageName().equals(sAppInfo.packageName)) {
                            PackageInfo sPackageInfo = PackageUtil.getInstalledApkInfo(sAppInfo.packageName);
                            if (sPackageInfo != null) {
                                sAppInfo.updateState = 0;
                                sAppInfo.localVersionName = sPackageInfo.versionName;
                                sAppInfo.from = -1L;
                                if (sAppInfo.ignoreUpdate) {
                                    ignoreUpdateList.add(sAppInfo);
                                } else {
                                    updateList.add(sAppInfo);
                                }
                            }
                        }
                    }
                    // The update group is added before the ignored group, which is the order
                    // refreshBottomButton relies on. Empty sections are omitted.
                    if (updateList.size() > 0) {
                        Group updateGroup = new Group();
                        updateGroup.title = mActivity.getString(R.string.list_section_app_update);
                        updateGroup.mList = updateList;
                        mList.add(updateGroup);
                    }
                    if (ignoreUpdateList.size() > 0) {
                        Group ignoreUpdateGroup = new Group();
                        ignoreUpdateGroup.title = mActivity.getString(R.string.list_section_app_ignore_update);
                        ignoreUpdateGroup.mList = ignoreUpdateList;
                        mList.add(ignoreUpdateGroup);
                    }
                } else {
                    // Lists user apps, other than this one, that have no entry in the update list.
                    // Size is the length of the installed APK file. An exception for one package
                    // is printed and that package is skipped.
                    for (PackageInfo packageInfo : packageInfos) {
                        try {
                            if (!mCancel) {
                                if (!App.getInstance().getPackageName().equals(packageInfo.packageName) &&
                                        PackageUtil.isUserApp(sContext, packageInfo.packageName)) {
                                    boolean needUpdate = appList.containsKey(packageInfo.packageName);
                                    if (!needUpdate) {
                                        AppInfo sAppInfo = new AppInfo();
                                        sAppInfo.packageName = packageInfo.packageName;
                                        sAppInfo.icon = sPackageManager.getApplicationIcon(sAppInfo.packageName);
                                        sAppInfo.title = sPackageManager.getApplicationLabel(packageInfo.applicationInfo).toString();
                                        sAppInfo.localVersionName = packageInfo.versionName;
                                        File sFile = new File(packageInfo.applicationInfo.sourceDir);
                                        sAppInfo.size = sFile.length();
                                        installedList.add(sAppInfo);
                                    }
                                }
                            } else {
                                break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (installedList.size() > 0) {
                        Group installedGroup = new Group();
                        installedGroup.title = mActivity.getString(R.string.list_section_app_uninstall);
                        installedGroup.mList = installedList;
                        mList.add(installedGroup);
                    }
                }
            }
            // Built lists and passed-in lists both go through formatDownloadState. On cancel the
            // result is dropped, but the loading view is still hidden and an update check still
            // starts if mLoadNew is set.
            if (mList != null) {
                formatDownloadState(mList);
                if (!mCancel) {
                    mHandler.addList(mList);
                }
            }
            mHandler.sendEmptyMessage(MyHandler.MSG_DISMISS_PROGRESS);
            if (mLoadNew) {
                // The update-check result comes back through HttpListenerImpl, which asks for a
                // reload.
                HttpController.getInstance().checkSoftUpdate(null, mShowNotification, true, false);
            }
        }

        public void cancel() {
            mCancel = true;
        }

        /**
         * Keyed by package name, so a later duplicate entry replaces an earlier one.
         */
        private HashMap<String, AppInfo> getUpdateAppList() {
            ArrayList<DbContent.UpdateAppInfo> appList = DbContent.UpdateAppInfo.getUpdateAppList(true);
            HashMap<String, AppInfo> updateAppList = new HashMap<String, AppInfo>();
            for (DbContent.UpdateAppInfo updateAppInfo : appList) {
                AppInfo sAppInfo = new AppInfo();
                sAppInfo.convert(updateAppInfo);
                updateAppList.put(sAppInfo.packageName, sAppInfo);
            }
            return updateAppList;
        }

        /**
         * Matches stored market download tasks to rows with updateState 0 or above. A finished
         * task (state 5) counts only if its file parses as an archive of the same package.
         * Otherwise the file and the task record are deleted and the row keeps its state; for
         * example, a file of another package leaves the row at 0.
         */
        private ArrayList<Group> formatDownloadState(ArrayList<Group> list) {
            Context sContext = App.getInstance().getApplicationContext();
            HashMap<String, DownloadTask> downloadTasks = DownloadTask.getDownloadTasks(DownloadTask.TYPE_MARKET);
            for (Group item : list) {
                if (mCancel) {
                    break;
                }
                for (BaseEntity baseEntity : item.mList) {
                    if (mCancel) {
                        break;
                    }
                    if (baseEntity instanceof AppInfo) {
                        AppInfo sAppInfo = (AppInfo) baseEntity;
                        sAppInfo.from = -1L;
                        if (sAppInfo.updateState >= 0 && downloadTasks.containsKey(sAppInfo.packageName)) {
                            DownloadTask sDownloadTask = downloadTasks.get(sAppInfo.packageName);
                            switch (sDownloadTask.state) {
                            case 1:
                            case 2:
                            case 3:
                                sAppInfo.updateState = 1;
                                sAppInfo.progress = Util.getDownloadProgress(sDownloadTask);
                                break;
                            case 4:
                                sAppInfo.updateState = 2;
                                sAppInfo.progress = Util.getDownloadProgress(sDownloadTask);
                                break;
                            case 5:
                                String filePath = Util.getDownloadedFilePath(3, sAppInfo);
                                PackageUtil.AppSnippet sAppSnippet = PackageUtil.getAppSnippet(sContext, Uri.parse(filePath));
                                PackageInfo sArchiveInfo = sAppSnippet != null ? sContext.getPackageManager().getPackageArchiveInfo(filePath, 0) : null;
                                if (sArchiveInfo != null && sAppInfo.packageName.equals(sArchiveInfo.packageName)) {
                                    sAppInfo.updateState = 3;
                                } else {
                                    Util.deleteFile(filePath);
                                    DownloadTask.deleteDownloadTask(sContext, sDownloadTask);
                                }
                                break;
                            }
                        }
                    }
                }
            }
            return list;
        }
    }

    /**
     * Caches the row's views in the convertView tag so rebinding skips findViewById.
     */
    class ViewHolder {
        ImageView ivIcon;
        TextView tvName;
        ListItemButton btnManager;
        TextView tvCurrentVersion;
        TextView tvNewVersion;
        TextView tvDownloadState;
        TextView tvSize;
        ImageView btnMore;
        ImageView ivTagUpdateBack;
        TextView ivTagUpdate;
        View divide;
    }
}
