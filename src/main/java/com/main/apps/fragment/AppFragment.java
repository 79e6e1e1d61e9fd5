/*
 * Hosts a nested pager whose pages are child fragments, with three tab buttons above it that
 * switch pages and mirror the selected page. onActivityCreated wires the buttons and fills the
 * adapter with a StrategyFragment page carrying tab 0. It then attaches the adapter to the pager
 * and jumps to the page named by the "tab" argument. Tab clicks and openDefaultPage both go
 * through setTab. Page changes come back through onPageSelected, which updates the button
 * highlight and may tell the host activity to disable its sliding menu.
 */
package com.main.apps.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.apple.gl.knifetower.R;
import com.main.apps.activity.MarketActivity;
import com.main.apps.view.ChildViewPager;

import java.util.ArrayList;

/**
 * 应用
 */
public class AppFragment extends BaseSubPageFragment implements android.view.View.OnClickListener,
		ViewPager.OnPageChangeListener {

	private ChildViewPager mViewPager;
	private ViewPagerAdapter mViewPagerAdapter;
	
	private Button btnTabRank;
	private Button btnTabHuiyong;
	private Button btnTabClassify;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.layout_fragment_app, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		btnTabRank = (Button) getView().findViewById(R.id.tab_rank);
		btnTabRank.setOnClickListener(this);
		btnTabHuiyong = (Button) getView().findViewById(R.id.tab_huiyong);
		btnTabHuiyong.setOnClickListener(this);
		btnTabClassify = (Button) getView().findViewById(R.id.tab_classify);
		btnTabClassify.setOnClickListener(this);
		
		// The adapter uses this fragment's child fragment manager, so its pages are nested
		// fragments whose lifetime follows this one.
		mViewPagerAdapter = new ViewPagerAdapter(mActivity);
		Bundle args = new Bundle();
		args.putInt("tab", 0);
		mViewPagerAdapter.addItem(StrategyFragment.class, args);
		
		// The adapter is set before setTab below, since the pager can only move to a page once it
		// has an adapter.
		mViewPager = (ChildViewPager) getView().findViewById(R.id.viewpager);
		mViewPager.setOnPageChangeListener(this);
		mViewPager.setAdapter(mViewPagerAdapter);
		
		// getArguments() must be non-null here; a missing "tab" key falls back to page 0.
		int tab = getArguments().getInt("tab", 0);
		setTab(tab);
		
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	protected void initSkin() {
		super.initSkin();
	}
	
	@Override
	public void openDefaultPage() {
		setTab(1);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab_rank:
			setTab(0);
			break;
		case R.id.tab_huiyong:
			setTab(1);
			break;
		case R.id.tab_classify:
			setTab(2);
			break;
		}
	}
	
	/**
	 * Null-guarded because openDefaultPage or a click may arrive before onActivityCreated has
	 * found the pager; the call is then ignored.
	 */
	private void setTab(int position){
		if(mViewPager != null){
			mViewPager.setCurrentItem(position);
		}
	}
	
	
	@Override
	public int getCurrentItem() {
		return mViewPager == null ? 0 : mViewPager.getCurrentItem();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	/**
	 * Exactly one button is marked selected for positions 0 to 2; any other position leaves the
	 * highlight unchanged.
	 */
	@Override
	public void onPageSelected(int position) {
		switch (position) {
		case 0:
			btnTabRank.setSelected(true);
			btnTabHuiyong.setSelected(false);
			btnTabClassify.setSelected(false);
			break;
		case 1:
			btnTabRank.setSelected(false);
			btnTabHuiyong.setSelected(true);
			btnTabClassify.setSelected(false);
			break;
		case 2:
			btnTabRank.setSelected(false);
			btnTabHuiyong.setSelected(false);
			btnTabClassify.setSelected(true);
			break;
		}
		// The host activity must be a MarketActivity or this cast throws; whenever its current
		// page index is above 0, the sliding menu is disabled after the page change.
		MarketActivity sActivity = (MarketActivity) mActivity;
		if (sActivity.getCurrPageIndex() > 0) {
			sActivity.disableSlidingMenu();
		}
	}

	/**
	 * Per-page record: the fragment class and arguments used to build the page, plus the live
	 * fragment once the pager has created it.
	 */
	class TabInfo {
		public Class<?> sClass;
		public Bundle args;
		public Fragment sFragment;
	}

	class ViewPagerAdapter extends FragmentPagerAdapter {
		private ArrayList<TabInfo> tabs;
		private Context mContext;

		public ViewPagerAdapter(Activity activity) {
			super(AppFragment.this.getChildFragmentManager());
			tabs = new ArrayList<TabInfo>();
			mContext = activity;
		}

		public void addItem(Class<?> sClass, Bundle args) {
			TabInfo sTabInfo = new TabInfo();
			sTabInfo.sClass = sClass;
			sTabInfo.args = args;
			tabs.add(sTabInfo);
		}

		/**
		 * Returns the cached fragment when the pager already holds one, otherwise builds a new
		 * instance of the stored class with the stored arguments.
		 */
		@Override
		public Fragment getItem(int position) {
			TabInfo sTabInfo = tabs.get(position);
			return sTabInfo.sFragment == null ? Fragment.instantiate(mContext, sTabInfo.sClass.getName(),
					sTabInfo.args) : sTabInfo.sFragment;
		}

		@Override
		public int getCount() {
			return tabs.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The superclass may reuse a fragment it already has in the fragment manager instead
			// of calling getItem, so the returned object is cached here in either case.
			Object sObject = super.instantiateItem(container, position);
			TabInfo sTabInfo = tabs.get(position);
			sTabInfo.sFragment = (Fragment) sObject;
			return sObject;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Only drops the cached reference for this position.
			if (object != null) {
				TabInfo sTabInfo = tabs.get(position);
				sTabInfo.sFragment = null;
			}
		}
	}

}
