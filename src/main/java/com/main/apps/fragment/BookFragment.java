/*
 * Shows a row of tab buttons over a pager of WebFragment pages, one per book URL entry kept as a
 * JSON array string in SettingInfo. onActivityCreated starts LoadBookUrlTask with refresh true,
 * and the task parses the stored entries off the main thread. Back on the main thread it replaces
 * the adapter's pages and rebuilds the tab buttons; on the refresh pass only, it also asks
 * HttpController for the list. The HTTP callback goes through MyHandler to run the task again with
 * refresh false, which rebuilds from SettingInfo without another request. Tab buttons and the
 * adapter's page listener keep the highlight in step with the pager.
 */
package com.main.apps.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.apple.gl.knifetower.R;
import com.main.apps.entity.BookUrlInfo;
import com.main.apps.entity.SettingInfo;
import com.main.apps.net.HttpController;
import com.main.apps.view.ChildViewPager;

import java.util.ArrayList;

import org.json.JSONArray;

public class BookFragment extends BaseSubPageFragment {

	private ChildViewPager mViewPager;
	private ViewPagerAdapter mViewPagerAdapter;

	protected HttpListenerImpl mHttpListenerImpl;
	protected LoadBookUrlTask mLoadBookUrlTask;
	private LinearLayout tabLayout;
	/**
	 * Snapshot of the adapter's tabs taken by refreshTab; the click listeners and onPageSelected
	 * index the buttons by it.
	 */
	private ArrayList<TabInfo> tabInfos;

	private MyHandler mHandler;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.layout_fragment_book, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mHandler = new MyHandler();
		mViewPager = (ChildViewPager) getView().findViewById(R.id.viewpager);
		mViewPagerAdapter = new ViewPagerAdapter(mActivity, mViewPager);
		mViewPager.setAdapter(mViewPagerAdapter);
		mHttpListenerImpl = new HttpListenerImpl();
		loadBookUrl(true);
	}

	@Override
	public int getCurrentItem() {
		return mViewPager == null ? 0 : mViewPager.getCurrentItem();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Forwards the key to the current page when it is a BaseFragment. If the pager holds no
		// live fragment for that page, getItem builds a new unattached instance, and that instance
		// receives the key.
		Fragment sFragment = mViewPagerAdapter.getItem(getCurrentItem());
		if (sFragment != null && sFragment instanceof BaseFragment) {
			BaseFragment sBaseFragment = (BaseFragment) sFragment;
			result = sBaseFragment.onKeyDown(keyCode, event);
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	private void refreshTab() {
		tabInfos = mViewPagerAdapter.getAllItems();
		// With fewer than two tabs, including none, the tab bar is hidden.
		if (tabInfos.size() < 2) {
			getView().findViewById(R.id.layout_tab_top).setVisibility(View.GONE);
		} else {
			getView().findViewById(R.id.layout_tab_top).setVisibility(View.VISIBLE);
		}
		// All buttons are rebuilt from scratch, so button i corresponds to page i.
		tabLayout = (LinearLayout) getView().findViewById(R.id.layout_tab);
		tabLayout.removeAllViews();
		Button sButton;
		LayoutInflater sLayoutInflater = LayoutInflater.from(mActivity);
		int height = getResources().getDimensionPixelSize(R.dimen.btn_height);
		// Weight 1 shares the row width equally between the buttons.
		LinearLayout.LayoutParams sLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
		sLayoutParams.weight = 1;
		for (int i = 0; i < tabInfos.size(); i++) {
			sButton = (Button) sLayoutInflater.inflate(R.layout.layout_tab_item, null);
			sButton.setLayoutParams(sLayoutParams);
			sButton.setText(tabInfos.get(i).mBookUrlInfo.title);
			sButton.setGravity(Gravity.CENTER);
			// The index tag lets the shared click handler find which page to show.
			sButton.setTag(i);
			tabLayout.addView(sButton);
			sButton.setSelected(false);
			// After a rebuild the first button is highlighted.
			if (i == 0) {
				sButton.setSelected(true);
			}
			sButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mViewPager.setCurrentItem((Integer) v.getTag());
					for (int j = 0; j < tabInfos.size(); j++) {
						tabLayout.getChildAt(j).setSelected(false);
					}
					v.setSelected(true);
				}
			});
		}
	}

	private void loadBookUrl(boolean refresh) {
		mLoadBookUrlTask = new LoadBookUrlTask();
		mLoadBookUrlTask.execute(refresh);
	}

	class HttpListenerImpl extends HttpController.HttpListener {

		@Override
		public void getBookUrlListCallBack(ArrayList<BookUrlInfo> urlList, int err) {
			if (err != 0 && urlList != null && urlList.size() != 0) {
				mHandler.getBookUrlInfoCallBack(false);
			}
		}
	}

	class MyHandler extends Handler {
		private final static int MSG_LOAD_BOOK_URL = 1;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOAD_BOOK_URL: {
				boolean refresh = msg.getData().getBoolean("refresh");
				loadBookUrl(refresh);
			}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}

		public void getBookUrlInfoCallBack(boolean refresh) {
			// Pending reloads are removed first, so several callbacks in quick succession lead to
			// a single reload.
			removeMessages(MSG_LOAD_BOOK_URL);
			Message message = this.obtainMessage(MSG_LOAD_BOOK_URL);
			message.getData().putBoolean("refresh", refresh);
			sendMessage(message);
		}
	}

	static class TabInfo {
		public Class<?> sClass;
		public Bundle args;
		public Fragment mFragment;
		public BookUrlInfo mBookUrlInfo;
	}

	class LoadBookUrlTask extends AsyncTask<Boolean, String, ArrayList<BookUrlInfo>> {

		private boolean refresh;

		@Override
		protected ArrayList<BookUrlInfo> doInBackground(Boolean... params) {
			try {
				// Saved so that onPostExecute, on the main thread, knows whether to request the
				// list over the network.
				refresh = params[0];
				String urlStr = SettingInfo.getInstance().getBookUrl();
				// An empty or missing stored string yields null, which leaves the pages unchanged.
				if (TextUtils.isEmpty(urlStr)) {
					return null;
				}

				ArrayList<BookUrlInfo> sArrayList = new ArrayList<BookUrlInfo>();
				BookUrlInfo sInfo;
				// Each array element is read as a string and handed to BookUrlInfo.parse; any
				// parse failure lands in the catch below and also yields null.
				JSONArray sJsonArray = new JSONArray(urlStr);
				int length = sJsonArray.length();
				for (int i = 0; i < length; i++) {
					sInfo = new BookUrlInfo();
					sInfo.parse(sJsonArray.getString(i));
					sArrayList.add(sInfo);
				}
				return sArrayList;

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<BookUrlInfo> result) {
			super.onPostExecute(result);
			// Results arriving after the fragment has paused are discarded, and no network request
			// is made.
			if (!isResumed()) {
				return;
			}
			// With a null result addItems does nothing, so refreshTab redraws the existing tabs.
			mViewPagerAdapter.addItems(result);
			refreshTab();
			if (refresh) {
				// The network request is made only on the refresh pass; the callback's reload
				// passes false, which stops the cycle.
				HttpController.getInstance().getBookUrlList(mHttpListenerImpl);
			}
		}

	}

	/**
	 * Also serves as the pager's page listener, registered in the constructor.
	 */
	class ViewPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
		private ArrayList<TabInfo> mTabInfos;
		private Context mContext;
		private ViewPager mViewPager;
		private int lastCurrTab;
		private int offset;

		public ViewPagerAdapter(Context context, ViewPager viewPager) {
			super(BookFragment.this.getChildFragmentManager());
			mTabInfos = new ArrayList<TabInfo>();
			mContext = context;
			mViewPager = viewPager;
			mViewPager.setOnPageChangeListener(this);
		}

		public void addItems(ArrayList<BookUrlInfo> urls) {
			if (urls == null) {
				return;
			}
			Bundle args;
			TabInfo sTabInfo;
			// Live fragments of the old pages are removed from the child fragment manager before
			// the list is replaced.
			FragmentTransaction sTransaction = BookFragment.this.getChildFragmentManager().beginTransaction();
			for (TabInfo sOldInfo : mTabInfos) {
				if (sOldInfo.mFragment != null) {
					sTransaction.remove(sOldInfo.mFragment);
				}
			}
			sTransaction.commit();
			// Shifting the offset gives the new pages ids never used before. FragmentPagerAdapter
			// keys fragments by item id, so an old fragment is not reused for a new URL. Example:
			// 3 old tabs replaced by 2 new ones give ids 3 and 4 instead of 0 and 1.
			offset += mTabInfos.size();
			mTabInfos.clear();
			for (BookUrlInfo bookUrlInfo : urls) {
				args = new Bundle();
				args.putString("url", bookUrlInfo.url);
				sTabInfo = new TabInfo();
				sTabInfo.mBookUrlInfo = bookUrlInfo;
				sTabInfo.args = args;
				sTabInfo.sClass = WebFragment.class;
				mTabInfos.add(sTabInfo);
			}
			notifyDataSetChanged();
		}

		public ArrayList<TabInfo> getAllItems() {
			// Returns a copy, so callers can hold the list while addItems clears and refills the
			// original.
			ArrayList<TabInfo> tempList = new ArrayList<TabInfo>();
			tempList.addAll(mTabInfos);
			return tempList;
		}

		@Override
		public int getCount() {
			return mTabInfos.size();
		}

		@Override
		public long getItemId(int position) {
			return offset + position;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager discard every page on notifyDataSetChanged and request
			// them again.
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object sObject = super.instantiateItem(container, position);
			TabInfo sTabInfo = mTabInfos.get(position);
			sTabInfo.mFragment = (Fragment) sObject;
			return sObject;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The position check covers pages destroyed after addItems has shrunk the list.
			if (object != null && position < mTabInfos.size()) {
				TabInfo sTabInfo = mTabInfos.get(position);
				sTabInfo.mFragment = null;
			}
		}

		@Override
		public Fragment getItem(int position) {
			// Out-of-range positions give null instead of throwing.
			if (position < getCount()) {
				TabInfo sTabInfo = mTabInfos.get(position);
				return sTabInfo.mFragment == null ? Fragment.instantiate(mContext,
						sTabInfo.sClass.getName(), sTabInfo.args) : sTabInfo.mFragment;
			}
			return null;
		}

		public TabInfo getTabItem(int position) {
			if (position < mTabInfos.size()) {
				return mTabInfos.get(position);
			}
			return null;
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		/**
		 * Relies on refreshTab having built one button per page; it clears every highlight and
		 * then marks the button at the selected position.
		 */
		@Override
		public void onPageSelected(int position) {
			lastCurrTab = position;
			for (int i = 0; i < tabInfos.size(); i++) {
				tabLayout.getChildAt(i).setSelected(false);
			}
			tabLayout.getChildAt(position).setSelected(true);
		}

	}

}
