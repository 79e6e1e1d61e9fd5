package com.evreria.cathaymarket.ui.component;

import android.content.Context;
import android.util.AttributeSet;

import com.main.apps.view.FullGridView;

/**
 * 分类中的应用网格，显示全部行(放在纵向滚动的列表里)
 */
public class MyGridView extends FullGridView {

	public MyGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
