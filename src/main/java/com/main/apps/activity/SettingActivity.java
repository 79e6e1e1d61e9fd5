/*
 * Settings screen built from a preference XML. Each checkbox mirrors a field of the shared
 * SettingInfo instance: it is loaded in onCreate, written back through save() on change, and
 * logged through StatisticsUtil.addSwitchLog. Clearing the cache runs as a chain: a managed
 * warning dialog opens, its positive button starts ClearCacheTask, and the task deletes files in
 * the APK cache directory according to their state. An HttpController listener registered in
 * onCreate and removed in onDestroy reports the result of a manual update check as a toast.
 */
package com.main.apps.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.apple.gl.knifetower.R;
import com.main.apps.App;
import com.main.apps.UIController;
import com.main.apps.dialog.CustomAlertDialogBuilder;
import com.main.apps.entity.DownloadTask;
import com.main.apps.entity.SettingInfo;
import com.main.apps.fileexplorer.FileExplorer;
import com.main.apps.log.StatisticsUtil;
import com.main.apps.net.HttpController;
import com.main.apps.util.PackageUtil;
import com.main.apps.util.Util;
import com.main.apps.view.MCheckBoxPreference;
import com.main.apps.view.MPreference;
import com.main.apps.util.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

/**
 * Activity that listens for preference changes, preference clicks, dialog buttons and the
 * clear-installed checkbox inside the cache dialog.
 */
@SuppressWarnings("deprecation")
public class SettingActivity extends SherlockPreferenceActivity implements
		Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener,
		DialogInterface.OnClickListener, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {

	/**
	 * ID for the managed dialog shown through showDialog and built in onCreateDialog.
	 */
	private static final int DIALOG_CLEAR_CACHE_WARNNING = 1;

	private UIController mUiController;

	private ClearCacheTask mClearCacheTask;

	private SettingInfo mSettingInfo;

	private HttpListenerImpl mHttpListener;

	private Dialog clearCacheWarnningDialog;

	private MCheckBoxPreference prefUpdatePrompt;
	private MCheckBoxPreference prefOrderCourse;
	private MCheckBoxPreference prefAutoUpdate;

	private MCheckBoxPreference prefProvinceTraffic;
	private MCheckBoxPreference prefDelApkInstalled;
	private MPreference prefClearCache;
	private MPreference prefApkSavedPath;
	private MPreference prefFeedback;
	private MPreference prefAbout;
	private MPreference prefCheckUpdate;
	private CheckBox mClearInstalled;

	private boolean resume;

	public static void actionSetting(Context ctx) {
		Intent sIntent = new Intent(ctx, SettingActivity.class);
		ctx.startActivity(sIntent);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);


		mHttpListener = new HttpListenerImpl();
		// Must stay paired with removeListener in onDestroy so HttpController drops this
		// activity's listener when the activity goes away.
		HttpController.getInstance().addListener(mHttpListener);
		mSettingInfo = SettingInfo.getInstance();


		mUiController = new UIController(this);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		StatisticsUtil.addOpenMarketViewLog(getClass().getSimpleName(), 0);

		getListView().setBackgroundColor(
				getResources().getColor(R.color.white));

		getListView().setDividerHeight(2);
		

		getListView().setHorizontalFadingEdgeEnabled(false);
		// A transparent ColorDrawable removes the list's press highlight; the cache color hint
		// below keeps scrolling from painting a default background.
		getListView().setSelector(new ColorDrawable(0));
		
		getListView().setCacheColorHint(getResources().getColor(R.color.none));
		int margin = getResources().getDimensionPixelSize(R.dimen.fragment_margin_new);
		getListView().setPadding(margin, margin, margin, margin);
		// The findPreference lookups below depend on the keys in this XML, and the casts assume
		// the XML declares the matching custom preference classes.
		addPreferencesFromResource(R.xml.pref_setting);

		prefUpdatePrompt = (MCheckBoxPreference) findPreference("pref_update_prompt");
		prefUpdatePrompt.setChecked(mSettingInfo.softUpdatePrompt);
		prefUpdatePrompt.setOnPreferenceChangeListener(this);

		prefOrderCourse = (MCheckBoxPreference) findPreference("pref_order_course");
		prefOrderCourse.setChecked(mSettingInfo.courseOrder);
		prefOrderCourse.setOnPreferenceChangeListener(this);

		prefCheckUpdate = (MPreference) findPreference("pref_check_update");
		prefCheckUpdate.setSummary(getResources().getString(R.string.app_version, Util.getAppVersion()));
		prefCheckUpdate.setOnPreferenceClickListener(this);

		// Auto-update gets a click listener rather than a change listener, because turning it on
		// has to wait for the confirmation dialog.
		prefAutoUpdate = (MCheckBoxPreference)findPreference("pref_auto_update");
		prefAutoUpdate.setChecked(mSettingInfo.autoUpdate);
		prefAutoUpdate.setOnPreferenceClickListener(this);

		prefProvinceTraffic = (MCheckBoxPreference) findPreference("pref_province_traffic");
		prefProvinceTraffic.setChecked(SettingInfo.getInstance().provinceTraffic);
		prefProvinceTraffic.setOnPreferenceChangeListener(this);
		
		prefDelApkInstalled = (MCheckBoxPreference)findPreference("pref_delete_apk_installed");
		prefDelApkInstalled.setChecked(mSettingInfo.delApkInstalled);
		prefDelApkInstalled.setOnPreferenceChangeListener(this);
		
		prefClearCache = (MPreference) findPreference("pref_clear_cache");
		prefClearCache.setOnPreferenceClickListener(this);

		prefApkSavedPath = (MPreference)findPreference("pref_apk_saved_path");
		prefApkSavedPath.setSummary(App.getInstance().getApkCacheDir());
		prefApkSavedPath.setOnPreferenceClickListener(this);

		prefFeedback = (MPreference) findPreference("pref_feedback");
		prefFeedback.setOnPreferenceClickListener(this);

		prefAbout = (MPreference) findPreference("pref_about");
		prefAbout.setOnPreferenceClickListener(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Umeng session tracking: onResume here is paired with MobclickAgent.onPause in onPause.
		MobclickAgent.onResume(this, Util.getUmengKey(), Util.getChannel());
		resume = true;
		// Re-reads the APK cache directory on each resume so the summary matches App's current
		// value after returning from another screen.
		String apkdir = App.getInstance().getApkCacheDir();
		prefApkSavedPath.setSummary(apkdir);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch(item.getItemId()){
			case android.R.id.home:
				finish();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (preference == prefClearCache) {
			clearCache();

		} else if (preference == prefFeedback) {
			FeedbackActivity.actionFeedbackActivityForResult(this, 0);
		} else if (preference == prefAbout) {
			MarketAboutActivity.actionAbout(this);
		}else if (preference == prefAutoUpdate){
			// Restores the checkbox to the stored value before deciding, so the checkbox shows
			// only what SettingInfo holds. Turning the option off takes effect and is saved at
			// once. Turning it on waits for the prompt's positive button.
			mSettingInfo.autoUpdateClick = true;
			prefAutoUpdate.setChecked(mSettingInfo.autoUpdate);
			if(mSettingInfo.autoUpdate){
				mSettingInfo.autoUpdate = false;
				prefAutoUpdate.setChecked(false);
				StatisticsUtil.addSwitchLog(119, false);
				mSettingInfo.save();
			}else{
				showAutoUpdatePrompt();
			}
		}else if(preference == prefApkSavedPath){
			FileExplorer.actionFileExplorer(this);
		}else if(preference == prefCheckUpdate){
			// The toast only reports that a check has started; the outcome arrives through
			// HttpListenerImpl.checkAppUpdateNowCallBack.
			App.getInstance().showToast(R.string.checking_update);
			checkAppUpdate();
		}
		return false;
	}

	private void checkAppUpdate() {
		HttpController.getInstance().checkAppUpdateNow(mHttpListener);		
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {

		boolean checked = (Boolean) newValue;

		MCheckBoxPreference sCheckBoxPreference = (MCheckBoxPreference) preference;
		sCheckBoxPreference.setChecked(checked);

		if (preference == prefUpdatePrompt) {
			mSettingInfo.softUpdatePrompt = checked;
			StatisticsUtil.addSwitchLog(117, checked);
		} else if (preference == prefOrderCourse) {
			mSettingInfo.courseOrder = checked;
			StatisticsUtil.addSwitchLog(118, checked);
		} else if(preference == prefProvinceTraffic){
			mSettingInfo.provinceTraffic = checked;
			StatisticsUtil.addSwitchLog(120, checked);
		}else if(preference == prefDelApkInstalled){
			mSettingInfo.delApkInstalled = checked;
			StatisticsUtil.addSwitchLog(121, checked);
		}

		mSettingInfo.save();
		return false;
	}

	private void clearCache() {
		showDialog(DIALOG_CLEAR_CACHE_WARNNING);
	}



	private void startClearCache(){
		// The progress dialog opened here is closed in ClearCacheTask.onPostExecute.
		showProgressDialog(R.string.progress_processing);

		Util.cancelTask(mClearCacheTask, true);
		mClearCacheTask = new ClearCacheTask();
		mClearCacheTask.execute(new String[0]);
	}

	private void showProgressDialog(int message) {
		mUiController.showProgressDialog(message);
	}

	private void dismissProgressDialog() {
		mUiController.dismissProgressDialog();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_CLEAR_CACHE_WARNNING:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		HttpController.getInstance().removeListener(mHttpListener);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_CLEAR_CACHE_WARNNING:
			dialog = createClearDialog();
			break;
		}
		return dialog;
	}

	private Dialog createClearDialog() {
		View v = getLayoutInflater().inflate(R.layout.layout_dialog_settings, null);
		// The checkbox starts from the stored flag, and onCheckedChanged saves every toggle, so
		// the choice persists even if the user then cancels.
		mClearInstalled = (CheckBox)v.findViewById(R.id.checkBox_clear_installed);
		mClearInstalled.setChecked(SettingInfo.getInstance().clearinstalledpackage);
		mClearInstalled.setOnCheckedChangeListener(this);
		clearCacheWarnningDialog = new CustomAlertDialogBuilder(this)
			.setView(v)
			.setTitle(R.string.pref_title_clear_cache)
			.setMessage(R.string.pref_dialog_text_data_clear)
			.setPositiveButton(R.string.btn_ok, this)
			.setNegativeButton(R.string.btn_cancel, null)
			.create();

		return clearCacheWarnningDialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// This activity is the listener for the warning dialog's positive button, so the identity
		// check makes sure only that dialog's OK starts the clear; Cancel has no listener and just
		// closes the dialog.
		if(dialog == clearCacheWarnningDialog && which == DialogInterface.BUTTON_POSITIVE){
			startClearCache();
		}
	}

	/**
	 * Handles only the manual update check: result 0 and result -1 each show their own toast, and
	 * any other value shows nothing.
	 */
	class HttpListenerImpl extends HttpController.HttpListener{
		public void checkAppUpdateNowCallBack(int updatesate){
			switch(updatesate){
			case 0:
				App.getInstance().showToast(R.string.check_on_update);
				break;
			case -1:
				App.getInstance().showToast(R.string.check_onnet_update);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Walks the top level of the APK cache directory in the background and then clears the image
	 * loader's disc cache.
	 */
	class ClearCacheTask extends AsyncTask<String, String, String>{
		private boolean mCancel = false;

		@Override
		protected String doInBackground(String... params) {

			File sFile = new File(App.getInstance().getApkCacheDir());
			if(sFile != null && sFile.isDirectory()){
				File[] files = sFile.listFiles();
				if(files != null){
					for(File file: files){
						if(file != null && file.exists()){
							if(file.isFile()){
								// A .tmp file is a partial download: it and its download record
								// are removed only if none of the package's download tasks is in a
								// running state.
								if(file.getName().endsWith(".tmp")){
									String strPackage = Util.getPackageFromDownPath(file);
									ArrayList<DownloadTask> tasks = DownloadTask.getDownloadTask(SettingActivity.this,strPackage);
									boolean downloading = false;
									// States below 4 mean the download is still running
									for(DownloadTask downloadTask :tasks){
										if(downloadTask.state<DownloadTask.STATE_PAUSE){
											downloading = true;
										}
									}
									if(!downloading){
										Util.deleteFile(file.getPath());
										DownloadTask.deleteDownloadTask(SettingActivity.this,strPackage);
									}
								}else if(file.getName().endsWith(".apk")){
									PackageUtil.AppSnippet sAppSnippet = PackageUtil.getAppSnippet(SettingActivity.this, Uri.parse(file.getAbsolutePath()));
									String pkg = sAppSnippet.packageName;
									if(SettingInfo.getInstance().clearinstalledpackage){
										Util.deleteFile(file.getPath());
										DownloadTask.deleteDownloadTask(SettingActivity.this,pkg);
									}
								}else{
									Util.deleteFile(file.getPath());
								}
							}else if(file.isDirectory()){
								// commons-io deletes the subdirectory recursively and does not
								// throw on failure.
								FileUtils.deleteQuietly(file);
							}
						}
					}
				}
			}
			ImageLoader.getInstance().clearDiscCache();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// A cancelled task leaves the dialog and the toast alone.
			if(mCancel){
				return;
			}
			dismissProgressDialog();
			Toast.makeText(SettingActivity.this, R.string.prompt_cache_cleared, Toast.LENGTH_SHORT).show();
		}

		public void cancel(){
			mCancel = true;
			cancel(true);
		}
	}

	/**
	 * Required by the RadioGroup listener interface; it has no behavior.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {

	}

	/**
	 * Confirmation for turning auto-update on: "keep" leaves the stored value off, and only the
	 * positive button sets autoUpdate, saves it, checks the box and logs the switch.
	 */
	private void showAutoUpdatePrompt(){
		new CustomAlertDialogBuilder(this)
		.setTitle(R.string.pref_title_auto_update)
		.setMessage(R.string.pref_dialog_text_auto_update)
		.setNegativeButton(R.string.btn_keep, null)
		.setPositiveButton(R.string.btn_open_switch, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mSettingInfo.autoUpdate = true;
				mSettingInfo.save();
				prefAutoUpdate.setChecked(true);
				StatisticsUtil.addSwitchLog(119, true);
			}
		})
		.create()
		.show();

	}

	@Override
	public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
		switch(arg0.getId()){
		case R.id.checkBox_clear_installed:
			SettingInfo.getInstance().clearinstalledpackage = arg1;
			SettingInfo.getInstance().save();
			break;
			default:
				break;
		}
	}

}
