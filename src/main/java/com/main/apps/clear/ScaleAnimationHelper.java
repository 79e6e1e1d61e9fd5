package com.main.apps.clear;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

/**
 * 缩小消失动画，结束后由 DisplayNextView 进入下一页
 */
public class ScaleAnimationHelper {
	private Context mContext;
	private int mOrder;

	public ScaleAnimationHelper(Context context, int order) {
		mContext = context;
		mOrder = order;
	}

	public void ScaleOutAnimation(View view) {
		ScaleAnimation animation = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(500);
		animation.setFillAfter(true);
		animation.setAnimationListener(new DisplayNextView((Activity) mContext, mOrder));
		view.startAnimation(animation);
	}
}
