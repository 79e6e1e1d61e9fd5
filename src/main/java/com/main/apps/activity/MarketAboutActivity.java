/*
 * Shows the About screen as a preference list. It styles the list and loads the pref_about XML,
 * then links three preference rows to their click handler. A click logs a "DocActivity" view
 * numbered 1 to 3 and opens the matching bundled HTML asset in WebActivity.
 */
package com.main.apps.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.Preference;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.apple.gl.knifetower.R;
import com.main.apps.log.StatisticsUtil;
import com.main.apps.view.MPreference;

/**
 * 关于界面
 */
public class MarketAboutActivity extends SherlockPreferenceActivity implements Preference.OnPreferenceClickListener {

	private ActionBar mActionBar;

	private MPreference prefRelief;
	private MPreference prefUserService;
	private MPreference prefUserExperience;

	public static void actionAbout(Context mContext){
		Intent sIntent = new Intent(mContext,MarketAboutActivity.class);
		// NEW_TASK lets a non-activity context start this screen. CLEAR_TOP removes activities
		// above an existing instance.
		sIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mContext.startActivity(sIntent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActionBar = getSupportActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setTitle("关于");

		getListView().setBackgroundColor(getResources().getColor(R.color.white));
		getListView().setDividerHeight(2);
		getListView().setHorizontalFadingEdgeEnabled(false);
		// A ColorDrawable of colour 0 is fully transparent, so touched rows show no highlight.
		getListView().setSelector(new ColorDrawable(0));
		getListView().setCacheColorHint(getResources().getColor(R.color.none));
		
		final int margin = getResources().getDimensionPixelSize(R.dimen.fragment_margin_new);
		// The same margin is applied to all four sides of the list.
		getListView().setPadding(margin, margin, margin, margin);
		
		// Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.pref_about);

        // These keys must exist in pref_about and be declared as MPreference, since each is cast
        // and given a listener.
        prefRelief = (MPreference)findPreference("pref_relief");
        prefRelief.setOnPreferenceClickListener(this);
        prefUserService = (MPreference)findPreference("pref_user_service");
        prefUserService.setOnPreferenceClickListener(this);
        prefUserExperience = (MPreference)findPreference("pref_user_experience");
        prefUserExperience.setOnPreferenceClickListener(this);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// The action bar's up arrow simply closes the screen.
		case android.R.id.home:
			finish();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Rows are matched by identity against the stored fields. The third row uses the
		// WebActivity overload with an extra true argument.
		if(preference == prefRelief){
			StatisticsUtil.addOpenMarketViewLog("DocActivity", 1);
			int sTitleStringId = R.string.title_relief;
			String sUrlAddress = "file:///android_asset/relief.htm";
			WebActivity.actionWebActivity(this, sTitleStringId, sUrlAddress, 0);
		}else if(preference == prefUserService){
			StatisticsUtil.addOpenMarketViewLog("DocActivity", 2);
			int sTitleStringId = R.string.title_user_service;
			String sUrlAddress = "file:///android_asset/user_service.htm";
			WebActivity.actionWebActivity(this, sTitleStringId, sUrlAddress, 0);
		}else if(preference == prefUserExperience){
			StatisticsUtil.addOpenMarketViewLog("DocActivity", 3);
			int sTitleStringId = R.string.title_user_experience;
			String sUrlAddress = "file:///android_asset/user_experience.htm";
			WebActivity.actionWebActivity(this, sTitleStringId, sUrlAddress, 0, true);
		}
		// Returning false leaves the click unhandled, so the preference's own default click
		// handling still runs.
		return false;
	}
	
}
