package com.main.apps.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 加速页的圆环进度，即 TasksCompletedView
 */
public class SpeedUpProgressView extends TasksCompletedView {

    public SpeedUpProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBigAnimation() {
        bigAnimation();
    }

    public void finish() {
        drawFinish(true);
    }
}
