/*
 * Base for the app's fragments: keeps the host activity and a UIController for toasts and progress
 * dialogs, and tracks network connectivity while resumed. Subclasses override its hooks for
 * skinning, key events and connection changes. Connectivity is sampled in onResume and then
 * updated from ConnectionMonitor callbacks until onPause unregisters the listener.
 */
package com.main.apps.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.main.apps.UIController;
import com.main.apps.net.ConnectionListener;
import com.main.apps.net.ConnectionMonitor;
import com.main.apps.net.NetworkStatus;

public class BaseFragment extends Fragment implements ConnectionListener {

	public SherlockFragmentActivity mActivity;

	protected UIController mUiController;

	private boolean isNetworkConnect;

	public boolean mLastNetworkConnect;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a SherlockFragmentActivity, or this cast throws.
		mActivity = (SherlockFragmentActivity) activity;
		mUiController = new UIController(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// initSkin runs on every resume, so subclasses can reapply skin resources each time the
		// page is shown.
		initSkin();
		isNetworkConnect = NetworkStatus.getInstance().isConnected();
		// Registering here and removing in onPause limit connection callbacks to the resumed
		// period.
		ConnectionMonitor.registerConnectionMonitor(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		ConnectionMonitor.unregisterConnectionMonitor(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * The default of false means the key is not consumed.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event){
		return false;
	}

	protected void initSkin() {
	}

	protected void showToast(int msg) {
		mUiController.showToast(msg);
	}

	protected void showToast(String msg) {
		mUiController.showToast(msg);
	}

	@Override
	public void connectionStateChanged(final int state) {
		// Posted to the UIController handler so the state update and the hook run on that
		// handler's thread. Only state -1 counts as disconnected. While onConnectionStateChanged
		// runs, mLastNetworkConnect still holds the previous value, so overrides can compare the
		// old and new states.
		mUiController.mHandler.post(new Runnable() {
			@Override
			public void run() {
				isNetworkConnect = state == -1 ? false : true;
				onConnectionStateChanged(state);
				mLastNetworkConnect = isNetworkConnect;
			}
		});
	}
	
	public boolean isSmallScreen(){
		Display mDisplay = mActivity.getWindowManager().getDefaultDisplay();
		// Uses the raw display width in pixels; anything below 720 counts as small.
		return mDisplay.getWidth() < 720;
	}

	protected boolean isNetWorkConnect() {
		return isNetworkConnect;
	}

	protected void onConnectionStateChanged(int stateId) {
	}

	protected void showProgressDialog() {
		// mUiController is null until onAttach, so these calls are ignored before then.
		if (mUiController != null) {
			mUiController.showProgressDialog();
		}
	}

	protected void showProgressDialog(int message) {
		if (mUiController != null) {
			mUiController.showProgressDialog(message);
		}
	}

	protected void showProgressDialog(String message) {
		if (mUiController != null) {
			mUiController.showProgressDialog(message);
		}
	}

	protected void dismissProgressDialog() {
		if (mUiController != null) {
			mUiController.dismissProgressDialog();
		}
	}

	public void scrollView(float start, float end) {
		View mainView = getView();
		if (mainView != null) {
			// Scales both axes from start to end around the view's centre; fillAfter keeps the end
			// scale, so scrollView(1f, 0.9f) leaves the view at 90% size.
			ScaleAnimation scaleAnimation = new ScaleAnimation(start, end, start, end,
					Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			scaleAnimation.setFillAfter(true);
			mainView.setAnimation(scaleAnimation);
			scaleAnimation.startNow();
		}
	}

}
