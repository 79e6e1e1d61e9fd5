package com.main.apps.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * 轮播用的 ViewPager：点击（未拖动）时报告当前页；用户按住时不自动翻页
 */
public class ScrollingViewPager extends ViewPager {

    public interface OnChildViewClickListener {
        void onChildViewClick(int position);
    }

    private OnChildViewClickListener mListener;
    private boolean mTouching;
    private float mDownX;
    private float mDownY;
    private final int mTouchSlop;

    public ScrollingViewPager(Context context) {
        this(context, null);
    }

    public ScrollingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnChildViewClickListener(OnChildViewClickListener listener) {
        mListener = listener;
    }

    public boolean canAutoScroll() {
        return !mTouching;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mTouching = true;
            mDownX = ev.getX();
            mDownY = ev.getY();
            break;
        case MotionEvent.ACTION_UP:
            mTouching = false;
            if (mListener != null && Math.abs(ev.getX() - mDownX) < mTouchSlop
                    && Math.abs(ev.getY() - mDownY) < mTouchSlop) {
                mListener.onChildViewClick(getCurrentItem());
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            mTouching = false;
            break;
        default:
            break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
