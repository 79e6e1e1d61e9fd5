/*
 * Activity hosting the file browser. A sliding side menu picks the storage location, a custom
 * action bar view holds the file operation buttons, and the content frame holds one fragment at a
 * time. If internal storage can be neither read nor written at start, the activity shows only a
 * message view and skips all setup. Menu clicks replace the content fragment. Action bar clicks,
 * the home button and key presses go to the FileListFragment registered under the tag "list".
 */
package com.main.apps.fileexplorer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.apple.gl.knifetower.R;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

/**
 * 文件浏览器
 */

public class FileExplorer extends SlidingFragmentActivity implements
		View.OnClickListener {

	/**
	 * Stays null when onCreate returns early because storage is unavailable.
	 */
	private SlidingMenu mSlidingMenu;

	private View mCustomView;
	private ActionBar mActionBar;

	/**
	 * Starts the activity from any context: NEW_TASK allows a non-activity context, and CLEAR_TOP
	 * brings an existing instance forward. Adding the two distinct bit flags gives the same value
	 * as OR-ing them.
	 */
	public static void actionFileExplorer(Context mContext) {

		Intent intent = new Intent(mContext, FileExplorer.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mContext.startActivity(intent);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before any menu or action bar setup, so the early return leaves mSlidingMenu,
		// mActionBar and mCustomView null.
		if (!FileUtil.isSDAvailable(FileUtil.VIEW_PATH_SDCARD)) {
			View view = getLayoutInflater().inflate(R.layout.layout_no_content,
					null);
			TextView tv = (TextView) view.findViewById(R.id.text_no_content);
			tv.setText(R.string.fileexplorer_extsd_unmount);
			view.findViewById(R.id.btn_reload).setVisibility(View.GONE);
			view.setVisibility(View.VISIBLE);
			setContentView(view);
			return;
		}

		// init sliding menu
		mSlidingMenu = getSlidingMenu();
		// Margin mode opens the menu only by a swipe from the screen edge.
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		setBehindContentView(R.layout.fileexplorer_menu_sliding);
		// The menu stops at half the screen width, so half of the content stays visible.
		mSlidingMenu.setBehindOffset(getResources().getDisplayMetrics().widthPixels / 2);
		View mMenuView = mSlidingMenu.getMenu();
		mMenuView.findViewById(R.id.btn_sdcard_view).setOnClickListener(this);
		mMenuView.findViewById(R.id.btn_extsdcard_view)
				.setOnClickListener(this);
		View root_view = mMenuView.findViewById(R.id.btn_root_view);
		root_view.setOnClickListener(this);
		// The root and classify entries get listeners but start hidden.
		root_view.setVisibility(View.GONE);
		View cls_view = mMenuView.findViewById(R.id.btn_classify_view);
		cls_view.setOnClickListener(this);
		cls_view.setVisibility(View.GONE);

		// init actionBar
		mActionBar = getSupportActionBar();
		mActionBar.setTitle(R.string.fileexplorer_title);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
				| ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setCustomView(R.layout.fileexplorer_actionbar_customview);
		mCustomView = mActionBar.getCustomView();
		mCustomView.findViewById(R.id.mkdir_btn).setOnClickListener(this);
		mCustomView.findViewById(R.id.rename_file).setOnClickListener(this);
		mCustomView.findViewById(R.id.paste_btn).setOnClickListener(this);
		mCustomView.findViewById(R.id.delete_file).setOnClickListener(this);
		mCustomView.findViewById(R.id.cut_file).setOnClickListener(this);
		mCustomView.findViewById(R.id.copy_file).setOnClickListener(this);
		mCustomView.findViewById(R.id.cancel_btn).setOnClickListener(this);
		mCustomView.findViewById(R.id.save_dir).setOnClickListener(this);
		mCustomView.findViewById(R.id.default_dir).setOnClickListener(this);
		mCustomView.findViewById(R.id.cancel_dir).setOnClickListener(this);

		setContentView(R.layout.fileexplorer_activity_main);

		// init fragment
		Bundle b = FileListFragment.newArgumengs(FileUtil.VIEW_FROM_LOADLIST,
				-1, FileUtil.VIEW_PATH_SDCARD);
		// Starts on internal storage with no type filter (-1). The fragment is tagged "list" so
		// that onKeyDown, onClick and the home button can find it.
		FileListFragment mListFragment = new FileListFragment();
		mListFragment.setArguments(b);
		setCurrentFragment(mListFragment, FileUtil.VIEW_FROM_LOADLIST, "list");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		FileListFragment mListFragment = (FileListFragment) getSupportFragmentManager()
				.findFragmentByTag("list");
		// Key events go to the list fragment only when it browses by folder and its storage is
		// available. Otherwise default activity handling runs.
		if (mListFragment == null
				|| mListFragment.mFrom == FileUtil.VIEW_FROM_CLASSIFY
				|| mListFragment.mSDAvailable == false)
			return super.onKeyDown(keyCode, event);
		return mListFragment.onKeyDown(keyCode, event);
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View view) {
		// Every click first closes an open side menu, then acts.
		if (mSlidingMenu.isMenuShowing()) {
			mSlidingMenu.showContent();
		}
		switch (view.getId()) {
		case R.id.btn_sdcard_view:
			createListFragment(FileUtil.VIEW_FROM_LOADLIST, -1,
					FileUtil.VIEW_PATH_SDCARD, "list");
			// The operation buttons are hidden when the chosen storage is neither readable nor
			// writable.
			mCustomView.setVisibility(FileUtil.isSDAvailable(FileUtil.VIEW_PATH_SDCARD) ? View.VISIBLE
					: View.GONE);
			break;
		case R.id.btn_extsdcard_view:
			createListFragment(FileUtil.VIEW_FROM_LOADLIST, -1,
					FileUtil.VIEW_PATH_EXT_SDCARD, "list");
			mCustomView.setVisibility(FileUtil.isSDAvailable(FileUtil.VIEW_PATH_EXT_SDCARD) ? View.VISIBLE
					: View.GONE);
			break;
		case R.id.btn_root_view:
			createListFragment(FileUtil.VIEW_FROM_LOADLIST, -1,
					FileUtil.VIEW_PATH_ROOT, "list");
			mCustomView.setVisibility(View.VISIBLE);
			break;
		case R.id.btn_classify_view:
			FileClassifyFragment sFragment = new FileClassifyFragment();
			setCurrentFragment(sFragment, FileUtil.VIEW_FROM_CLASSIFY,
					"classify");
			mCustomView.setVisibility(View.GONE);
			break;
		case R.id.copy_file:
		case R.id.cut_file:
		case R.id.rename_file:
		case R.id.delete_file:
		case R.id.paste_btn:
		case R.id.cancel_btn:
		case R.id.mkdir_btn:
		case R.id.save_dir:
		case R.id.default_dir:
		case R.id.cancel_dir:
			// Forwards the clicked view id, and the list fragment decides which operation it
			// means.
			FileListFragment vListFragment = (FileListFragment) getSupportFragmentManager()
					.findFragmentByTag("list");
			vListFragment.onFragmentOptionsItemSelected(view.getId());
			break;
		default:
			break;
		}
	}

	private void createListFragment(int from, int type, int pathType,
			String tag) {
		Bundle bundle = FileListFragment.newArgumengs(from, type, pathType);
		FileListFragment sListFragment = new FileListFragment();
		sListFragment.setArguments(bundle);
		// setCurrentFragment does not use its from argument. The fragment's mode comes from the
		// bundle.
		setCurrentFragment(sListFragment, FileUtil.VIEW_FROM_LOADLIST, tag);
	}

	private void setCurrentFragment(Fragment activeFragment, int from,
			String tag) {
		FragmentManager sFragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = sFragmentManager.beginTransaction();
		// Replace removes whatever fragment sits in the frame, so only one list or classify view
		// exists at a time. The tag is how the other methods find it.
		ft.replace(R.id.list_content_frame, activeFragment, tag);
		ft.commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up arrow runs the list fragment's back handling instead of finishing the activity.
		case android.R.id.home:
			FileListFragment vListFragment = (FileListFragment) getSupportFragmentManager()
					.findFragmentByTag("list");
			vListFragment.backEvent();
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

}
