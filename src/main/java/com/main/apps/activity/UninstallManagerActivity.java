/*
 * Hosts AppManagerFragment in a screen with an action bar and tells the fragment, through its
 * arguments, that it was opened from here. The static launcher starts the screen with NEW_TASK and
 * CLEAR_TOP. onCreate sets up the up button and the title, then replaces content_frame with a new
 * fragment.
 */
package com.main.apps.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.apple.gl.knifetower.R;
import com.main.apps.fragment.AppManagerFragment;

public class UninstallManagerActivity extends BaseActivity {
	private static final int FROM_UNINSTALLMANAGER = 1;
	/** 卸载管理Fragment */
	private AppManagerFragment mAppManagerFragment;
	/** 卸载管理界面ActionBar */
	private ActionBar mActionBar;

	public static void actionUninstallManager(Context context) {
		Intent sIntent = new Intent(context, UninstallManagerActivity.class);
		sIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(sIntent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_activity_unintallmanager);
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setTitle(R.string.title_uninstall);
		Bundle sBundle = new Bundle();
		sBundle.putInt("from", FROM_UNINSTALLMANAGER);
		mAppManagerFragment = new AppManagerFragment();
		// Arguments have to be set before the fragment is committed so it can read the "from"
		// value once it is created.
		mAppManagerFragment.setArguments(sBundle);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, mAppManagerFragment).commit();
	}
}
