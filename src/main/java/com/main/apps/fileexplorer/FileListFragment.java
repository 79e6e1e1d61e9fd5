/*
 * Shows a browsable file list for one storage root, swapping in an empty-state layout when that
 * storage is unavailable. It handles folder navigation, a breadcrumb path bar, multi-selection,
 * copy/cut/paste, delete, rename, new folders and picking a default folder. Every list change goes
 * through refreshFileList, which hands the work to the shared LoadListTask. That task reports back
 * through FileListCallBack, which posts messages to MyHandler, and the handler updates the
 * adapter, path bar and action bar on the UI thread. The mode flags editMode, copyMode, isCut and
 * defaultDir, together with the static selectedList and mBackPath, are shared by the fragment,
 * adapter and dialogs, and refreshActionBar must run after they change so the panels match. When
 * the worker thread meets an existing file, it waits for the user's answer, which OverlayDialog
 * hands back by setting fields on the task and calling notify.
 */
package com.main.apps.fileexplorer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.apple.gl.knifetower.R;
import com.main.apps.App;
import com.main.apps.entity.SettingInfo;
import com.main.apps.fileexplorer.LoadFileInfoTask.LoadFileInfoCallBack;
import com.main.apps.fileexplorer.LoadListTask.LoadListCallBack;
import com.main.apps.fileexplorer.LoadListTask.MyRunnable;
import com.main.apps.fragment.BaseFragment;
import com.main.apps.util.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FileListFragment extends BaseFragment implements OnClickListener, DialogInterface.OnClickListener,
OnDismissListener {
	/**
	 * Treated here as the directory now listed: mkdir and rename build their targets under it, and
	 * going back uses its parent. It is static, so every instance shares it, and it is reset to
	 * the storage root in onActivityCreated.
	 */
	public static String mBackPath = "";
	/**
	 * Selected entries keyed by File.getPath(), the same string used for the checkbox tag. It is
	 * static and shared, so it is cleared in onDestroy and whenever a list reload or leaving edit
	 * mode happens outside copy mode.
	 */
	public static Map<String , File> selectedList = new HashMap<String, File>();
	
	public ActionBar mActionBar;
	public View mActionBarFrontPanel , mActionBarEditPanel , mActionBarPastePanel , mActionBarDirPanel;
	public View mActionBarSaveDirBtn , mActionBarMkdirBtn , mActionBarRenameBtn;

	/**
	 * Storage index passed to FileUtil.isSDAvailable and FileUtil.getSDPath; it stays 0 when no
	 * arguments were supplied.
	 */
	private int mPath;
	/**
	 * Chooses the start-up behaviour in prestrainList and which delete dialog is built; it is -1
	 * when the fragment has no arguments.
	 */
	public int mFrom;
	/**
	 * Read only when mFrom is 9, to pick the suffix filter for the initial load.
	 */
	private int mType;
	/**
	 * Lower bound for navigation: the path bar stops climbing here, and pressing back at this path
	 * finishes the activity.
	 */
	private String mRootPath = "/";
	/**
	 * Folder ticked in default-folder mode; an empty string means none is ticked, which hides the
	 * save button.
	 */
	private String mCheckedFilePath = "";
	/**
	 * Suffix filter from the initial load, kept so that confirming delDialog2 reloads with the
	 * same filter.
	 */
	private String[] suffix;
	private ProgressBar mLoading;
	private ListView mListView;
	private MyListAdapter mListAdapter;
	private MyHandler mHandler;
	private LoadListTask mTask;
	private LoadListCallBack mCallBack;
	private LoadFileInfoTask mFileInfoTask;
	private LoadFileInfoCallBack mFileInfoCallBack;
	private HorizontalScrollView mCurrentScrollView;
	private LinearLayout mCurrentPath , mTopView;

	private EditText mFolderName , mRename;
	/**
	 * onClick(DialogInterface) tells these apart by reference, so each field must hold the
	 * instance currently shown; delingDialog serves as the progress dialog for both delete and
	 * copy.
	 */
	private Dialog mkdirDialog , delDialog , delDialog2 , renameDialog , delingDialog;
	
	public boolean mSDAvailable;
	public boolean editMode = false;//default false
	public boolean copyMode = false;//default false
	public boolean isCut = false;
	public boolean defaultDir = false;


	/**
	 * Packs the three ints under the keys "from", "type" and "path" that onCreateView reads back.
	 */
	public static Bundle newArgumengs(int from , int type , int path){
		Bundle args = new Bundle();
		args.putInt("from", from);
		args.putInt("type", type);
		args.putInt("path", path);
		return args;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// onCreateView runs on the main thread, so this Handler is bound to the UI looper, and
		// worker callbacks reach views only through it.
		mHandler = new MyHandler();
		mTask = LoadListTask.getInstance();
		mCallBack = new FileListCallBack();
		mFileInfoTask = LoadFileInfoTask.getInstance();
		mFileInfoCallBack = new FileInfoCallBack();
		// Without arguments, mFrom is -1, so prestrainList takes its default branch, while mType
		// and mPath stay 0.
		if(getArguments() != null){
			mFrom = getArguments().getInt("from");
			mType = getArguments().getInt("type");
			mPath = getArguments().getInt("path");
		}else{
			mFrom = -1;
		}
		// This flag decides the layout; when it is false the list and path-bar fields are never
		// assigned, which is why later UI work is guarded by mSDAvailable.
		mSDAvailable = FileUtil.isSDAvailable(mPath);
		View view = inflater.inflate(
				mSDAvailable ? R.layout.fileexplorer_fragment_main : R.layout.layout_no_content, container, false);
		// The empty-state layout gets the unmounted message, and its reload button is hidden so
		// the only way out is back.
		if(!mSDAvailable){
			((TextView) view.findViewById(R.id.text_no_content)).setText(R.string.fileexplorer_extsd_unmount);
			view.findViewById(R.id.btn_reload).setVisibility(View.GONE);
			view.setVisibility(View.VISIBLE);
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The view lookups below exist only in the main layout, so they run only when storage is
		// available.
		if(mSDAvailable){
			App.getInstance().getApkCacheDir();
			// Browsing starts at the storage root, so mBackPath and mRootPath begin equal and back
			// at this point finishes the activity.
			mBackPath = FileUtil.getSDPath(mPath);
			mRootPath = FileUtil.getSDPath(mPath);
			mListView = (ListView)getView().findViewById(R.id.listview);
			mActionBar = mActivity.getSupportActionBar();
			// These panels live in the action bar's custom view, which must already be installed
			// by the host activity; refreshActionBar toggles their visibility.
			mActionBarEditPanel  = mActionBar.getCustomView().findViewById(R.id.editbtn_panel);
			mActionBarPastePanel = mActionBar.getCustomView().findViewById(R.id.pastebtn_panel);
			mActionBarFrontPanel = mActionBar.getCustomView().findViewById(R.id.front_panel);
			mActionBarDirPanel   = mActionBar.getCustomView().findViewById(R.id.dir_panel);
			mActionBarSaveDirBtn = mActivity.getSupportActionBar().getCustomView().findViewById(R.id.save_dir);
			mActionBarMkdirBtn   = mActivity.getSupportActionBar().getCustomView().findViewById(R.id.mkdir_btn);
			mActionBarRenameBtn  = mActivity.getSupportActionBar().getCustomView().findViewById(R.id.rename_file);

			mTopView = (LinearLayout)getView().findViewById(R.id.topview);
			mCurrentScrollView = (HorizontalScrollView)getView().findViewById(R.id.current_scrollview);
			mCurrentPath = (LinearLayout)getView().findViewById(R.id.current_filepath);
			mLoading = (ProgressBar)getView().findViewById(R.id.loadinglist);
			mListAdapter = new MyListAdapter();
			mListView.setAdapter(mListAdapter);
			// onResume calls prestrainList as well, so the list is reloaded from a cleared cache
			// each time the fragment returns to the foreground.
			prestrainList();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Because selectedList is static, clearing it here keeps a new instance from starting with
		// stale selections.
		selectedList.clear();
		App.getInstance().getApkCacheDir();
	}

	@Override
	public void onResume() {
		super.onResume();
		if(mSDAvailable){
			App.getInstance().getApkCacheDir();
			prestrainList();
		}
	}

	//根据当前显示View初始化状态
	private void initCurrentView(String path){
		// Builds the breadcrumb by walking from path up through getParent, inserting each item at
		// index 0 so the root ends up leftmost. For example, with root /mnt/sdcard and path
		// /mnt/sdcard/a/b it shows sdcard, a, b. The loop stops only on an exact match with
		// mRootPath, so path must lie at or under the root. A null path hides the bar.
		String currentPath = path;
		if(mCurrentPath.getChildCount()!=0) mCurrentPath.removeAllViews();
		mTopView.setVisibility(currentPath==null? View.GONE:View.VISIBLE);
		if(currentPath!=null)
			while(true){
				File iFile = new File(currentPath);
				FileInfo iFileInfo = new FileInfo();
				iFileInfo.filename = iFile.getName();
				iFileInfo.filepath = iFile.getPath();

				if(currentPath.equals(mRootPath)){
					// currentPath equals the root here, so the replace yields just "sdcard" as the
					// label of the first crumb.
					iFileInfo.filename = currentPath.replace(mRootPath, "sdcard");
					mCurrentPath.addView(initCurrentItem(iFileInfo), 0);
					break;
				}else {
					mCurrentPath.addView(initCurrentItem(iFileInfo), 0);
					currentPath = iFile.getParent();
				}
			}
	}
	//绑定View
	private View initCurrentItem(FileInfo fileInfo){
		// The crumb's TextView carries its full path as a tag; the fragment's onClick(View) reads
		// that tag to navigate there.
		View view = LayoutInflater.from(mActivity).inflate(R.layout.fileexplorer_item_currentview, null);
		TextView currentPath = (TextView)view.findViewById(R.id.currentItem);
		currentPath.setText(fileInfo.filename);
		currentPath.setTag(fileInfo.filepath);
		currentPath.setClickable(true);
		currentPath.setOnClickListener(this);
		return view;
	}
    //返回上级目录，并刷新列表
	private void goBackToParent(){
		// Loads the parent of the directory now shown, with the path bar rebuilt (isLoadlist
		// true).
		String parentPath = new File(mBackPath).getParent();
		refreshFileList(parentPath, null, true, false , false , false);
	}

	@Override
	public void onClick(View v) {
		// A breadcrumb click leaves edit mode, but it keeps the selection in copy mode so the
		// copied items survive until paste.
		switch(v.getId()){
		case R.id.currentItem:
			editMode = false;
			if(!copyMode){
				selectedList.clear();
			}
			String path = (String)v.getTag();
			refreshFileList(path, null, true, false, false, false);
			break;
		}
	}

	//回调用来响应Dialog操作
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// For a new folder, an empty name or one with a separator is rejected. Otherwise the
		// folder goes under mBackPath, so "docs" becomes mBackPath + "/docs". An existing name
		// only shows a toast and creates nothing.
		if(dialog == mkdirDialog){
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				String name = mFolderName.getText().toString().trim();
				if(TextUtils.isEmpty(name)||name.contains(File.separator)){
					App.getInstance().showToast(R.string.fileexplorer_rename_error);
					dialog.dismiss();
					break;
				}
				String filepath = mBackPath + File.separator + name;
				File folder = new File(filepath);
				if(!folder.exists()){
					folder.mkdirs();
					refreshFileList(mBackPath, null, true, false , true , false);
					break;
				}
				App.getInstance().showToast(R.string.fileexplorer_mkdir_error);
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				dialog.dismiss();
				break;
			}
		}else if(dialog == renameDialog){
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				String name = mRename.getText().toString().trim();
				if(TextUtils.isEmpty(name)||name.contains(File.separator)){
					App.getInstance().showToast(R.string.fileexplorer_rename_error);
					dialog.dismiss();
					break;
				}
				String newpath = mBackPath+File.separator + name;
				File newFile = new File(newpath);
				// The rename button is shown only when exactly one entry is selected (see the
				// adapter's onClick), so the first key is that entry. The new file is placed in
				// mBackPath.
				File oldFile = new File(selectedList.keySet().iterator().next());
				if (!newFile.exists()){
					oldFile.renameTo(newFile);
					refreshFileList(mBackPath, null, true, false , true , false);
					break;
				}
				App.getInstance().showToast(R.string.fileexplorer_rename_error);
				dialog.dismiss();
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				dialog.dismiss();
				break;
			}
		}else{
			// Any other dialog here is one of the two delete confirmations. delDialog reloads with
			// a null path and the path bar on, while delDialog2 reloads with the remembered suffix
			// filter and the path bar off.
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				editMode = false;
				if(dialog == delDialog){
					refreshFileList(null, null, true, true , false , false);
				}else{
					refreshFileList(null, suffix, false , true , false , false);
				}
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				dialog.dismiss();
				break;
			}
		}

	}
    
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Only renameDialog registers this listener, so every way it closes (OK, cancel or error)
		// ends edit mode and clears the selection.
		if(dialog==renameDialog){
			editMode = false;
			selectedList.clear();
			refreshActionBar();
			mListAdapter.notifyDataSetChanged(); 
		}
	}
	//根据标题栏选项响应操作
	public void onFragmentOptionsItemSelected(int itemId){
		// Since && binds tighter than ||, actions that need a selection run only when selectedList
		// is non-empty, while mkdir, default folder, cancel and save always run. Any other case
		// shows the select warning.
		if(selectedList != null && selectedList.size() != 0 || itemId == R.id.mkdir_btn || itemId==R.id.default_dir
				|| itemId == R.id.cancel_btn || itemId == R.id.cancel_dir || itemId == R.id.save_dir){
			switch(itemId){
			case R.id.mkdir_btn:
				View v = LayoutInflater.from(mActivity).inflate(R.layout.fileexplorer_dialog_makefolder, null);
				mFolderName = (EditText)v.findViewById(R.id.mkdir_foldername);
				mkdirDialog = new AlertDialog.Builder(mActivity)
				.setView(v)
				.setTitle(R.string.fileexplorer_mkfolder_title)
				.setPositiveButton(R.string.btn_ok, this)
				.setNegativeButton(R.string.btn_cancel, this)
				.create();
				mkdirDialog.show();
				break;
			case R.id.default_dir:
				// Enters default-folder mode; checkboxes then appear on folder rows only (see
				// bindFolderView).
				defaultDir = true;
				refreshActionBar();
				mListAdapter.notifyDataSetChanged();
				break;
			case R.id.save_dir:
				// With no folder ticked, the current value from App.getApkCacheDir is stored
				// instead. The choice is persisted, then the list reloads so the default-folder
				// icon can change.
				SettingInfo.getInstance().apkcachedir = (mCheckedFilePath=="") ? App.getInstance().getApkCacheDir() : mCheckedFilePath;
				SettingInfo.getInstance().save();
				
				mCheckedFilePath = "";
				defaultDir = false;
				refreshActionBar();
				refreshFileList(mBackPath, null, true, false , true , false);
				break;
			case R.id.cancel_dir:
				mCheckedFilePath = "";
				defaultDir = false;
				refreshActionBar();
				mListAdapter.notifyDataSetChanged();
				break;
			case R.id.copy_file:
				// In copy mode the selection is kept across navigation, because list reloads and
				// breadcrumb clicks clear selectedList only when copyMode is false.
				copyMode = true;
				editMode = false;
				refreshActionBar();
				mListAdapter.notifyDataSetChanged();       
				break;
			case R.id.cut_file:
				copyMode = true;
				editMode = false;
				isCut = true;
				refreshActionBar();
				mListAdapter.notifyDataSetChanged();	
				break;
			case R.id.rename_file:
				// The dialog's text box is prefilled with the selected file's current name.
				String key = selectedList.keySet().iterator().next();
				String name = selectedList.get(key).getName();

				View rename = LayoutInflater.from(mActivity).inflate(R.layout.fileexplorer_dialog_makefolder, null);
				((TextView)rename.findViewById(R.id.mkdir_title)).setText(R.string.fileexplorer_rename_editor_title);
				mRename = (EditText)rename.findViewById(R.id.mkdir_foldername);
				mRename.setText(name);
				renameDialog = new AlertDialog.Builder(mActivity)
				.setView(rename)
				.setTitle(R.string.fileexplorer_mkfolder_title)
				.setPositiveButton(R.string.btn_ok, this)
				.setNegativeButton(R.string.btn_cancel, this)
				.create();
				// This title replaces the one set on the builder.
				renameDialog.setTitle(R.string.fileexplorer_rename_title);
				renameDialog.setOnDismissListener(this);
				renameDialog.show();
				break;
			case R.id.delete_file:
				// The confirmation depends on mFrom: 8 builds delDialog and 9 builds delDialog2;
				// any other value shows nothing.
				switch (mFrom) {
				case 8:
					delDialog = new AlertDialog.Builder(mActivity)
					.setTitle(R.string.fileexplorer_delfile_title)
					.setMessage(R.string.fileexplorer_delfile_confirm)
					.setPositiveButton(R.string.btn_ok, this)
					.setNegativeButton(R.string.btn_cancel, this)
					.create();
					delDialog.show();
					break;
				case 9:
					delDialog2 = new AlertDialog.Builder(mActivity)
					.setTitle(R.string.fileexplorer_delfile_title)
					.setMessage(R.string.fileexplorer_delfile_confirm)
					.setPositiveButton(R.string.btn_ok, this)
					.setNegativeButton(R.string.btn_cancel, this)
					.create();
					delDialog2.show();					
				default:
					break;
				}

				break;
			case R.id.paste_btn:
				// isCut is reset only after refreshFileList, because that call reads isCut to tell
				// the task whether to move or copy.
				editMode = false;
				copyMode = false;
				refreshActionBar();
				refreshFileList(mBackPath, null, true, false,false,true);  
				isCut = false;
				mListAdapter.notifyDataSetChanged();
				break;
			case R.id.cancel_btn:
				// Cancel leaves every mode and drops the selection.
				editMode = false;
				copyMode = false;
				isCut = false;
				selectedList.clear();
				refreshActionBar();
				mListAdapter.notifyDataSetChanged();
				break;
			}
		}else{
			App.getInstance().showToast(R.string.fileexplorer_select_warning);
		}
	}

	//拦截器，返回键监听
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false whatever backEvent did.
		if(KeyEvent.KEYCODE_BACK==keyCode){
			backEvent();
		}
		return false;
	}

	//根据目前FileListFragment状态设置不同的返回操作
	public void backEvent(){
		if(!mSDAvailable){
			mActivity.finish();
		}else if(editMode){
			editMode=false;
			selectedList.clear();
			refreshActionBar();
			mListAdapter.notifyDataSetChanged();
		}else if(defaultDir){
            mCheckedFilePath = "";
            defaultDir = false;
            refreshActionBar();
            mListAdapter.notifyDataSetChanged();
		}else if(mBackPath.equals(mRootPath)){
            mActivity.finish();  
		}else{
			goBackToParent();
		}
	}
	
	//刷新标题栏，点选按钮
	private void refreshActionBar(){
		// The title follows a fixed precedence: edit, then copy (cut or copy), then default
		// folder, then the plain title. The front panel shows only when no mode is active. The
		// save button also needs a ticked folder. The rename button appears with edit mode here,
		// and the adapter narrows it to a single selection.
		mActionBar.setTitle(editMode?R.string.fileexplorer_title_edit : (copyMode?(isCut?R.string.fileexplorer_title_cut:R.string.fileexplorer_title_copy):(defaultDir?R.string.fileexplorer_title_default_dir:R.string.fileexplorer_title)));
		mActionBarEditPanel.setVisibility(editMode ? View.VISIBLE : View.GONE);
		mActionBarPastePanel.setVisibility(copyMode ? View.VISIBLE : View.GONE);
		mActionBarDirPanel.setVisibility(defaultDir?View.VISIBLE:View.GONE);
		mActionBarFrontPanel.setVisibility(!editMode && !copyMode && !defaultDir ? View.VISIBLE : View.GONE);
		mActionBarSaveDirBtn.setVisibility(defaultDir && !TextUtils.isEmpty(mCheckedFilePath)?View.VISIBLE:View.GONE);
		mActionBarRenameBtn.setVisibility(!editMode?View.GONE:View.VISIBLE);
	}
	
	//以初始化状态加载视图列表
	private void prestrainList(){
		// Clears the task's list cache first, so the initial load does not reuse an earlier
		// result.
		mTask.listCache.clear();
		switch (mFrom) {
		// For mFrom 9, types 3 to 6 remember their suffix and load from the root with isLoadlist
		// false. Type 7 and unknown types load nothing.
		case 9: //show oher files list
			switch (mType) {
			case 3: // show all video files
				suffix = FileUtil.FILE_SUFFIX_VIDEO;
				refreshFileList(mRootPath , FileUtil.FILE_SUFFIX_VIDEO , false , false , false , false);
				break;
			case 4: // show all txt files
				suffix = FileUtil.FILE_SUFFIX_TEXT;
				refreshFileList(mRootPath , FileUtil.FILE_SUFFIX_TEXT , false , false , false , false);
				break;
			case 5: // show all image files
				suffix = FileUtil.FILE_SUFFIX_IMAGE;
				refreshFileList(mRootPath , FileUtil.FILE_SUFFIX_IMAGE , false , false , false , false);
				break;
			case 6: // show all APK files
				suffix = FileUtil.FILE_SUFFIX_APK;
				refreshFileList(mRootPath , FileUtil.FILE_SUFFIX_APK , false , false , false, false);
				break;
			case 7: // show all others files
				break;
			}
			break;
		default:
			refreshFileList(mBackPath, null, true, false, false, false);
			break;
		}
	}
    //列表应显示内容改变时，刷新列表
	private void refreshFileList(String path , String[] target , boolean isLoadlist , boolean isDelfile , boolean isMkdir , boolean isCopy){
		// A delete with a non-empty selection, or a copy, shows a non-cancellable progress dialog
		// in delingDialog. MSG_PROGRESS_FILE updates its text and MSG_REFRESH_VIEW dismisses it. A
		// delete with an empty selection shows neither this dialog nor the progress bar.
		if(isDelfile && selectedList.size() !=0){ //Delete operation，show on Loading Dialog
			View view = LayoutInflater.from(mActivity).inflate(R.layout.fileexplorer_dialog_deleting, null);
			((TextView)view.findViewById(R.id.message)).setText(R.string.fileexplorer_deleting);
			delingDialog = new AlertDialog.Builder(mActivity)
					.setView(view)
					.create();
			delingDialog.setCancelable(false);
			delingDialog.show();
		}
		if(isCopy){ // Copy/Cut operation ，show on Loading Dialog
			View view = LayoutInflater.from(mActivity).inflate(R.layout.fileexplorer_dialog_deleting, null);
			((TextView)view.findViewById(R.id.message)).setText(R.string.fileexplorer_copying);
			delingDialog = new AlertDialog.Builder(mActivity)
			.setView(view)
			.create();
			delingDialog.setCancelable(false);
			delingDialog.show();
		}
		if(!(isDelfile || isCopy)){// Show loading progressbar to loading list
			mLoading.setVisibility(View.VISIBLE);
		}
		//Execute the refresh task
		mTask.LoadFileList(path , mRootPath , target , isLoadlist , isDelfile , isMkdir , isCopy , isCut, mCallBack , mHandler);
	}

	/**
	 * Receives the messages sent from the loading threads' callbacks and applies them to the UI on
	 * the main thread.
	 */
	@SuppressLint("HandlerLeak")
	class MyHandler extends Handler {

		public static final int MSG_REFRESH_VIEW = 1;
		public static final int MSG_REFRESH_LIST = 2;
		public static final int MSG_LOAD_ERROR = 3;
		public static final int MSG_REFRESH_FILEINFO = 4;
		public static final int MSG_OVERLAY_DIALOG = 5;
		public static final int MSG_PROGRESS_FILE = 6;

		@SuppressWarnings("unchecked")
		@Override
		@SuppressLint("NewApi")
		public void handleMessage(Message msg) {
			switch(msg.what){
			// FileListCallBack sends this right after the list message, so the spinner and
			// progress dialog close once a load finishes.
			case MSG_REFRESH_VIEW:
				if(delingDialog!=null && delingDialog.isShowing()) delingDialog.dismiss();
				mLoading.setVisibility(View.INVISIBLE);
				break;
			case MSG_REFRESH_LIST:
				// A null list means loading failed and only shows a toast. Otherwise it replaces
				// the adapter contents and rebuilds the path bar only when loadlist is set. It
				// clears the selection unless in copy mode.
				ArrayList<FileInfo> list = (ArrayList<FileInfo>)msg.obj;
				if(list != null){
					boolean loadlist = msg.getData().getBoolean("loadlist");
					String path = msg.getData().getString("currentPath");
					mListAdapter.addAllItem(list);
					initCurrentView(loadlist ? path : null);
					if(!copyMode) selectedList.clear();
					refreshActionBar();
					if(loadlist){ // Path bar content changed, scroll it to the right end
						// Posted so the scroll runs after the new crumbs have been laid out;
						// scrolling right away would measure the old width.
						post(new Runnable() {
							@Override
							public void run() {
								mCurrentScrollView.fullScroll(View.FOCUS_RIGHT);
							}
						});
					}
				}else{
					App.getInstance().showToast(R.string.fileexplorer_readfile_error);
				}
				break;
			case MSG_REFRESH_FILEINFO:
				mListAdapter.notifyDataSetChanged();
				break;
			case MSG_OVERLAY_DIALOG:
				MyRunnable task = (MyRunnable)msg.obj;
				// The worker thread stays blocked until OverlayDialog notifies this task, so the
				// dialog must be shown for the copy to continue.
				String overlayPath =  msg.getData().getString("overlaypath" , "");
				Dialog overlayDialog = new OverlayDialog(mActivity, task, overlayPath).creatOverlayDialog();
				overlayDialog.show();
				break;
			case MSG_PROGRESS_FILE:
				// Shows the path being processed in the progress dialog, if it is still open.
				String path = msg.getData().getString("log");
				if(delingDialog != null && delingDialog.isShowing()){
					TextView content = (TextView)delingDialog.findViewById(R.id.message);
					content.setText(path);
				}
				break;
			}
		}
        //Send message to accept a list of instances
		private void addFileList(ArrayList<FileInfo> list , boolean loadlist, String path){
			// Drops any list message still queued, so only the newest list is applied when loads
			// overlap.
			removeMessages(MSG_REFRESH_LIST);
			Message sMessage = obtainMessage(MSG_REFRESH_LIST);
			sMessage.obj = list;
			sMessage.getData().putString("currentPath", path);//pass the current path to MSG
			sMessage.getData().putBoolean("loadlist", loadlist);
			sendMessage(sMessage);
		}
        //Send message to show overlay dialog
		private void showOverlayDialog(MyRunnable task,String overlayPath){
			// Drops any pending overwrite prompt for the same reason.
			removeMessages(MSG_OVERLAY_DIALOG);
			Message sMessage = obtainMessage(MSG_OVERLAY_DIALOG);
			sMessage.obj = task;
			sMessage.getData().putString("overlaypath", overlayPath);
			sendMessage(sMessage);
		}
        //Send message to update the loading dialog contentText
		public void showProgress(String path){
			// Only the latest progress text matters, so older queued updates are dropped.
			removeMessages(MSG_PROGRESS_FILE);
			Message sMessage = obtainMessage(MSG_PROGRESS_FILE);
			sMessage.getData().putString("log", path);
			sendMessage(sMessage);
		}

	}


	//Asks whether an existing file should be overwritten
	class OverlayDialog extends Dialog implements DialogInterface.OnClickListener , 
	DialogInterface.OnDismissListener {

		/**
		 * Used only as the button listener; the Dialog itself is never shown, and
		 * creatOverlayDialog builds the AlertDialog the user sees.
		 */
		private Context mContext;
		private MyRunnable mTask;
		private String overlayPath;

		public OverlayDialog(Context context,MyRunnable task ,String overlay) {
			super(context);
			mContext = context;
			mTask = task;
			overlayPath = overlay;
		}

		/**
		 * setCancelable(false) forces a button press, so one of the branches in onClick always
		 * wakes the waiting task.
		 */
		public Dialog creatOverlayDialog(){
			return new AlertDialog.Builder(mContext)
			.setTitle(R.string.fileexplorer_overlay_title)
			.setMessage(mContext.getResources().getString(R.string.fileexplorer_overlay_message, overlayPath))
			.setPositiveButton(R.string.btn_ok, this)
			.setNeutralButton(R.string.fileexplorer_overlay_all, this)
			.setNegativeButton(R.string.btn_cancel, this)
			.setCancelable(false)
			.create();
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Each button sets the task's flags while holding its monitor, then calls notify so
			// the thread waiting on mTask resumes. Positive overwrites this file only, neutral
			// overwrites this and later conflicts, and negative skips it.
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				synchronized (mTask) {
					mTask.overlay = true;
					mTask.overlayAll = false;
					mTask.notify();
				}
				break;
			case DialogInterface.BUTTON_NEUTRAL:
				synchronized (mTask) {
					mTask.overlayAll = true;
					mTask.overlay = true;
					mTask.notify();
				}
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				synchronized (mTask) {
					mTask.overlay = false;
					mTask.overlayAll = false;
					mTask.notify();
				}
				dialog.dismiss();
				break;
			}
		}

		@Override
		public void onDismiss(DialogInterface dialog) {

		}

	}

	class MyListAdapter extends BaseAdapter implements OnClickListener, OnLongClickListener {

		/**
		 * Replaced as a whole by addAllItem and never edited in place; a null list passed in keeps
		 * the old rows.
		 */
		private ArrayList<FileInfo> mList = new ArrayList<FileInfo>();

		public void addAllItem(ArrayList<FileInfo> list){
			if(list!=null){
				mList.clear();
				mList.addAll(list);
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return (mList == null) ? 0 : mList.size();
		}

		@Override
		public FileInfo getItem(int position) {
			return (mList != null) ? mList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// All rows report ID 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FileInfo fileInfo = getItem(position);
			View view;
			// Any viewtype other than 0, 1 or 2 gives a null view.
			switch (fileInfo.viewtype) {
			case 0: // file
				view = bindFileView(position, convertView, parent);
				break;
			case 1: // folder
			case 2: // go back entry
				view = bindFolderView(position, convertView, parent);
				break;
			default:
				view = null;
				break;
			}

			return view;
		}
		//Binding the view of FolderList
		private View bindFolderView(int position, View convertView, ViewGroup parent){

			// Both binders use the same layout and the same R.id.tag_viewholder tag, so a view
			// recycled from a file row can serve a folder row and the reverse.
			ViewHolder mViewHolder = null;
			if(convertView == null){
				convertView = LayoutInflater.from(mActivity).inflate(R.layout.fileexplorer_list_item, null);
				mViewHolder = new ViewHolder();
				mViewHolder.filename = (TextView)convertView.findViewById(R.id.item_path);
				mViewHolder.filecheck = (CheckBox)convertView.findViewById(R.id.item_checkbox);
				mViewHolder.fileicon = (ImageView)convertView.findViewById(R.id.item_icon);
				convertView.setTag(R.id.tag_viewholder, mViewHolder);
			}else{
				mViewHolder = (ViewHolder)convertView.getTag(R.id.tag_viewholder);
			}
			FileInfo fileInfo = getItem(position);
			boolean isGoBack = (fileInfo.viewtype == 2);
			String filepath = fileInfo.filepath;
			String filename = fileInfo.filename;
			mViewHolder.filename.setText(filename);
			// In default-folder mode the ticked folder comes from mCheckedFilePath rather than
			// selectedList.
			mViewHolder.filecheck.setChecked(selectedList.containsKey(filepath) 
					|| filepath.equals(mCheckedFilePath));
			mViewHolder.filecheck.setTag(R.id.checkbox_tag_file, new File(filepath));
			mViewHolder.filecheck.setOnClickListener(this);
			// The go-back row never shows a checkbox, so the parent folder can be neither selected
			// nor set as default.
			mViewHolder.filecheck.setVisibility(editMode||defaultDir?(isGoBack ? View.GONE:View.VISIBLE):View.GONE);
			// Folders with isDefault equal to 1 get the orange icon.
			mViewHolder.fileicon.setImageResource(
					isGoBack ? 
							R.drawable.ic_folder_default : 
								(fileInfo.isDefault == 1 ? R.drawable.ic_folder_orange : R.drawable.ic_folder));

			convertView.setTag(R.id.tag_fileinfo, fileInfo);
			convertView.setOnClickListener(this);
			convertView.setOnLongClickListener(this);
			return convertView;
		}
		//Binding the view of FileList
		private View bindFileView(int position, View convertView, ViewGroup parent){
			ViewHolder mViewHolder = null;
			if(convertView == null){
				convertView = LayoutInflater.from(mActivity).inflate(R.layout.fileexplorer_list_item, null);
				mViewHolder = new ViewHolder();
				mViewHolder.filename = (TextView)convertView.findViewById(R.id.item_path);
				mViewHolder.filecheck = (CheckBox)convertView.findViewById(R.id.item_checkbox);
				mViewHolder.fileicon = (ImageView)convertView.findViewById(R.id.item_icon);
				convertView.setTag(R.id.tag_viewholder, mViewHolder);
			}else{
				mViewHolder = (ViewHolder)convertView.getTag(R.id.tag_viewholder);
			}
			FileInfo fileInfo = getItem(position);
			String filename = fileInfo.filename;
			int filetype = fileInfo.filetype;
			mViewHolder.filename.setText(filename);
			// File checkboxes appear only in edit mode, so a file can never be picked as the
			// default folder.
			mViewHolder.filecheck.setVisibility(editMode?View.VISIBLE:View.GONE);
			mViewHolder.filecheck.setChecked(selectedList.containsKey(fileInfo.filepath));
			mViewHolder.filecheck.setTag(R.id.checkbox_tag_file, new File(fileInfo.filepath));
			mViewHolder.filecheck.setOnClickListener(this);
			switch (filetype) {
			case 6: // apk
				// APK icon and short name are loaded in the background. When they arrive,
				// FileInfoCallBack triggers notifyDataSetChanged and the row is bound again with
				// the filled fields. The label then reads shortName, a newline, and filename.
				if(fileInfo.fileIcon == null || fileInfo.shortName == null){
					mFileInfoTask.LoadFileInfo(fileInfo, position, mFileInfoCallBack);
				}
				mViewHolder.fileicon.setImageDrawable(fileInfo.fileIcon == null ? 
						getResources().getDrawable(R.drawable.ic_explorer_apk):fileInfo.fileIcon);
				mViewHolder.filename.setText(fileInfo.shortName != null ? (fileInfo.shortName + "\n" + fileInfo.filename):fileInfo.filename);
				break;
			case 5: // image
				ImageLoader.getInstance().displayImage("file://"+fileInfo.filepath, mViewHolder.fileicon , true);
				break;
			case 4: // text
				mViewHolder.fileicon.setImageResource(R.drawable.ic_explorer_text);
				break;
			case 3: // video
				// The video thumbnail is requested in the background; the drawable stays null
				// until the refresh message rebinds the row.
				if(fileInfo.fileIcon == null){
					mFileInfoTask.LoadFileInfo(fileInfo, position, mFileInfoCallBack);
				}
				mViewHolder.fileicon.setImageDrawable(fileInfo.fileIcon);
				break;
			case 7: // others
				mViewHolder.fileicon.setImageResource(R.drawable.ic_explorer_others);
				break;

			}
			convertView.setTag(R.id.tag_fileinfo, fileInfo);
			convertView.setOnClickListener(this);
			convertView.setOnLongClickListener(this);
			return convertView;
		}

		@Override
		public void onClick(View view) {
			// Only row views carry tag_fileinfo, so this is null for a checkbox click and is used
			// only in the default branch.
			FileInfo fileInfo = (FileInfo)view.getTag(R.id.tag_fileinfo);
			switch(view.getId()){
			case R.id.item_checkbox:
				CheckBox cb = (CheckBox)view;
				File file = (File)cb.getTag(R.id.checkbox_tag_file);
				String key = file.getPath();
				// In edit mode the default APK folder cannot be selected. Other entries toggle in
				// selectedList, and the rename button shows only when exactly one is selected.
				if(editMode){
					if(FileUtil.isDefaultApkDir(key)){
						cb.setChecked(false);
						break;
					}
					if(selectedList.containsKey(key)){
						cb.setChecked(false);
						selectedList.remove(key);
					}else{
						cb.setChecked(true);
						selectedList.put(key, file);
					}
					mActionBarRenameBtn.setVisibility(selectedList.size() == 1 ? View.VISIBLE : View.GONE);
				}
				// Default-folder mode allows only one choice. Ticking a folder replaces
				// mCheckedFilePath, and notifyDataSetChanged unticks the one chosen before.
				if(defaultDir){
					if(key.equals(mCheckedFilePath)){
						cb.setChecked(false);
						mCheckedFilePath = "";
					}else{
						cb.setChecked(true);
						mCheckedFilePath = key;
					}
					mActionBarSaveDirBtn.setVisibility(!TextUtils.isEmpty(mCheckedFilePath)?View.VISIBLE:View.GONE);
					notifyDataSetChanged();
				}				
				break;
			default:
				String path = fileInfo.filepath;
				boolean isGoBack = (fileInfo.viewtype == 2);
				// For folder and go-back rows in edit mode, only go-back navigates, and it leaves
				// edit mode. Outside edit mode a tap opens the folder or goes to the parent.
				if(fileInfo.viewtype != 0){
					if(editMode){
						if(isGoBack){
							editMode = false;
							if(!copyMode) selectedList.clear();				
							refreshFileList(new File(mBackPath).getParent(), null, true, false , false , false);
						}
					}else{
						refreshFileList(isGoBack ? new File(mBackPath).getParent():path, null, true, false , false , false);
					}
				}else{
					// In edit or default-folder mode, tapping a file does nothing. Otherwise
					// filetype maps to the MIME type handed to the viewer, and type 7 opens
					// nothing.
					if(editMode || defaultDir) break;
					switch (fileInfo.filetype) {
					case 6:
						openFile(path, "application/vnd.android.package-archive");
						break;
					case 5:
						openFile(path, "image/*");
						break;
					case 4:
						openFile(path, "text/*");
						break;
					case 3:
						openFile(path, "video/*");
						break;
					case 7:
						break;
					}

				}
			}
		}
        
		//Open file by Other APPs in Android System
		private void openFile(String path , String type){
			// Opens the file with ACTION_VIEW and the given MIME type. Any exception from
			// startActivity, such as no app handling that type, is swallowed, so nothing happens.
			File file = new File(path);
			Intent install = new Intent();
			install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			install.setAction(Intent.ACTION_VIEW);
			install.setDataAndType(Uri.fromFile(file), type);
			try{
				startActivity(install);
			}catch(Exception e){
				return;
			}
		}

		@SuppressLint("DefaultLocale")
		@Override
		public boolean onLongClick(View view) {
			// A long press enters edit mode unless copy or default-folder mode is active. It
			// returns true in every case, so no click follows.
			if (!copyMode && !defaultDir) {
				editMode = true;
				refreshActionBar();
				notifyDataSetChanged();
			}
			return true;
		}

	}

	//回调函数响应LoadListTask线程完成读取任务
	class FileListCallBack implements LoadListCallBack {

		@Override
		public void loadCallBack(ArrayList<FileInfo> list, boolean loadListFragment,String path) {
			mHandler.addFileList(list, loadListFragment, path);
			mHandler.sendEmptyMessage(MyHandler.MSG_REFRESH_VIEW);
		}

		@Override
		public boolean confirmCover(MyRunnable task , String overlayPath) {
			mHandler.showOverlayDialog(task , overlayPath);
			return false;
		}

	}
	//回调函数响应LoadFIleInfoTask线程完成读取任务
	class FileInfoCallBack implements LoadFileInfoCallBack {

		@Override
		public void fileInfoCallBack() {
			mHandler.sendEmptyMessage(MyHandler.MSG_REFRESH_FILEINFO);
		}

	}
	//用来辅助视图控件实例
	class ViewHolder {
		/**
		 * Cached row views, stored under R.id.tag_viewholder so recycled rows skip findViewById.
		 */
		ImageView fileicon;
		TextView  filename;
		CheckBox  filecheck;
	}
}
