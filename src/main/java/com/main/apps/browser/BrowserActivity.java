/*
 * Hosts a tabbed in-app browser. The activity creates a BrowserController and passes every
 * lifecycle, configuration and key callback to it, handling only a double-press-to-exit rule for
 * Back itself. ViewPagerAdapter turns WebUrlInfo entries into WebViewFragment pages, records which
 * fragment is live for each tab, and slides an indicator image under the tab strip when the page
 * changes. Each WebViewFragment wraps one MWebView, loads its tab's URL once the activity exists,
 * and offers back, forward, reload and home actions. Fragments reach the controller through the
 * activity's mController field, which onCreate sets before any page view is built.
 */
package com.main.apps.browser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.apple.gl.knifetower.R;
import com.main.apps.activity.BaseActivity;
import com.main.apps.entity.WebUrlInfo;
import com.main.apps.fragment.BaseFragment;
import com.main.apps.log.StatisticsUtil;
import com.main.apps.net.HttpController;
import com.main.apps.view.MWebView;

import java.util.ArrayList;

public class BrowserActivity extends BaseActivity implements View.OnKeyListener {
	/**
	 * last backkeydown time
	 */
	private long mBackTime;
	protected BrowserController mController;

	public static void actionBrowserActivity(Context context) {
		actionBrowserActivity(context, null);
	}

	/**
	 * A null or empty url leaves the intent without data.
	 */
	public static void actionBrowserActivity(Context context, String url) {
		Intent intent = new Intent(context, BrowserActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (!TextUtils.isEmpty(url)) {
			intent.setData(Uri.parse(url));
		}
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StatisticsUtil.addOpenBrowserLog();
		setContentView(R.layout.layout_activity_web);
		mController = new BrowserController(this);
		HttpController.getInstance().checkAppUpdate();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		mController.onNewIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mController.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mController.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mController.onDestory();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mController.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The controller sees every key first; only when it returns false does the Back
		// double-press rule below apply.
		if (mController.onKeyDown(keyCode, event)) {
			return true;
		}

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			long currTime = System.currentTimeMillis();
			// mBackTime starts at 0, so the first press always shows the prompt. For example, a
			// press at t=0 stores the time, a second at t=2500 gives 2500 < 3000 and finishes,
			// while one at t=3500 only restarts the window.
			if (currTime - mBackTime < 3000) {
				finish();
			} else {
				mBackTime = currTime;
				showToast(R.string.prompt_exit_app);
			}
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		return mController.onKey(v, keyCode, event);
	}

	/**
	 * Pairs the arguments built from a WebUrlInfo with the fragment the pager currently holds for
	 * that tab, which is null while it is not instantiated.
	 */
	public static class TabInfo {
		public Bundle args;
		public Fragment mFragment;
		public WebUrlInfo mWebUrlInfo;
	}

	/**
	 * web page view pager adapter
	 */
	public static class ViewPagerAdapter extends FragmentPagerAdapter
			implements ViewPager.OnPageChangeListener {

		private ArrayList<TabInfo> mTabInfos = new ArrayList<TabInfo>();
		private ViewPager mViewPager;
		private BrowserActivity mContext;
		private ImageView mIvCurrTabSign;
		/**
		 * Slot index where the next indicator animation starts.
		 */
		private int lastCurrTab;
		/**
		 * Width in pixels of one tab slot, used to position the indicator.
		 */
		private int offset;

		public ViewPagerAdapter(BaseActivity context, ViewPager viewPager) {
			super(context.getSupportFragmentManager());
			mContext = (BrowserActivity) context;
			mViewPager = viewPager;
			mViewPager.setOnPageChangeListener(this);
		}

		/**
		 * Each tab's arguments carry only the url, under the key "url" that WebViewFragment reads
		 * back. Tabs are appended, and offset is recomputed because the tab count changed.
		 */
		public void addItems(ArrayList<WebUrlInfo> tabUrls) {
			for (WebUrlInfo webUrlInfo : tabUrls) {
				Bundle args = new Bundle();
				args.putString("url", webUrlInfo.url);
				TabInfo tabInfo = new TabInfo();
				tabInfo.mWebUrlInfo = webUrlInfo;
				tabInfo.args = args;
				mTabInfos.add(tabInfo);
			}
			notifyDataSetChanged();
			computeOffset();
		}

		/**
		 * Returns a new list so callers cannot change the adapter's list, though the TabInfo
		 * objects are shared.
		 */
		public ArrayList<TabInfo> getAllItems() {
			ArrayList<TabInfo> tempList = new ArrayList<TabInfo>();
			tempList.addAll(mTabInfos);
			return tempList;
		}

		/**
		 * Divides the screen width among the tabs, e.g. 1080 px with 3 tabs gives 360 px per slot;
		 * with no tabs offset stays the full width, which avoids dividing by zero.
		 */
		public void computeOffset() {
			DisplayMetrics dpMetrics = mContext.getResources()
					.getDisplayMetrics();
			offset = dpMetrics.widthPixels;
			if (getCount() != 0) {
				offset /= getCount();
			}
			mIvCurrTabSign = (ImageView) mContext
					.findViewById(R.id.iv_tab_selectsign);
			setTabSignLayoutParam(offset);
			refreshSign(mViewPager.getCurrentItem());
		}

		private void setTabSignLayoutParam(int tabWidth) {
			RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
					tabWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layout.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.layout_tab);
			mIvCurrTabSign.setLayoutParams(layout);
		}

		@Override
		public int getCount() {
			return mTabInfos.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// super either reuses a fragment the FragmentManager already holds or calls getItem;
			// the result is recorded so the tab's live page can be reached.
			Object obj = super.instantiateItem(container, position);
			mTabInfos.get(position).mFragment = (Fragment) obj;
			return obj;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Clears the tab's stored fragment so callers of getTabItem see null for a page that
			// is not instantiated.
			if (object != null) {
				mTabInfos.get(position).mFragment = null;
			}
		}

		@Override
		public Fragment getItem(int index) {
			TabInfo tabInfo = mTabInfos.get(index);
			Fragment fragment = Fragment.instantiate(mContext,
					WebViewFragment.class.getName(), tabInfo.args);
			return fragment;
		}

		public TabInfo getTabItem(int index) {
			// An index at or beyond the size returns null instead of throwing.
			return index < mTabInfos.size() ? mTabInfos.get(index) : null;
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			mContext.mController.refreshBtnState();
			refreshSign(position);
		}

		private void refreshSign(int position) {
			// Moves the indicator from the old slot to the new one; with offset 360, going from
			// tab 0 to 2 translates it from 0 to 720 px. lastCurrTab is updated at once so the
			// next move starts here, and fillAfter keeps the image at the end point.
			TranslateAnimation am = new TranslateAnimation(offset * lastCurrTab,
					offset * position, 0, 0);
			lastCurrTab = position;
			am.setFillAfter(true);
			am.setDuration(300);
			mIvCurrTabSign.startAnimation(am);
			LinearLayout layoutTab = (LinearLayout) mContext
					.findViewById(R.id.layout_tab);
			// Marks only the tab-strip child at the page's index as selected, so children must be
			// in the same order as the pages.
			for (int i = 0; i < layoutTab.getChildCount(); i++) {
				if (i == position) {
					layoutTab.getChildAt(i).setSelected(true);
				} else {
					layoutTab.getChildAt(i).setSelected(false);
				}
			}
		}
	}

	/**
	 * web page fragment
	 */
	public static class WebViewFragment extends BaseFragment {

		private MWebView mWebView;
		private BrowserActivity mBrowserActivity;
		private String mUrl;

		public WebViewFragment() {
		}

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			mBrowserActivity = (BrowserActivity) activity;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			mWebView = new MWebView(mBrowserActivity);
			mWebView.setWebViewClient(new CustomWebViewClient(
					mBrowserActivity));
			mWebView.setWebChromeClient(new CustomWebChromeClient(mWebView,
					mBrowserActivity.mController.mWebCustomView));
			return mWebView;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			mUrl = getArguments().getString("url");
			if (!TextUtils.isEmpty(mUrl) && !mUrl.startsWith("http://")
					&& !mUrl.startsWith("https://")) {
				mUrl = "http://" + mUrl;
			}
			mWebView.loadUrl(mUrl);
			mWebView.setOnTouchListener(mBrowserActivity.mController);
		}

		/**
		 * Goes back in history when possible and reports whether it did; false lets the caller
		 * fall through to its own Back handling.
		 */
		public boolean onBackKeyClick() {
			if (mWebView != null && mWebView.canGoBack()) {
				mWebView.goBack();
				return true;
			}
			return false;
		}

		public boolean onBackButtonClick() {
			if (mWebView != null && mWebView.canGoBack()) {
				mWebView.goBack();
				return true;
			}
			return false;
		}

		public boolean onForwardButtonClick() {
			if (mWebView != null && mWebView.canGoForward()) {
				mWebView.goForward();
				return true;
			}
			return false;
		}

		public void refreshWebView() {
			if (mWebView != null) {
				mWebView.reload();
			}
		}

		/**
		 * Clears the history and then reloads the tab's first, normalized URL.
		 */
		public void goHome() {
			if (mWebView != null) {
				mWebView.clearHistory();
				mWebView.loadUrl(mUrl);
			}
		}

		/**
		 * Before onCreateView has run, mWebView is null and this reports false.
		 */
		public boolean canGoBack() {
			return mWebView != null ? mWebView.canGoBack() : false;
		}

		public boolean canGoForward() {
			return mWebView != null ? mWebView.canGoForward() : false;
		}
	}
}
