/*
 * Auto-rotating image banner that shows up to ten BaseEntity items in a ScrollingViewPager, with a
 * row of page indicators and taps that open other activities. setSubjectInfo inflates the layout
 * once, loads the adapter, rebuilds the indicators and starts a five-second timer on the inner
 * handler. Each tick advances the page, wrapping to the first, and schedules the next tick. Only
 * SubjectInfo items show an image. A tap on a SubjectInfo page opens an app detail or a list
 * screen, depending on its visibleType, and the launch carries the from and fromId values given at
 * construction.
 */
package com.main.apps.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.apple.gl.knifetower.R;
import com.main.apps.activity.AppDetailActivity;
import com.main.apps.activity.CommonListActivity;
import com.main.apps.entity.AppInfo;
import com.main.apps.entity.BaseEntity;
import com.main.apps.entity.SettingInfo;
import com.main.apps.entity.SubjectInfo;
import com.main.apps.util.Util;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.main.apps.util.ImageLoader;

import java.util.ArrayList;

public class ScrollingBannerView extends FrameLayout implements ViewPager.OnPageChangeListener,ScrollingViewPager.OnChildViewClickListener{

	private LinearLayout mLayoutBottom;

	private ScrollingViewPager mViewPager;
	private MyPagerAdapter mPagerAdapter;

	private int pageNumWidth = 3;//dp
	private int pageNumSpace = 3;//dp

	private LayoutInflater mLayoutInflater;

	private int mBannerWidth;
	private int mBannerHeight;
	
	private View mBannerView;
	
    private MyHandler mHandler;

	private ArrayList<BaseEntity> mList;

	private Context mContext;

	/**
	 * Source values given at construction; they are copied onto an opened AppInfo, and from is
	 * also passed to the list activity.
	 */
	private long mFrom;
	private long mFromId;

    /**
     * Every constructor needs from and fromId, so the view is created in code rather than inflated
     * from XML.
     */
    public ScrollingBannerView(Context context, long from, long fromId) {
        super(context);
        init(context,from,fromId);
    }
    
    public ScrollingBannerView(Context context, AttributeSet attrs, int defStyle,long from,long fromId) {
        super(context, attrs, defStyle);
        init(context,from,fromId);
    }

    public ScrollingBannerView(Context context, AttributeSet attrs,long from,long fromId) {
        super(context, attrs);
        init(context,from,fromId);
    }

    private void init(Context context, long from, long fromId) {
		mFrom = from;
		mFromId = fromId;

    	mContext = context;


        mHandler = new MyHandler();
        mLayoutInflater = LayoutInflater.from(context);

		mBannerWidth = mContext.getResources().getDisplayMetrics().widthPixels;
    	// Height is width times 10 over 27 in integer math: a 720-pixel-wide screen gives 266.
    	mBannerHeight = mBannerWidth * 10 / 27;

    }

    /**
     * May be called again; the layout is inflated only the first time, and later calls refill the
     * pager and rebuild the indicators from the new list.
     */
    public void setSubjectInfo(ArrayList<BaseEntity> list) {
    	mList = list;
    	addScrollingPager();
    }

    /**
     * Exceptions from inflating or filling the banner are printed and not rethrown.
     */
    private void addScrollingPager() {
        try {
            if (mBannerView == null) {
                mBannerView = mLayoutInflater.inflate(R.layout.list_item_subject_scrolling, null);
                addView(mBannerView);
                mLayoutBottom = (LinearLayout) mBannerView.findViewById(R.id.layout_index);
                mViewPager = (ScrollingViewPager) mBannerView.findViewById(R.id.viewpager);

                // Changes the pager's inflated layout params in place, so each page is screen
                // width by banner height.
                ViewGroup.LayoutParams sLayoutParams = mViewPager.getLayoutParams();
                sLayoutParams.width = mBannerWidth;
                sLayoutParams.height = mBannerHeight;

                mPagerAdapter = new MyPagerAdapter(mContext);
                mViewPager.setOnPageChangeListener(this);
                mViewPager.setOnChildViewClickListener(this);
                mViewPager.setAdapter(mPagerAdapter);
            }
            // A null list leaves an empty pager with no indicators and no timer.
            if (mList != null) {
                mPagerAdapter.addAll(mList);

                initTabSignView();

                mHandler.changeScrollingPage();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initTabSignView() {
        mLayoutBottom.removeAllViews();
        int num = Util.dip2px(mContext, pageNumWidth);

	     // All indicators share one params object: each is three times as wide as it is tall, with
	     // side and bottom margins of the pageNumSpace size and twice that on top.
	     LinearLayout.LayoutParams sLayoutParams = new LinearLayout.LayoutParams(num * 3, num);
		num = Util.dip2px(mContext, pageNumSpace);

		sLayoutParams.setMargins(num, num * 2, num, num);

		for (int i = 0; i < mPagerAdapter.getCount(); i ++) {
		    createTabSignViewItem(i, sLayoutParams);
		}

        refreshTabSignViewState(mViewPager.getCurrentItem());
	}

	
	private void createTabSignViewItem(int numPage, LinearLayout.LayoutParams layoutParams) {
	    ImageView sImageView = new ImageView(mContext);
	    sImageView.setScaleType(ImageView.ScaleType.FIT_XY);
	    sImageView.setLayoutParams(layoutParams);
	    sImageView.setImageResource(R.drawable.iv_page_index);
	    mLayoutBottom.addView(sImageView);
	}
	
	/**
	 * Selects only the indicator at index; an out-of-range index deselects all of them.
	 */
	private void refreshTabSignViewState(int index) {
	    ImageView sImageView;
		for (int i = 0; i < mLayoutBottom.getChildCount(); i ++) {
            try {
                sImageView = (ImageView) mLayoutBottom.getChildAt(i);
                if (i == index) {
                    sImageView.setSelected(true);
                } else {
                    sImageView.setSelected(false);
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
		}
	}
	

    class MyPagerAdapter extends PagerAdapter {

        private ArrayList<BaseEntity> mList = new ArrayList<BaseEntity>();
        private Context mContext;
        private DisplayImageOptions mDisplayImageOptions;

        public MyPagerAdapter(Context context) {
            mContext = context;
            mDisplayImageOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.ic_subject_loading)
                    .showImageOnFail(R.drawable.ic_subject_loading)
                    .cacheInMemory(true).cacheOnDisc(true).build();
        }

        public void addAll(ArrayList<BaseEntity> list) {
            mList.clear();

            // Keeps at most the first ten entries, so a list of 12 yields pages 0 to 9.
            mList.addAll((list.size() > 10) ? list.subList(0, 10): list);

            notifyDataSetChanged();
        }

        public BaseEntity getItem(int position) {
            return mList.get(position);
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public Object instantiateItem(View container, int position) {
            // The page's ImageView serves as both its view and its key object, which is why
            // isViewFromObject compares identity and destroyItem removes the object.
            final BaseEntity sItem = getItem(position);
            ImageView sImageView = null;
            if (sItem == null) {
                return sImageView;
            }
            sImageView = new ImageView(mContext);
            sImageView.setScaleType(ImageView.ScaleType.FIT_XY);

            ViewGroup.LayoutParams sLayoutParams = new ViewGroup.LayoutParams(
                    mBannerWidth, mBannerHeight);
            sImageView.setLayoutParams(sLayoutParams);
            // Only SubjectInfo entries load an image from mImageUrl; other entries still get a
            // sized, empty ImageView as their page.
            if (sItem instanceof SubjectInfo) {
				SubjectInfo subject = (SubjectInfo)sItem;
                ImageLoader.getInstance().displayImage(
                        subject.mImageUrl, sImageView, mDisplayImageOptions,
                        SettingInfo.getInstance().provinceTraffic);
            }

            ((ViewPager) container).addView(sImageView);
            sImageView.setTag(position);//标记posiiton

            return sImageView;
        }
    }


	@Override
	public void onPageScrollStateChanged(int arg0) {


	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}
	
	/**
	 * Bound to the looper of the thread that builds the view, so the page changes run on that
	 * thread.
	 */
	class MyHandler extends Handler {
		
		private static final int MSG_CHANGE_SCROLLING_PAGE = 1;
    
	    @Override
	    public void handleMessage(Message msg) {
	        switch (msg.what) {
	            case MSG_CHANGE_SCROLLING_PAGE: {
	                if (mViewPager.canAutoScroll()) {
	                    int index = mViewPager.getCurrentItem();
	                    // With 4 pages, page 3 wraps to 0 and any earlier page moves forward one;
	                    // the next tick is scheduled even when auto-scroll is not allowed.
	                    index = (index >= mPagerAdapter.getCount() - 1) ? 0 : index + 1;
	                    mViewPager.setCurrentItem(index,true);
	                    refreshTabSignViewState(index);
	                }
					changeScrollingPage();
	                break;
	            }
	
	            default:
	                break;
	        }
	    }

		/**
		 * Cancels any pending tick before posting the next, so calls from setSubjectInfo,
		 * onAttachedToWindow and each tick leave only one timer running.
		 */
		public void changeScrollingPage() {
			removeMessages(MSG_CHANGE_SCROLLING_PAGE);

			sendEmptyMessageDelayed(MSG_CHANGE_SCROLLING_PAGE, 5000);
		}

	}

	@Override
	public void onPageSelected(int arg0) {
        refreshTabSignViewState(arg0);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Restarts rotation on attach only once data and the adapter exist.
		if (mList != null && mPagerAdapter != null) {
			mHandler.changeScrollingPage();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Removes only the pending scroll tick, which stops rotation while the view is detached.
		mHandler.removeMessages(MyHandler.MSG_CHANGE_SCROLLING_PAGE);
		super.onDetachedFromWindow();
	}

	@Override
	public void onChildViewClick(int position) {
		// The position indexes the adapter's capped list. A SubjectInfo with visibleType 4 leads
		// to the app detail screen and one with visibleType 3 to the common list screen; any other
		// type or entity class does nothing.
		final BaseEntity sItem = mPagerAdapter.getItem(position);
		if (sItem instanceof SubjectInfo) {
			SubjectInfo sSubjectInfo = (SubjectInfo) sItem;
			if (sSubjectInfo.visibleType == 4) {
				// Open the detail page of the first app in the subject
				if (sSubjectInfo.mList != null && sSubjectInfo.mList.size() > 0) {
					BaseEntity tempBaseEntity = sSubjectInfo.mList.get(0);
					if(tempBaseEntity instanceof AppInfo) {
						AppInfo sAppInfo = (AppInfo)tempBaseEntity;
						// Writes the banner's source values onto the app entity taken from the
						// subject's list before launching, so the detail screen receives them.
						sAppInfo.from = mFrom; 
						sAppInfo.fromId = mFromId;
						AppDetailActivity.actionAppDetailActivity(mContext, position, sAppInfo);
					}
				}
			}
			else if (sSubjectInfo.visibleType == 3) {
				// Opens the list screen with the subject's title, the banner's from value, the
				// constant -5 and the subject itself.
				CommonListActivity.actionCommonListActivity(mContext, sSubjectInfo.title, mFrom, -5, sSubjectInfo);
			}
		}
	}
}
