/*
 * Grid view that, unless a scroll bar is requested, measures itself tall enough to show all its
 * rows. onMeasure chooses between normal measuring and an expanded height by hasScrollBar;
 * setAdapter keeps the adapter so getAdapter returns that same reference.
 */
package com.main.apps.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

/** 
 * GridView that measures to the full height of its content unless a
 * scroll bar is wanted.
 */
public class FullGridView extends GridView{
	private ListAdapter mAdapter;
	/**
	 * False by default, so full-height measuring is the default; set it before the view is
	 * measured.
	 */
	private boolean hasScrollBar;
    
    public FullGridView(Context context) {
	this(context,null);
    }
 
    public FullGridView(Context context, AttributeSet attrs) {
	this(context, attrs,0);
    }
 
    public FullGridView(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
    }
    
    public void setHasScrollBar(boolean hasScrollBar){
        this.hasScrollBar = hasScrollBar;
    }
    
    @Override
    public void setAdapter(ListAdapter adapter){
    	super.setAdapter(adapter);
    	mAdapter = adapter;
    }
    
    @Override
    public ListAdapter getAdapter(){
    	return mAdapter;
    }
   
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
    		if (hasScrollBar) {
    			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    		}else{
    		// Large AT_MOST height so every row is measured and shown
    		int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                View.MeasureSpec.AT_MOST);		
    		// The shift keeps the size within the bits MeasureSpec leaves for a size, since the
    		// top two bits hold the mode.
    		super.onMeasure(widthMeasureSpec, expandSpec);
    		}
    }
}
