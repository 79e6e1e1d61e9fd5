/*
 * Lists the app's download tasks and lets the user pause, resume, install, open, inspect or delete
 * them, singly or in bulk. LoadDownloadInfoTask reads every task off the UI thread, filters and
 * sorts them, and hands the result to DownloadListAdapter, which draws each row from the task's
 * state. While the fragment is resumed, MyDownloadListener gets callbacks from DownloadTaskManager
 * and passes them to MyHandler, which merges them into messages that refresh progress, reload the
 * list or relabel the bottom button. An edit mode, held in the editor flag and selectedList and
 * driven by views in the action bar's custom view, lets the user tick rows and delete them after a
 * confirmation dialog.
 */
package com.main.apps.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.apple.gl.knifetower.R;
import com.main.apps.App;
import com.main.apps.activity.AppDetailActivity;
import com.main.apps.activity.MarketActivity;
import com.main.apps.dialog.CustomAlertDialogBuilder;
import com.main.apps.download.DownloadException;
import com.main.apps.download.DownloadService;
import com.main.apps.download.DownloadTaskListener;
import com.main.apps.download.DownloadTaskManager;
import com.main.apps.entity.AppInfo;
import com.main.apps.entity.DownloadTask;
import com.main.apps.entity.SettingInfo;
import com.main.apps.log.StatisticsUtil;
import com.main.apps.net.NetworkStatus;
import com.main.apps.util.PackageUtil;
import com.main.apps.util.Util;
import com.main.apps.view.BaseListFragment;
import com.main.apps.view.ListItemButton;
import com.main.apps.view.PopupMenu;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.main.apps.util.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Serves as the click listener for its own views, for list item taps, and for the mobile-network
 * prompt dialog. Each of these arrives through a different onClick or onItemClick overload.
 */
public class DownloadManagerFragment extends BaseListFragment implements View.OnClickListener, AdapterView.OnItemClickListener, DialogInterface.OnClickListener {

    /**
     * Listener callbacks are routed through this handler so that adapter and view updates run on
     * the thread that created it, which is the one running onActivityCreated.
     */
    private MyHandler mHandler = null;
    /**
     * Holds only the most recent load; refreshList cancels the previous one before it replaces
     * this reference.
     */
    private LoadDownloadInfoTask mLoadDownloadInfoTask;

    private ListView mDownloadListView;
    private Button mBtnManager;
    private TextView mNoContentTextView;
    private DownloadListAdapter mDownloadListAdapter;
    private View layoutNoContent;

    private MyDownloadListener mDownloadListener;
    /**
     * Task waiting on the mobile-network prompt; null means the prompt's positive button resumes
     * every task instead of one.
     */
    private DownloadTask mCurrDownloadTask;
    /**
     * Kept so onClick(DialogInterface, int) can tell the prompt dialog apart from the other
     * dialogs this fragment shows.
     */
    private Dialog downloadDialog;
    /**
     * Inflated prompt layout; its checkbox is read when the user confirms the prompt.
     */
    private View dialogCustomView;
    /**
     * Read from the "shortcut" argument; decides whether the discover button returns a result to
     * the caller or opens the market screen itself.
     */
    private boolean fromShortCut;
    
    /**
     * These views belong to the activity's action bar custom view, not to this fragment's layout,
     * so their visibility outlives the fragment and is reset in onDestroy.
     */
    private View mCustonView;
    private ActionBar mActionBar;
    private View clearIcon;
    private View clearCancle;
    private View clearDo;
    private View clearAll;
    private View clearEditorPanel;
    /**
     * Tasks ticked in edit mode. Membership is tested with contains, which relies on
     * DownloadTask.equals.
     */
    private ArrayList<DownloadTask> selectedList = null;
    /**
     * True while edit mode is on. It shows the row checkboxes, hides the clear icon, and stops
     * item taps from opening the popup menu.
     */
    private boolean editor = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View sView = inflater.inflate(R.layout.layout_manager_listview, container, false);
        return sView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created only once, so the same list survives when the view is rebuilt for the same
        // fragment instance.
        if (selectedList == null) {
            selectedList = new ArrayList<DownloadTask>();
        }
        // The action bar custom view must already contain the edit-mode ids looked up below.
        mActionBar = mActivity.getSupportActionBar();
        mCustonView = mActionBar.getCustomView();
        clearIcon = mCustonView.findViewById(R.id.clear_all_task);
        clearIcon.setOnClickListener(this);
        clearEditorPanel = mCustonView.findViewById(R.id.editor_panel);
        clearDo = mCustonView.findViewById(R.id.clear_btn);
        clearDo.setOnClickListener(this);
        clearCancle = mCustonView.findViewById(R.id.cancle_btn);
        clearCancle.setOnClickListener(this);
        clearAll = mCustonView.findViewById(R.id.clear_all_btn);
        clearAll.setOnClickListener(this);
        mHandler = new MyHandler(this);

        layoutNoContent = getView().findViewById(R.id.layout_no_content);
        // Requires an arguments bundle; a missing "shortcut" key reads as false.
        fromShortCut = getArguments().getBoolean("shortcut", false);
        // The empty-state reload button is relabelled so it leads to the market rather than
        // reloading.
        Button btnDiscover = (Button) layoutNoContent.findViewById(R.id.btn_reload);
        btnDiscover.setText(R.string.btn_discover);
        btnDiscover.setOnClickListener(this);

        mNoContentTextView = (TextView) layoutNoContent.findViewById(R.id.text_no_content);
        mNoContentTextView.setText(R.string.text_discover);

        mBtnManager = (Button) getView().findViewById(R.id.btn_manager);
        mBtnManager.setOnClickListener(this);
        mDownloadListener = new MyDownloadListener();

        mDownloadListView = (ListView) getView().findViewById(R.id.listview);
        mDownloadListAdapter = new DownloadListAdapter(mActivity);
        mDownloadListView.setAdapter(mDownloadListAdapter);
        mDownloadListView.setOnCreateContextMenuListener(this);
        mDownloadListView.setOnItemClickListener(this);
        mDownloadListView.setOnScrollListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and removing in onPause means callbacks only arrive while the fragment
        // is visible. refreshView then reloads the list so changes missed while paused appear.
        DownloadTaskManager.getInstance().addListener(mDownloadListener);
        refreshView();
    }

    @Override
    public void onPause() {
        super.onPause();
        DownloadTaskManager.getInstance().removeListener(mDownloadListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Edit mode is switched off and the action bar refreshed because the shared custom view
        // would otherwise keep showing the edit panel after this fragment is gone.
        mLoadDownloadInfoTask.cancel();
        editor = false;
        selectedList.clear();
        refreshActionBarState();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_manager:
            // The tag is set by refreshBottomButton. It is true only when nothing is downloading
            // and nothing is paused, so the button clears all tasks; otherwise it pauses or
            // resumes all.
            boolean clear_task_tag = (Boolean) v.getTag(R.id.clear_task_tag_view);
            if (clear_task_tag) {
                showClearAllDialog(true);
            } else {
                onManagerBtnClick();
            }
            // Either bottom-button action also leaves edit mode.
            initActionBarState();
            break;
        case R.id.clear_all_task:
            // An empty list shows a toast and does not enter edit mode.
            if (mDownloadListAdapter.getCount() == 0) {
                App.getInstance().showToast(R.string.download_clear_all_task_empty);
                break;
            }
            // Enters edit mode with nothing selected; rebinding the rows makes their checkboxes
            // visible and unticked.
            editor = true;
            selectedList.clear();
            mDownloadListAdapter.notifyDataSetChanged();
            break;
        case R.id.clear_btn:
            showClearAllDialog(false);
            break;
        case R.id.clear_all_btn:
            // Selects every task by copying the adapter's list, then opens the same confirmation
            // used for the clear button.
            selectedList.clear();
            selectedList.addAll(mDownloadListAdapter.getAllTasks());
            mDownloadListAdapter.notifyDataSetChanged();
            showClearAllDialog(false);
            break;
        case R.id.cancle_btn:
            editor = false;
            selectedList.clear();
            mDownloadListAdapter.notifyDataSetChanged();
            break;
        case R.id.btn_reload:
            // When the screen was not opened from a shortcut, a result intent goes back to the
            // caller; otherwise the market screen is started directly. Both paths finish this
            // activity and log the same click id.
            if (!fromShortCut) {
                StatisticsUtil.addButtonClickLog(128);
                Intent sIntent = MarketActivity.actionMarketActivityForIntent(mActivity, 0);
                mActivity.setResult(Activity.RESULT_OK, sIntent);
            } else {
                StatisticsUtil.addButtonClickLog(128);
                MarketActivity.actionMarketFromOutSide(mActivity);
            }
            mActivity.finish();
            break;
        default:
            break;
        }
        // Runs after every case, including default, so the action bar always matches editor and
        // selectedList.
        refreshActionBarState();
    }

    /**
     * Leaves edit mode and clears the selection. It is called from refreshView, the bottom button
     * and each row button.
     */
    public void initActionBarState() {
        editor = false;
        selectedList.clear();
        refreshActionBarState();
    }

    /**
     * The clear button needs edit mode and at least one selection. For example, editor true with 0
     * selected gives GONE, and with 1 selected gives VISIBLE.
     */
    private void refreshActionBarState() {
        clearIcon.setVisibility(editor ? View.GONE : View.VISIBLE);
        clearEditorPanel.setVisibility(editor ? View.VISIBLE : View.GONE);
        clearDo.setVisibility(!editor || selectedList.size() <= 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * With finished true, it confirms removal of every adapter task using a fixed message. With
     * false, it confirms removal of selectedList, showing the count and the size of partial files
     * on disk.
     */
    public void showClearAllDialog(boolean finished) {
        int size = 0;
        // The list is captured by reference. For the bulk case it is the adapter's own backing
        // list. For finished tasks, deleteDownloadTask starts an async reload whose result
        // replaces that list only after this click handler returns, so the loop is not disturbed.
        final ArrayList<DownloadTask> list = finished ? mDownloadListAdapter.getAllTasks() : selectedList;
        if (!finished) {
            for (DownloadTask task : list) {
                // Only unfinished tasks have a partial file whose size counts toward the figure
                // shown.
                if (task.state < DownloadTask.STATE_FINISH) {
                    String path = Util.getDownloadingFilePath(task);
                    File temp = new File(path);
                    if (temp.exists()) {
                        size += temp.length();
                    }
                }
            }
            // Whole megabytes by integer division. For example, 3,670,016 bytes (3.5 MB) gives 3,
            // and anything under 1,048,576 bytes gives 0.
            size = size / (1024*1024);
        }
        new CustomAlertDialogBuilder(mActivity).setTitle(R.string.download_task_clear_title)
                .setMessage(finished ? getResources().getString(R.string.download_task_clear_all) : (list.size() > 0 ? getResources().getString(R.string.download_clear_all_task, list.size(), String.valueOf(size)) : getResources().getString(R.string.download_clear_all_task_empty)))
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // On an empty selection, OK deletes nothing but still leaves edit mode
                        // below. Cancel has no listener, so it keeps edit mode and the selection
                        // as they are.
                        if (list.size() > 0) {
                            for (DownloadTask task : list) {
                                deleteDownloadTask(task);
                                mDownloadListAdapter.notifyDataSetChanged();
                            }
                        }
                        // Reset only after the loop, because when list is selectedList, clearing
                        // it first would skip every deletion.
                        editor = false;
                        selectedList.clear();
                        refreshActionBarState();
                    }
                }).setNegativeButton(R.string.btn_cancel, null).create().show();
    }
   

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In edit mode a tap does nothing; selection goes through the row checkbox instead.
        if (!editor) {
            showMenu(view, position);
        }
    }

    /**
     * Matches the label chosen in refreshBottomButton: with 0 running downloads it resumes all,
     * otherwise it pauses all.
     */
    public void onManagerBtnClick() {
        int sDownloaddingCount = DownloadTask.getDownloaddingCount();
        if (sDownloaddingCount == 0) {
            goonAllDownloadTask();
        } else {
            DownloadTaskManager.getInstance().pauseAllTasks();
        }
    }

    /**
     * The checks run in order. A missing SD card gives a toast. A mobile connection with the
     * prompt setting on opens the prompt with a null task, meaning all tasks. Otherwise every
     * market task is resumed through DownloadService.
     */
    private void goonAllDownloadTask() {
        if (!Util.isSDCardAvailable()) {
            showToast(R.string.sdcard_unavailable);
        } else if (NetworkStatus.getInstance().isMobileConnected()
                && SettingInfo.getInstance().phoneNetDownloadPrompt) {
            showDownloadPromptDialog(null);
        } else {
            DownloadService.goonAllDownloadTask(mActivity, DownloadTask.TYPE_MARKET);
        }
    }

    /**
     * Same checks as goonAllDownloadTask, but for one task, resumed through DownloadTaskManager
     * rather than the service.
     */
    private void goonDownloadTask(DownloadTask downloadTask) {
        if (!Util.isSDCardAvailable()) {
            showToast(R.string.sdcard_unavailable);
        } else if (NetworkStatus.getInstance().isMobileConnected() && SettingInfo.getInstance().phoneNetDownloadPrompt) {
            showDownloadPromptDialog(downloadTask);
        } else {
            DownloadTaskManager.getInstance().goOnDownloadTask(downloadTask);
        }
    }

    private void showDownloadPromptDialog(DownloadTask downloadTask) {
        // Stored so the shared dialog handler knows what to resume. The negative button has no
        // listener and only dismisses the dialog.
        mCurrDownloadTask = downloadTask;
        dialogCustomView = LayoutInflater.from(mActivity).inflate(R.layout.layout_phonenet_download_prompt, null);
        downloadDialog = new CustomAlertDialogBuilder(mActivity).setTitle(R.string.dialog_title).setView(dialogCustomView)
                .setPositiveButton(R.string.btn_goon_download, this).setNegativeButton(R.string.btn_cancel_download, null).create();
        downloadDialog.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the prompt dialog's positive button acts here. The clear and delete dialogs use
        // their own anonymous listeners.
        if (dialog == downloadDialog && which == DialogInterface.BUTTON_POSITIVE) {
            if (dialogCustomView != null) {
                CheckBox sCheckBox = (CheckBox) dialogCustomView.findViewById(R.id.cb_close_prompt);
                // Ticking the checkbox turns off future prompts and saves the setting before the
                // download resumes.
                if (sCheckBox.isChecked()) {
                    SettingInfo.getInstance().phoneNetDownloadPrompt = false;
                    SettingInfo.getInstance().save();
                }
            }
            if (mCurrDownloadTask == null) {
                DownloadService.goonAllDownloadTask(mActivity, DownloadTask.TYPE_MARKET);
            } else {
                DownloadTaskManager.getInstance().goOnDownloadTask(mCurrDownloadTask);
            }
        }
    }

    @Override
    public void refreshView() {
        super.refreshView();
        refreshBottomButton();
        refreshList();
        initActionBarState();
    }

    /**
     * The bar is hidden when the adapter is null or empty. With tasks present: any running
     * download gives pause all; 0 running and 0 paused gives the complete label with tag true; 0
     * running with, say, 2 paused gives download all with tag false.
     */
    private void refreshBottomButton() {
        View parentView = (View) mBtnManager.getParent();
        if (mDownloadListAdapter != null && mDownloadListAdapter.getCount() > 0) {
            parentView.setVisibility(View.VISIBLE);
            int sDownloaddingCount = DownloadTask.getDownloaddingCount();
            ArrayList<DownloadTask> sQueue = DownloadTask.getAllPausedTasks();
            if (sDownloaddingCount == 0) {

                if (sQueue.size() == 0) {
                    mBtnManager.setText(R.string.btn_download_complete);
                    mBtnManager.setTag(R.id.clear_task_tag_view, true);
                } else {
                    mBtnManager.setText(R.string.btn_download_all);
                    mBtnManager.setTag(R.id.clear_task_tag_view, false);
                }
            } else {
                mBtnManager.setText(R.string.btn_pause_all);
                mBtnManager.setTag(R.id.clear_task_tag_view, false);
            }
        } else {
            parentView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a popup from the menu resource for the tapped row. The partial-file size is measured
     * once, when the menu opens, and reused in the delete message.
     */
    public void showMenu(View anchor, final int position) {
        MenuBuilder sMenu = new MenuBuilder(mActivity);
        new MenuInflater(mActivity).inflate(R.menu.menu_download_manager, sMenu);
        PopupMenu sPopupMenu = new PopupMenu(mActivity);
        sPopupMenu.setMenuItems(sMenu);
        final DownloadTask sDownloadTask = mDownloadListAdapter.getItem(position);
        long fileSize = 0;
        // Finished tasks keep size 0 and get a fixed message. Unfinished ones report their partial
        // file in whole megabytes, where 2.9 MB shows as 2.
        if (sDownloadTask.state < DownloadTask.STATE_FINISH) {
            String tmp = Util.getDownloadingFilePath(sDownloadTask);
            File tmpfile = new File(tmp);
            if (tmpfile.exists()) {
                fileSize = tmpfile.length() / (1024 * 1024);
            }
        }
        // Copied to a final local so the anonymous callback can read it.
        final long size = fileSize;
        sPopupMenu.setCallBack(new PopupMenu.PopupMenuCallBack() {
            @Override
            public boolean onMenuItemSelected(MenuItem item) {
                switch (item.getItemId()) {
                case R.id.menu_delete_download:
                    new CustomAlertDialogBuilder(mActivity).setTitle(R.string.download_task_clear_title)
                            .setMessage(sDownloadTask.state == DownloadTask.STATE_FINISH ? getResources().getString(R.string.download_finishtask_clear_message) : getResources().getString(R.string.download_unfinishtask_clear_message, String.valueOf(size)))
                            .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteDownloadTask(sDownloadTask);
                                }
                            }).setNegativeButton(R.string.btn_cancel, null).create().show();
                    break;
                case R.id.menu_detail:
                    actionAppDetail(sDownloadTask);
                    break;
                default:
                    break;
                }
                // Returns true for every item, including ids not handled above.
                return true;
            }
        });
        sPopupMenu.show(anchor);
    }

    /**
     * Finished tasks are only marked deleted through changeDeleteState, and the list is reloaded
     * right here. Unfinished tasks are handed to DownloadService, and this method starts no reload
     * for them.
     */
    private void deleteDownloadTask(DownloadTask task) {
        if (task != null)
            if (task.state == DownloadTask.STATE_FINISH) {
                DownloadTask.changeDeleteState(task, true);
                refreshList();
            } else {
                DownloadService.deleteDownloadTask(mActivity, task.type, task);
            }
    }

    private void actionAppDetail(DownloadTask task) {
        // Nothing happens for a null task or one whose mimeType is 1. Otherwise the task's fields
        // are copied into a fresh AppInfo for the detail screen, with from set to -1L.
        if (task != null && task.mimeType != 1) {
            AppInfo sAppInfo = new AppInfo();
            sAppInfo.sId = task.sId;
            sAppInfo.size = task.taskSize;
            sAppInfo.title = task.title;
            sAppInfo.packageName = task.pkg;
            sAppInfo.versionCode = task.versionCode;
            sAppInfo.versionName = task.version;
            sAppInfo.apkUrl = task.downloadUrl;
            sAppInfo.imageUrl = task.imageUrl;
            sAppInfo.from = -1L;
            AppDetailActivity.actionAppDetailActivity(mActivity, 0, sAppInfo);
        }
    }

    /**
     * The prior load is cancelled through Util.cancelTask before a new one starts, so
     * mLoadDownloadInfoTask always refers to the latest load.
     */
    private void refreshList() {
        Util.cancelTask(mLoadDownloadInfoTask, true);
        mLoadDownloadInfoTask = new LoadDownloadInfoTask();
        mLoadDownloadInfoTask.execute();
    }

   
    /**
     * 下载任务列表适配器
     * 
     */
    class DownloadListAdapter extends BaseAdapter implements View.OnClickListener {

        /**
         * Backing list. getAllTasks returns this same object rather than a copy, and addAll
         * refills it in place.
         */
        ArrayList<DownloadTask> downloaddingTasks = new ArrayList<DownloadTask>();

        Context mContext;
        LayoutInflater mLayoutInflater;
        DisplayImageOptions mAppDisplayImageOptions;

        /**
         * adapter 数据适配
         * 
         * @param context
         */
        public DownloadListAdapter(Context context) {
            mContext = context;
            mLayoutInflater = LayoutInflater.from(mContext);
            // 配置列表图标的显示参数
            mAppDisplayImageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_icon_loading)
                            .showImageOnLoading(R.drawable.ic_icon_loading).showImageOnFail(R.drawable.ic_icon_loading).cacheInMemory(true)
                            .cacheOnDisc(true).build();
        }

        /**
         * 刷新下载进度
         * 
         * @param downloadTask
         */
        public void refrefhProgress(DownloadTask downloadTask) {
            // Matches on package name and updates only the first match. The sizes and state are
            // copied into the adapter's own instance, since the callback's task may be a different
            // object. All rows are redrawn even when no row matches.
            for (DownloadTask item : downloaddingTasks) {
                if (downloadTask.pkg.equals(item.pkg)) {
                    item.currDownloadSize = downloadTask.currDownloadSize;
                    item.taskSize = downloadTask.taskSize;
                    item.state = downloadTask.state;
                    break;
                }
            }
            notifyDataSetChanged();
        }

        public void notifyDataSetChanged(int position, DownloadTask item) {
            // 得到第一个可以显示控件的位置,
            int visiblePos = mDownloadListView.getFirstVisiblePosition();
            // 只有在可见区域才更新
            int offset = position - visiblePos;
            if (offset < 0) {
                return;
            }
            View mView = mDownloadListView.getChildAt(offset);
            if (mView == null) {
                return;
            }
            TextView tvProgress = (TextView) mView.findViewById(R.id.tv_progress);
            ProgressBar pbProgress = (ProgressBar) mView.findViewById(R.id.progress_download);
            ListItemButton btnManager = (ListItemButton) mView.findViewById(R.id.btn_manager);

            // Same state-to-view mapping as bindAppView: installed shows open, states 1 to 3 show
            // pause with progress, 4 shows resume, and 5 shows install. Any other state leaves the
            // recycled views as they were.
            if (item.isInstalled) {
                btnManager.setText(R.string.btn_open);
                tvProgress.setText(R.string.download_state_installed);
                pbProgress.setVisibility(View.INVISIBLE);
            } else {
                switch (item.state) {
                case 1:
                case 2:
                case 3:
                    btnManager.setText(R.string.btn_pause);
                    String currDownloadSize = Formatter.formatFileSize(mContext, item.currDownloadSize);
                    String totalSize = Formatter.formatFileSize(mContext, item.taskSize);
                    int progress = Util.computeProgress(item.currDownloadSize, item.taskSize);
                    tvProgress.setText(currDownloadSize + "/" + totalSize);
                    pbProgress.setVisibility(View.VISIBLE);

                    pbProgress.setProgress(progress);
                    break;
                case 4:
                    btnManager.setText(R.string.btn_goon);
                    tvProgress.setText(R.string.download_state_paused);
                    pbProgress.setVisibility(View.INVISIBLE);
                    break;
                case 5:
                    btnManager.setText(R.string.btn_install);
                    tvProgress.setText(R.string.download_state_finished);
                    pbProgress.setVisibility(View.INVISIBLE);
                    break;
                }
            }
            // The button's tag carries the position so the shared onClick can find the task.
            btnManager.setTag(position);
            btnManager.setOnClickListener(this);
        }

        /**
         * 重绘UI
         * 
         * @param list
         */
        public void addAll(ArrayList<DownloadTask> list) {
            // A null list leaves the adapter empty rather than keeping the old rows.
            downloaddingTasks.clear();
            if (list != null) {
                downloaddingTasks.addAll(list);
            }
            notifyDataSetChanged();
        }

        public ArrayList<DownloadTask> getAllTasks() {
            return downloaddingTasks;
        }

        public void deleteItem(int position) {
            // Does not call notifyDataSetChanged; the caller must do that.
            downloaddingTasks.remove(position);
        }

        public int getCount() {
            return downloaddingTasks.size();
        }

        @Override
        public DownloadTask getItem(int position) {
            // Returns null when the position is at or past the end of the list.
            return downloaddingTasks != null && getCount() > 0 && position < downloaddingTasks.size() ? downloaddingTasks.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder sHolder;
            // Row subviews are looked up once per inflated view and cached in a ViewHolder stored
            // as the view's tag.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.list_item_download, null);
                sHolder = new ViewHolder();
                sHolder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
                sHolder.tvAppName = (TextView) convertView.findViewById(R.id.tv_app_name);
                sHolder.tvProgress = (TextView) convertView.findViewById(R.id.tv_progress);
                sHolder.pbProgress = (ProgressBar) convertView.findViewById(R.id.progress_download);
                sHolder.btnManager = (ListItemButton) convertView.findViewById(R.id.btn_manager);
                sHolder.mCheckBox = (CheckBox) convertView.findViewById(R.id.item_checkbox);
                convertView.setTag(sHolder);
            } else {
                sHolder = (ViewHolder) convertView.getTag();
            }
            DownloadTask sItem = getItem(position);
            bindAppView(position, sHolder, sItem);
            return convertView;
        }

        private void bindAppView(int position, ViewHolder viewHolder, DownloadTask item) {
            viewHolder.tvAppName.setText(item.title);
            ImageLoader.getInstance().displayImage(item.imageUrl, viewHolder.ivIcon, mAppDisplayImageOptions, SettingInfo.getInstance().provinceTraffic);

            if (item.isInstalled) {
                viewHolder.btnManager.setText(R.string.btn_open);
                viewHolder.tvProgress.setText(R.string.download_state_installed);
                viewHolder.pbProgress.setVisibility(View.INVISIBLE);
            } else {
                switch (item.state) {
                case 1:
                case 2:
                case 3:
                    viewHolder.btnManager.setText(R.string.btn_pause);
                    String currDownloadSize = Formatter.formatFileSize(mContext, item.currDownloadSize);
                    String totalSize = Formatter.formatFileSize(mContext, item.taskSize);
                    int progress = Util.computeProgress(item.currDownloadSize, item.taskSize);
                    viewHolder.tvProgress.setText(currDownloadSize + "/" + totalSize);
                    viewHolder.pbProgress.setVisibility(View.VISIBLE);

                    // The progress value comes from Util.computeProgress using the downloaded and
                    // total sizes.
                    viewHolder.pbProgress.setProgress(progress);
                    break;
                case 4:
                    viewHolder.btnManager.setText(R.string.btn_goon);
                    viewHolder.tvProgress.setText(R.string.download_state_paused);
                    viewHolder.pbProgress.setVisibility(View.INVISIBLE);
                    break;
                case 5:
                    viewHolder.btnManager.setText(R.string.btn_install);
                    viewHolder.tvProgress.setText(R.string.download_state_finished);
                    viewHolder.pbProgress.setVisibility(View.INVISIBLE);
                    break;
                }
            }
            // Recycled rows have their checkbox tag, visibility and checked state reset on each
            // bind. Checked is derived from selectedList, so ticks follow the task rather than the
            // recycled view.
            viewHolder.mCheckBox.setTag(item);
            viewHolder.mCheckBox.setVisibility(!editor ? View.GONE : View.VISIBLE);
            viewHolder.mCheckBox.setOnClickListener(this);
            viewHolder.mCheckBox.setChecked(selectedList.contains(item));
            // The button's tag is the row position; onClick turns it back into a task with
            // getItem.
            viewHolder.btnManager.setTag(position);
            viewHolder.btnManager.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            // The checkbox has already toggled itself by the time this runs. Setting checked from
            // selectedList membership keeps the view and the list in step. The action bar then
            // shows or hides the clear button to match.
            case R.id.item_checkbox:
                DownloadTask task = (DownloadTask) v.getTag();
                CheckBox cb = (CheckBox) v;
                if (selectedList.contains(task)) {
                    cb.setChecked(false);
                    selectedList.remove(task);
                } else {
                    cb.setChecked(true);
                    selectedList.add(task);
                }
                refreshActionBarState();
                break;
            case R.id.btn_manager:
                int position = (Integer) v.getTag();
                DownloadTask downloadTask = getItem(position);
                if (downloadTask != null) {
                    // Any row action leaves edit mode first.
                    initActionBarState();
                    if (downloadTask.isInstalled) {
                        // Installed tasks are opened. Otherwise, states 1 to 3 pause, state 4
                        // resumes through the SD card and network checks, and state 5 installs the
                        // file.
                        PackageUtil.startApp(3, 111, downloadTask.pkg, -1L);
                    } else {
                        switch (downloadTask.state) {
                        case 1:
                        case 2:
                        case 3:
                            DownloadTaskManager.getInstance().pauseDownloadTask(downloadTask);
                            break;
                        case 4:
                            goonDownloadTask(downloadTask);
                            break;
                        case 5:
                            PackageUtil.installApkNormal(downloadTask);
                            break;
                        }
                    }
                }
                break;
            }

        }
    }

    /**
     * Caches one row's subviews so getView avoids repeated findViewById calls.
     */
    class ViewHolder {
        ListItemButton btnManager;
        ImageView ivIcon;
        CheckBox mCheckBox;
        ProgressBar pbProgress;
        TextView tvAppName;
        TextView tvProgress;
    }

    class LoadDownloadInfoTask extends AsyncTask<String, DownloadTask, ArrayList<DownloadTask>> {

        /**
         * Checked on each loop pass, so a cancelled load stops early. super.cancel(true) also
         * means AsyncTask will not deliver onPostExecute for it.
         */
        private boolean mCancel;

        @Override
        protected ArrayList<DownloadTask> doInBackground(String... params) {
            ArrayList<DownloadTask> sourceTasks = DownloadTask.getAllDownloadTasks();
            // A null source list returns null, which the adapter shows as empty along with the
            // no-content layout.
            if (sourceTasks != null) {
                ArrayList<DownloadTask> downloaddingTasks = new ArrayList<DownloadTask>();
                for (DownloadTask downloadTask : sourceTasks) {
                    if (mCancel) {
                        break;
                    } else {
                        // Keeps only tasks with a non-negative type and from not equal to -12L.
                        if (downloadTask.type >= 0 && downloadTask.from != -12L) {
                            // A finished task installed at the same versionCode is flagged
                            // isInstalled. Every other kept task has currDownloadSize re-read from
                            // disk. Both change the source task objects on the background thread.
                            if (downloadTask.state == DownloadTask.STATE_FINISH && PackageUtil.isInstalledApk(downloadTask.pkg, downloadTask.versionCode)) {
                                downloadTask.isInstalled = true;
                            } else {
                                downloadTask.currDownloadSize = Util.getCurrDownloadSize(downloadTask);
                            }
                            downloaddingTasks.add(downloadTask);
                        }
                    }
                }
                // Sorted by DownloadTask.ComparatorImpl before the list reaches the adapter.
                Collections.sort(downloaddingTasks, new DownloadTask.ComparatorImpl());
                return downloaddingTasks;
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<DownloadTask> result) {
            // addAll runs first so the adapter count is current when refreshBottomButton checks
            // it. The two branches differ only in the no-content layout's visibility.
            mDownloadListAdapter.addAll(result);
            if (result == null || result.size() == 0) {
                layoutNoContent.setVisibility(View.VISIBLE);
                refreshBottomButton();
            } else {
                layoutNoContent.setVisibility(View.GONE);
                refreshBottomButton();
            }
        }

        public void cancel() {
            mCancel = true;
            super.cancel(true);
        }
    }

    /**
     * Turns task manager callbacks into handler requests, so none of them touches views directly.
     * Its callbacks only arrive between onResume and onPause.
     */
    class MyDownloadListener implements DownloadTaskListener {

        @Override
        public void startConnecting(DownloadTask task, int totalTask, int progressTask) {
            // Progress restarts from 0 when a connection begins.
            mHandler.refreshDownloadProgress(task, 0);
        }

        @Override
        public void downloadStarted(DownloadTask task, int totalTask, int progressTask, long fileSize) {
            mHandler.refreshDownloadProgress(task, 0);
            mHandler.refreshDownloadBtn();
        }

        @Override
        public void downloadProgress(DownloadTask task, int totalTask, int progressTask, long progressSize, long totalSize) {
            mHandler.refreshDownloadProgress(task, progressSize);
        }

        /**
         * No action; list and button refreshes come from endConnecting and downloadTaskDone.
         */
        @Override
        public void downloadEnded(DownloadTask task, int totalTask, int progressTask) {
        }

        @Override
        public void endConnecting(DownloadTask task, int totalTask, int progressTask, DownloadException result) {
            mHandler.refreshDownloadList();
            mHandler.refreshDownloadBtn();
            // Only error code 9 leads to the task update dialog; any other result only refreshes
            // the list and button.
            if (result != null && result.getCode() == 9) {
                mHandler.showTaskUpdateDialog(task);
            }
        }

        @Override
        public void downloadTaskDone(int totalTask, int progressTask, boolean isSuccess) {
            mHandler.refreshDownloadList();
            mHandler.refreshDownloadBtn();
        }

        @Override
        public void refreshUI() {
            mHandler.refreshDownloadList();
            mHandler.refreshDownloadBtn();
        }
    }

    /**
     * Holds an explicit fragment reference; handleMessage reads fields of that fragment and calls
     * its methods.
     */
    static class MyHandler extends Handler {
        public static final int MSG_REFRESH_DOWNLOAD_PROGRESS = 1; // 刷新下载进度
        public static final int MSG_REFRESH_DOWNLOAD_LIST = 2; // 刷新下载列表
        public static final int MSG_REFRESH_DOWNLOAD_BUTTON = 3; // 刷新下载按钮状态
        public static final int MSG_TASK_UPDATE_DIALOG = 4;

        /**
         * Set once in the constructor and used for every message.
         */
        private DownloadManagerFragment mFragment;

        public MyHandler(DownloadManagerFragment fragment) {
            mFragment = fragment;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_REFRESH_DOWNLOAD_PROGRESS:
                DownloadTask task = msg.getData().getParcelable("task");
                mFragment.mDownloadListAdapter.refrefhProgress(task);
                break;
            case MSG_REFRESH_DOWNLOAD_LIST:
                mFragment.refreshList();
                break;
            case MSG_REFRESH_DOWNLOAD_BUTTON:
                mFragment.refreshBottomButton();
                break;
            case MSG_TASK_UPDATE_DIALOG:
                DownloadTask downloadTask = msg.getData().getParcelable("task");
                handleShowTaskUpdateDialog(downloadTask);
                break;
            }
        }

        /**
         * Writes the size into the task, then drops any pending progress message before queuing
         * this one. For example, three callbacks arriving before the handler runs produce only the
         * last update. Pending messages for other tasks are dropped as well.
         */
        public void refreshDownloadProgress(DownloadTask task, long currDownloadSize) {
            task.currDownloadSize = currDownloadSize;
            removeMessages(MSG_REFRESH_DOWNLOAD_PROGRESS);
            Message sMessage = obtainMessage(MSG_REFRESH_DOWNLOAD_PROGRESS);
            // The task travels in the message's data bundle under "task", which handleMessage
            // reads back.
            sMessage.getData().putParcelable("task", task);
            sendMessage(sMessage);
        }

        public void refreshDownloadList() {
            // Removing before sending collapses bursts of reload requests into one refreshList
            // call.
            removeMessages(MSG_REFRESH_DOWNLOAD_LIST);
            sendEmptyMessage(MSG_REFRESH_DOWNLOAD_LIST);
        }

        public void refreshDownloadBtn() {
            // Same collapsing for bottom-button refreshes.
            removeMessages(MSG_REFRESH_DOWNLOAD_BUTTON);
            sendEmptyMessage(MSG_REFRESH_DOWNLOAD_BUTTON);
        }

        public void showTaskUpdateDialog(DownloadTask downloadTask) {
            // Removes pending messages with the same code first, so only the last task's update
            // dialog stays queued.
            removeMessages(MSG_TASK_UPDATE_DIALOG);
            Message sMessage = obtainMessage(MSG_TASK_UPDATE_DIALOG);
            sMessage.getData().putParcelable("task", downloadTask);
            sendMessage(sMessage);
        }

        public void handleShowTaskUpdateDialog(DownloadTask downloadTask) {
            // Shows a single-button dialog whose message is formatted with the task title.
            new CustomAlertDialogBuilder(mFragment.mActivity).setTitle(R.string.dialog_title)
                            .setMessage(mFragment.getString(R.string.prompt_task_update, downloadTask.title)).setPositiveButton(R.string.btn_ok, null).create()
                            .show();
        }
    }
}
