/*
 * Shows two AppListFragment pages in a ViewPager, each built from a pair of ids, with two header
 * buttons that switch between them. onActivityCreated wires the buttons, the adapter and the pager
 * in that order, then jumps to the page named by the "tab" argument and logs it. After that,
 * onPageSelected logs every page change, updates which button looks selected, and tells the host
 * MarketActivity to disable its sliding menu whenever that activity's current page index is above
 * 0. The inner adapter caches each live page fragment in its TabInfo so getItem can hand it back.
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
import com.main.apps.log.StatisticsUtil;
import com.main.apps.view.ChildViewPager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class GameFragment extends BaseSubPageFragment implements View.OnClickListener, ViewPager.OnPageChangeListener {

	private ViewPagerAdapter mViewPagerAdapter;
	private ChildViewPager mViewPager;
	private Button btnTabRank, btnTabHuiWan;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View sContentView = inflater.inflate(R.layout.layout_fragment_game, container, false);
		return sContentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The buttons are looked up before the pager gets its listener, because onPageSelected
		// writes to both of them.
		btnTabRank = (Button) getView().findViewById(R.id.tab_rank);
		btnTabRank.setOnClickListener(this);
		btnTabHuiWan = (Button) getView().findViewById(R.id.tab_huiwan);
		btnTabHuiWan.setOnClickListener(this);

		mViewPagerAdapter = new ViewPagerAdapter(mActivity);

		Bundle args = AppListFragment.newArgumengs(62L, 62L);
		mViewPagerAdapter.addItem(AppListFragment.class, args);

		args = AppListFragment.newArgumengs(60L, 60L);
		mViewPagerAdapter.addItem(AppListFragment.class, args);

		mViewPager = (ChildViewPager) getView().findViewById(R.id.viewpager);
		// The listener is attached before the adapter and before setTab below, so a page change
		// made during setup already reaches onPageSelected.
		mViewPager.setOnPageChangeListener(this);
		mViewPager.setAdapter(mViewPagerAdapter);

		// getArguments() must be non-null; if the "tab" key is missing, page 0 is used.
		int tab = getArguments().getInt("tab", 0);
		setTab(tab);
		// The rank button is marked selected here whatever tab was requested.
		btnTabRank.setSelected(true);
		btnTabHuiWan.setSelected(false);
		insertViewStatistics(tab);
	}
	
	/**
	 * Position 0 logs id 62 and position 1 logs id 61; any other position logs nothing.
	 */
	private void insertViewStatistics(int position) {
		switch (position) {
		case 0:
			StatisticsUtil.addOpenMarketViewLog(62L, 0L);
			break;
		case 1:
			StatisticsUtil.addOpenMarketViewLog(61L, 0L);
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void openDefaultPage(){
		// The default page is the second one (index 1), not the first.
		setTab(1);
	}

	@Override
	public void onClick(View v) {
		// Each header button jumps to a fixed page index, and the rank and huiwan buttons also
		// send a Umeng analytics event.
		switch (v.getId()) {
		case R.id.tab_rank:
			mViewPager.setCurrentItem(0);
			MobclickAgent.onEvent(mActivity, "tab_head_game_click");
			break;
		case R.id.tab_classify:
			mViewPager.setCurrentItem(2);
			break;
		case R.id.tab_huiwan:
			mViewPager.setCurrentItem(1);
			MobclickAgent.onEvent(mActivity, "tab_head_software_click");
			break;
		default:
			break;
		}
	}

	private void setTab(int position) {
		// The null check lets openDefaultPage run before onActivityCreated without effect.
		if (mViewPager != null) {
			mViewPager.setCurrentItem(position);
		}
	}

	@Override
	public int getCurrentItem() {
		return mViewPager == null ? 0 : mViewPager.getCurrentItem();
	}

	@Override
	public void onPageScrollStateChanged(int position) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int position) {
		// The log entry is written before the button states change. Position 2 clears both
		// buttons.
		insertViewStatistics(position);
		switch (position) {
		case 0:
			btnTabRank.setSelected(true);
			btnTabHuiWan.setSelected(false);
			break;
		case 1:
			btnTabRank.setSelected(false);
			btnTabHuiWan.setSelected(true);
			break;
		case 2:
			btnTabRank.setSelected(false);
			btnTabHuiWan.setSelected(false);
			break;
		}

		// The cast requires the host activity to be a MarketActivity; any other host throws
		// ClassCastException on the first page change.
		MarketActivity sActivity = (MarketActivity) mActivity;
		if (sActivity.getCurrPageIndex() > 0) {
			sActivity.disableSlidingMenu();
		}

	}

	class TabInfo {
		public Class<?> sClass;
		public Bundle args;
		public Fragment sFragment;
	}

	class ViewPagerAdapter extends FragmentPagerAdapter {

		private Context mContext;
		private ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();

		public ViewPagerAdapter(Activity activity) {
			super(GameFragment.this.getChildFragmentManager());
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
			// The cached fragment set by instantiateItem is returned if present; otherwise a new
			// one is built from the stored class name and args.
			return (sTabInfo.sFragment == null) ? Fragment.instantiate(mContext, sTabInfo.sClass.getName(),
					sTabInfo.args) : sTabInfo.sFragment;
		}

		@Override
		public int getCount() {
			return tabs.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Whatever fragment the superclass found or created is recorded so getItem can reuse
			// it.
			Object sObject = super.instantiateItem(container, position);
			TabInfo sTabInfo = tabs.get(position);
			sTabInfo.sFragment = (Fragment) sObject;
			return sObject;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Only the cached reference is cleared; the superclass destroyItem is not called.
			if (object != null) {
				TabInfo sTabInfo = tabs.get(position);
				sTabInfo.sFragment = null;
			}
		}

	}
}
