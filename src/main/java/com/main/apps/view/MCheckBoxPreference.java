package com.main.apps.view;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.apple.gl.knifetower.R;

/**
 * 带背景的 CheckBoxPreference，背景取自 R.styleable.MCheckBoxPreference（同 MPreference）
 */
public class MCheckBoxPreference extends CheckBoxPreference {

    private int mBackground = R.color.none;

    public MCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBackground = context.obtainStyledAttributes(attrs, R.styleable.MCheckBoxPreference)
                .getResourceId(0, R.color.none);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View layout = super.onCreateView(parent);
        layout.setBackgroundResource(mBackground);
        return layout;
    }
}
