/*
 * Shows a banner ad whose image URL, download URL and app id come from a Bundle extra. The image
 * slides down on open, and either a tap, which first starts a download, or a timer three seconds
 * after the open message slides it back up. closeAnim's listener finishes the activity only when
 * that slide-out ends. MyHandler chains the steps: comein posts an immediate message whose
 * handling schedules the delayed close.
 */
package com.main.apps.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.apple.gl.knifetower.R;
import com.main.apps.download.DownloadService;
import com.main.apps.entity.SettingInfo;
import com.main.apps.util.ImageLoader;

public class SecondAdActivity extends BaseActivity implements View.OnClickListener{
	
	/**
	 * Filled from the "adbundle" extra; without that bundle the URLs stay null and appid stays 0.
	 */
	private String dlUrl;
	private String imageurl;
	private long appid;
	private ImageView mScreenAd;	
	private MyHandler mHandler;

	private Animation closeAnim,openAnim;

    public static void actionSecondAdActivity(Context mContext,Bundle bundle){
        Intent mIntent = new Intent(mContext, SecondAdActivity.class);
        mIntent.putExtra("adbundle", bundle);
        mContext.startActivity(mIntent);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_fragment_secondad);
		Bundle bundle = getIntent().getBundleExtra("adbundle");
		if(bundle != null){
			dlUrl = bundle.getString("dlurl");
			imageurl = bundle.getString("imageurl");
			appid = bundle.getLong("appid");
		}
		mHandler = new MyHandler();
		initScreenAd();
		mHandler.comein();
	}

	private void initScreenAd() {
		// slide in from above its own height, slide back up when closing
		openAnim = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		// Fill-after keeps each animation's end position. For closeAnim that keeps the image off
		// screen until finish runs.
		openAnim.setFillAfter(true);
		openAnim.setDuration(1000);
		closeAnim = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f);
		closeAnim.setFillAfter(true);
		closeAnim.setDuration(1000);
		closeAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Both closing paths, tap and timer, finish here, after the one-second slide has
				// completed.
				finish();
			}
		});
		int mWidth = getResources().getDisplayMetrics().widthPixels;	
		mScreenAd = (ImageView)findViewById(R.id.screen_ad);
		FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) mScreenAd.getLayoutParams();
		// Height is two thirds of the screen width: a 1080 px wide screen gives a 1080 x 720 ad.
		lParams.height = mWidth*2/3;
		lParams.width = mWidth;
		mScreenAd.setOnClickListener(this);
		ImageLoader.getInstance().displayImage(imageurl, mScreenAd, SettingInfo.getInstance().provinceTraffic);
		mScreenAd.startAnimation(openAnim);

	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Starts a download of dlUrl for appid from the extras before the ad slides away.
		DownloadService.downloadUrl(SecondAdActivity.this,3, dlUrl,appid,3L);
		mScreenAd.startAnimation(closeAnim);
	}

	class MyHandler extends Handler {

		private static final int MSG_ANIM_COMEIN = 0x1;
		private static final int MSG_ANIM_CONOUT = 0x2;

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_ANIM_COMEIN:
				// The open message only schedules the close. The ad closes three seconds after
				// comein whether or not the image has loaded, and since the slide-in takes one
				// second, it is fully shown for about two.
				comeout();
				break;
			case MSG_ANIM_CONOUT:
				mScreenAd.startAnimation(closeAnim);
				break;
			default:
				break;
			}
		}

		public void comein() {
			sendEmptyMessage(MSG_ANIM_COMEIN);
		}

		public void comeout() {
			sendEmptyMessageDelayed(MSG_ANIM_CONOUT, 3 * 1000);
		}
	}
}
