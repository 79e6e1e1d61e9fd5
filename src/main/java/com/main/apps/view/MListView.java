/*
 * ListView subclass in which each constructor only passes its arguments to the matching ListView
 * constructor.
 */
package com.main.apps.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class MListView extends ListView {
	private float xDistance, yDistance,xLast,yLast;

	public MListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public MListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public MListView(Context context) {
		super(context);
	}

}
