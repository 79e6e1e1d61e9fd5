/*
 * Custom view that draws its text in red at a fixed size along a diagonal line from the bottom
 * centre to the middle of the right edge, and strokes that line as well.
 */
package com.main.apps.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.apple.gl.knifetower.R;

public class RotateTextView extends View {
    private Path mPath = new Path();
    private Paint mPaint = new Paint();

    private String text;

    public RotateTextView(Context context) {
        this(context, null);
    }

    public RotateTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RotateTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mPaint.setColor(getResources().getColor(R.color.red));
        mPaint.setTextSize(getResources().getDimension(R.dimen.text_size_20px));
    }

    public final void setText(int resid) {
        setText(getResources().getString(resid));
    }

    public final void setText(CharSequence text) {
        this.text = text.toString();
        // Stores a String copy and requests a redraw through postInvalidate, which may be called
        // from a non-UI thread.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (text != null) {
            mPath.moveTo(getWidth() / 2, getHeight());
            // For a 200 by 100 view the line runs from (100, 100) to (200, 50), so the text rises
            // to the right.
            mPath.lineTo(getWidth(), getHeight() / 2);
            mPath.moveTo(getWidth() / 2, getHeight());
            canvas.drawPath(mPath, mPaint);

            canvas.drawTextOnPath(text, mPath, 0, 0, mPaint);


            super.onDraw(canvas);
        }
    }
}
