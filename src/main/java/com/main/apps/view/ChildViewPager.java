package com.main.apps.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 嵌在 ParentViewPager 中的 ViewPager：自己还能翻页时不让外层拦截滑动
 */
public class ChildViewPager extends ViewPager {

    private float mDownX;

    public ChildViewPager(Context context) {
        super(context);
    }

    public ChildViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = ev.getX();
            getParent().requestDisallowInterceptTouchEvent(true);
            break;
        case MotionEvent.ACTION_MOVE:
            int count = getAdapter() == null ? 0 : getAdapter().getCount();
            boolean toRight = ev.getX() < mDownX;
            boolean canScroll = toRight ? getCurrentItem() < count - 1 : getCurrentItem() > 0;
            getParent().requestDisallowInterceptTouchEvent(canScroll);
            break;
        default:
            break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
