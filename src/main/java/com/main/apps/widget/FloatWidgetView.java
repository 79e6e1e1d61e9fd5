/*
 * Small overlay view holding a navigation icon, which opens the expanded widget through
 * FloatWidgetManager on a tap or a rightward swipe. Its touch listener compares horizontal
 * positions at press and release and handles swipes itself, leaving short moves to the click
 * listener.
 */
package com.main.apps.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.apple.gl.knifetower.R;

public class FloatWidgetView extends LinearLayout implements View.OnClickListener,
		View.OnTouchListener {

	private WindowManager windowManager;
	private ViewGroup mWindowLayout;
	private ImageView ivNavigate;
	private WindowManager.LayoutParams mParams;
	private float startTouchX;

	public FloatWidgetView(Context context) {
		super(context);
		windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		LayoutInflater.from(context).inflate(R.layout.layout_float_widget, this);
		mWindowLayout = (ViewGroup) findViewById(R.id.layout_float);
		ivNavigate = (ImageView) findViewById(R.id.iv_navigate);
		ivNavigate.setOnTouchListener(this);
		findViewById(R.id.iv_navigate).setOnClickListener(this);
	}

	// ================================================================
	// OnTouchListener

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Returning true on release skips the view's own touch handling, so a swipe does not also
		// fire onClick; under 50 pixels it returns false and a tap still clicks. For a press at x
		// 10 and release at x 70 the difference is 60, so the expanded widget opens.
		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			startTouchX = event.getX();
			break;

		/**
		 * 当触屏放开时调用
		 */
		case MotionEvent.ACTION_UP:

			if ((event.getX() - startTouchX) > 50) {
				FloatWidgetManager.getInstance().showBigWidget();
				return true;
			} else if ((event.getX() - startTouchX) < -50) {
				// 显示导航箭头
				dismissBigWidget();
				return true;
			}

		}
		return false;
	}

	// OnTouchListener
	// ================================================================

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_navigate:
			// 展开悬浮图标
			FloatWidgetManager.getInstance().showBigWidget();

			break;

		default:
			break;
		}

	}

	/**
	 * Only stores the params; it does not pass them on to View.setLayoutParams.
	 */
	public void setLayoutParams(WindowManager.LayoutParams mParams) {
		this.mParams = mParams;
	}

	protected void dismissBigWidget() {
		ivNavigate.setVisibility(View.VISIBLE);
	}
}
