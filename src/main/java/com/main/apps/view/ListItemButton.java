/*
 * Wraps a button layout inflated from list_item_widget_button in a clickable RelativeLayout,
 * centering it, and passes text and layout-param calls through to the Button with id button inside
 * it.
 */
package com.main.apps.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.apple.gl.knifetower.R;

public class ListItemButton extends RelativeLayout {
    private Button mButton;

    public ListItemButton(Context context) {
        super(context);
        init(context);
    }

    public ListItemButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ListItemButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setClickable(true);
        RelativeLayout.LayoutParams sLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        sLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Inflated without a parent, so its layout params are set explicitly below: wrap width,
        // full height, centered in this layout.
        View parent = LayoutInflater.from(getContext()).inflate(R.layout.list_item_widget_button, null);
        // The view with id button in that layout must be a Button, or this cast throws.
        mButton = (Button) parent.findViewById(R.id.button);
        parent.setLayoutParams(sLayoutParams);
        addView(parent);
    }

    public final void setText(int resid) {
        mButton.setText(resid);
    }

    public final void setBtnLayoutParams(ViewGroup.LayoutParams params) {
        mButton.setLayoutParams(params);
    }

    public final ViewGroup.LayoutParams getBtnLayoutParams() {
        return mButton.getLayoutParams();
    }

    public final void setText(CharSequence text) {
        mButton.setText(text);
    }
}
