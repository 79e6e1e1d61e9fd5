package com.main.apps.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 角标：盖在目标 View 右上角的红色数字。目标在其父布局中换成一个 FrameLayout（目标 + 角标）
 */
public class BadgeView extends TextView {

    public BadgeView(Context context, View target) {
        super(context);
        setTextColor(Color.WHITE);
        setTextSize(10);
        setGravity(Gravity.CENTER);
        int pad = (int) (3 * context.getResources().getDisplayMetrics().density);
        setPadding(pad * 2, 0, pad * 2, 0);
        ShapeDrawable background = new ShapeDrawable(new OvalShape());
        background.getPaint().setColor(Color.RED);
        setBackgroundDrawable(background);
        setVisibility(View.GONE);
        attach(context, target);
    }

    private void attach(Context context, View target) {
        ViewGroup parent = (ViewGroup) target.getParent();
        if (parent == null) {
            return;
        }
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams params = target.getLayoutParams();
        parent.removeView(target);
        FrameLayout container = new FrameLayout(context);
        parent.addView(container, index, params);
        container.addView(target, new FrameLayout.LayoutParams(params.width, params.height));
        container.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
    }

    public void toggle() {
        setVisibility(getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }
}
