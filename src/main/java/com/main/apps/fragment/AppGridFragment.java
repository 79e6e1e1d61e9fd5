/*
 * Shows one folder of apps as a draggable grid, chosen by the integer "type" argument, mixing apps
 * the user added by hand with recommended apps offered for download. LoadAppListTask builds the
 * list off the main thread from the local database, after an optional server fetch, merges in
 * stored download state and hands the result to AppListAdapter through onProgressUpdate. Download
 * events from DownloadTaskManager reach DownloadListener, which forwards them through MyHandler so
 * the adapter redraws single rows on the main thread. A long press turns on edit mode (the
 * editable field): rows animate, show a delete badge and can be dragged to reorder, and back turns
 * it off.
 */
package com.main.apps.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.apple.gl.knifetower.R;
import com.main.apps.App;
import com.main.apps.activity.SelectAppList;
import com.main.apps.database.DbContent;
import com.main.apps.dialog.CustomAlertDialogBuilder;
import com.main.apps.download.DownloadException;
import com.main.apps.download.DownloadService;
import com.main.apps.download.DownloadTaskListener;
import com.main.apps.download.DownloadTaskManager;
import com.main.apps.entity.AppInfo;
import com.main.apps.entity.DownloadTask;
import com.main.apps.entity.SettingInfo;
import com.main.apps.log.StatisticsUtil;
import com.main.apps.net.HttpController;
import com.main.apps.util.PackageUtil;
import com.main.apps.util.SortAppsUtil;
import com.main.apps.util.Util;
import com.main.apps.view.AntiAliasImageView;
import com.main.apps.view.DragedGridView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.main.apps.util.ImageLoader;
import com.umeng.newxp.controller.ExchangeDataService;
import com.umeng.newxp.view.ExchangeViewManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as its own listener for grid clicks, long clicks, drags, the outer layout click and the
 * download prompt's positive button, so the many callbacks below share the fields declared here.
 */
public class AppGridFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener,
        AdapterView.OnItemLongClickListener, DialogInterface.OnClickListener, DragedGridView.DragedCallBack {
    /**
     * Time in milliseconds of the last accepted grid click, used to drop clicks that come less
     * than 500 ms apart.
     */
    private long lastClick;
    private DragedGridView mAppList;
    private int mAppType;
    private AppListAdapter mAppListAdapter;
    private LoadAppListTask mLoadAppListTask;
    private MyHandler mHandler;
    private DownloadListener mDownloadListener;
    /**
     * The app whose download prompt is showing; set by showDownloadPromptDialog and read when the
     * positive button is pressed.
     */
    private AppInfo mCurrDownloadApp;
    /**
     * Edit mode flag read by both row renderers and by the click, long click and back key
     * handlers.
     */
    private boolean editable = false;
    /**
     * False until the first onResume, so the load already started in onActivityCreated is not
     * repeated right away.
     */
    private boolean resume;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created here, on the main thread, so the Handler binds to the main looper and its
        // messages reach the adapter on the UI thread even when download callbacks come from other
        // threads.
        mHandler = new MyHandler();
        mDownloadListener = new DownloadListener();
        // Registered before the view exists and removed in onDestroyView; the two calls must stay
        // paired or the manager keeps this fragment alive.
        DownloadTaskManager.getInstance().addListener(mDownloadListener);
        View sView = inflater.inflate(R.layout.grid_app_fragment, container, false);
        return sView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without arguments mAppType stays 0, which falls into the default title and sort branches
        // below.
        Bundle args = getArguments();
        if (args != null) {
            mAppType = args.getInt("type");
        }

        getView().findViewById(R.id.layout_main).setOnClickListener(this);

        TextView tvTitle = (TextView) getView().findViewById(R.id.tv_title);
        // Known type values each pick their own title; any other value, 0 included, shows the same
        // title as 72.
        switch (mAppType) {
            case 72:
                tvTitle.setText(R.string.title_movie);
                break;
            case 73:
                tvTitle.setText(R.string.title_play);
                break;
            case 74:
                tvTitle.setText(R.string.title_tools);
                break;
            case 75:
                tvTitle.setText(R.string.title_common);
                break;
            case 96:
                tvTitle.setText(R.string.title_commonlist);
                break;
            case 97:
                tvTitle.setText(R.string.title_gamelist);
                break;
            default:
                tvTitle.setText(R.string.title_movie);
                break;
        }

        mAppList = (DragedGridView) getView().findViewById(R.id.gridview);

        mAppList.setOnItemClickListener(this);
        mAppList.setOnItemLongClickListener(this);
        mAppList.setOnDragedListener(this);

        mAppListAdapter = new AppListAdapter(mActivity);
        mAppList.setAdapter(mAppListAdapter);

        // First load with refresh true, which shows the progress dialog and asks the server for
        // the folder's list before reading the database.
        loadAppList(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each later resume reloads with a server fetch, picking up installs or removals done
        // outside this screen.
        if (resume) {
            loadAppList(true);
        }
        resume = true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mLoadAppListTask.cancel();
        DownloadTaskManager.getInstance().removeListener(mDownloadListener);
    }

    @Override
    protected void onConnectionStateChanged(int state) {
        super.onConnectionStateChanged(state);

        // Reloads only on a change from not connected (mLastNetworkConnect false) to connected,
        // not on every state event.
        if (isNetWorkConnect() && !mLastNetworkConnect) {
            loadAppList(true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // Back in edit mode only leaves edit mode and consumes the key; otherwise the base class
        // decides.
        if (keyCode == KeyEvent.KEYCODE_BACK && editable) {
            editable = false;
            mAppListAdapter.notifyDataSetChanged();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_main:
                // Tapping the outer layout, outside the grid, closes the hosting activity.
                mActivity.finish();
                break;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        boolean consumed = true;
        // The first long press switches on edit mode and redraws every row with delete badges and
        // animation.
        if (!editable) {
            editable = true;
            mAppListAdapter.notifyDataSetChanged();
        }
        // Returns false, not consumed, for any non-null item, so the grid can go on handling the
        // press; true only when the adapter has no item there.
        consumed = mAppListAdapter.getItem(position) != null ? false : true;
        return consumed;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // Debounce: a second tap within 500 ms is ignored. Note lastClick is also updated in
            // edit mode, where the tap then does nothing.
            if (System.currentTimeMillis() - lastClick < 500) {
                return;
            }

            lastClick = System.currentTimeMillis();

            if (editable) {
                return;
            }

            AppInfo sAppInfo = mAppListAdapter.getItem(position);
            // Stored so the download dialog can pass the grid position to DownloadService later.
            sAppInfo.position = position;
            // imgType 3 is the trailing add entry built in LoadAppListTask; it opens the picker,
            // whose result returns through onActivityResult.
            if (sAppInfo.imgType == 3) {
                SelectAppList.actionSelectAppList(this, mAppType);
            } else if (sAppInfo.imgType == 2) {
                // ad entries have no click action here
            } else {
                // Hand-added apps are launched directly by their package and activity class, then
                // their new message state is cleared.
                if (sAppInfo.isManualAddedApp) {
                    ComponentName sComponentName = new ComponentName(sAppInfo.packageName, sAppInfo.className);
                    Intent sIntent = new Intent();
                    sIntent.setComponent(sComponentName);
                    sIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(sIntent);

                    StatisticsUtil.addOpenAppLog(1, 3004, sAppInfo.packageName, mAppType);
                    DbContent.AppInfo.updateNewMessageState(mAppType, sAppInfo.mId);
                } else {
                    // A download task seen through progress events takes priority; only state 5,
                    // which endConnecting sets when the download ended with no exception, starts
                    // installing. Other states do nothing on tap.
                    if (mAppListAdapter.downloadTasks.containsKey(sAppInfo.packageName)) {
                        DownloadTask currDownloadTask = mAppListAdapter.downloadTasks.get(sAppInfo.packageName);
                        switch (currDownloadTask.state) {
                            case 5:
                                PackageUtil.installApkNormal(currDownloadTask);
                                break;
                        }
                    } else {
                        // Without a tracked task the click follows updateState set while loading:
                        // 2 and any unlisted value prompt to download, 3 installs the verified
                        // file, 4 starts the app.
                        switch (sAppInfo.updateState) {
                            case 2:
                                showDownloadPromptDialog(sAppInfo);
                                break;
                            case 3:
                                PackageUtil.installApkNormal(sAppInfo, 1);
                                break;
                            case 4:
                                PackageUtil.startApp(1, 3004, sAppInfo.packageName, mAppType);
                                DbContent.AppInfo.updateNewMessageState(mAppType, sAppInfo.mId);
                                break;
                            default:
                                showDownloadPromptDialog(sAppInfo);
                                break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles the app list picked in SelectAppList; the work runs on a new thread because it
        // writes to the database.
        if (resultCode == Activity.RESULT_OK) {
            final Bundle sBundle = data.getExtras();
            new Thread(new Runnable() {

                @Override
                public void run() {
                    int type = sBundle.getInt("type");
                    ArrayList<AppInfo> appList = sBundle.getParcelableArrayList("appList");
                    // Each picked app is logged, marked manual = 1 and given the folder type
                    // returned by the picker, so the loader treats it as hand-added.
                    for (AppInfo appInfo : appList) {
                        StatisticsUtil.addWidgetAddAppLog(appInfo.packageName, mAppType);
                        appInfo.manual = 1;
                        appInfo.folderType = type;
                    }

                    DbContent.AppInfo.addAppList(appList, type, true);

                    // Reloads only when something was added; an empty list leaves the grid as it
                    // is.
                    if (appList != null && appList.size() > 0) {
                        loadAppList(true);
                    }
                }
            }).start();
        }
    }

    private void showDownloadPromptDialog(AppInfo appInfo) {
        // Without usable external storage the prompt is replaced by a toast and mCurrDownloadApp
        // is left unchanged.
        boolean isAvaliable = Util.isSDCardAvailable();
        if (!isAvaliable) {
            showToast(R.string.sdcard_unavailable);
        } else {
            mCurrDownloadApp = appInfo;

            // Only the positive button has a listener (this fragment), so cancelling just closes
            // the dialog.
            new CustomAlertDialogBuilder(mActivity).setTitle(appInfo.title).setMessage(R.string.dialog_message_download)
                    .setPositiveButton(R.string.btn_download, this).setNegativeButton(R.string.btn_cancel, null)
                    .create().show();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Tags the download with the folder it came from: known types map to the same value, e.g.
        // 96 becomes 96L, and any other type falls back to 72L.
        switch (mAppType) {
            case 73:
                mCurrDownloadApp.from = 73L;
                break;
            case 74:
                mCurrDownloadApp.from = 74L;
                break;
            case 72:
                mCurrDownloadApp.from = 72L;
                break;
            case 75:
                mCurrDownloadApp.from = 75L;
                break;
            case 96:
                mCurrDownloadApp.from = 96L;
                break;
            case 97:
                mCurrDownloadApp.from = 97L;
                break;
            default:
                mCurrDownloadApp.from = 72L;
                break;
        }
        // Uses the position stored by onItemClick; the dialog callback relies on mCurrDownloadApp
        // set by showDownloadPromptDialog just before.
        DownloadService.addDownloadTask(mActivity, 1, mCurrDownloadApp.position,
                DownloadTask.convert(mCurrDownloadApp), false);
        // Marks the entry as downloading right away, before any progress event arrives, so the
        // redraw reflects the request.
        mCurrDownloadApp.updateState = 1;
        mAppListAdapter.notifyDataSetChanged();
    }

    /**
     * Only refresh = true shows the progress dialog and makes the task fetch from the server; the
     * dialog is dismissed in onProgressUpdate.
     */
    private void loadAppList(boolean refresh) {
        if (refresh) {
            showProgressDialog(R.string.progress_widget_loading);
        }

        // Cancels any running load first so two tasks never publish lists over each other.
        Util.cancelTask(mLoadAppListTask, true);
        mLoadAppListTask = new LoadAppListTask();
        mLoadAppListTask.execute(refresh);
    }

    @Override
    public void onDragedCallBack(int ascPosition, int destPosition) {
        // Persists the new order, then mirrors the move in memory. Example: list [A, B, C, +]
        // dragged 0 to 2 removes A giving [B, C, +], then inserts it at 2 giving [B, C, A, +].
        DbContent.AppInfo.sortApp(mAppType, ascPosition, destPosition);
        // getAllItems returns a new list, so the remove and add below don't change the adapter
        // until addAll replaces its contents.
        ArrayList<AppInfo> appList = mAppListAdapter.getAllItems();

        AppInfo sAppInfo = appList.remove(ascPosition);
        appList.add(destPosition, sAppInfo);

        mAppListAdapter.addAll(appList);
    }

    /**
     * Holds the rows in appInfos and the latest known download task per package in downloadTasks;
     * downloadTasks is filled only from progress messages, not by the loader.
     */
    public class AppListAdapter extends BaseAdapter {
        private LayoutInflater mLayoutInflater;
        private ArrayList<AppInfo> appInfos = new ArrayList<AppInfo>();
        private HashMap<String, DownloadTask> downloadTasks = new HashMap<String, DownloadTask>();
        private Context mContext;
        private DisplayImageOptions mAppDisplayImageOptions;
        private Animation mAnimation;

        public AppListAdapter(Context context) {
            mContext = context;
            mLayoutInflater = LayoutInflater.from(mContext);
            mAnimation = AnimationUtils.loadAnimation(mContext, R.anim.anim);

            // Icons for recommended apps use the loading drawable both while loading and on
            // failure, and are cached in memory and on disc.
            mAppDisplayImageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_icon_loading)
                    .showImageOnFail(R.drawable.ic_icon_loading).cacheInMemory(true).cacheOnDisc(true).build();
        }

        public void addItem(AppInfo appInfo) {
            appInfos.add(appInfo);
            notifyDataSetChanged();
        }

        /**
         * A null list is ignored and keeps the current rows; otherwise the rows are replaced in
         * full.
         */
        public void addAll(ArrayList<AppInfo> list) {
            if (list != null) {
                appInfos.clear();
                appInfos.addAll(list);
                notifyDataSetChanged();
            }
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
            // Returns a new list so callers can reorder it without touching the adapter's rows.
            ArrayList<AppInfo> tempList = new ArrayList<AppInfo>();
            tempList.addAll(appInfos);
            return tempList;
        }

        /**
         * Merges only state and downloaded size into a task already stored for that package,
         * keeping the stored object; an unseen package stores the incoming task.
         */
        public void refrefhProgress(DownloadTask task) {
            if (downloadTasks.containsKey(task.pkg)) {
                DownloadTask sTask = downloadTasks.get(task.pkg);
                sTask.state = task.state;
                sTask.currDownloadSize = task.currDownloadSize;
            } else {
                downloadTasks.put(task.pkg, task);
            }

            // Redraws only rows whose package matches; the scan stops at the first entry with a
            // null packageName, so later rows are not checked.
            for (int i = 0; i < appInfos.size(); i++) {
                AppInfo appinfo = appInfos.get(i);
                if (appinfo.packageName == null) {
                    break;
                }
                if (appinfo.packageName.equals(task.pkg)) {
                    notifyDataSetChanged(appinfo, i);
                }
            }
        }

        /**
         * Redraws one row in place instead of rebuilding the whole grid. The child index is the
         * row position minus the first visible position, e.g. position 11 with 8 first visible
         * gives child 3; rows above the visible range return early and getChildAt gives null for
         * rows below it.
         */
        public void notifyDataSetChanged(AppInfo sAppInfo, int childPosition) {
            int visiblePos = mAppList.getFirstVisiblePosition();
            int offset = childPosition - visiblePos;
            if (offset < 0) {
                return;
            } else {
                View view = mAppList.getChildAt(offset);
                if (view != null) {
                    // The icon lookup doubles as a check that the child is an app row before the
                    // other views are read.
                    AntiAliasImageView ivIcon = (AntiAliasImageView) view.findViewById(R.id.iv_icon);
                    if (ivIcon != null) {
                        TextView tvAppName = (TextView) view.findViewById(R.id.tv_app_name);
                        View delete = view.findViewById(R.id.iv_delete);
                        ImageView ivDownload = (ImageView) view.findViewById(R.id.iv_download);
                        TextView tvMessageCount = (TextView) view.findViewById(R.id.tv_message_count);

                        // Mirrors the rendering in getView, except that the delete badge's tag and
                        // click listener are not set here.
                        if (sAppInfo != null) {
                            if (sAppInfo.imgType == 3) {
                                ivDownload.setVisibility(View.GONE);
                                ivIcon.setImageResource(R.drawable.ic_add);
                            } else if (sAppInfo.imgType == 2) {
                                ivDownload.setVisibility(View.GONE);
                                Drawable sDrawable = mContext.getResources().getDrawable(R.drawable.iv_aitaobao);
                                ExchangeViewManager mExchangeViewManager = new ExchangeViewManager(mContext,
                                        new ExchangeDataService("YOUR_EXCHANGE_SLOT_ID"));
                                mExchangeViewManager.addView(7, ivIcon, sDrawable);
                            } else {
                                if (sAppInfo.isManualAddedApp) {
                                    ivDownload.setVisibility(View.GONE);
                                    ivIcon.setImageDrawable(sAppInfo.icon);
                                } else {
                                    ImageLoader.getInstance().displayImage(sAppInfo.imageUrl, ivIcon, mAppDisplayImageOptions,
                                            SettingInfo.getInstance().provinceTraffic);

                                    ivDownload.setVisibility(View.VISIBLE);
                                    if (downloadTasks.containsKey(sAppInfo.packageName)) {
                                        DownloadTask currDownloadTask = downloadTasks.get(sAppInfo.packageName);
                                        switch (currDownloadTask.state) {
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }

                            tvAppName.setText(sAppInfo.title);

                            // The add entry never shows a delete badge, even in edit mode.
                            if (editable && sAppInfo.imgType != 3) {
                                delete.setVisibility(View.VISIBLE);
                            } else {
                                delete.setVisibility(View.INVISIBLE);
                            }

                            // The badge shows the message count for hand-added apps and the text
                            // NEW for recommended ones, and is hidden in edit mode.
                            if (!editable && sAppInfo.isNewApp && sAppInfo.messageCount > 0) {
                                tvMessageCount.setVisibility(View.VISIBLE);

                                if (sAppInfo.isManualAddedApp) {
                                    tvMessageCount.setText(String.valueOf(sAppInfo.messageCount));
                                } else {
                                    tvMessageCount.setText("NEW");
                                }
                            } else {
                                tvMessageCount.setVisibility(View.INVISIBLE);
                            }
                        }

                        if (editable) {
                            view.startAnimation(mAnimation);
                        } else {
                            view.clearAnimation();
                        }

                    }
                }
            }
        }

        @Override
        public int getCount() {
            return appInfos == null ? 0 : appInfos.size();
        }

        @Override
        public AppInfo getItem(int position) {
            // Out-of-range positions are not checked here and throw from ArrayList.get.
            return appInfos == null ? null : appInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so the grid can't tell rows apart by id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder sViewHolder = null;
            // Row views are inflated once and reused; the ViewHolder in the tag keeps the child
            // lookups from being repeated on each bind.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.grid_item_app, null);

                sViewHolder = new ViewHolder();
                sViewHolder.ivIcon = (AntiAliasImageView) convertView.findViewById(R.id.iv_icon);
                sViewHolder.tvAppName = (TextView) convertView.findViewById(R.id.tv_app_name);
                sViewHolder.delete = convertView.findViewById(R.id.iv_delete);
                sViewHolder.ivDownload = (ImageView) convertView.findViewById(R.id.iv_download);
                sViewHolder.tvMessageCount = (TextView) convertView.findViewById(R.id.tv_message_count);

                convertView.setTag(sViewHolder);
            } else {
                sViewHolder = (ViewHolder) convertView.getTag();
            }

            AppInfo appinfo = getItem(position);
            if (appinfo != null) {
                // Three kinds of row: imgType 3 is the add entry, imgType 2 gets its icon through
                // ExchangeViewManager, and the rest are app rows.
                if (appinfo.imgType == 3) {
                    sViewHolder.ivDownload.setVisibility(View.GONE);
                    sViewHolder.ivIcon.setImageResource(R.drawable.ic_add);
                } else if (appinfo.imgType == 2) {
                    sViewHolder.ivDownload.setVisibility(View.GONE);
                    Drawable sDrawable = mContext.getResources().getDrawable(R.drawable.iv_aitaobao);
                    ExchangeViewManager mExchangeViewManager = new ExchangeViewManager(mContext,
                            new ExchangeDataService("YOUR_EXCHANGE_SLOT_ID"));
                    mExchangeViewManager.addView(7, sViewHolder.ivIcon, sDrawable);
                } else {
                    // Hand-added apps use the icon loaded from the package manager and never show
                    // the download mark; recommended apps load imageUrl and show it.
                    if (appinfo.isManualAddedApp) {
                        sViewHolder.ivDownload.setVisibility(View.GONE);
                        sViewHolder.ivIcon.setImageDrawable(appinfo.icon);
                    } else {
                        ImageLoader.getInstance().displayImage(appinfo.imageUrl, sViewHolder.ivIcon, mAppDisplayImageOptions,
                                SettingInfo.getInstance().provinceTraffic);

                        sViewHolder.ivDownload.setVisibility(View.VISIBLE);
                        if (downloadTasks.containsKey(appinfo.packageName)) {
                            DownloadTask currDownloadTask = downloadTasks.get(appinfo.packageName);
                            switch (currDownloadTask.state) {
                                default:
                                    break;
                            }
                        }
                    }
                }

                sViewHolder.tvAppName.setText(appinfo.title);

                if (editable && appinfo.imgType != 3) {
                    sViewHolder.delete.setVisibility(View.VISIBLE);
                } else {
                    sViewHolder.delete.setVisibility(View.INVISIBLE);
                }

                if (!editable && appinfo.isNewApp && appinfo.messageCount > 0) {
                    sViewHolder.tvMessageCount.setVisibility(View.VISIBLE);

                    if (appinfo.isManualAddedApp) {
                        sViewHolder.tvMessageCount.setText(String.valueOf(appinfo.messageCount));
                    } else {
                        sViewHolder.tvMessageCount.setText("NEW");
                    }
                } else {
                    sViewHolder.tvMessageCount.setVisibility(View.INVISIBLE);
                }

                // The position is stored on the badge so the shared listener reads the row current
                // at the last bind, not a captured value.
                sViewHolder.delete.setTag(position);
                sViewHolder.delete.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        int position = (Integer) v.getTag();
                        AppInfo sAppInfo = getItem(position);
                        if (mAppListAdapter.downloadTasks.containsKey(sAppInfo.packageName)) {
                            DownloadTask currDownloadTask = mAppListAdapter.downloadTasks.get(sAppInfo.packageName);
                            // entries with an unfinished download can't be deleted
                            if (currDownloadTask.state < DownloadTask.STATE_FINISH) {
                                return;
                            }
                        }

                        // Removes the entry from the database using its folder type, package and
                        // class, logs the deletion, then drops the row from the adapter.
                        DbContent.AppInfo.deleteAppInfo(sAppInfo.folderType, sAppInfo.packageName, sAppInfo.className);
                        StatisticsUtil.addWidgetDelAppLog(sAppInfo.packageName, mAppType);

                        showToast(getString(R.string.prompt_delete_manual_app, sAppInfo.title));
                        removeItem(sAppInfo);
                    }
                });
            }

            // Recycled views may still carry the edit animation, so it is cleared explicitly when
            // not editing.
            if (editable) {
                convertView.startAnimation(mAnimation);
            } else {
                convertView.clearAnimation();
            }
            return convertView;
        }
    }

    /**
     * Caches a row's child views, set as the row view's tag in getView.
     */
    class ViewHolder {
        public AntiAliasImageView ivIcon;
        public TextView tvAppName;
        public View delete;
        public ImageView ivDownload;
        public TextView tvMessageCount;
    }

    /**
     * Moves download and reload requests onto the main thread; each request first drops pending
     * messages of its kind, so bursts collapse into the latest one.
     */
    @SuppressLint("HandlerLeak")
    class MyHandler extends Handler {
        public static final int MSG_REFRESH_DOWNLOAD_PROGRESS = 1;
        public static final int MSG_REFRESH_LIST = 2;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_LIST:
                    boolean refresh = msg.getData().getBoolean("refresh");
                    loadAppList(refresh);
                    break;
                case MSG_REFRESH_DOWNLOAD_PROGRESS:
                    // The task's state and size are merged into the adapter's copy, after which
                    // the matching visible rows are redrawn.
                    DownloadTask task = msg.getData().getParcelable("task");
                    mAppListAdapter.refrefhProgress(task);
                    break;
            }
        }

        public void refreshDownloadProgress(DownloadTask task, long currDownloadSize, long totalSize) {
            // The size is written into the task itself, which is what the adapter reads; totalSize
            // is not passed on.
            task.currDownloadSize = currDownloadSize;
            removeMessages(MSG_REFRESH_DOWNLOAD_PROGRESS);
            Message sMessage = obtainMessage(MSG_REFRESH_DOWNLOAD_PROGRESS);
            sMessage.getData().putParcelable("task", task);
            sendMessage(sMessage);
        }

        public void refreshList(boolean refresh) {
            // Repeated list refresh requests collapse into a single pending reload.
            removeMessages(MSG_REFRESH_LIST);
            Message sMessage = obtainMessage(MSG_REFRESH_LIST);
            sMessage.getData().putBoolean("refresh", refresh);
            sendMessage(sMessage);
        }
    }

    /**
     * Turns download callbacks into states on the task (3 while connecting or downloading, 5 on
     * success, 4 on failure) and forwards each to MyHandler.
     */
    class DownloadListener implements DownloadTaskListener {
        /**
         * Sizes from the latest callback, shared across all tasks; endConnecting reports whatever
         * values the last progress callback left here.
         */
        long progressSize;
        long totalSize;

        @Override
        public void startConnecting(DownloadTask task, int totalTask, int progressTask) {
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
            // A null result means the download finished without error, state 5, which lets a tap
            // install it; any exception gives state 4.
            if (result == null) {
                task.state = 5;
            } else {
                task.state = 4;
            }

            mHandler.refreshDownloadProgress(task, progressSize, totalSize);
        }

        @Override
        public void downloadTaskDone(int totalTask, int progressTask, boolean success) {
            // When a download run is done the list is reloaded from the database without a server
            // fetch.
            mHandler.refreshList(false);
        }

        @Override
        public void refreshUI() {
        }
    }

    /**
     * Loads the folder's rows in the background and publishes them once through publishProgress,
     * then onPostExecute may schedule a second, local-only load.
     */
    class LoadAppListTask extends AsyncTask<Boolean, ArrayList<AppInfo>, String> {
        private boolean refresh;
        /**
         * Set by cancel() and checked on each database row so a replaced task stops building its
         * list early.
         */
        private boolean mCancel;

        @Override
        protected String doInBackground(Boolean... params) {
            refresh = params[0];

            // Each known type runs SortAppsUtil only while its own setting flag is false; any
            // other type uses the flag for 73.
            if (mAppType == 74) {
                if (!SettingInfo.getInstance().isSortToolsApp) {
                    SortAppsUtil mSortAppUtils = new SortAppsUtil();
                    mSortAppUtils.execSort(mAppType);
                }
            } else if (mAppType == 72) {
                if (!SettingInfo.getInstance().isSortMovieApp) {
                    SortAppsUtil mSortAppUtils = new SortAppsUtil();
                    mSortAppUtils.execSort(mAppType);
                }
            } else if (mAppType == 75) {
                if (!SettingInfo.getInstance().isSortCommonApp) {
                    SortAppsUtil mSortAppUtils = new SortAppsUtil();
                    mSortAppUtils.execSort(mAppType);
                }
            } else if (mAppType == 96) {
                if (!SettingInfo.getInstance().isSortCommonListApp) {
                    SortAppsUtil mSortAppUtils = new SortAppsUtil();
                    mSortAppUtils.execSort(mAppType);
                }
            } else if (mAppType == 97) {
                if (!SettingInfo.getInstance().isSortGameListApp) {
                    SortAppsUtil mSortAppUtils = new SortAppsUtil();
                    mSortAppUtils.execSort(mAppType);
                }
            } else {
                if (!SettingInfo.getInstance().isSortPlayApp) {
                    SortAppsUtil mSortAppUtils = new SortAppsUtil();
                    mSortAppUtils.execSort(mAppType);
                }
            }

            if (refresh) {
                // Only refresh loads ask HttpController for the folder list before the database is
                // read.
                HttpController.getInstance().getFolderAppList(mAppType, true);
            }

            Context sContext = App.getInstance().getApplicationContext();
            PackageManager sPackageManager = sContext.getPackageManager();

            ArrayList<DbContent.AppInfo> dbAppList = DbContent.AppInfo.getAppList(mAppType);

            // Download tasks stored for the market type, keyed by package, give each row its
            // download state.
            HashMap<String, DownloadTask> downloadTasks = DownloadTask.getDownloadTasks(DownloadTask.TYPE_MARKET);
            ArrayList<AppInfo> appList = new ArrayList<AppInfo>();
            for (DbContent.AppInfo appInfo : dbAppList) {
                if (mCancel) {
                    break;
                }
                AppInfo sAppInfo = new AppInfo();
                sAppInfo.convert(appInfo);
                sAppInfo.folderType = mAppType;
                if (downloadTasks.containsKey(sAppInfo.packageName)) {
                    DownloadTask sDownloadTask = downloadTasks.get(sAppInfo.packageName);
                    // Task states 1 to 3 mark the row as downloading (updateState 1) and 4 as
                    // failed (updateState 2), both with progress; state 5 is checked against the
                    // downloaded file.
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
                            PackageInfo sArchiveInfo = sPackageManager.getPackageArchiveInfo(filePath, 0);
                            // A finished download counts only if the file parses and its package
                            // matches the row; otherwise the file and the task are both deleted
                            // and updateState is left as loaded.
                            if (sAppSnippet == null || sArchiveInfo == null
                                    || !sAppInfo.packageName.equals(sArchiveInfo.packageName)) {
                                Util.deleteFile(filePath);
                                DownloadTask.deleteDownloadTask(sContext, sDownloadTask);
                            } else {
                                sAppInfo.updateState = 3;
                            }
                            break;
                    }
                }

                // Hand-added rows take their title and icon from the installed activity; if the
                // lookup throws, the values from the database stay.
                if (sAppInfo.manual == 1) {
                    sAppInfo.packageName = sAppInfo.packageName;
                    sAppInfo.className = sAppInfo.className;
                    sAppInfo.isManualAddedApp = true;
                    if ("itaobao".equals(sAppInfo.packageName)) {
                        // label and icon are not loaded for this entry
                    } else {
                        try {
                            ComponentName sComponentName = new ComponentName(sAppInfo.packageName, sAppInfo.className);
                            ActivityInfo sActivityInfo = sPackageManager.getActivityInfo(sComponentName, 0);
                            sAppInfo.title = sActivityInfo.loadLabel(sPackageManager).toString();
                            sAppInfo.icon = sActivityInfo.loadIcon(sPackageManager);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // manually added apps show only when installed, recommended ones only when not
                boolean installed = PackageUtil.isInstalledApk(sAppInfo.packageName);
                // Rows that fail the install test are dropped, so a recommended app vanishes once
                // installed.
                if ((sAppInfo.manual == 1 && installed) || (sAppInfo.manual != 1 && !installed)) {
                    appList.add(sAppInfo);
                }
            }

            // The add entry, imgType 3, is appended after the app rows, so a fresh load always
            // ends with it.
            AppInfo sAppInfo = new AppInfo();
            sAppInfo.title = App.getInstance().getString(R.string.btn_add);
            sAppInfo.imgType = 3;
            appList.add(sAppInfo);

            DbContent.AppInfo.clearUnDownloadNewMsgState(mAppType);

            // The list reaches the UI through onProgressUpdate, and the task returns null.
            publishProgress(appList);
            return null;
        }

        @Override
        protected void onProgressUpdate(ArrayList<AppInfo>... values) {
            super.onProgressUpdate(values);

            // Dismisses the dialog shown by loadAppList before replacing the adapter's rows.
            dismissProgressDialog();

            if (values != null && values.length > 0) {
                mAppListAdapter.addAll(values[0]);
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // A refresh load schedules one more load with refresh false, which skips the dialog
            // and server fetch and doesn't schedule another.
            if (refresh) {
                mHandler.refreshList(false);
            }
        }

        /**
         * Sets the flag checked in the row loop as well as cancelling the AsyncTask with
         * interruption.
         */
        public void cancel() {
            mCancel = true;
            super.cancel(true);
        }
    }
}
