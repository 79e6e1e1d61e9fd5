/*
 * Shows files in four category pages (text, APK, image, video) inside a ViewPager, with one tab
 * button per page. Each page is a FileListFragment built from arguments set here, and the inner
 * adapter creates it lazily through the child fragment manager. A tab click moves the pager
 * through setTab. The pager's page-selected callback then marks the matching button as selected,
 * which keeps the tabs and pages in step only while button order matches adapter order.
 */
package com.main.apps.fileexplorer;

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
import com.main.apps.fragment.BaseSubPageFragment;
import com.main.apps.view.ChildViewPager;

import java.util.ArrayList;

public class FileClassifyFragment extends BaseSubPageFragment implements
		View.OnClickListener,ViewPager.OnPageChangeListener {

	private Button btnTabText, btnTabApk, btnTabImage, btnTabVideo;

	private ViewPagerAdapter mViewPagerAdapter;
	private ChildViewPager mViewPager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fileexplorer_fragment_fileclassify,
				container,false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		btnTabText = (Button) getView().findViewById(R.id.tab_text);
		btnTabText.setOnClickListener(this);
		// The text button is preselected to match page 0, the page that openDefaultPage shows.
		btnTabText.setSelected(true);
		btnTabApk = (Button) getView().findViewById(R.id.tab_apk);
		btnTabApk.setOnClickListener(this);
		btnTabImage = (Button) getView().findViewById(R.id.tab_image);
		btnTabImage.setOnClickListener(this);
		btnTabVideo = (Button) getView().findViewById(R.id.tab_video);
		btnTabVideo.setOnClickListener(this);

		// Pages are added in the order text, APK, image, video. The indices 0 to 3 used in onClick
		// and onPageSelected rely on this order.
		mViewPagerAdapter = new ViewPagerAdapter(mActivity);
		Bundle textBundle = FileListFragment
				.newArgumengs(FileUtil.VIEW_FROM_CLASSIFY,
						FileUtil.FILE_TYPE_TEXT, FileUtil.VIEW_PATH_SDCARD);
		mViewPagerAdapter.addItem(FileListFragment.class, textBundle);
		
		Bundle apkBundle = FileListFragment
				.newArgumengs(FileUtil.VIEW_FROM_CLASSIFY,
						FileUtil.FILE_TYPE_APK, FileUtil.VIEW_PATH_SDCARD);
		mViewPagerAdapter.addItem(FileListFragment.class, apkBundle);
		
		Bundle imageBundle = FileListFragment
				.newArgumengs(FileUtil.VIEW_FROM_CLASSIFY,
						FileUtil.FILE_TYPE_IMAGE, FileUtil.VIEW_PATH_SDCARD);
		mViewPagerAdapter.addItem(FileListFragment.class, imageBundle);
		
		Bundle videoBundle = FileListFragment
				.newArgumengs(FileUtil.VIEW_FROM_CLASSIFY,
						FileUtil.FILE_TYPE_VIDEO, FileUtil.VIEW_PATH_SDCARD);
		mViewPagerAdapter.addItem(FileListFragment.class, videoBundle);

		mViewPager = (ChildViewPager) getView().findViewById(R.id.viewpager);
		mViewPager.setOnPageChangeListener(this);
		mViewPager.setAdapter(mViewPagerAdapter);

		openDefaultPage();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab_text:
			setTab(0);
			break;
		case R.id.tab_apk:
			setTab(1);
			break;
		case R.id.tab_image:
			setTab(2);
			break;
		case R.id.tab_video:
			setTab(3);
			break;
		default:
			break;
		}
	}

	/**
	 * Does nothing until onActivityCreated has found the pager.
	 */
	private void setTab(int index) {
		if (mViewPager != null) {
			mViewPager.setCurrentItem(index);
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int index) {
		// Each known index selects exactly one button. An index outside 0 to 3 leaves all buttons
		// unchanged.
		switch (index) {
		case 0:
			btnTabText.setSelected(true);
			btnTabApk.setSelected(false);
			btnTabImage.setSelected(false);
			btnTabVideo.setSelected(false);
			break;
		case 1:
			btnTabText.setSelected(false);
			btnTabApk.setSelected(true);
			btnTabImage.setSelected(false);
			btnTabVideo.setSelected(false);
			break;
		case 2:
			btnTabText.setSelected(false);
			btnTabApk.setSelected(false);
			btnTabImage.setSelected(true);
			btnTabVideo.setSelected(false);
			break;
		case 3:
			btnTabText.setSelected(false);
			btnTabApk.setSelected(false);
			btnTabImage.setSelected(false);
			btnTabVideo.setSelected(true);
			break;
		default:
			break;
		}
	}

	/**
	 * Record for one page: the fragment class and the arguments used to build it, plus the live
	 * fragment while the pager holds it.
	 */
	class TabInfo {

		public Class<?> sClass;
		public Bundle args;
		public Fragment sFragment;

	}

	/**
	 * Built on the child fragment manager so that the page fragments are nested inside this
	 * fragment. Pages are registered with addItem before setAdapter and are never removed.
	 */
	class ViewPagerAdapter extends FragmentPagerAdapter {

		private ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();

		private Context mContext;

		public ViewPagerAdapter(Activity activity) {
			super(getChildFragmentManager());
			mContext = activity;
		}

		public void addItem(Class<?> clss, Bundle args) {
			TabInfo sTabInfo = new TabInfo();
			sTabInfo.sClass = clss;
			sTabInfo.args = args;
			tabs.add(sTabInfo);
		}

		@Override
		public Fragment getItem(int position) {
			// Returns the tracked fragment if one exists. Otherwise it instantiates a new one from
			// the stored class name and arguments.
			TabInfo sTabInfo = tabs.get(position);
			return sTabInfo.sFragment == null ? Fragment.instantiate(mContext,
					sTabInfo.sClass.getName(), sTabInfo.args) : sTabInfo.sFragment;
		}

		@Override
		public int getCount() {
			return tabs.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// FragmentPagerAdapter can reattach a fragment it finds by tag instead of calling
			// getItem. Recording the returned object keeps sFragment pointing at the fragment
			// actually shown.
			Object sObject = super.instantiateItem(container, position);
			TabInfo sTabInfo = tabs.get(position);
			sTabInfo.sFragment = (Fragment) sObject;
			return sObject;
		}

		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) {
			if (object != null) {
				TabInfo sTabInfo = tabs.get(position);
				sTabInfo.sFragment = null;
			}
		}

	}

	@Override
	public void openDefaultPage() {
		setTab(0);
	}

	@Override
	public int getCurrentItem() {
		// Reports page 0 before the pager exists.
		return mViewPager == null ? 0 : mViewPager.getCurrentItem();
	}

}
