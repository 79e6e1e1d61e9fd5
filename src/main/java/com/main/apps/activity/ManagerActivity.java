/*
 * Hosts three pager tabs: download manager, app manager and package manager. Launch extras pick
 * the first page and feed each fragment's arguments. Tab buttons and page swipes stay in sync
 * through onPageSelected, which also logs each view and refreshes the shown fragment. On the
 * app-manager page it can show a one-time prompt to turn on auto-update. The adapter keeps each
 * live fragment in a TabInfo so getItem reuses it.
 */
package com.main.apps.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;
import com.apple.gl.knifetower.R;
import com.main.apps.dialog.CustomAlertDialogBuilder;
import com.main.apps.entity.SettingInfo;
import com.main.apps.fragment.AppManagerFragment;
import com.main.apps.fragment.BaseFragment;
import com.main.apps.fragment.DownloadManagerFragment;
import com.main.apps.fragment.PackageManagerFragment;
import com.main.apps.log.StatisticsUtil;
import com.main.apps.view.BaseListFragment;

import java.util.ArrayList;

/**
 * 下载管理，更新中心
 *
 */
public class ManagerActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener{
	
	/**
	 * Used at once as the request code for startActivityForResult and as the "tab" and "from"
	 * argument given to every fragment.
	 */
	private static final int FROM_UPDATEMANAGER = 0;
	private ActionBar mActionBar;
	private Button btnTabDownloadManager;
    private Button btnTabAppManager;
    private Button btnTabPackageManager;
    private ViewPager mViewPager;
    private ViewPagerAdapter mViewPagerAdapter;
    private boolean isFromNotification;
    private boolean fromOutSide;
    
    public static void actionManagerActivity(Context context, int index, boolean fromNotification, boolean allUpdate) {
		context.startActivity(actionManagerActivityForIntent(context, index, fromNotification, allUpdate));
	}
	
	/**
	 * Sets the three extras read in onCreate: fromNotification, index and allUpdate.
	 */
	public static Intent actionManagerActivityForIntent(Context context, int index, boolean fromNotification, boolean allUpdate) {
		Intent sIntent = new Intent(context, ManagerActivity.class);
		sIntent.putExtra("fromNotification", fromNotification);
		sIntent.putExtra("index", index);
		sIntent.putExtra("allUpdate", allUpdate);
		return sIntent;
	}
	
	/**
	 * Same extras, but started for a result with request code 0, so the calling activity receives
	 * the result.
	 */
	public static void actionManagerActivityForResult(Activity context, int index, boolean fromNotification, boolean allUpdate) {
		Intent sIntent = new Intent(context, ManagerActivity.class);
		sIntent.putExtra("fromNotification", fromNotification);
		sIntent.putExtra("index", index);
		sIntent.putExtra("allUpdate", allUpdate);
		context.startActivityForResult(sIntent, FROM_UPDATEMANAGER);
	}
	
	/**
	 * Adds "outside". onDestroy reopens the market only when this flag and fromNotification are
	 * both true.
	 */
	public static Intent actionManagerActivityForIntentOutSide(Context context, int index, boolean fromNotification, boolean allUpdate, boolean isFromOutSide) {
		Intent sIntent = new Intent(context, ManagerActivity.class);
		sIntent.putExtra("fromNotification", fromNotification);
		sIntent.putExtra("outside", isFromOutSide);
		sIntent.putExtra("index", index);
		sIntent.putExtra("allUpdate", allUpdate);
		return sIntent;
	}
	
	/**
	 * Adds "shortcut", which onCreate passes only to the download and package fragments.
	 */
	public static Intent actionManagerActivityForIntentShortCut(Context context, int index, boolean fromNotification, boolean allUpdate, boolean isShortCut) {
		Intent sIntent = new Intent(context, ManagerActivity.class);
		sIntent.putExtra("fromNotification", fromNotification);
		sIntent.putExtra("shortcut", isShortCut);
		sIntent.putExtra("index", index);
		sIntent.putExtra("allUpdate", allUpdate);
		return sIntent;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_manager);
        
        mActionBar = getSupportActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setCustomView(R.layout.layout_manageractivity_actionbar);
		
		btnTabDownloadManager = (Button) findViewById(R.id.tab_download_manager);
        btnTabDownloadManager.setOnClickListener(this);
        // Tab 0 is marked selected up front. setCurrentItem on the page already shown does not
        // fire onPageSelected, so a start on index 0 relies on this default.
        btnTabDownloadManager.setSelected(true);
        btnTabAppManager = (Button) findViewById(R.id.tab_app_manager);
        btnTabAppManager.setOnClickListener(this);
        btnTabPackageManager = (Button) findViewById(R.id.tab_package_manager);
        btnTabPackageManager.setOnClickListener(this);

        mViewPager = (ViewPager)findViewById(R.id.viewpager);
        mViewPagerAdapter = new ViewPagerAdapter(this, mViewPager);
        mViewPager.setAdapter(mViewPagerAdapter);
        mViewPager.setOnPageChangeListener(this);
        
        boolean fromNotification = getIntent().getBooleanExtra("fromNotification", false);
        // Counts the notification click once per creation of the activity.
        if(fromNotification){
			StatisticsUtil.addUpdateNotificationClick();
        }
        boolean allUpdate = getIntent().getBooleanExtra("allUpdate", false);
        this.isFromNotification = fromNotification;
        this.fromOutSide = getIntent().getBooleanExtra("outside", false);
        boolean isShortCut = getIntent().getBooleanExtra("shortcut", false);

        // Insertion order fixes the page positions 0, 1 and 2. onClick, onPageSelected and
        // insertViewStatistics all assume this order.
        Bundle bundle1 = new Bundle();
        bundle1.putInt("tab", FROM_UPDATEMANAGER);
        bundle1.putBoolean("shortcut", isShortCut);
        mViewPagerAdapter.addItem(DownloadManagerFragment.class, bundle1);
        
        Bundle bundle2 = new Bundle();
        bundle2.putInt("from", FROM_UPDATEMANAGER);
        bundle2.putInt("tab", FROM_UPDATEMANAGER);
        // The app-manager fragment is told to show its notification only when the screen was not
        // opened from one.
        bundle2.putBoolean("showNotification", !fromNotification);
        bundle2.putBoolean("allUpdate", allUpdate);
        mViewPagerAdapter.addItem(AppManagerFragment.class, bundle2);
        
        Bundle bundle3 = new Bundle();
        bundle3.putInt("tab", FROM_UPDATEMANAGER);
        bundle3.putBoolean("shortcut", isShortCut);
        mViewPagerAdapter.addItem(PackageManagerFragment.class, bundle3);
        
        // The adapter was attached to the pager while still empty, so the pager must be told that
        // three tabs now exist.
        mViewPagerAdapter.notifyDataSetChanged();

        int index = getIntent().getIntExtra("index", 0);
        // Defaults to page 0. setTab ignores negative indexes, leaving the pager on its current
        // page.
        setTab(index);
        
        // Logs the initially requested page. Pages reached later are logged by onPageSelected.
        insertViewStatistics(index);
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Returns to the market screen only for a notification launch that was also flagged as
		// coming from outside.
		if(isFromNotification && this.fromOutSide){
			MarketActivity.actionMarketFromOutSide(this);
		}
		finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		// Each button maps to a fixed page position. The selected look of the buttons is updated
		// in onPageSelected, not here.
		switch (v.getId()) {
		case R.id.tab_download_manager:{
			mViewPager.setCurrentItem(0);
			break;
		}
		case R.id.tab_app_manager:
			mViewPager.setCurrentItem(1);
			break;
		case R.id.tab_package_manager:
			mViewPager.setCurrentItem(2);
			break;
		default:
			break;
		}
	}
	
	private void setTab(int position) {
		if (position >= 0) {
			mViewPager.setCurrentItem(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	/**
	 * Example: swiping to page 2 logs PackageManagerFragment, selects only the package button,
	 * refreshes that fragment if it is resumed, and hides the custom action bar view.
	 */
	@Override
	public void onPageSelected(int position) {
		insertViewStatistics(position);
		switch (position) {
		case 0:
			btnTabDownloadManager.setSelected(true);
			btnTabAppManager.setSelected(false);
			btnTabPackageManager.setSelected(false);
			break;
		case 1:
			btnTabDownloadManager.setSelected(false);
			btnTabAppManager.setSelected(true);
			btnTabPackageManager.setSelected(false);
			break;
		case 2:
			btnTabDownloadManager.setSelected(false);
			btnTabAppManager.setSelected(false);
			btnTabPackageManager.setSelected(true);
			break;
		default:
			break;
		}
		
		// Page 1 runs the auto-update prompt instead of a refresh. Pages 0 and 2 are cast to
		// BaseListFragment for refreshView.
		if (position == 1) {
			showAutoUpdatePrompt();
		} else {
			// Before instantiateItem has run, getItem returns a new unattached fragment. That
			// fragment is not resumed, so no refresh happens.
			BaseListFragment sFragment = ((BaseListFragment)mViewPagerAdapter.getItem(position));
			if (sFragment.isResumed()) {
				sFragment.refreshView();
			}
		}
		
		// The custom action bar view is shown only on the download page.
		mActionBar.getCustomView().setVisibility(((position == 0) ? View.VISIBLE : View.GONE));
	}
	
	/**
	 * Uses the same position mapping as onPageSelected and logs each fragment's simple class name
	 * with 0.
	 */
	private void insertViewStatistics(int position){
		switch (position) {
		case 0:
			StatisticsUtil.addOpenMarketViewLog(DownloadManagerFragment.class.getSimpleName(), 0);
			break;
		case 1:
			StatisticsUtil.addOpenMarketViewLog(AppManagerFragment.class.getSimpleName(), 0);
			break;
		case 2:
			StatisticsUtil.addOpenMarketViewLog(PackageManagerFragment.class.getSimpleName(), 0);
			break;
		default:
			break;
		}
	} 
	
	/**
	 * Holds a tab's fragment class and arguments, plus the live fragment instance that the adapter
	 * tracks.
	 */
	class TabInfo {
        public Class<?> sClass;
        public Bundle args;
        public BaseFragment sFragment;
    }
	
	/**
	 * A FragmentPagerAdapter over the activity's support fragment manager. Its tabs list defines
	 * the page count and order.
	 */
	class ViewPagerAdapter extends FragmentPagerAdapter {
        private Context mContext;
        private ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();
        
        public ViewPagerAdapter(BaseActivity activity, ViewPager pager) {
            super(getSupportFragmentManager());
            mContext = activity;
        }
        
        public void addItem(Class<?> sClass, Bundle args) {
            TabInfo sTabInfo = new TabInfo();
            sTabInfo.sClass = sClass;
            sTabInfo.args = args;
            tabs.add(sTabInfo);
        }
        
        public BaseFragment getFragment(int position) {
            final TabInfo sTabInfo = tabs.get(position);
            return sTabInfo.sFragment;
        }

        /**
         * Returns the tracked instance if there is one. Otherwise it builds a fresh fragment from
         * the stored class name and arguments.
         */
        @Override
        public BaseFragment getItem(int position) {
        	final TabInfo sTabInfo = tabs.get(position);
            return sTabInfo.sFragment == null ? 
            		(BaseFragment)Fragment.instantiate(mContext,
            				sTabInfo.sClass.getName(), sTabInfo.args) : sTabInfo.sFragment;
        }

        @Override
        public int getCount() {
            return tabs.size();
        }
        
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
        	// The base class may hand back a fragment restored from the fragment manager rather
        	// than one from getItem. Storing the returned object keeps TabInfo pointing at the
        	// fragment actually on screen.
        	final Object sObject = super.instantiateItem(container, position);
        	final TabInfo sTabInfo = tabs.get(position);
        	sTabInfo.sFragment = (BaseFragment)sObject;
        	return sObject;
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        	// Only clears the tracked reference. Until instantiateItem runs again, getItem and
        	// getFragment no longer return the old instance.
        	if (object != null) {
        		final TabInfo sTabInfo = tabs.get(position);
        		sTabInfo.sFragment = null;
        	}
        }
    }
	
	
	/***
	 * 首次进入 自动更新引导 start
	 */
	private void showAutoUpdatePrompt(){
		// Runs only until autoUpdatePrompt is set. If auto-update is already on, the flag is just
		// set and saved, with no dialog.
		if (!SettingInfo.getInstance().autoUpdatePrompt) {
			if(SettingInfo.getInstance().autoUpdate){
				SettingInfo.getInstance().autoUpdatePrompt = true;
				SettingInfo.getInstance().save();
			}else{
				new CustomAlertDialogBuilder(this)
				.setTitle(R.string.pref_title_auto_update)
				.setMessage(R.string.pref_dialog_text_auto_update)
				.setNegativeButton(R.string.btn_keep_close, null)
				.setPositiveButton(R.string.btn_open_switch, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the positive button turns auto-update on. The negative button
						// simply closes the dialog.
						SettingInfo.getInstance().autoUpdate = true;
						SettingInfo.getInstance().save();
					}
				})
				.create()
				.show();
				// The flag is saved right after show(), before the user answers. Whatever the user
				// picks, the dialog is never offered again.
				SettingInfo.getInstance().autoUpdatePrompt = true;
				SettingInfo.getInstance().save();
			}
		}
	}
	
	/***
	 * 首次进入 自动更新引导 end
	 */
}
