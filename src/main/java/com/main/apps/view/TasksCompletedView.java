/*
 * Draws a circular progress badge: a filled disc, a progress arc that starts at the top, two full
 * rings outside it, a centre caption with a smaller caption below it, and optionally a finish icon
 * above the centre. Sizes and colours come from the TasksCompletedView styleable attributes, which
 * are read in the constructor. Callers then change the progress, the captions, the colour scheme
 * or the finish flag. Each setter schedules a redraw through postInvalidate, which may be called
 * off the UI thread.
 */
package com.main.apps.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.apple.gl.knifetower.R;

public class TasksCompletedView extends View {

    // 画实心圆的画笔
    private Paint mCirclePaint;
    // 画圆环的画笔
    private Paint mRingPaint;
    // 第一个圆环的画笔
    private Paint mFirstRingPaint;
    // 第二个圆环的画笔
    private Paint mSecondRingPaint;
    // 文字paint
    private Paint mTextPaint;
    // 底部文字paint
    private Paint mBottomPaint;
    // 圆形颜色
    private int mCircleColor;
    // 圆环颜色
    private int mRingColor;
    // 第一个圆环的颜色
    private int mFirstRingColor;
    // 第二个圆环的颜色
    private int mSecondRingColor;
    // 半径
    private float mRadius;
    // 第一个圆环的半径
    private float mFirstRingRadius;
    // 第二个圆环的半径
    private float mSecondRingRadius;
    // 圆环半径
    private float mRingRadius;
    // 圆环宽度
    private float mStrokeWidth;
    // 总进度
    private int mTotalProgress = 100;
    // 当前进度
    private int mProgress;
    // 文字宽度
    private float mTxtWidth;
    // 文字高度
    private float mTxtHeight;
    // 底部文字宽度
    private float mBottomTxtWidth;
    // 底部文字高度
    private float mBottomTxtHeight;
    // 中心描述
    private String mCenterDesc = "";
    // 底部描述
    private String mBottomDesc = "";

    // 圆心X坐标
    private int mXCenter;
    // 圆心Y坐标
    private int mYCenter;
    // 初始半径
    private float defaultmRadius;
    // 初始圆环半径
    private float defaultmRingRadius;
    // 初始第一个圆环半径
    private float defaultmFirstRingRadius;
    // 初始第二个圆环半径
    private float defaultmSecondRingRadius;
    // 初始圆环宽度
    private float defaultmStrokeWidth;

    /**
     * When true, onDraw adds the finish icon above the centre caption. It is set through
     * drawFinish.
     */
    private boolean finish = false;

    /**
     * Attributes must be read before the paints are built, because initVariable takes the colours,
     * stroke width and text sizes from the fields that initAttrs fills.
     */
    public TasksCompletedView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // 获取自定义属性和默认值
        initAttrs(context, attrs);

        // 初始化画笔
        initVariable();
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        // Attributes are read by index in the styleable array. Index 0 is the radius and 1 is the
        // stroke width. Indexes 2 to 5 are the colours of the disc, the progress ring, the first
        // ring and the second ring, each with its own fallback.
        TypedArray typeArray = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.TasksCompletedView, 0, 0);
        // getDimension returns pixels, so the fallbacks 90 and 10 are used as raw pixel values.
        mRadius = typeArray.getDimension(0,
                90);
        mStrokeWidth = typeArray.getDimension(
                1, 10);
        mCircleColor = typeArray.getColor(
                2, 0xFFFFFFFF);
        mRingColor = typeArray.getColor(3,
                0xFFFFFFFF);
        mFirstRingColor = typeArray
                .getColor(4, 0xFF4472BF);
        mSecondRingColor = typeArray
                .getColor(5, 0xFF6086C7);

        // With the defaults (radius 90, stroke 10), the progress ring has radius 85, so its band
        // covers 80 to 90, inside the disc edge. The second ring has radius 90 and covers 85 to
        // 95. The first ring has radius 100 and covers 95 to 105. The view must therefore be at
        // least 210 px across to show the outer band whole.
        mRingRadius = mRadius - mStrokeWidth / 2;
        mSecondRingRadius = mRadius;
        mFirstRingRadius = mSecondRingRadius + mStrokeWidth;

        // Copies of the starting geometry, taken after the derived radii are computed.
        defaultmRadius = mRadius;
        defaultmRingRadius = mRingRadius;
        defaultmFirstRingRadius = mFirstRingRadius;
        defaultmSecondRingRadius = mSecondRingRadius;
        defaultmStrokeWidth = mStrokeWidth;
    }

    /**
     * Builds one Paint per layer. The three ring paints share the stroke width, so their bands
     * meet as traced in initAttrs.
     */
    private void initVariable() {
        mCirclePaint = new Paint();
        mCirclePaint.setAntiAlias(true);
        mCirclePaint.setColor(mCircleColor);
        mCirclePaint.setStyle(Paint.Style.FILL);

        mRingPaint = new Paint();
        mRingPaint.setAntiAlias(true);
        mRingPaint.setColor(mRingColor);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(mStrokeWidth);

        mFirstRingPaint = new Paint();
        mFirstRingPaint.setAntiAlias(true);
        mFirstRingPaint.setColor(mFirstRingColor);
        mFirstRingPaint.setStyle(Paint.Style.STROKE);
        mFirstRingPaint.setStrokeWidth(mStrokeWidth);

        mSecondRingPaint = new Paint();
        mSecondRingPaint.setAntiAlias(true);
        mSecondRingPaint.setColor(mSecondRingColor);
        mSecondRingPaint.setStyle(Paint.Style.STROKE);
        mSecondRingPaint.setStrokeWidth(mStrokeWidth);

        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
        // Caption sizes scale with the radius: for radius 90 the centre text is 30 px and the
        // bottom text is 11.25 px.
        mTextPaint.setTextSize(mRadius / 3);
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        // Line height from the font metrics, rounded up to whole pixels. onDraw uses it to place
        // both captions and the finish icon.
        mTxtHeight = (int) Math.ceil(fm.descent - fm.ascent);

        mBottomPaint = new Paint();
        mBottomPaint.setAntiAlias(true);
        mBottomPaint.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
        mBottomPaint.setTextSize(mRadius / 8);
        Paint.FontMetrics fms = mBottomPaint.getFontMetrics();
        mBottomTxtHeight = (int) Math.ceil(fms.descent - fms.ascent);
    }

    /**
     * The centre is recomputed on every draw from the current size. Layers are painted in order:
     * disc, progress arc, first ring, second ring, captions, icon. Later layers cover earlier ones
     * where they overlap.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // 获取圆心的X坐标
        mXCenter = getWidth() / 2;
        // 获取圆心的y坐标
        mYCenter = getHeight() / 2;

        canvas.drawCircle(mXCenter, mYCenter, mRadius, mCirclePaint);

        // The oval is the square that bounds the ring circle; its right edge works out to mXCenter
        // + mRingRadius. The sweep starts at -90 degrees (the top) and runs clockwise. Progress 25
        // of 100 gives 90 degrees, 0 draws nothing, and 100 or more draws the whole circle.
        RectF oval = new RectF();
        oval.left = mXCenter - mRingRadius;
        oval.top = mYCenter - mRingRadius;
        oval.right = mRingRadius * 2 + (mXCenter - mRingRadius);
        oval.bottom = mRingRadius * 2 + (mYCenter - mRingRadius);
        canvas.drawArc(oval, -90, ((float) mProgress / mTotalProgress) * 360,
                false, mRingPaint);

        RectF firstoval = new RectF();
        firstoval.left = mXCenter - mFirstRingRadius;
        firstoval.top = mYCenter - mFirstRingRadius;
        firstoval.right = mFirstRingRadius * 2
                + (mXCenter - mFirstRingRadius);
        firstoval.bottom = mFirstRingRadius * 2
                + (mYCenter - mFirstRingRadius);
        // Both outer rings are always full circles; only the inner arc follows the progress.
        canvas.drawArc(firstoval, -90, 360, false, mFirstRingPaint);

        RectF secondoval = new RectF();
        secondoval.left = mXCenter - mSecondRingRadius;
        secondoval.top = mYCenter - mSecondRingRadius;
        secondoval.right = mSecondRingRadius * 2
                + (mXCenter - mSecondRingRadius);
        secondoval.bottom = mSecondRingRadius * 2
                + (mYCenter - mSecondRingRadius);
        canvas.drawArc(secondoval, -90, 360, false, mSecondRingPaint);

        {
            // The text is measured on every draw and shifted left by half its width to centre it.
            // The baseline sits a quarter line below the centre so the glyphs appear vertically
            // centred. mCenterDesc must not be null, since length() is called on it.
            String txt = mCenterDesc;
            mTxtWidth = mTextPaint.measureText(txt, 0, txt.length());
            canvas.drawText(txt, mXCenter - mTxtWidth / 2, mYCenter
                    + mTxtHeight / 4, mTextPaint);
        }
		/*=========================底部站位描述=========================*/
        {
            // The bottom caption's baseline is one centre-caption line height plus a quarter of
            // its own height below the centre.
            String desc = mBottomDesc;
            mBottomTxtWidth = mBottomPaint.measureText(desc, 0, desc.length());
            canvas.drawText(desc, mXCenter - mBottomTxtWidth / 2, mYCenter
                    + mBottomTxtHeight / 4 + mTxtHeight, mBottomPaint);
        }

        // The icon's bottom edge sits half a text line above the centre, over the caption. The
        // drawable must be a BitmapDrawable, or the cast throws.
        if (finish) {
            Drawable finish = getResources().getDrawable(R.drawable.icon_clear_finish);
            BitmapDrawable bd = (BitmapDrawable) finish;
            Bitmap bm = bd.getBitmap();
            canvas.drawBitmap(bm, mXCenter - bm.getWidth() / 2, mYCenter - bm.getHeight() - mTxtHeight / 2, mTextPaint);
        }
    }

    /**
     * The sweep is progress divided by 100, and the value is not clamped here.
     */
    public void setProgress(int progress) {
        mProgress = progress;
        postInvalidate();
    }

    /**
     * desc must not be null, because onDraw reads its length.
     */
    public void setCenterDesc(String desc) {
        mCenterDesc = desc;
        postInvalidate();
    }

    public void setBottomDesc(String desc) {
        mBottomDesc = desc;
        postInvalidate();
    }

    /*
     *绿色
     */
    public void setGreenColor() {
        // The scheme setters recolour the paints directly, and the colour fields read from the
        // attributes keep their values. The disc and the progress arc get the same colour.
        mFirstRingPaint.setColor(Color.parseColor("#38bc8a"));
        mSecondRingPaint.setColor(Color.parseColor("#55c99c"));
        mRingPaint.setColor(Color.parseColor("#24cf8d"));
        mCirclePaint.setColor(Color.parseColor("#24cf8d"));

        postInvalidate();
    }

    /*
     *黄色
     */
    public void setYellowColor() {
        mFirstRingPaint.setColor(Color.parseColor("#edb441"));
        mSecondRingPaint.setColor(Color.parseColor("#f6c461"));
        mRingPaint.setColor(Color.parseColor("#ffbb34"));
        mCirclePaint.setColor(Color.parseColor("#ffbb34"));

        postInvalidate();
    }

    /**
     * Toggles the finish icon in onDraw and schedules a redraw.
     */
    public void drawFinish(boolean finish) {
        this.finish = finish;
        postInvalidate();
    }

    public void smallAnimation() {
    }

    public void bigAnimation() {
    }

}
