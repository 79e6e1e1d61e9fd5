/*
 * Shows a full-screen ad described by a ScreenAdInfo passed in the launching intent and closes
 * itself after three seconds. onCreate sizes the image view and hands the ad to MyHandler; the
 * handler lowers the ad's stored show count, loads the image, fades it in and starts the timed
 * finish. The ad object rides on the image view's tag from the handler to onClick, where a tap
 * opens an app detail, a list or a web page, depending on which ad field is set. The back key and
 * the close text both finish at once.
 */
package com.main.apps.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.apple.gl.knifetower.R;
import com.main.apps.database.DbContent;
import com.main.apps.entity.AppInfo;
import com.main.apps.entity.BaseEntity;
import com.main.apps.entity.ScreenAdInfo;
import com.main.apps.entity.SettingInfo;
import com.main.apps.util.Util;
import com.main.apps.util.ImageLoader;

public class ScreenAdActivity extends Activity implements View.OnClickListener{

	private Animation mShowAnimation;
	private MyHandler mHandler;
	private ImageView adView ;
	private TextView appTitle;
	private TextView appDes;
	private MyRunnable finishSelf;
	private TextView closeAd;
	private TextView tvVersion;
    /**
     * The ad goes under the "screenadinfo" key, the same key onCreate reads back, so ScreenAdInfo
     * must be Parcelable.
     */
    public static void actionScreenAd(Activity mActivity,ScreenAdInfo adInfo){
        Intent sIntent = new Intent(mActivity, ScreenAdActivity.class);
        sIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
        sIntent.putExtra("screenadinfo", adInfo);
        mActivity.startActivity(sIntent);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_screenad_fragment);
		final ScreenAdInfo adInfo =  (ScreenAdInfo)getIntent().getParcelableExtra("screenadinfo");
		mHandler = new MyHandler();
		finishSelf = new MyRunnable();
		
		mShowAnimation = new AlphaAnimation(0f, 1f);
		mShowAnimation.setDuration(800);
		
		DisplayMetrics outMetrics = getResources().getDisplayMetrics();	
		// Scales the ad height to 1554/1920 of the screen height, multiplying first so integer
		// division loses little: a 1920 px tall screen gives 1554, and a 1280 px one gives
		// 1554*1280/1920 = 1036.
		int height = 1554*outMetrics.heightPixels/1920;
		tvVersion = (TextView)findViewById(R.id.app_version);
		tvVersion.setText(Util.getAppVersion());
		adView = (ImageView)findViewById(R.id.app_adview);
		ViewGroup.LayoutParams lp = adView.getLayoutParams();
		lp.height = height;
		adView.setLayoutParams(lp);
		appTitle = (TextView)findViewById(R.id.app_title);
		appDes = (TextView)findViewById(R.id.app_des);
		closeAd = (TextView)findViewById(R.id.close_ad);
		closeAd.setOnClickListener(this);
		appTitle.setText(com.evreria.cathaymarket.R.string.app_name);
		appDes.setText(R.string.welcome_belowtext);
		adView.setOnClickListener(this);
		// The refresh is queued as a handler message, so the image load and fade-in run after
		// onCreate returns, on the main thread this handler was created on.
		mHandler.refreshScreenAd(adInfo);
		
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
	    // Back finishes straight away and reports the key as handled, so the default back handling
	    // never runs.
	    if(keyCode == KeyEvent.KEYCODE_BACK){
	    	handled = true;
			finish();
		}
		else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.app_adview:
			// The tag was set by the handler when the ad was shown. Precedence is app id first,
			// then ad id, then URL; if none is set the tap only finishes.
			ScreenAdInfo info = (ScreenAdInfo)v.getTag();
			if(info.adAppID != 0){
				AppInfo appInfo = new AppInfo();
				appInfo.sId = info.adAppID;
				appInfo.title = info.adTitle;
				appInfo.from = -10L;
				AppDetailActivity.actionAppDetailActivity(ScreenAdActivity.this,0,appInfo);
			}
			else if(info.adID != 0){
				BaseEntity mBaseEntity = new BaseEntity();
				mBaseEntity.sId = info.adID;
				mBaseEntity.title = info.adTitle;
				CommonListActivity.actionCommonListActivity(ScreenAdActivity.this,mBaseEntity.title,-10L, -5L, mBaseEntity);
			}
			else if(!TextUtils.isEmpty(info.adUrl)){
				WebActivity.actionWebActivity(ScreenAdActivity.this, info.adTitle, info.adUrl, -10L, info.adCID);
			}
			// Finishes after any tap on the image, so the ad screen does not stay under whatever
			// it launched.
			finish();
			break;
		case R.id.close_ad:
			finish();
			break;
		default:
			break;
		}
	}

	@SuppressLint("HandlerLeak")
	class MyHandler extends Handler {

		private static final int MSG_REFRESH_SCREENAD = 0x1; 

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REFRESH_SCREENAD:
				if(msg.obj !=null){
					ScreenAdInfo data = (ScreenAdInfo)msg.obj;
					ImageLoader.getInstance().displayImage(data.adImageUrl, adView,SettingInfo.getInstance().provinceTraffic);
					adView.startAnimation(mShowAnimation);
					closeAd.startAnimation(mShowAnimation);
					closeAd.setVisibility(View.VISIBLE);
					adView.setTag(data);
					// close the ad automatically after three seconds
					removeCallbacks(finishSelf);
					postDelayed(finishSelf, 3000);
				}
				break;

			default:
				break;
			}
		}

		public void refreshScreenAd(ScreenAdInfo adInfo) {
			
			// Only a positive count is decremented in the database row with this mId, so a stored
			// 3 becomes 2 and a 0 stays 0. The in-memory adInfo keeps its old value.
			if(adInfo.adShowTimes>0){
				DbContent.ScreenAdInfo.setShowTimes(adInfo.mId, adInfo.adShowTimes-1);
			}
			Message msg = obtainMessage(MSG_REFRESH_SCREENAD);
			msg.obj = adInfo;
			sendMessage(msg);
		}
	}
	
	/**
	 * Posted by MyHandler as the delayed auto-close; it only finishes the activity.
	 */
	class MyRunnable implements Runnable{

		@Override
		public void run() {
			finish();
		}
		
	}
}
