/*
 * Displays either a remote page or an inline HTML string in a MWebView, with an optional action
 * bar toggle for the userExperience setting. The launcher overloads turn a string resource id into
 * a title when given one and fill missing arguments with defaults: null data, sid 0, no switch.
 * All of them end in the seven-argument version, which writes the intent extras. onCreate reads
 * the extras back, uses the url over the data, logs an open event when from is positive, and, when
 * asked, shows a custom action bar view whose switch flips, logs and saves the shared SettingInfo
 * flag.
 */
package com.main.apps.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.apple.gl.knifetower.R;
import com.main.apps.entity.SettingInfo;
import com.main.apps.log.StatisticsUtil;
import com.main.apps.view.MWebView;

public class WebActivity extends BaseActivity implements OnClickListener {
	public static final int DOC_RELIEF = 1;
	public static final int DOC_USER_SERVICE = 2;
	public static final int DOC_USER_EXPERIENCE = 3;
	private String mTitle, mUrl, mData;
	/**
	 * Source value for the view log; only values above 0 are logged.
	 */
	private long mFrom;
	private long sid;
	private ActionBar mActionBar;
	private ImageView mUserSwitch;
	private boolean mShowSwitch = false;

	public static void actionWebActivity(Context context, int title, String url,
			long from) {
		String sTitle = context.getString(title);
		actionWebActivity(context, sTitle, url, from);
	}

	public static void actionWebActivity(Context context, int title, String url,
			long from, boolean showSwitch) {
		String sTitle = context.getString(title);
		// data is null and sid is 0 here, so the page always comes from url.
		actionWebActivity(context, sTitle, url, null, from, 0l, showSwitch);
	}

	public static void actionWebActivity(Context context, String title,
			String url, long from) {
		actionWebActivity(context, title, url, null, from);
	}
	

	public static void actionWebActivity(Context context, String title,
			String url, long from, long sid) {

		// Passes null data and no switch, keeping the caller's sid for the view log.
		actionWebActivity(context, title, url, null, from, sid,false);
	}

	public static void actionWebActivity(Context context, int title, String url,
			String data, long from) {
		String sTitle = context.getString(title);
		actionWebActivity(context, sTitle, url, data, from);
	}

	public static void actionWebActivity(Context context, String title,
			String url, String data, long from) {
		actionWebActivity(context, title, url, data, from, 0l,false);
	}

	public static void actionWebActivity(Context context, String title,
			String url, String data, long from, long sid, boolean showSwitch) {
		Intent sIntent = new Intent(context, WebActivity.class);
		sIntent.putExtra("title", title);
		sIntent.putExtra("url", url);
		sIntent.putExtra("data", data);
		sIntent.putExtra("from", from);
		sIntent.putExtra("sid", sid);
		sIntent.putExtra("showSwitch", showSwitch);
		context.startActivity(sIntent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_doc);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Intent sIntent = getIntent();
		mTitle = sIntent.getStringExtra("title");
		mUrl = sIntent.getStringExtra("url");
		mData = sIntent.getStringExtra("data");
		mFrom = sIntent.getLongExtra("from", 0l);
		sid = sIntent.getLongExtra("sid", 0l);
		mShowSwitch=sIntent.getBooleanExtra("showSwitch", false);
		getSupportActionBar().setTitle(mTitle);
		MWebView mWebView = (MWebView) findViewById(R.id.webview);
		// An empty or null url falls back to the data string, loaded as UTF-8 HTML with no base
		// URL.
		if (TextUtils.isEmpty(mUrl)) {
			mWebView.loadDataWithBaseURL(null, mData, "text/html", "UTF-8", null);
		} else {
			mWebView.loadUrl(mUrl);
		}

		if (mFrom > 0l) {
			// sid is 0 whenever the launcher used did not take one.
			StatisticsUtil.addOpenMarketViewLog(mFrom, sid);
		}
		if(mShowSwitch){
			mActionBar=getSupportActionBar();
			mActionBar.setTitle(mTitle);
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
					| ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
			mActionBar.setCustomView(R.layout.layout_userexperience_title);
			mUserSwitch = (ImageView) mActionBar.getCustomView().findViewById(
					R.id.userexperience_switch);
			// The switch icon starts out matching the current setting.
			mUserSwitch
					.setImageResource(SettingInfo.getInstance().userExperience ? R.drawable.btn_checkbox_open
							: R.drawable.btn_checkbox_close);
			mUserSwitch.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.userexperience_switch:
			boolean userExperience = SettingInfo.getInstance().userExperience;
			// Logs the value the setting is about to take, the opposite of the current one, before
			// it changes.
			StatisticsUtil.addSwitchLog(130, !userExperience);
			if (userExperience) {
				SettingInfo.getInstance().userExperience = false;
				mUserSwitch.setImageResource(R.drawable.btn_checkbox_close);
			} else {
				mUserSwitch.setImageResource(R.drawable.btn_checkbox_open);
				SettingInfo.getInstance().userExperience = true;
				
			}
			// Persists the flipped flag after either branch.
			SettingInfo.getInstance().save();
			break;
		default:
			break;
		}
	}
}
