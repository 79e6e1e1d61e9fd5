/*
 * Shows a full-screen ad whose image fills most of the screen height, then hides the fragment's
 * view after a delay. onActivityCreated asks HttpController for ad info and shows a placeholder
 * title and text. When MyHandler receives MSG_REFRESH_SCREENAD with a ScreenAdInfo, it loads the
 * image, stores the info as the image's tag, fades in, and schedules MyRunnable to hide the view
 * after 5 seconds. Tapping the image opens an app detail, a list or a web page, then hides after 1
 * second; the close button hides at once.
 */
package com.main.apps.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.apple.gl.knifetower.R;
import com.main.apps.activity.AppDetailActivity;
import com.main.apps.activity.CommonListActivity;
import com.main.apps.activity.WebActivity;
import com.main.apps.entity.AppInfo;
import com.main.apps.entity.BaseEntity;
import com.main.apps.entity.ScreenAdInfo;
import com.main.apps.entity.SettingInfo;
import com.main.apps.net.HttpController;
import com.main.apps.util.ImageLoader;

public class ScreenAdFragment extends BaseFragment implements View.OnClickListener {

	private ImageView adView;
	private TextView appTitle;
	private TextView appDes;
	private TextView closeAd;
	private View appInfoRootView;
	private MyHandler mHandler;
	private MyRunnable finishSelf;
	private Animation mShowAnimation;
	private Animation mHiddenAnimation;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View sView = inflater.inflate(R.layout.layout_screenad_fragment,
				container, false);
		return sView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mHandler = new MyHandler();
		finishSelf = new MyRunnable();
		mShowAnimation = new AlphaAnimation(0f, 1f);
		mShowAnimation.setDuration(500);
		mHiddenAnimation = new AlphaAnimation(1f, 0f);
		mHiddenAnimation.setDuration(500);
		HttpController.getInstance().getScreenAdInfo();
		// Scales the image to 1554/1920 of the screen height, e.g. 1920 px gives 1554 and 1280 px
		// gives 1036. Multiplying before dividing keeps the integer result exact for these sizes.
		int height = getActivity().getResources().getDisplayMetrics().heightPixels * 1554 / 1920;
		adView = (ImageView) getView().findViewById(R.id.app_adview);
		ViewGroup.LayoutParams params = adView.getLayoutParams();
		params.height = height;
		adView.setLayoutParams(params);
		appTitle = (TextView) getView().findViewById(R.id.app_title);
		appDes = (TextView) getView().findViewById(R.id.app_des);
		closeAd = (TextView) getView().findViewById(R.id.close_ad);
		closeAd.setOnClickListener(this);

		appTitle.setText(com.evreria.cathaymarket.R.string.app_name);
		appDes.setText(R.string.welcome_belowtext);
		adView.setOnClickListener(this);
	}

	@Override
	public void onDestroy() {
		if (mHandler != null) {
			// Passing null drops every pending message and runnable, including a scheduled
			// finishSelf, so nothing touches the view after destruction.
			mHandler.removeCallbacksAndMessages(null);
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.app_adview:
			ScreenAdInfo adInfo = (ScreenAdInfo) view.getTag();
			// no ad loaded yet
			if (adInfo == null) {
				break;
			}
			// Targets are tried in order: an app id opens its detail page, then an ad id opens a
			// list, then a non-empty URL opens a web page. If none is set, nothing opens, but the
			// view is still hidden.
			if (adInfo.adAppID != 0) {
				AppInfo appInfo = new AppInfo();
				appInfo.sId = adInfo.adAppID;
				AppDetailActivity.actionAppDetailActivity(getActivity(), 0, appInfo);
			} else if (adInfo.adID != 0) {
				BaseEntity mBaseEntity = new BaseEntity();
				mBaseEntity.sId = adInfo.adID;
				mBaseEntity.fromId = adInfo.adCID;
				CommonListActivity.actionCommonListActivity(getActivity(), adInfo.adTitle, adInfo.adID, -7L, mBaseEntity);
			} else if (!TextUtils.isEmpty(adInfo.adUrl)) {
				WebActivity.actionWebActivity(getActivity(), adInfo.adTitle, adInfo.adUrl, 0L);
			}
			// Removing first keeps a single pending hide, here moved to one second after the tap.
			mHandler.removeCallbacks(finishSelf);
			mHandler.postDelayed(finishSelf, 1000);
			break;
		case R.id.close_ad:
			mHandler.removeCallbacks(finishSelf);
			mHandler.post(finishSelf);
			break;

		default:
			break;
		}
	}

	@SuppressLint("HandlerLeak")
	class MyHandler extends Handler {
		private static final int MSG_REFRESH_SCREENAD = 1;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REFRESH_SCREENAD:
				if (msg.obj != null) {
					ScreenAdInfo adInfo = (ScreenAdInfo) msg.obj;
					ImageLoader.getInstance().displayImage(adInfo.adImageUrl,
							adView,
							SettingInfo.getInstance().provinceTraffic);
					adView.setTag(adInfo);
					adView.startAnimation(mShowAnimation);
					closeAd.startAnimation(mShowAnimation);
					closeAd.setVisibility(View.VISIBLE);
					// Resets the timer so each newly shown ad stays visible for 5 seconds.
					removeCallbacks(finishSelf);
					postDelayed(finishSelf, 5000);
				}
				break;

			default:
				break;
			}
		}

		public void refreshScreenAd(ScreenAdInfo adInfo) {
			// Queues the ad to the handler's thread, where handleMessage updates the views.
			Message sMessage = obtainMessage(MSG_REFRESH_SCREENAD);
			sMessage.obj = adInfo;
			sendMessage(sMessage);
		}

	}

	class MyRunnable implements Runnable {

		@Override
		public void run() {
			// Hides the fragment's whole view rather than removing the fragment, starting the fade
			// and setting GONE in the same call.
			getView().startAnimation(mHiddenAnimation);
			getView().setVisibility(View.GONE);
		}

	}

}
