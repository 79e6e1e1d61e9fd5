/*
 * Shows a guide pager whose pages take their backgrounds from a list of drawables, with a row of
 * indicator dots that follows the selected page. onActivityCreated attaches the listeners and
 * adapter to the pager, then builds one dot per page; onPageSelected re-marks the dots. The back
 * key, the enter button and the user-experience link all go through exit(). exit() stores
 * shownGuide, saves the settings and may show a one-time dialog about mobile data that leads to
 * the settings screen. Only the last page gets the welcome title, the enter button and the
 * user-experience checkbox, which writes straight to SettingInfo.
 */
package com.main.apps.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.apple.gl.knifetower.R;
import com.main.apps.activity.SettingActivity;
import com.main.apps.activity.WebActivity;
import com.main.apps.dialog.CustomAlertDialogBuilder;
import com.main.apps.entity.SettingInfo;
import com.main.apps.log.StatisticsUtil;
import com.main.apps.net.NetworkStatus;
import com.main.apps.util.Util;
import com.main.apps.view.ScrollingViewPager;

import java.util.ArrayList;

public class GuideFragment extends BaseFragment implements ViewPager.OnPageChangeListener,
		ScrollingViewPager.OnChildViewClickListener {

	private MyPagerAdapter mPagerAdapter;
	private ScrollingViewPager mViewPager;
	private LinearLayout mLayoutBottom;

	/**
	 * Dot spacing in dp, converted to pixels in initTabSignView.
	 */
	private int pageNumSpace = 3;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View sView = inflater.inflate(R.layout.layout_guide, container, false);
		return sView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mLayoutBottom = (LinearLayout) getView().findViewById(R.id.layout_index);

		mPagerAdapter = new MyPagerAdapter(mActivity);

		mViewPager = (ScrollingViewPager) getView().findViewById(R.id.viewpager);
		mViewPager.setOnPageChangeListener(this);
		mViewPager.setOnChildViewClickListener(this);
		mViewPager.setAdapter(mPagerAdapter);

		// This must come after setAdapter, because the number of dots comes from getCount and the
		// selected dot comes from the pager's current item.
		initTabSignView();

	}

	@Override
	public void onResume() {
		super.onResume();
		// This makes the pager read getCount again. Because getItemPosition is not overridden,
		// pages that already exist keep their views.
		mPagerAdapter.notifyDataSetChanged();
	}

	private void showProvinceTrafficPrompt() {
		// A paused or stopped fragment shows no dialog.
		if (!isResumed()) {
			return;
		}

		// The dialog appears only on a mobile connection while the flag is false. The flag is then
		// set and saved, so the dialog shows at most once.
		if (!SettingInfo.getInstance().provinceTrafficPrompt && !SettingInfo.getInstance().provinceTrafficPrompt) {
			if (NetworkStatus.getInstance().isMobileConnected()) {
				CustomAlertDialogBuilder sCustomAlertDialogBuilder = new CustomAlertDialogBuilder(mActivity);
				sCustomAlertDialogBuilder.setTitle(R.string.pref_title_province_traffic)
						.setMessage(R.string.dialog_message_phone_net).setNegativeButton(R.string.btn_cancel, null)
						.setPositiveButton(R.string.btn_setting, new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								SettingActivity.actionSetting(mActivity);
							}
						}).create().show();
				// The flag is saved as soon as the dialog is shown, whichever button the user
				// later taps or none.
				SettingInfo.getInstance().provinceTrafficPrompt = true;
				SettingInfo.getInstance().save();
			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back runs exit(), and returning true for every key code marks all keys as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
		}
		return true;
	}

	private void exit() {
		// A fixed value is written to shownGuide and saved before the prompt check.
		SettingInfo.getInstance().shownGuide = 19;
		SettingInfo.getInstance().save();
		showProvinceTrafficPrompt();
	}

	private void initTabSignView() {
		// The old dots are removed first, so calling this again does not duplicate them.
		mLayoutBottom.removeAllViews();
		LinearLayout.LayoutParams sLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		int margin = Util.dip2px(mActivity, pageNumSpace);
		// Every dot shares one LayoutParams; the top margin is twice the others, e.g. pageNumSpace
		// 3 gives dip2px(3) on left, right and bottom and double that on top.
		sLayoutParams.setMargins(margin, margin * 2, margin, margin);
		for (int i = 0; i < mPagerAdapter.getCount(); i++) {
			createTabSignViewItem(i, sLayoutParams);
		}
		refreshTabSignViewState(mViewPager.getCurrentItem());
	}

	private void createTabSignViewItem(int numPage, LinearLayout.LayoutParams layoutParams) {
		ImageView sImageView = new ImageView(mActivity);
		sImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		sImageView.setLayoutParams(layoutParams);
		sImageView.setImageResource(R.drawable.iv_guide_page_index_circle);
		mLayoutBottom.addView(sImageView);
	}

	private void refreshTabSignViewState(int pageIndex) {
		// Only the child at pageIndex is selected; an index past the last dot leaves all dots
		// unselected. The try block keeps a non-ImageView child from stopping the loop.
		for (int i = 0; i < mLayoutBottom.getChildCount(); ++i) {
			try {
				ImageView sImageView = (ImageView) mLayoutBottom.getChildAt(i);
				if (i == pageIndex) {
					sImageView.setSelected(true);
				} else {
					sImageView.setSelected(false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onChildViewClick(int position) {

	}

	@Override
	public void onPageScrollStateChanged(int position) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int position) {
		refreshTabSignViewState(position);
	}

	class MyPagerAdapter extends PagerAdapter {
		/**
		 * Page backgrounds; the pager's page count and the number of dots both come from this
		 * list's size.
		 */
		private ArrayList<Drawable> mList = new ArrayList<Drawable>();
		private Context mContext;
		private LayoutInflater mLayoutInflater;
		/**
		 * Drawn as the image background on the last page only.
		 */
		private Drawable guid3;

		public MyPagerAdapter(Context context) {
			mContext = context;
			mLayoutInflater = LayoutInflater.from(mContext);
		}

		public Drawable getItem(int position) {
			return mList.get(position);
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			// The page object is the view itself, matching isViewFromObject, so it is removed from
			// the pager directly.
			if (object != null) {
				View sview = (View) object;
				if (sview != null) {
					((ViewPager) container).removeView(sview);
				}
			}
		}

		@SuppressLint("NewApi")
		@Override
		public Object instantiateItem(View container, int position) {
			int count = getCount();
			// Sizes come from the screen height: with heightPixels 1920, iMargins is 274 and the
			// top padding of the bottom area is 1536.
			int iMargins = getResources().getDisplayMetrics().heightPixels / 7;
			int padding = getResources().getDisplayMetrics().heightPixels * 12 / 15;
			View parentView = mLayoutInflater.inflate(R.layout.layout_guide_item, null);
			parentView.setBackgroundDrawable(getItem(position));
			(((ViewPager) container)).addView(parentView);

			ImageView sImageView = (ImageView) parentView.findViewById(R.id.imageview);
			TextView titleView = (TextView) parentView.findViewById(R.id.btn_welcome_title);
			Button sBtnEnterApp = (Button) parentView.findViewById(R.id.btn_enter_market);
			CheckBox cbUserExperience = (CheckBox) parentView.findViewById(R.id.cb_agree_protocol);
			// Every page's checkbox shows the saved value, but only the last page attaches a
			// listener to it.
			cbUserExperience.setChecked(SettingInfo.getInstance().userExperience);

			View bottomView = parentView.findViewById(R.id.layout_bottom);
			bottomView.setPadding(0, padding, 0, 0);

			// Only the last page gets the image, welcome texts and active bottom controls.
			if (position == count - 1) {
				sImageView.setBackgroundDrawable(guid3);
				sImageView.setVisibility(View.VISIBLE);

				titleView.setText(getString(R.string.btn_welcome_title) + " " + Util.getAppVersion());

				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sImageView.getLayoutParams();
				// The image is three iMargins tall and keeps a 613:584 width-to-height ratio: with
				// iMargins 274, height is 822 and width is 822*613/584 = 862.
				int height = iMargins * 3;
				params.height = height;
				params.width = height * 613 / 584;
				// The top margin is one iMargins and the bottom margin is a quarter of it, e.g.
				// 274 and 68.
				params.setMargins(0, iMargins, 0, iMargins / 4);
				parentView.findViewById(R.id.btn_welcome_info).setVisibility(View.VISIBLE);

				bottomView.setVisibility(View.VISIBLE);
				sBtnEnterApp.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						exit();
					}
				});

				cbUserExperience.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Each toggle is saved at once and logged as a switch event with id 130.
						SettingInfo.getInstance().userExperience = isChecked;
						SettingInfo.getInstance().save();
						StatisticsUtil.addSwitchLog(130, isChecked);
					}
				});

				parentView.findViewById(R.id.tv_user_experience).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Opens the bundled asset page in WebActivity, then leaves the guide
						// through exit().
						StatisticsUtil.addOpenMarketViewLog("DocActivity", 3L);
						String url = "file:///android_asset/user_experience.htm";
						int titleId = R.string.title_user_experience;
						WebActivity.actionWebActivity(mActivity, titleId, url, 0L, false);
						exit();
					}
				});
			} else {
				// INVISIBLE rather than GONE keeps the bottom area's space, so pages without the
				// controls keep the same layout.
				bottomView.setVisibility(View.INVISIBLE);
			}

			return parentView;
		}
	}

}
