/*
 * Draws a text string centered over a ProgressBar. The text comes from styled attribute 0 at
 * inflation, or from setText or setTextStr. setTextStr redraws only when the string actually
 * changes.
 */
package com.evreria.cathaymarket.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.evreria.cathaymarket.R;

public class MyProgressBar extends ProgressBar {
	String text = "";
	Paint mPaint = null;

	public MyProgressBar(Context context) {
		super(context);
		initText(context, null);
	}

	public MyProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initText(context, attrs);
	}

	public MyProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initText(context, attrs);
	}

	private void initText(Context context, AttributeSet attrs) {

		if (attrs != null && context != null) {
			TypedArray mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.MyProgressBar);
			// A missing attribute yields null, and null is replaced so that onDraw's length call
			// works.
			text = mTypedArray.getString(0);
			if (null == text)
				text = "";

			mTypedArray.recycle();
		}

		mPaint = new Paint();
		mPaint.setColor(Color.parseColor("#ffffff"));
		mPaint.setTextSize(25);
		setFocusable(false);

	}
	
	@Override
	public boolean isInEditMode() {
		return true;
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// getTextBounds：取得要画的文字所占的区域
		Rect rect = new Rect();
		mPaint.getTextBounds(text, 0, text.length(), rect);

		// 计算文字居中的位置
		int x = (getWidth() / 2) - rect.centerX();
		// Bounds are relative to the baseline, so their top is negative. Bounds -20..0 in a
		// 40-high view give centerY -10 and a baseline at y 30, which centers the glyphs.
		int y = (getHeight() / 2) - rect.centerY();

		// 画文字，减去文字区域的中心，使文字居于进度条中间
		canvas.drawText(text, x, y, mPaint);
	}

	/**
	 * 按最大值换算成整数百分比文字
	 * 
	 * @param progress
	 */
	public void setText(int progress) {
		// Integer percent: 37 of max 200 gives 18. This method does not invalidate, so the text
		// shows on the next draw.
		int pro = 100 * progress / getMax();
		text = String.valueOf(pro) + "%";
	}
	
	public void setTextStr(String txt){
		boolean bChange = true;
		// Skipping invalidate when the text is unchanged avoids a redraw on repeated identical
		// updates.
		if(text.equals(txt)){
			bChange = false;
		}

		this.text = txt;

		if(bChange)
			invalidate();
	}

}
