/*
 * Hosts a one-page ViewPager whose only page is a MainPageFragment created with a "tab" argument
 * of 1. The layout is inflated in onCreateView and the pager is wired in onActivityCreated, so the
 * adapter and pager exist only after that callback; getCurrentItem guards against earlier calls.
 * The inner adapter keeps each page's class and arguments in a TabInfo entry. It also holds the
 * live fragment between instantiateItem and destroyItem, so getItem can return that fragment
 * instead of building a new one.
 */
package com.main.apps.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.apple.gl.knifetower.R;
import com.main.apps.log.StatisticsUtil;
import com.main.apps.view.ChildViewPager;

import java.util.ArrayList;

public class FineFragment extends BaseSubPageFragment {

	private ViewPagerAdapter mViewPagerAdapter;
	private ChildViewPager mViewPager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View sContentView = inflater.inflate(R.layout.layout_fragment_fine, container, false);
		return sContentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The adapter is built on the child fragment manager, so its pages are nested in this
		// fragment rather than added to the activity's manager.
		mViewPagerAdapter = new ViewPagerAdapter(mActivity);

		Bundle args = new Bundle();
		args.putInt("tab", 1);
		mViewPagerAdapter.addItem(MainPageFragment.class, args);

		// getView() is non-null here because onCreateView has already returned the inflated
		// layout.
		mViewPager = (ChildViewPager) getView().findViewById(R.id.viewpager);
		mViewPager.setAdapter(mViewPagerAdapter);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void openDefaultPage() {

	}

	@Override
	public int getCurrentItem() {
		// Before onActivityCreated has set the pager, callers get page 0.
		return mViewPager == null ? 0 : mViewPager.getCurrentItem();
	}

	/**
	 * Each known position maps to one fixed view-log id; any position other than 0, 1 or 2 logs
	 * nothing.
	 */
	private void insertViewStatistics(int position) {
		switch (position) {
		case 0:
			StatisticsUtil.addOpenMarketViewLog(50L, 0L);
			break;
		case 1:
			StatisticsUtil.addOpenMarketViewLog(51L, 0L);
			break;
		case 2:
			StatisticsUtil.addOpenMarketViewLog(53L, 0L);
			break;
		}
	}

	/**
	 * sClass and args are set once by addItem, while sFragment is non-null only while the pager
	 * holds that page.
	 */
	class TabInfo {
		public Class<?> sClass;
		public Bundle args;
		public Fragment sFragment;
	}

	class ViewPagerAdapter extends FragmentPagerAdapter {

		private Context mContext;
		private ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();

		public ViewPagerAdapter(Activity activity) {
			super(FineFragment.this.getChildFragmentManager());
			mContext = activity;
		}

		public void addItem(Class<?> sClass, Bundle args) {
			TabInfo sTabInfo = new TabInfo();
			sTabInfo.sClass = sClass;
			sTabInfo.args = args;
			tabs.add(sTabInfo);
		}

		@Override
		public Fragment getItem(int position) {
			TabInfo sTabInfo = tabs.get(position);
			// The cached fragment is reused if one exists; otherwise Fragment.instantiate builds a
			// fresh one by class name with the stored args.
			return (sTabInfo.sFragment == null) ? Fragment.instantiate(mContext, sTabInfo.sClass.getName(),
					sTabInfo.args) : sTabInfo.sFragment;
		}

		@Override
		public int getCount() {
			return tabs.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// FragmentPagerAdapter first looks for a fragment already registered for this position
			// and calls getItem only if none is found. Either result is cached so later getItem
			// calls return it.
			Object sObject = super.instantiateItem(container, position);
			TabInfo sTabInfo = tabs.get(position);
			sTabInfo.sFragment = (Fragment) sObject;
			return sObject;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// This only drops the cached reference; the superclass destroyItem is not invoked
			// here.
			if (object != null) {
				TabInfo sTabInfo = tabs.get(position);
				sTabInfo.sFragment = null;
			}
		}

	}
}
