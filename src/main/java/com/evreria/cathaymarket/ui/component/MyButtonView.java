/*
 * Draws a button whose background shows a translucent filled pie sector for progress as a fraction
 * of PROGRESS_MAX. The sector starts at the top and sweeps clockwise. setProgress can be called
 * from any thread. It compares the calling thread with the one recorded at construction and
 * chooses invalidate or postInvalidate.
 */
package com.evreria.cathaymarket.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.Button;

import com.evreria.cathaymarket.R;
import com.evreria.cathaymarket.util.MktConst;

public class MyButtonView extends Button {
    private int mProgress = 0;
    /**
     * Taken as the UI thread, since views are constructed there.
     */
    private long mUiThreadId = 0;
    private final RectF mRect = new RectF();
    private final Paint mPaint = new Paint();
    
     
	public MyButtonView(Context context) {
		super(context);
		initPaint(context);
	}
    
	public MyButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint(context);
	}
	
	public MyButtonView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint(context);
	}
	
	
	
	public int getProgress() {
		return mProgress;
	}

	private void initPaint(Context context){
		mUiThreadId = Thread.currentThread().getId();
		
        mPaint.setAntiAlias(true);
        mPaint.setColor(context.getResources().getColor(R.color.gap_color));
        // Alpha 150 out of 255 keeps the text behind it readable.
        mPaint.setAlpha(150);
	}

	
	@Override
    protected void onDraw(Canvas canvas) {
		int height = canvas.getHeight();
        int width = canvas.getWidth();
        
        int arcDia = 0;
        // The diameter is the shorter side, so the circle fits. For a 200x80 canvas it is 80, and
        // the translate below shifts it by (60, 0).
        if(height < width)
        	arcDia = height;
        else
        	arcDia = width;
        
        mRect.set(0, 0, arcDia, arcDia);
        
        canvas.save();
        
        canvas.translate((width-arcDia)/2, (height-arcDia)/2);
        // 270 degrees is twelve o'clock. The multiply comes before the divide, so progress at half
        // of PROGRESS_MAX sweeps 180.
        canvas.drawArc(mRect, 270, 360 * mProgress / MktConst.instance().PROGRESS_MAX, true, mPaint);
        
        canvas.restore();
        
        // Drawn after the arc, so the button text sits on top.
        super.onDraw(canvas);
    }
	
	 public void setProgress(int progress) {
		 mProgress = progress;
	        if (Thread.currentThread().getId() == mUiThreadId) {
	            invalidate();
	        } else {
	            postInvalidate();
	        }
	    }
}
