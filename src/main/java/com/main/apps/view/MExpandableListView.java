/*
 * ExpandableListView subclass whose two-argument constructor sets responseWidth to a tenth of the
 * screen width, e.g. 108 px on a 1080 px wide display; the other constructors leave it 0.
 */
package com.main.apps.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

public class MExpandableListView extends ExpandableListView{
	private float xDistance, yDistance,xLast,yLast;
	private int responseWidth;
	private boolean canTouch;

	public MExpandableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
	}
	public MExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		responseWidth=getResources().getDisplayMetrics().widthPixels/10;

	}
	public MExpandableListView(Context context) {
		super(context);
		
	}

}
