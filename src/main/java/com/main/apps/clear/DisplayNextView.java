package com.main.apps.clear;

import android.app.Activity;
import android.view.animation.Animation;

import com.main.apps.activity.PhoneSpeedUpActivity;

/**
 * Animation listener that finishes the hosting activity when the animation ends, then passes its
 * order value to doSomethingOnEnd.
 */
public class DisplayNextView implements Animation.AnimationListener {
	
	Object obj;
	boolean end = true;
	Activity activity;
	int order;
	
	/**
	 * The activity must be a PhoneSpeedUpActivity, because the end handler casts it and would
	 * throw otherwise.
	 */
	public DisplayNextView(Activity activity, int order) {
		this.activity = activity;
		this.order = order;
	}

	public void onAnimationStart(Animation animation) {
	}

	public void onAnimationEnd(Animation animation) {
		// the listener may be shared by several animated views,
		// so an end flag makes sure the end work runs only once
		if (end) {
			end = false;
			
			((PhoneSpeedUpActivity) activity).finish();
			
			doSomethingOnEnd(order);
		}

	}

	public void onAnimationRepeat(Animation animation) {
	}

	@SuppressWarnings("unused")
	private final class SwapViews implements Runnable {

		public void run() {
			switch (order) {
			case Constant.KEY_SECONDPAGE:
				((PhoneSpeedUpActivity) activity).finishSpeed();
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Empty hook, run after finish() has been called on the activity; override it to add work at
	 * the end.
	 */
	public void doSomethingOnEnd(int _order){};

}
