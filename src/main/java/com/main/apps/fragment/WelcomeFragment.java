/*
 * Runs a timed splash sequence through a Handler, which is created in onActivityCreated and so
 * posts to that thread's looper. Two seconds later, MSG_COMEOUT binds the views and builds the
 * animations, and those fields must exist before the later messages run. One second after that,
 * belowText fades out. One second later, the top image slides up and the bottom one slides down by
 * their own heights while the cover, icon and other texts fade out, so the slide starts about 4000
 * ms after creation.
 */
package com.main.apps.fragment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.apple.gl.knifetower.R;

public class WelcomeFragment extends BaseFragment {
	
	private ImageView img2,img3,imgIcon,imgLayout;
	private TextView buttomText,aboveText,belowText;
	private Animation anim1,anim2,iconAnim;
	private MyHandler mHandler;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.layout_welcome_load, container,false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mHandler = new MyHandler();
		mHandler.comeout();
	}
	
	/**
	 * Binds the views that MSG_ANIM_1 and MSG_ANIM_2 animate; it must run before either message.
	 */
	private void initload(){
		View sView = getView();
		img2 = (ImageView) sView.findViewById(R.id.aboveImg);
		img3 = (ImageView) sView.findViewById(R.id.belowImg);
		imgIcon = (ImageView) sView.findViewById(R.id.iconImg);
		buttomText = (TextView) sView.findViewById(R.id.lk_buttomtext);
		imgLayout = (ImageView) sView.findViewById(R.id.coverLayout);
		aboveText = (TextView) sView.findViewById(R.id.lk_abovetext);
		belowText = (TextView) sView.findViewById(R.id.lk_belowtext);
	}
	
	private void setAnimotion() {
		// Moves the view up by its full height over 1.5 s; setFillAfter keeps it there when the
		// animation ends.
		anim1 = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0f,
				TranslateAnimation.RELATIVE_TO_SELF, -1f);
		anim1.setFillAfter(true);
		anim1.setDuration(1500);
		
		// Moves the view down by its full height over 1.5 s.
		anim2 = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0f,
				TranslateAnimation.RELATIVE_TO_SELF, 1f);
		anim2.setFillAfter(true);
		anim2.setDuration(1500);
		
		// One fade-out instance is shared by the four views started in MSG_ANIM_2, so they fade
		// together over 1 s.
		iconAnim = new AlphaAnimation(1.0f, 0.0f);
		iconAnim.setFillAfter(true);
		iconAnim.setDuration(1000);
		
		anim1.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation arg0) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation arg0) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation arg0) {
				isResumed();
			}
		});
	}
	
	private Bitmap getBitmap(View v, boolean isTop) {
		Bitmap map = null;
		if (v.getWidth() <= 0) {
			
		} else {
			if (isTop) {
				map = Bitmap.createBitmap(v.getWidth()/3, v.getHeight()/3, Bitmap.Config.ARGB_4444);
				Canvas canvas = new Canvas(map);
				Path path = new Path();
				path.moveTo(0, 0);
				path.lineTo(0, map.getHeight()/3);
				path.lineTo(map.getWidth(), map.getHeight()*2/3);
				path.lineTo(map.getWidth(), 0);
				canvas.clipPath(path);
				v.draw(canvas);
			} else {
				map = Bitmap.createBitmap(v.getWidth()/3, v.getHeight()/3, Bitmap.Config.ARGB_4444);
				Canvas canvas = new Canvas(map);
				Path path = new Path();
				path.moveTo(0, map.getHeight()/3);
				path.lineTo(0, map.getHeight());
				path.lineTo(map.getWidth(), map.getHeight());
				path.lineTo(map.getWidth(), map.getHeight()*2/3);
				canvas.clipPath(path);
				v.draw(canvas);
			}
		}
		return map;
	}
	
	class MyHandler extends Handler {
		
		
		/**
		 * Each message handles one step and posts the next: COMEOUT, then ANIM_1, then ANIM_2,
		 * spaced 2000, 1000 and 1000 ms.
		 */
		private static final int MSG_ANIM_1 = 1;
		private static final int MSG_ANIM_2 = 2;
		private static final int MSG_COMEOUT = 3;
		
		public void startAnim1() {
			sendEmptyMessageDelayed(MSG_ANIM_1, 1000);
		}
		
		public void startAnim2() {
			sendEmptyMessageDelayed(MSG_ANIM_2, 1000);
		}
		
		public void comeout(){
			sendEmptyMessageDelayed(MSG_COMEOUT, 2000);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_COMEOUT:
				initload();
				setAnimotion();
				startAnim1();
				break;

			case MSG_ANIM_1:
				// A separate fade for belowText, with the same 1 s duration and fill-after as
				// iconAnim, built when this message runs.
				Animation sIconAnim = new AlphaAnimation(1.0f, 0.0f);
				sIconAnim.setFillAfter(true);
				sIconAnim.setDuration(1000);
				belowText.startAnimation(sIconAnim);
				startAnim2();

				break;

			case MSG_ANIM_2:
				img2.startAnimation(anim1);
				img3.startAnimation(anim2);
				imgLayout.startAnimation(iconAnim);
				imgIcon.startAnimation(iconAnim);
				aboveText.startAnimation(iconAnim);
				buttomText.startAnimation(iconAnim);
				break;
				
			default:
				break;
			}
		}
	}
}
