/*
 * Hosts the market screen: a title bar, four tab buttons with a sliding underline, and a ViewPager
 * of nested fragments. onActivityCreated wires the views, builds the adapter, sizes the underline
 * and posts a message through MyHandler; that message later runs initView, which adds the pages
 * and jumps to the tab given in the arguments. While the time since timeStart is under timeDelay,
 * only two pages are added and the underline is half the screen width; otherwise all four are
 * added and it is a third. Page changes go through ViewPagerAdapter.onPageSelected, which logs
 * statistics, animates the underline from lastCurrTab, marks the matching button and toggles the
 * activity's sliding menu.
 */
package com.main.apps.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.apple.gl.knifetower.R;
import com.main.apps.activity.MarketActivity;
import com.main.apps.activity.SearchActivity;
import com.main.apps.activity.SettingActivity;
import com.main.apps.dialog.CustomAlertDialogBuilder;
import com.main.apps.entity.HotWordInfo;
import com.main.apps.entity.SettingInfo;
import com.main.apps.log.StatisticsUtil;
import com.main.apps.net.HttpController;
import com.main.apps.net.NetworkStatus;
import com.main.apps.util.Util;
import com.main.apps.view.BadgeView;
import com.main.apps.view.ParentViewPager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * mActivity comes from BaseFragment and is cast to MarketActivity in the click and page handlers,
 * so this fragment must be hosted by that activity.
 */
public class MarketFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * A millisecond timestamp. Together with timeDelay (4 × 86,400,000 = 345,600,000 ms) it marks
	 * a window that selects the reduced two-page layout.
	 */
	private long timeStart = 1424832594769L;
	private long timeDelay = DateUtils.DAY_IN_MILLIS * 4;

	private Button mTabFineView, mTabAppView, mTabGameView, mTabBookView;
	private ImageView mCurrTabSign;
	private ImageView ivIcon;
	private View iv_search;
	private TextView tv_title;

	/**
	 * Example: on a 1080 px screen outside the window, offset is 360, so the underline for page 2
	 * is translated to x = 720.
	 */
	private int offset;// 动画图片偏移量
	private int lastCurrTab;// 上次切换到的页卡编号， 0=第一个页卡. 1=第二个页卡

	private BadgeView mBadgeView;

	private ParentViewPager mViewPager;
	private ViewPagerAdapter mViewPagerAdapter;
	private LoadSearchHotKeyTask mLoadSearchHotKeyTask;
	private ArrayList<HotWordInfo> mHotKeyList;
	private MyHandler mHandler;

	private View sView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		sView = inflater.inflate(R.layout.layout_fragment_market, container, false);
		return sView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getView().findViewById(R.id.iv_left).setOnClickListener(this);
		iv_search = sView.findViewById(R.id.iv_search);
		iv_search.setOnClickListener(this);
		tv_title = (TextView) sView.findViewById(R.id.tv_title);

		ivIcon = (ImageView) getView().findViewById(R.id.iv_left);
		mTabFineView = (Button) getView().findViewById(R.id.tab_fine);
		mTabAppView = (Button) getView().findViewById(R.id.tab_app);
		mTabGameView = (Button) getView().findViewById(R.id.tab_game);
		mTabBookView = (Button) getView().findViewById(R.id.tab_book);

		mTabFineView.setOnClickListener(this);
		mTabAppView.setOnClickListener(this);
		mTabGameView.setOnClickListener(this);
		mTabBookView.setOnClickListener(this);

		// The first button is marked selected by hand, because the pager does not call
		// onPageSelected for its initial item 0.
		mTabFineView.setSelected(true);

		mViewPager = (ParentViewPager) getView().findViewById(R.id.viewpager);
		// The adapter constructor registers itself as the pager's page-change listener, and its
		// child fragment manager makes the pages nested fragments of this one.
		mViewPagerAdapter = new ViewPagerAdapter(mActivity, mViewPager);
		mViewPager.setAdapter(mViewPagerAdapter);

		if ((System.currentTimeMillis() - timeStart) < timeDelay) {
			int width = getResources().getDisplayMetrics().widthPixels;
			offset = width / 2;// 计算偏移量
			mCurrTabSign = (ImageView) getView().findViewById(R.id.tab_selectsign_bottom);
			setTabSignLayoutParam(width / 2);
		} else {
			int width = getResources().getDisplayMetrics().widthPixels;
			offset = width / 3;// 计算偏移量
			mCurrTabSign = (ImageView) getView().findViewById(R.id.tab_selectsign_bottom);
			setTabSignLayoutParam(width / 3);
		}

		// Handler() binds to the calling thread's looper, which is the main thread here. Because
		// refreshView(false) posts a message, initView runs only after this method returns and the
		// title has been set.
		mHandler = new MyHandler();
		mHandler.refreshView(false);

		// Logs page 0 up front; initView logs again for the tab taken from the arguments.
		insertViewStatistics(0);

		tv_title.setText(com.evreria.cathaymarket.R.string.app_name);
	}

	/**
	 * The cast requires the underline to sit in a RelativeLayout; any other parent throws
	 * ClassCastException.
	 */
	private void setTabSignLayoutParam(int width) {
		RelativeLayout.LayoutParams sLayoutParams = (RelativeLayout.LayoutParams) mCurrTabSign.getLayoutParams();
		sLayoutParams.width = width;
		mCurrTabSign.setLayoutParams(sLayoutParams);
	}

	/**
	 * Need to refresh the current tab card sub-view
	 * 
	 * @param position
	 *            The current page card number to switch to
	 */
	private void refreshCurrTabSignView(int position) {
		/** 用于实现页卡横线的位置移动 */
		Animation animation = new TranslateAnimation(lastCurrTab * offset, offset * position, 0, 0);
		animation.setFillAfter(true);// True: Image stay at the last position
		animation.setDuration(300);
		// fillAfter keeps the view drawn at its translated spot while its layout x stays 0, so
		// fromX must be lastCurrTab × offset. Example: moving from page 1 to page 3 with offset
		// 360 animates from 360 to 1080 over 300 ms.
		mCurrTabSign.startAnimation(animation);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resets the adapter's open-time stamp each time the screen returns to the foreground.
		mViewPagerAdapter.refreshOpenTime();
	}

	/**
	 * Maps page indices 0 to 3 to fixed log ids; any other index logs nothing.
	 */
	private void insertViewStatistics(int position) {
		switch (position) {
		case 0:
			StatisticsUtil.addOpenMarketViewLog(50L, 0);
			break;
		case 1:
			StatisticsUtil.addOpenMarketViewLog(62L, 0);
			break;
		case 2:
			StatisticsUtil.addOpenMarketViewLog(58L, 0);
			break;
		case 3:
			StatisticsUtil.addOpenMarketViewLog(33L, 0);
			break;
		default:
			break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		mViewPagerAdapter.saveOpenTimeStatistics(mViewPager.getCurrentItem());
	}

	/**
	 * Runs from MyHandler's MSG_REFRESH_VIEW. The order of addItem calls fixes the page indices,
	 * and they must match the indices used in onClick and onPageSelected.
	 */
	private void initView() {
		Bundle args = null;

		args = new Bundle();
		args.putInt("tab", 1);
		mViewPagerAdapter.addItem(FineFragment.class, args);

		args = new Bundle();
		args.putInt("tab", 0);
		mViewPagerAdapter.addItem(AppFragment.class, args);
		// Inside the window only two pages exist, so the game button is hidden to match.
		if ((System.currentTimeMillis() - timeStart) < timeDelay) {
			mTabGameView.setVisibility(View.GONE);
		} else {
			args = new Bundle();
			args.putInt("tab", 0);
			mViewPagerAdapter.addItem(GameFragment.class, args);
			mViewPagerAdapter.addItem(BookFragment.class, new Bundle());
		}


		// Must come before setTab, because ViewPager only moves to items in the count it has been
		// told about.
		mViewPagerAdapter.notifyDataSetChanged();

		// getArguments() must not be null. A missing "tab" key yields 0, and negative values are
		// ignored by setTab.
		int tab = getArguments().getInt("tab");
		setTab(tab);
		insertViewStatistics(tab);

		// The traffic prompt is only considered when shownGuide equals 19.
		if (SettingInfo.getInstance().shownGuide == 19)
			showProvinceTrafficPrompt();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_left: {
			MarketActivity sActivity = (MarketActivity) mActivity;
			sActivity.showSlidingMenu();
			MobclickAgent.onEvent(mActivity, "sliding_menu_click");
			break;
		}
		case R.id.iv_search:
			SearchActivity.actionSearchActivity(mActivity, "");
			MobclickAgent.onEvent(mActivity, "game_strategy_to_search");
			break;
		case R.id.tab_fine:
			mViewPager.setCurrentItem(0);
			ivIcon.setVisibility(View.VISIBLE);
			iv_search.setVisibility(View.VISIBLE);
			tv_title.setText(com.evreria.cathaymarket.R.string.app_name);
			MobclickAgent.onEvent(mActivity, "tab_homePage_click");
			break;
		case R.id.tab_app:
			mViewPager.setCurrentItem(1);
			ivIcon.setVisibility(View.VISIBLE);
			iv_search.setVisibility(View.VISIBLE);
			tv_title.setText("分类攻略");
			MobclickAgent.onEvent(mActivity, "click_gme_strategy");
			break;
		case R.id.tab_game:
			mViewPager.setCurrentItem(2);
			iv_search.setVisibility(View.GONE);
			tv_title.setText(R.string.play_game);
			MobclickAgent.onEvent(mActivity, "tab_gamePage_click");
			break;
		case R.id.tab_book:
			mViewPager.setCurrentItem(3);
			ivIcon.setVisibility(View.VISIBLE);
			iv_search.setVisibility(View.VISIBLE);
			tv_title.setText("收藏夹");
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// getItem returns the live page if one is cached; otherwise it builds a new, unattached
		// instance. The cast assumes every page class extends BaseFragment. With no pages added
		// yet it returns null and the key falls through to super.
		BaseFragment sBaseFragment = (BaseFragment) mViewPagerAdapter
				.getItem(mViewPager.getCurrentItem());
		if (sBaseFragment != null) {
			return sBaseFragment.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);

	}

	private void showProvinceTrafficPrompt() {
		// Shown only while the fragment is resumed, the prompt has not been shown before and the
		// connection is mobile. The flag is saved right after show(), so the prompt appears once
		// whichever button is pressed.
		if (isResumed() && !SettingInfo.getInstance().provinceTrafficPrompt
				&& !SettingInfo.getInstance().provinceTrafficPrompt && NetworkStatus.getInstance().isMobileConnected()) {
			new CustomAlertDialogBuilder(mActivity).setTitle(R.string.pref_title_province_traffic).setMessage(R.string.dialog_message_phone_net)
					.setNegativeButton(R.string.btn_cancel, null).setPositiveButton(R.string.btn_setting, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							SettingActivity.actionSetting(mActivity);
						}
					}).create().show();
			SettingInfo.getInstance().provinceTrafficPrompt = true;
			SettingInfo.getInstance().save();
		}

	}

	private void setTab(int position) {
		// Negative positions are ignored; ViewPager clamps positions that are too large.
		if (position >= 0) {
			mViewPager.setCurrentItem(position);
		}
	}

	/**
	 * handleMessage acts only on MSG_REFRESH_VIEW.
	 */
	class MyHandler extends Handler {

		private static final int MSG_REFRESH_VIEW = 1;
		private static final int MSG_REFRESH_SEARCH_KEY = 2;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REFRESH_VIEW:
				initView();
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}

		/**
		 * Removing pending messages with what 1 (MSG_REFRESH_VIEW) first makes repeated calls
		 * collapse into a single initView; the delayed form waits 3500 ms.
		 */
		public void refreshView(boolean isDelay) {
			this.removeMessages(1);
			if (isDelay) {
				this.sendEmptyMessageDelayed(MSG_REFRESH_VIEW, 3500);
			} else {
				this.sendEmptyMessage(MSG_REFRESH_VIEW);
			}
		}

		/**
		 * Same de-duplication; both branches send delayed, after 5000 ms or 2000 ms.
		 */
		public void refreshSearchKey(boolean isDelay) {
			this.removeMessages(MSG_REFRESH_SEARCH_KEY);
			if (isDelay) {
				this.sendEmptyMessageDelayed(MSG_REFRESH_SEARCH_KEY, 5000);
			} else {
				this.sendEmptyMessageDelayed(MSG_REFRESH_SEARCH_KEY, 2000);
			}
		}

	}

	/**
	 * Per-page record. sFragment is set in instantiateItem and cleared in destroyItem, so it holds
	 * only the live instance.
	 */
	class TabInfo {
		public Class<?> sClass;
		public Bundle args;
		public Fragment sFragment;
	}

	class ViewPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

		private Context mContext;
		private ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();
		private ViewPager mViewPager;
		private long mLastOpenTime;
		private int mLastPosition;

		public ViewPagerAdapter(Activity activity, ViewPager pager) {
			super(getChildFragmentManager());
			mContext = activity;
			mViewPager = pager;
			mViewPager.setOnPageChangeListener(this);
			mLastOpenTime = System.currentTimeMillis();
		}

		public void refreshOpenTime() {
			mLastOpenTime = System.currentTimeMillis();
		}

		/**
		 * Only appends; the caller must call notifyDataSetChanged before the pager sees the new
		 * page.
		 */
		public void addItem(Class<?> clss, Bundle args) {
			TabInfo sTabInfo = new TabInfo();
			sTabInfo.sClass = clss;
			sTabInfo.args = args;
			tabs.add(sTabInfo);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment sFragment = null;
			if (tabs != null && getCount() > 0 && position < tabs.size()) {
				TabInfo sTabInfo = tabs.get(position);
				sFragment = sTabInfo.sFragment == null ? Fragment.instantiate(mContext,
						sTabInfo.sClass.getName(), sTabInfo.args) : sTabInfo.sFragment;
			}
			return sFragment;
		}

		@Override
		public int getCount() {
			return tabs.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// super either reattaches the fragment found by tag or adds the one from getItem.
			// Caching the result lets getItem and onKeyDown reach the live page.
			Object sObject = super.instantiateItem(container, position);
			TabInfo sTabInfo = tabs.get(position);
			sTabInfo.sFragment = (Fragment) sObject;
			return sObject;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Only clears the cached reference, so a later getItem call builds a fresh instance.
			if (object != null) {
				TabInfo sTabInfo = tabs.get(position);
				sTabInfo.sFragment = null;
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			MarketActivity sActivity = (MarketActivity) mActivity;
			insertViewStatistics(position);
			saveOpenTimeStatistics(position);
			// Must run before lastCurrTab is updated, since the animation starts from the previous
			// slot.
			refreshCurrTabSignView(position);
			lastCurrTab = position;

			switch (position) {
			case 0: {
				// The sliding menu is enabled only on page 0 and disabled on pages 1 to 3.
				sActivity.enableSlidingMenu();
				mTabFineView.setSelected(true);
				mTabAppView.setSelected(false);
				mTabGameView.setSelected(false);
				mTabBookView.setSelected(false);
				break;
			}
			case 1:
				sActivity.disableSlidingMenu();
				mTabFineView.setSelected(false);
				mTabAppView.setSelected(true);
				mTabGameView.setSelected(false);
				mTabBookView.setSelected(false);
				break;
			case 2:
				sActivity.disableSlidingMenu();
				mTabFineView.setSelected(false);
				mTabAppView.setSelected(false);
				mTabGameView.setSelected(true);
				mTabBookView.setSelected(false);
				break;
			case 3:
				sActivity.disableSlidingMenu();
				mTabFineView.setSelected(false);
				mTabAppView.setSelected(false);
				mTabGameView.setSelected(false);
				mTabBookView.setSelected(true);
				break;
			default:
				break;
			}
		}

		private void saveOpenTimeStatistics(int position) {

		}

	}

	/**
	 * Whenever update the number refresh
	 */
	public void refreshUpdateCount(int count) {

		// The badge is created lazily and anchored to ivIcon, so onActivityCreated must have run
		// first. A count of 0 hides it after toggle(); any other count shows it.
		if (mBadgeView == null)
			mBadgeView = new BadgeView(mActivity, ivIcon);
		mBadgeView.setText(String.valueOf(count));
		mBadgeView.toggle();
		if (count == 0)
			mBadgeView.setVisibility(View.GONE);
		else
			mBadgeView.setVisibility(View.VISIBLE);

	}

	public int getCurrentPosition() {
		// Returns 0 before the pager exists.
		return mViewPager == null ? 0 : mViewPager.getCurrentItem();
	}

	public void setCurrentPosition(int position) {
		// Checked against the adapter's count, so calls made before initView has added pages do
		// nothing.
		if (mViewPager != null && position >= 0 && position < mViewPagerAdapter.getCount()) {
			mViewPager.setCurrentItem(position);
		}
	}

	/**
	 * Cancels any earlier task before starting a new one, so only the latest result is used.
	 */
	private void loadSearchHotKey() {
		Util.cancelTask(mLoadSearchHotKeyTask, true);
		mLoadSearchHotKeyTask = new LoadSearchHotKeyTask();
		mLoadSearchHotKeyTask.execute();
	}

	class LoadSearchHotKeyTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			// The field is written on the background thread and read in onPostExecute on the main
			// thread.
			mHotKeyList = HttpController.getInstance().getHotKeyListSync(1);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A null or empty list stops here; otherwise a search-key refresh is scheduled 2000 ms
			// later.
			if (mHotKeyList == null || mHotKeyList.size() <= 0) {
				return;
			}
			mHandler.refreshSearchKey(false);
		}
	}

}
