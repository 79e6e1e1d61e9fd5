/*
 * Lists the user-installed apps on the device, other than this app itself, in one expandable
 * group, and lets the user disable each app's boot-completed broadcast receivers. A LoadListTask
 * thread scans the package manager, marks apps granted the boot permission and merges in market
 * download-task state. It then hands the groups to MyHandler, which runs on the main thread and
 * pushes them into AppListAdapter. onResume starts every reload through refreshView, and the
 * handler's messages switch between the loading, no-content and no-network views. Disabling runs
 * one shell command per matching receiver, and only when root is detected.
 */
package com.main.apps.activity;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.android.utils.ShellUtils;
import com.apple.gl.knifetower.R;
import com.main.apps.App;
import com.main.apps.database.DbContent;
import com.main.apps.entity.AppInfo;
import com.main.apps.entity.BaseEntity;
import com.main.apps.entity.DownloadTask;
import com.main.apps.entity.Group;
import com.main.apps.entity.SettingInfo;
import com.main.apps.log.StatisticsUtil;
import com.main.apps.util.PackageUtil;
import com.main.apps.util.Util;
import com.main.apps.view.ListItemButton;
import com.main.apps.view.PopupMenu;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.main.apps.util.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Serves as click listener for the reload and network-settings buttons, and as group and child
 * click listener for the expandable list.
 */
public class SelfStartManager extends BaseActivity implements OnClickListener, OnGroupClickListener, OnChildClickListener {
    private ExpandableListView mListView;
    private AppListAdapter mAppListAdapter;
    private TextView mNoContentTextView;
    private View mNoContentView;
    private View mNoNetView;
    private View mLoadingView;
    /**
     * Loader thread most recently started by refreshList; each call replaces it, and a
     * still-running one is cancelled first.
     */
    private LoadListTask mLoadListTask;
    /**
     * Built in onCreate, so refreshList and anything that posts messages relies on onCreate having
     * run first.
     */
    private MyHandler mHandler;
    /**
     * Time in milliseconds of the last child click that was acted on, used by onChildClick's 500
     * ms debounce.
     */
    private long lastClick;
    private Dialog downloadDialog;
    /**
     * Its parent view, not the button itself, is what refreshBottomButton shows or hides.
     */
    private Button allDisableBtn;
    private ArrayList<AppInfo> mDownloadList;

    /**
     * Reloads each time the activity returns to the foreground, so receivers disabled or apps
     * removed elsewhere show up in the list.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshView();
    }

    /**
     * The button bar is checked against the adapter's current contents before the async load
     * starts; when the load finishes, MSG_REFRESH_NO_CONTENT checks it again.
     */
    public void refreshView() {
        refreshBottomButton();
        refreshList();
    }

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.layout_self_start_manager);
        // Enables the action-bar up arrow for navigating back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mNoContentView = findViewById(R.id.layout_no_content);
        // The reload button sits inside the no-content layout and is only reachable while that
        // layout is shown.
        mNoContentView.findViewById(R.id.btn_reload).setOnClickListener(this);
        mNoContentTextView = (TextView) mNoContentView.findViewById(R.id.text_no_content);
        mNoNetView = findViewById(R.id.layout_no_net);
        mLoadingView = findViewById(R.id.layout_loading);
        findViewById(R.id.btn_set_net).setOnClickListener(this);
        allDisableBtn = (Button) findViewById(R.id.btn_manager);
        allDisableBtn.setOnClickListener(this);
        // The bottom button's label is set once here; its click reaches the activity's onClick,
        // whose switch handles only the reload and settings ids.
        allDisableBtn.setText(R.string.btn_disable_all);
        mListView = (ExpandableListView) findViewById(R.id.list_app);
        mAppListAdapter = new AppListAdapter(this);
        mListView.setAdapter(mAppListAdapter);
        mListView.setOnChildClickListener(this);
        mListView.setOnGroupClickListener(this);
        // Handler's no-argument constructor binds to the calling thread's Looper, so messages sent
        // from LoadListTask are handled on the main thread, where views may be touched.
        mHandler = new MyHandler();
    }

    private void refreshList() {
        // A null list makes the task rescan installed packages; loadNew is true only while the
        // adapter holds no groups yet.
        refreshList(null, mAppListAdapter.getGroupCount() <= 0);
    }

    /**
     * Synchronized on the activity, so two callers cannot both start a loader thread at once.
     */
    private synchronized void refreshList(ArrayList<Group> list, boolean loadNew) {
        // Cancelling only sets a flag; the old thread stops at its next mCancel check and then
        // skips delivering its list.
        if (mLoadListTask != null && mLoadListTask.getState() == Thread.State.RUNNABLE) {
            mLoadListTask.cancel();
            mLoadListTask = null;
        }
        // Dismiss is queued before show, and show is queued only when the adapter is empty. The
        // loading view therefore appears on a first load but not while an already-filled list is
        // being refreshed.
        mHandler.sendEmptyMessage(MyHandler.MSG_DISMISS_PROGRESS);
        if (mAppListAdapter.getGroupCount() == 0) {
            mHandler.sendEmptyMessage(MyHandler.MSG_SHOW_PROGRESS);
        }
        // The list and flag are stored on the thread and read in run, so they must be passed
        // before start.
        mLoadListTask = new LoadListTask(list, loadNew);
        mLoadListTask.start();
    }

    private void refreshBottomButton() {
        View parentView = (View) allDisableBtn.getParent();
        // Example: after a scan that found three user apps there is one group, so the bar is
        // shown; an empty scan leaves zero groups and hides it.
        if (mAppListAdapter != null && mAppListAdapter.getGroupCount() > 0) {
            if (parentView.getVisibility() == View.GONE) {
                parentView.setVisibility(View.VISIBLE);
            }
        } else {
            parentView.setVisibility(View.GONE);
        }
    }

    /**
     * Background thread that either builds the group list from installed packages, or takes a list
     * it was given, then applies download state and posts the result.
     */
    class LoadListTask extends Thread {
        /**
         * Permission name passed to checkPermission to decide whether an app starts at boot.
         */
        String BOOT_START_PERMISSION = "android.permission.RECEIVE_BOOT_COMPLETED";
        String BOOT_PERMISSION = "android.intent.action.BOOT_COMPLETED";
        private ArrayList<Group> mList;
        private boolean mLoadNew;
        /**
         * Set from the main thread by cancel and polled inside both loops of this thread so it can
         * stop early.
         */
        private boolean mCancel;

        public LoadListTask(ArrayList<Group> list, boolean loadNew) {
            mList = list;
            mLoadNew = loadNew;
        }

        @Override
        public void run() {
            super.run();
            // With a given list the scan is skipped and only the download-state pass below runs on
            // the existing entities.
            if (mList == null) {
                Context sContext = App.getInstance().getApplicationContext();
                PackageManager sPackageManager = sContext.getPackageManager();
                List<PackageInfo> packageInfos = sPackageManager.getInstalledPackages(0);
                mList = new ArrayList<Group>();
                ArrayList<AppInfo> installedList = new ArrayList<AppInfo>();
                for (PackageInfo packageInfo : packageInfos) {
                    try {
                        // Checked at the top of each package, so cancelling stops the scan before
                        // the next app is read.
                        if (mCancel) {
                            break;
                        }
                        // Excludes this app's own package from the list.
                        if (!App.getInstance().getPackageName().equals(packageInfo.packageName)) {
                            if (PackageUtil.isUserApp(sContext, packageInfo.packageName)) {
                                AppInfo sAppInfo = new AppInfo();
                                sAppInfo.packageName = packageInfo.packageName;

                                // Throws if the package was removed mid-scan; the catch at the end
                                // of the loop then skips just that package.
                                sAppInfo.icon = sPackageManager.getApplicationIcon(sAppInfo.packageName);
                                sAppInfo.title = sPackageManager.getApplicationLabel(packageInfo.applicationInfo)
                                        .toString();
                                sAppInfo.localVersionName = packageInfo.versionName;
                                File sFile = new File(packageInfo.applicationInfo.sourceDir);
                                // APK size in bytes read from the file; File.length gives 0 when
                                // the file cannot be read.
                                sAppInfo.size = sFile.length();

                                sAppInfo.openstartStatus = false;
                                sAppInfo.backstartStatus = false;

                                // A result of 0 is PackageManager.PERMISSION_GRANTED, so
                                // openstartStatus becomes true only when the app has been granted
                                // the boot permission; backstartStatus stays false for every
                                // scanned app.
                                if (getPackageManager().checkPermission(BOOT_START_PERMISSION,
                                        packageInfo.packageName) == 0) {
                                    sAppInfo.openstartStatus = true;
                                }
                                // Added before the extra lookups below, so an exception from them
                                // still leaves the app in the list.
                                installedList.add(sAppInfo);

                                PackageInfo pack = sPackageManager.getPackageInfo(packageInfo.packageName,
                                        PackageManager.GET_PERMISSIONS);
                                String[] requestedPermissions = pack.requestedPermissions;
                                PermissionInfo[] permissions = pack.permissions;

                                // The Application class name may be null for apps that declare
                                // none; the ComponentName constructor then throws, which the catch
                                // absorbs after the app was already added.
                                ComponentName mComponentName = new ComponentName(packageInfo.packageName,
                                        packageInfo.applicationInfo.className);

                                int componentState = getPackageManager().getComponentEnabledSetting(mComponentName);

                                System.out.println("aaaaaaaaaaaaaaaaaaaaaaaaaa" + componentState);


                            }
                        }

                    } catch (Exception e) {
                        // An exception for one package is printed and the loop continues with the
                        // next package.
                        e.printStackTrace();
                    }
                }
                // No group is added for an empty result, so the handler receives an empty list and
                // the no-content or no-network view is shown.
                if (installedList.size() > 0) {
                    Group installedGroup = new Group();
                    // Example: with three apps found the title is the section string followed by
                    // "(3)".
                    installedGroup.title = getString(R.string.list_section_app_self_start) + "(" + installedList.size()
                            + ")";
                    installedGroup.mList = installedList;
                    mList.add(installedGroup);
                }
            }
            if (mList != null) {
                // Updates the entities in place; the returned list is the same object.
                formatDownloadState(mList);
                // A cancelled task still dismisses the loading view below but never replaces the
                // adapter's contents.
                if (!mCancel) {
                    mHandler.addList(mList);
                }
            }
            mHandler.sendEmptyMessage(MyHandler.MSG_DISMISS_PROGRESS);
        }

        /**
         * Only raises the flag; the thread ends on its own at the next check.
         */
        public void cancel() {
            mCancel = true;
        }

        /**
         * For each AppInfo with updateState of 0 or more that has a market download task under its
         * package name, sets updateState and progress from the task state. Every AppInfo also gets
         * its from field set to -1. Entries with a negative updateState, or with no task, keep
         * their current updateState.
         */
        private ArrayList<Group> formatDownloadState(ArrayList<Group> list) {
            // 查看是否有待安装的列表
            Context sContext = App.getInstance().getApplicationContext();
            HashMap<String, DownloadTask> downloadTasks = DownloadTask.getDownloadTasks(DownloadTask.TYPE_MARKET);
            for (Group item : list) {
                if (mCancel) {
                    break;
                }
                for (BaseEntity baseEntity : item.mList) {
                    // This break leaves only the inner loop; the outer loop's own check then ends
                    // the walk.
                    if (mCancel) {
                        break;
                    }
                    if (baseEntity instanceof AppInfo) {
                        AppInfo sAppInfo = (AppInfo) baseEntity;
                        sAppInfo.from = -1;
                        if (sAppInfo.updateState >= 0) {
                            if (downloadTasks.containsKey(sAppInfo.packageName)) {
                                DownloadTask sDownloadTask = downloadTasks.get(sAppInfo.packageName);
                                // Task states 1 to 3 map to 1 (downloading), 4 maps to 2 (paused)
                                // and 5 maps to 3 (downloaded), matching the labels in
                                // bindAppView; other task states change nothing.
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
                                // A finished download counts as installable only if the file
                                // parses as a package with the same package name. Otherwise the
                                // file and its task record are deleted and updateState stays as it
                                // was.
                                case 5:
                                    String filePath = Util.getDownloadedFilePath(3, sAppInfo);
                                    PackageUtil.AppSnippet sAppSnippet = PackageUtil.getAppSnippet(sContext,
                                            Uri.parse(filePath));
                                    if (sAppSnippet != null && sAppInfo.packageName.equals(sAppSnippet.packageName)) {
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
            }
            return list;
        }
    };

    /**
     * Main-thread handler that applies loader results and view changes. Most of its helper methods
     * remove any pending message of the same kind before sending, so only the latest request of
     * each kind waits in the queue.
     */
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
                // The task travels as a Parcelable inside the message's data Bundle under the key
                // "task".
                DownloadTask task = msg.getData().getParcelable("task");
                mAppListAdapter.refrefhProgress(task);
                break;
            case MSG_REFRESH_LIST:
                // A copy is handed to the loader because addAll clears the adapter's own list
                // before refilling it; passing the adapter's list itself would empty the data
                // being delivered.
                final ArrayList<Group> appInfos = new ArrayList<Group>();
                appInfos.addAll(mAppListAdapter.mList);
                // Because the list is non-null the loader skips the package scan and only
                // reapplies download state.
                refreshList(appInfos, false);
                break;
            case MSG_REFRESH_NO_CONTENT:
                // Sets the no-content text on every pass, before deciding which of the list,
                // no-content and no-network views to show.
                mNoContentTextView.setText(R.string.text_discover);
                if (mAppListAdapter.getGroupCount() > 0) {
                    mNoContentView.setVisibility(View.GONE);
                    mNoNetView.setVisibility(View.GONE);
                    refreshBottomButton();
                } else {
                    // With no groups, a working network shows the no-content view, and no network
                    // shows the no-network view with its settings button.
                    if (isNetWorkConnect()) {
                        mNoContentView.setVisibility(View.VISIBLE);
                        mNoNetView.setVisibility(View.GONE);
                        refreshBottomButton();
                    } else {
                        mNoContentView.setVisibility(View.GONE);
                        mNoNetView.setVisibility(View.VISIBLE);
                        refreshBottomButton();
                    }
                }
                break;
            case MSG_ADD_LIST:
                ArrayList<Group> list = (ArrayList<Group>) msg.obj;
                if (list != null) {
                    // Replaces rather than appends: the adapter clears its groups before adding
                    // these.
                    mAppListAdapter.addAll(list);
                }
                // Posted as a separate message, so the empty-view choice is made after this
                // message finishes.
                refreshNoContentView();
                // Expands every group; since onGroupClick consumes group clicks, they stay
                // expanded.
                for (int i = 0; i < mAppListAdapter.getGroupCount(); i++) { // 全部默认打开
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
                // The flag defaults to false when the key is absent from the Bundle.
                boolean reload = msg.getData().getBoolean("reload");
                refreshList(null, reload);
                break;
            default:
                break;
            }
        }

        /**
         * Writes the new size into the caller's task object, then replaces any queued progress
         * message. A pending update for a different task is dropped in favour of this one.
         */
        public void refreshDownloadProgress(DownloadTask task, long currDownloadSize, long totalSize) {
            task.currDownloadSize = currDownloadSize;

            removeMessages(MSG_REFRESH_DOWNLOAD_PROGRESS);
            Message sMessage = obtainMessage(MyHandler.MSG_REFRESH_DOWNLOAD_PROGRESS);
            sMessage.getData().putParcelable("task", task);
            sendMessage(sMessage);
        }

        public void reloadList(boolean reload) {
            // The message is obtained before removeMessages but is not yet queued, so it survives
            // the removal and is the only reload left waiting.
            Message sMessage = obtainMessage(MyHandler.MSG_RELOAD_LIST);
            sMessage.getData().putBoolean("reload", reload);
            removeMessages(MSG_RELOAD_LIST);
            sendMessage(sMessage);
        }

        /**
         * Coalesces requests: several calls before the handler runs produce one download-state
         * refresh.
         */
        public void refreshDownloadList() {
            removeMessages(MyHandler.MSG_REFRESH_LIST);
            sendEmptyMessage(MyHandler.MSG_REFRESH_LIST);
        }

        public void refreshNoContentView() {
            removeMessages(MyHandler.MSG_REFRESH_NO_CONTENT);
            sendEmptyMessage(MyHandler.MSG_REFRESH_NO_CONTENT);
        }

        public void addList(ArrayList<Group> list) {
            removeMessages(MyHandler.MSG_ADD_LIST);
            Message sMessage = obtainMessage(MyHandler.MSG_ADD_LIST);
            sMessage.obj = list;
            sendMessage(sMessage);
        }

    }

    /**
     * Expandable-list adapter over the loaded groups, each holding AppInfo children. It also
     * listens for the per-row manager and more buttons.
     */
    class AppListAdapter extends BaseExpandableListAdapter implements OnClickListener {

        private LayoutInflater mLayoutInflater;
        private ArrayList<Group> mList = new ArrayList<Group>();
        private Context mContext;
        private DisplayImageOptions mAppDisplayImageOptions;

        public AppListAdapter(Context ctx) {
            mContext = ctx;
            mLayoutInflater = LayoutInflater.from(mContext);
            // The loading drawable doubles as the failure image, and loaded icons are cached in
            // memory and on disc.
            mAppDisplayImageOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.ic_icon_loading).showImageOnFail(R.drawable.ic_icon_loading)
                    .cacheInMemory(true).cacheOnDisc(true).build();
        }

        /**
         * Clears first, so the adapter holds exactly the given groups afterwards.
         */
        public void addAll(ArrayList<Group> list) {
            removeAllItems();
            mList.addAll(list);
            notifyDataSetChanged();
        }

        /**
         * Redraws one row in place instead of rebinding the whole list. One is added to the child
         * position to step over the group header row above the first child, counting from the
         * first group. Example: child 2 with first visible position 0 gives offset 3, so
         * getChildAt(3) is updated. A row scrolled above the top gives a negative offset and is
         * skipped, and one below the visible rows comes back null from getChildAt.
         */
        public void notifyDataSetChanged(int groupPosition, int childPosition, AppInfo item) {
            childPosition = childPosition + 1;
            //计算指定item在屏幕中的子索引
            System.out.println("childPosition" + childPosition);
            int visiblePos = mListView.getFirstVisiblePosition();
            int offset = childPosition - visiblePos;
            //如果item在可见范围内就更新该view
            if (offset >= 0) {
                View view = mListView.getChildAt(offset);
                if (view != null) {
                    ImageView ivIcon = (ImageView) view.findViewById(R.id.iv_app_icon);
                    TextView tvName = (TextView) view.findViewById(R.id.tv_title);
                    ListItemButton btnManager = (ListItemButton) view.findViewById(R.id.btn_manager);
                    TextView tvCurrentVersion = (TextView) view.findViewById(R.id.tv_current_version);
                    TextView tvNewVersion = (TextView) view.findViewById(R.id.tv_new_version);
                    TextView tvDownloadState = (TextView) view.findViewById(R.id.tv_download_state);
                    TextView tvSize = (TextView) view.findViewById(R.id.tv_size);
                    ImageView btnMore = (ImageView) view.findViewById(R.id.btn_more);
                    TextView ivTagUpdate = (TextView) view.findViewById(R.id.iv_tag_update);
                    View divide = view.findViewById(R.id.divide);
                    if (item != null) {
                        if (item.icon == null) {
                            ImageLoader.getInstance().displayImage(item.imageUrl, ivIcon, mAppDisplayImageOptions,
                                    SettingInfo.getInstance().provinceTraffic);
                        } else {
                            ivIcon.setImageDrawable(item.icon);
                        }
                        tvName.setText(item.title);
                        btnManager.setTag(item);
                        btnManager.setOnClickListener(this);
                        btnMore.setTag(item);
                        btnMore.setOnClickListener(this);
                        tvSize.setText(Formatter.formatFileSize(mContext, item.size));
                        // A negative updateState hides the new-version text and update tag and
                        // shows only the installed version.
                        if (item.updateState >= 0) {
                            tvNewVersion.setVisibility(View.VISIBLE);
                            tvDownloadState.setVisibility(View.VISIBLE);
                            tvNewVersion.setText(getString(R.string.text_version, item.versionName));
                            tvCurrentVersion.setText(getString(R.string.text_curr_version, item.localVersionName));

                            if (item.ignoreUpdate) {
                                ivTagUpdate.setVisibility(View.INVISIBLE);
                            } else {
                                ivTagUpdate.setVisibility(View.VISIBLE);
                            }
                            switch (item.updateState) {
                            case 1: // 下载中
                                tvDownloadState.setText(R.string.download_state_downloading);
                                break;
                            case 2: // 暂停

                                tvDownloadState.setText(R.string.download_state_paused);
                                break;
                            case 3: // 下载完成
                                tvSize.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                                tvDownloadState.setText(R.string.download_state_downloaded);
                                break;
                            default: // 待更新
                                tvDownloadState.setText(R.string.download_state_update);
                                break;
                            }
                            if (getChildType(groupPosition, childPosition) == 1) {
                                if (item.updateState == 3) {
                                    tvSize.setTextColor(mContext.getResources().getColor(R.color.black));
                                    tvDownloadState.setTextColor(mContext.getResources().getColor(R.color.black));
                                } else {
                                    tvSize.setTextColor(mContext.getResources()
                                            .getColor(com.evreria.cathaymarket.R.color.gray));
                                    tvDownloadState.setTextColor(mContext.getResources()
                                            .getColor(com.evreria.cathaymarket.R.color.gray));
                                }
                            }
                        } else {
                            tvNewVersion.setVisibility(View.GONE);
                            ivTagUpdate.setVisibility(View.INVISIBLE);
                            tvDownloadState.setVisibility(View.INVISIBLE);
                            tvCurrentVersion.setText(getString(R.string.text_version, item.localVersionName));
                        }
                        // The label follows updateState unless updates are ignored: 0 update, 1
                        // the percentage, 2 continue, 3 install, 4 start; any other value shows
                        // uninstall.
                        if (item.ignoreUpdate) {
                            btnManager.setText(R.string.btn_uninstall);
                        } else {
                            switch (item.updateState) {
                            case 0:
                                btnManager.setText(R.string.btn_update);
                                break;
                            case 1:
                                btnManager.setText(item.progress + "%");
                                break;
                            case 3:
                                btnManager.setText(R.string.btn_install);
                                break;
                            case 2:
                                btnManager.setText(R.string.btn_goon);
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
         * Finds the AppInfo whose package name equals the task's package, copies its downloaded
         * and total sizes, recomputes progress and maps the task state the same way
         * formatDownloadState does. Unlike that pass, state 5 becomes 3 here without checking the
         * downloaded file. The break leaves only the current group's loop, so later groups are
         * still searched.
         */
        public void refrefhProgress(DownloadTask task) {
            AppInfo sAppInfo;
            for (Group group : mList) {
                if (group.mList != null) {
                    for (BaseEntity item : group.mList) {
                        if (item instanceof AppInfo) {
                            sAppInfo = (AppInfo) item;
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
                                case 5:
                                    sAppInfo.updateState = 3;
                                    break;
                                case 4:
                                    sAppInfo.updateState = 2;
                                    break;
                                }
                                // Rebinds the whole list rather than the single row.
                                notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                }
            }
        }

        private void removeAllItems() {
            if (mList != null) {
                mList.clear();
                notifyDataSetChanged();
            }
        }

        /**
         * Returns a new list holding the same Group objects, so reordering it does not touch the
         * adapter, but edits to the groups do.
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
            // A group whose child list is null counts as having zero children.
            return sGroup.mList == null ? 0 : sGroup.mList.size();
        }

        @Override
        public Group getGroup(int groupPosition) {
            // Throws IndexOutOfBoundsException for a position outside the loaded groups.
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
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflated without a parent, so the row takes no layout parameters from the list.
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
            return 3;
        }

        @Override
        public int getChildType(int groupPosition, int childPosition) {
            Group sGroup = getGroup(groupPosition);
            int viewType = 2;
            return viewType;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                ViewGroup parent) {
            ViewHolder sViewHolder;
            int viewType = getChildType(groupPosition, childPosition);
            // Finding the child views once per inflated row and keeping them in the tag avoids
            // repeated findViewById calls when rows are recycled.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.list_item_self_start_manager, null);
                sViewHolder = new ViewHolder();
                sViewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_app_icon);
                sViewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_title);
                sViewHolder.btnManager = (ListItemButton) convertView.findViewById(R.id.btn_manager);
                sViewHolder.tv_info_back_self_start = (TextView) convertView.findViewById(R.id.tv_info_back_self_start);
                sViewHolder.tv_info_open_self_start = (TextView) convertView.findViewById(R.id.tv_info_open_self_start);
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
            // Only the last child of a group hides its divider; INVISIBLE keeps its space so row
            // heights stay equal.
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
         * Binds an AppInfo child into a recycled row; a child that is null or not an AppInfo
         * leaves the row with whatever it showed before.
         */
        private void bindAppView(int groupPosition, int childPosition, int viewType, ViewHolder viewHolder) {
            BaseEntity sBaseEntity = getChild(groupPosition, childPosition);
            AppInfo item = null;
            if (sBaseEntity != null && sBaseEntity instanceof AppInfo) {
                item = (AppInfo) sBaseEntity;
            }
            if (item != null) {
                if (item.icon == null) {
                    ImageLoader.getInstance().displayImage(item.imageUrl, viewHolder.ivIcon, mAppDisplayImageOptions,
                            SettingInfo.getInstance().provinceTraffic);
                } else {
                    viewHolder.ivIcon.setImageDrawable(item.icon);
                }

                viewHolder.tvName.setText(item.title);

                // The item rides in the button's tag so the shared onClick can tell which app was
                // tapped.
                viewHolder.btnManager.setTag(item);
                viewHolder.btnManager.setOnClickListener(this);

                viewHolder.btnMore.setTag(item);
                viewHolder.btnMore.setOnClickListener(this);

                viewHolder.tvSize.setText(Formatter.formatFileSize(mContext, item.size));
                // The update tags show unless updates for the app are ignored; a negative
                // updateState hides both tags and the download-state text.
                if (item.updateState >= 0) {
                    viewHolder.tvDownloadState.setVisibility(View.VISIBLE);
                    if (item.ignoreUpdate) {
                        viewHolder.ivTagUpdateBack.setVisibility(View.INVISIBLE);
                        viewHolder.ivTagUpdate.setVisibility(View.INVISIBLE);
                    } else {
                        viewHolder.ivTagUpdateBack.setVisibility(View.VISIBLE);
                        viewHolder.ivTagUpdate.setVisibility(View.VISIBLE);
                    }
                    switch (item.updateState) {
                    case 1: // 下载中
                        viewHolder.tvDownloadState.setText(R.string.download_state_downloading);
                        break;
                    case 2: // 暂停
                        viewHolder.tvDownloadState.setText(R.string.download_state_paused);
                        break;
                    case 3: // 下载完成

                        viewHolder.tvSize.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                        viewHolder.tvDownloadState.setText(R.string.download_state_downloaded);
                        break;
                    default: // 待更新
                        viewHolder.tvDownloadState.setText(R.string.download_state_update);
                        break;
                    }
                    if (getChildType(groupPosition, childPosition) == 1) {
                        if (item.updateState == 3) {
                            viewHolder.tvSize.setTextColor(mContext.getResources().getColor(R.color.black));
                            viewHolder.tvDownloadState.setTextColor(mContext.getResources().getColor(R.color.black));
                        } else {
                            viewHolder.tvSize.setTextColor(mContext.getResources()
                                    .getColor(com.evreria.cathaymarket.R.color.gray));
                            viewHolder.tvDownloadState.setTextColor(mContext.getResources()
                                    .getColor(com.evreria.cathaymarket.R.color.gray));
                        }
                    }
                } else {
                    viewHolder.ivTagUpdateBack.setVisibility(View.INVISIBLE);
                    viewHolder.ivTagUpdate.setVisibility(View.INVISIBLE);
                    viewHolder.tvDownloadState.setVisibility(View.INVISIBLE);
                }

                // Every row's manager button gets the same disable label, whatever its update
                // state.
                viewHolder.btnManager.setText(R.string.btn_disable);

                // The boot-start note appears only for apps the scan found holding the boot
                // permission.
                if (item.openstartStatus) {
                    viewHolder.tv_info_open_self_start.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.tv_info_open_self_start.setVisibility(View.GONE);
                }

                if (item.backstartStatus) {
                    viewHolder.tv_info_back_self_start.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.tv_info_back_self_start.setVisibility(View.GONE);
                }

            }
        }

        @Override
        public void onClick(View v) {
            // Both buttons carry the bound AppInfo in their tag, set in bindAppView.
            AppInfo sAppInfo = (AppInfo) v.getTag();
            switch (v.getId()) {
            case R.id.btn_manager:
                onManagerBtnClick(sAppInfo);
                break;
            case R.id.btn_more:
                onMoreBtnClick(v, sAppInfo);
                break;
            }
        }

        /**
         * With root, asks the package manager for every receiver of ACTION_BOOT_COMPLETED and runs
         * one pm disable command for each receiver whose package is this app. Example: an app with
         * two such receivers gets two commands. The list is only redrawn, not rescanned, so the
         * row keeps its boot-start note until the next reload. Without root a toast is shown and
         * nothing is run.
         */
        private synchronized void onManagerBtnClick(AppInfo appInfo) {
            if (Util.checkRoot()) {
                for (ResolveInfo ri : mContext.getPackageManager().queryBroadcastReceivers(
                        new Intent(Intent.ACTION_BOOT_COMPLETED), 0)) {
                    if (appInfo.packageName.equals(ri.activityInfo.packageName)) {
                        ShellUtils.runCmd("pm disable '" + appInfo.packageName + "/" + ri.activityInfo.name + "'");
                    }
                }
                notifyDataSetChanged();
            } else {
                Toast.makeText(mContext, getResources().getString(R.string.root_info), Toast.LENGTH_SHORT).show();
            }
        }

        private synchronized void onMoreBtnClick(View view, final AppInfo appInfo) {

            MenuBuilder sMenu = new MenuBuilder(mContext);
            MenuInflater sMenuInflater = new MenuInflater(mContext);
            sMenuInflater.inflate(R.menu.menu_app_manager, sMenu);
            // A negative updateState removes uninstall and both ignore items. An ignored update
            // keeps only cancel-ignore of the three. Otherwise cancel-ignore is removed, and
            // uninstall too when the package is not a user app.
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
                    case R.id.menu_uninstall: // 卸载
                        PackageUtil.uninstallApp(mContext, appInfo.packageName);
                        break;
                    case R.id.menu_open: // 打开
                        PackageUtil.startApp(3, 111, appInfo.packageName, -1L);
                        break;
                    case R.id.menu_ignore_update: // 忽略此次更新
                        // Stores the ignore flag in the database, logs it and reloads the list.
                        DbContent.UpdateAppInfo.changeIgnoreState(appInfo.packageName, true);
                        StatisticsUtil.addIgnoreUpdateLog(appInfo);
                        refreshList();
                        break;
                    case R.id.menu_cancel_ignore_update: // 取消忽略此次更新
                        DbContent.UpdateAppInfo.changeIgnoreState(appInfo.packageName, false);
                        refreshList();
                        break;
                    }
                    // Every selection is reported as handled, including ids the switch does not
                    // match.
                    return true;
                }
            });
            sPopupMenu.show(view);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // Hides the no-content view before reloading so the loading view can take its place.
        case R.id.btn_reload:
            mNoContentView.setVisibility(View.GONE);
            refreshList();
            break;
        case R.id.btn_set_net:
            Util.startSettings(this);
            break;
        }
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        return true;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        boolean handled = false;
        // Example: a click at 1000 ms is handled, one at 1300 ms returns false, and one at 1600 ms
        // is handled; lastClick moves only when a click is accepted.
        if (System.currentTimeMillis() - lastClick >= 500) {
            lastClick = System.currentTimeMillis();

            BaseEntity sItem = mAppListAdapter.getChild(groupPosition, childPosition);
            if (sItem != null && sItem instanceof AppInfo) {
                AppInfo sAppInfo = (AppInfo) sItem;
                // An updateState of -1 or an ignored update opens uninstall; any other state opens
                // the detail screen with the child position.
                if (sAppInfo.updateState == -1 || sAppInfo.ignoreUpdate) {
                    PackageUtil.uninstallApp(SelfStartManager.this, sAppInfo.packageName);
                } else {
                    AppDetailActivity.actionAppDetailActivity(SelfStartManager.this, childPosition, sAppInfo);
                }
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Holds one row's child views; each inflated row keeps its own holder in its tag.
     */
    class ViewHolder {
        ImageView ivIcon;
        TextView tvName;
        ListItemButton btnManager;
        TextView tv_info_open_self_start;
        TextView tv_info_back_self_start;
        TextView tvDownloadState;
        TextView tvSize;
        ImageView btnMore;
        ImageView ivTagUpdateBack;
        TextView ivTagUpdate;
        View divide;
    }

}
