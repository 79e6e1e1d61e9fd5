/*
 * Hosts four fragment tabs in a FragmentTabHost and keeps the selected tab's label in the
 * highlight color. When MktServer reports USB alive and the hide-installed preference is still
 * false, it shows a progress bar. Two sources drive that bar: a Timer that adds one step per
 * period, and MktServer install callbacks. Both write the shared progress field and post messages
 * to mHandler, which does every view update on the thread that built the activity. Back exits only
 * after two presses within 2000 ms, and goes to the home screen while USB is alive.
 */
package com.evreria.cathaymarket.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.evreria.cathaymarket.MktApp;
import com.evreria.cathaymarket.R;
import com.evreria.cathaymarket.pcserver.MktServer;
import com.evreria.cathaymarket.ui.component.MyProgressBar;
import com.evreria.cathaymarket.util.MktConst;
import com.evreria.cathaymarket.util.MktUtil;
import com.evreria.cathaymarket.util.PreferenceSetting;

import java.util.Timer;
import java.util.TimerTask;

public class FrameFragmemt extends FragmentActivity implements MktServer.InstallListener{
	private FragmentTabHost	mFTabHost;
	private Class<?>[]		mPageClass;
	/**
	 * Parallel to mPageClass: index i of each array configures tab i.
	 */
	private int[]			mSelectTabIcon, mSelectTabName;

	private MyProgressBar mUsbProgress;

	private static final int USB_INSTALL_FINISH = 1;
	private static final int USB_INSTALLING = 2;
	/**
	 * Shared by the timer task, the install callbacks and mHandler. It runs from 0 up to
	 * PROGRESS_MAX.
	 */
	private int progress = 0;
	/**
	 * Set to null once finish is handled, which makes later finish messages no-ops.
	 */
	private Timer installTimer = new Timer();
	/**
	 * Time of the last back press that showed the exit toast.
	 */
	private long millis = 0;

	/**
	 * Milliseconds between timer ticks.
	 */
	private static final long PROGRESS_PERIOD = 1440;

	private void initAllObject(){
		mFTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);

		LayoutInflater mLInflater = LayoutInflater.from(this);

		mPageClass = new Class[] { FragmentShowAll.class, FragmentMedia.class,FragmentManage.class, FragmentAbout.class };

		mSelectTabIcon = new int[] { R.drawable.tab_host_focus_showall, R.drawable.tab_host_focus_index,
				R.drawable.tab_host_focus_manage, R.drawable.tab_host_focus_aboutus };

		mSelectTabName = new int[] { R.string.showall, R.string.media, R.string.manage, R.string.aboutus };

		// setup must run before any addTab, so fragments have a container to go into.
		mFTabHost.setup(this, getSupportFragmentManager(), R.id.tab_content);

		final int tabCount = mPageClass.length;
		for (int i = 0; i < tabCount; i++) {
			View view = mLInflater.inflate(R.layout.tab_item_view, null);
			ImageView tabIcon = (ImageView) view.findViewById(R.id.select_tab_icon);
			TextView tabName = (TextView) view.findViewById(R.id.select_tab_name);
			tabIcon.setImageResource(mSelectTabIcon[i]);
			// Tab 0 starts selected, so its label is highlighted here. The change listener only
			// recolors on later changes.
			if (i == 0)
				tabName.setTextColor(getResources().getColor(R.color.textColorSecondary));
			else
				tabName.setTextColor(getResources().getColor(R.color.tb_text_color_dgray));
			tabName.setText(mSelectTabName[i]);

			// Each tab's tag is its localized name.
			TabHost.TabSpec tabSpec = mFTabHost.newTabSpec(getString(mSelectTabName[i])).setIndicator(view);
			mFTabHost.addTab(tabSpec, mPageClass[i], null);
		}
		mFTabHost.setOnTabChangedListener(tabHostChangeListener);
		// The preference is set true right after, so later creations skip this block while it
		// stays true.
		if(MktServer.getInstance().isUSBAlive && !PreferenceSetting.instance().IsHideInstalled(FrameFragmemt.this)){
			mUsbProgress = (MyProgressBar)findViewById(R.id.usb_install_progress);
			mUsbProgress.setEnabled(false);
			mUsbProgress.setVisibility(View.VISIBLE);
			// The first tick runs at once. Reaching PROGRESS_MAX from the timer alone takes
			// PROGRESS_MAX ticks of 1440 ms.
			installTimer.schedule(installTimeTask, 0, PROGRESS_PERIOD);
			PreferenceSetting.instance().setIsHideInstalled(FrameFragmemt.this, true);
			MktServer.getInstance().setInstalledListener(this);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Applied after super.onCreate but before setContentView, so the inflated layout picks up
		// the style.
		getTheme().applyStyle(R.style.AppTheme, true);
		setContentView(R.layout.frame_activity);
		MktApp.instance().addActivity(this);
		MktUtil.setmActivity(this);
		initAllObject();
	}

	private final TabHost.OnTabChangeListener tabHostChangeListener = new TabHost.OnTabChangeListener() {

		@Override
		public void onTabChanged(String tabId) {
			TabWidget tw = mFTabHost.getTabWidget();
			// Recolors every label on each change, so exactly the current tab is highlighted.
			for (int i = 0; i < tw.getChildCount(); i++) {
				TextView tabName = (TextView) tw.getChildAt(i).findViewById(R.id.select_tab_name);
				if (mFTabHost.getCurrentTab() == i) {
					tabName.setTextColor(getResources().getColor(R.color.textColorSecondary));
				} else {
					tabName.setTextColor(getResources().getColor(R.color.tb_text_color_dgray));
				}
			}
		}
	};

	private TimerTask installTimeTask = new TimerTask() {
		@Override
		public void run() {
			// Runs on the Timer thread, so it only posts messages and never touches views.
			progress++;
			if (progress >= MktConst.instance().PROGRESS_MAX)
				mHandler.sendEmptyMessage(USB_INSTALL_FINISH);
			else
				mHandler.sendEmptyMessage(USB_INSTALLING);
		}
	};
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case USB_INSTALL_FINISH:
				// Cancels the timer once and nulls it, so a later onInstallFinish or a queued tick
				// cannot repeat this.
				if(null != installTimer) {
					installTimer.cancel();
					installTimeTask.cancel();
					installTimer = null;
					installTimeTask = null;
					mUsbProgress.setProgress(progress);
					mUsbProgress.setVisibility(View.GONE);
				}
				break;
			case USB_INSTALLING:
				// Text is the prefix string followed by the number and "%", for example prefix
				// plus "42%".
				mUsbProgress.setTextStr(getString(R.string.show_yanji_infor) + progress + "%");
				mUsbProgress.setProgress(progress);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if(MktServer.getInstance().isUSBAlive){
				Intent intent = new Intent();
		        intent.setAction(Intent.ACTION_MAIN);
		        intent.addCategory(Intent.CATEGORY_HOME);
		        startActivity(intent);
			}else{
				long curnt = System.currentTimeMillis();
				// millis starts at 0, so the first press always toasts. A second press 1500 ms
				// later exits, while one 2500 ms later toasts again and restarts the window.
				if (curnt - millis >= 2000) {
					MktApp.instance().toast(R.string.press_again_exit);
					millis = curnt;
				} else {
					MktApp.instance().exitAppException();
					finish();
				}
			}
		}
		// Back is always consumed; other keys get default handling.
		return KeyEvent.KEYCODE_BACK == keyCode ? true : super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onInstalling(int percent) {
		// Only raises progress, so a lower server percent never moves the bar back past timer
		// ticks.
		if(progress < percent){
			progress = percent;
			mHandler.sendEmptyMessage(USB_INSTALLING);
		}
		
	}

	@Override
	public void onInstallFinish(int percent) {
		// Takes the final percent even if lower, then hides the bar through the handler.
		progress = percent;
		mHandler.sendEmptyMessage(USB_INSTALL_FINISH);
	}
}
