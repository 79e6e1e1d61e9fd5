/*
 * Lays out a flat adapter's item views as swipeable pages of grids, with one row of page-indicator
 * dots under the pager. Setup must call setItemView before setAdapter, because computeItemSize
 * measures that sample view to decide the cell size, the columns per page and the heights of the
 * pager and of this view. loadView cuts the adapter into chunks of pageLineSize times lineItemSize
 * views and gives each chunk to its own FullGridView page. Each rebuild comes either from
 * setAdapter or from the adapter's data-change callback. Page selection and every rebuild both
 * repaint the dots.
 */
package com.main.apps.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.apple.gl.knifetower.R;

import java.util.ArrayList;

public class HorizontalGridView extends LinearLayout {

    // controls & data
    private View mItemView;
    /**
     * Holds one FullGridView per page, in page order, through mViewPagerAdapter.
     */
    private ViewPager mViewPager;
    private MyViewPagerAdapter mViewPagerAdapter;
    private BaseAdapter mAdapter;
    private LinearLayout mCurrPageSignLayout;
    // sign image view for control select state
    private ArrayList<ImageView> ivSigns = new ArrayList<ImageView>();
    /**
     * Number of characters a TextView in the sample item is assumed to need when its width is
     * estimated.
     */
    private static final int DEFAULT_TEXT_LENGTH = 6;
    // other
    private OnPageChangeListenerImpl mOnPageChangeListenerImpl;
    private AdapterView.OnItemClickListener mOnItemClickListener;
    private OnLongClickListener mOnLongClickListener;
    private DataSetObserverImpl mDataSetObserverImpl;
    /**
     * Created on the constructing thread, so the delayed re-layout posted by loadView runs on that
     * thread.
     */
    private Myhandler mHandler;
    public int itemWidth;
    public int itemHeight;
    public int gridItemMargin;
    /**
     * Columns per page; starts at 4 and is replaced by pager width divided by item width once both
     * are known.
     */
    public int lineItemSize = 4;
    /**
     * Rows per page; with 4 columns a page holds 12 items.
     */
    public int pageLineSize = 3;
    // flag of init item size
    public boolean isComputeSize = false;

    public HorizontalGridView(Context context) {
        this(context, null);
    }

    public HorizontalGridView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(LinearLayout.VERTICAL);
        mHandler = new Myhandler();
        {
            LinearLayout.LayoutParams itemLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            mViewPager = new ViewPager(context);
            mViewPager.setLayoutParams(itemLayoutParams);
        }
        {
            LinearLayout.LayoutParams itemLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            itemLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            mCurrPageSignLayout = new LinearLayout(context);
            mCurrPageSignLayout.setLayoutParams(itemLayoutParams);
            mCurrPageSignLayout.setOrientation(LinearLayout.HORIZONTAL);
        }
        addView(mViewPager);
        addView(mCurrPageSignLayout);

        mViewPagerAdapter = new MyViewPagerAdapter();
        mViewPager.setAdapter(mViewPagerAdapter);
        mOnPageChangeListenerImpl = new OnPageChangeListenerImpl();
        mViewPager.setOnPageChangeListener(mOnPageChangeListenerImpl);
        mDataSetObserverImpl = new DataSetObserverImpl();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Sizing needs the pager's measured width, so it is retried on each measure until
        // isComputeSize turns true.
        computeItemSize(mItemView);
    }

    public void setColumnWidth(int width) {
        itemWidth = width;
    }

    public void setItemView(int resId) {
        setItemView(LayoutInflater.from(getContext()).inflate(resId, null));
    }

    public void setItemView(View view) {
        mItemView = view;
    }

    public void setAdapter(BaseAdapter adapter) {
        mAdapter = adapter;
        // From here on, every notifyDataSetChanged on the adapter rebuilds all pages through
        // DataSetObserverImpl.
        mAdapter.registerDataSetObserver(mDataSetObserverImpl);
        loadView();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setOnLongClickListener(OnLongClickListener l) {
        // The listener is also kept for the grids, whose item long clicks report this whole view
        // rather than the cell.
        super.setOnLongClickListener(l);
        mOnLongClickListener = l;
    }

    /**
     * Rebuilds every page from the adapter: clears the pager, sizes cells, fills grids in chunks
     * and then restores the current page and the dots. Example with 25 items and 12 per page:
     * items 0-11 fill page 0; at i=11 that page is added and page 1 starts; at i=23 page 1 is
     * added; at i=24, the last item, the grid holding one item becomes page 2.
     */
    private synchronized void loadView() {
        // Clearing first notifies the pager, so the old pages are taken out before the new ones
        // are added.
        mViewPagerAdapter.clear();
        if (mItemView == null) {
            throw new RuntimeException("must invoke setItemView method before invoke setAdapter");
        }
        computeItemSize(mItemView);
        // Each item view is requested with no convertView, so each rebuild asks the adapter for
        // fresh views.
        final int count = mAdapter == null ? 0 : mAdapter.getCount();
        int index = 0;
        final AbsListView.LayoutParams gridItemLayoutParams = new AbsListView.LayoutParams(itemWidth, itemHeight);
        MyGridViewAdapter sGridViewAdapter = new MyGridViewAdapter();
        FullGridView sGridView = createGridView(0);
        sGridView.setAdapter(sGridViewAdapter);
        for (int i = 0; i < count; i++) {
            final View childView = mAdapter.getView(i, null, null);
            childView.setLayoutParams(gridItemLayoutParams);
            sGridViewAdapter.addItem(childView);
            index++;
            if (index >= pageLineSize * lineItemSize) {
                index = 0;
                mViewPagerAdapter.addItem(sGridView);
                sGridViewAdapter = new MyGridViewAdapter();
                // The page index passed in is the count of items placed so far divided by the page
                // size, e.g. 24/12 = 2 after the second page fills; it offsets click positions.
                sGridView = createGridView((i + 1) / (pageLineSize * lineItemSize));
                sGridView.setAdapter(sGridViewAdapter);
            }
            if (i == count - 1) {
                // Skips the trailing grid when the last item exactly filled a page, e.g. 24 items
                // give two pages, not three with an empty one.
                if (sGridViewAdapter.getCount() > 0) {
                    mViewPagerAdapter.addItem(sGridView);
                }
            }
        }
        // The page index is read before the notify and set again after it, so the pager tries to
        // stay on the same page after a rebuild.
        int currPage = mViewPager.getCurrentItem();
        mViewPagerAdapter.notifyDataSetChanged();
        mViewPager.setCurrentItem(currPage);
        refreshTabSignViewState(currPage);
        // If the sizes could not yet be computed (for instance before the first layout), a
        // data-change is posted 100 ms later; it re-enters loadView, and this repeats until
        // computeItemSize succeeds.
        if (!isComputeItemSize()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }, 100);
        }
    }

    /**
     * Builds one page grid with the current column count and width; its height reserves itemHeight
     * plus a margin above and below for each row.
     */
    private FullGridView createGridView(final int pageIndex) {
        FullGridView sGridView = new FullGridView(getContext());
        sGridView.setNumColumns(lineItemSize);
        sGridView.setColumnWidth(itemWidth);
        sGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        int width = LayoutParams.MATCH_PARENT;
        int height = (itemHeight + gridItemMargin * 2) * pageLineSize;
        LinearLayout.LayoutParams sPageLayoutParams = new LinearLayout.LayoutParams(width, height);
        sGridView.setLayoutParams(sPageLayoutParams);
        sGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mOnItemClickListener != null) {
                    // Turns the in-page position into an adapter position: page 2, cell 5, with 4
                    // columns and 3 rows, gives 5 + 2*12 = 29; the parent passed is null and the
                    // id is 0.
                    mOnItemClickListener.onItemClick(null, view, position + pageIndex * lineItemSize * pageLineSize, 0);
                }
            }
        });
        sGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                boolean result = false;
                if (mOnLongClickListener != null) {
                    // Consumes the long click only when a listener is set, so the grid leaves it
                    // unhandled otherwise.
                    mOnLongClickListener.onLongClick(HorizontalGridView.this);
                    result = true;
                }
                return result;
            }
        });
        return sGridView;
    }

    private boolean isComputeItemSize() {
        return isComputeSize;
    }

    /**
     * Estimates one cell from the sample view by adding up its children's heights and taking the
     * widest child, then derives columns, side margins and the heights of the pager and of this
     * view. Any exception, such as a child whose layout params are not MarginLayoutParams, is
     * printed and leaves isComputeSize false, so a later call tries again.
     */
    private synchronized void computeItemSize(View childView) {
        try {
            if (!isComputeItemSize()) {
                int width = 0;
                int height = 0;
                if (childView instanceof ViewGroup) {
                    ViewGroup sViewGroup = (ViewGroup) childView;
                    for (int i = 0; i < sViewGroup.getChildCount(); i++) {
                        View sView = sViewGroup.getChildAt(i);
                        MarginLayoutParams sMarginLayoutParams = (MarginLayoutParams) sView.getLayoutParams();
                        sView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                        // A negative width or height in the layout params is a MATCH_PARENT or
                        // WRAP_CONTENT marker, so the measured size is used in its place.
                        int sViewWidth = sMarginLayoutParams.width < 0 ? sView.getMeasuredWidth() : sMarginLayoutParams.width;
                        int sViewHeight = sMarginLayoutParams.height < 0 ? sView.getMeasuredHeight() : sMarginLayoutParams.height;
                        if (sView instanceof TextView) {
                            TextView sTextView = (TextView) sView;
                            // Text width is estimated rather than measured: a 40px text size gives
                            // 40*6 = 240 plus the left and right margins.
                            int sWidth = (int) (sTextView.getTextSize() * DEFAULT_TEXT_LENGTH + sMarginLayoutParams.leftMargin + sMarginLayoutParams.rightMargin);
                            if (sWidth > width) {
                                width = sWidth;
                            }
                            height += (sTextView.getTextSize() + sTextView.getPaddingTop() + sTextView.getPaddingBottom() + sMarginLayoutParams.topMargin + sMarginLayoutParams.bottomMargin);
                        } else if (sView instanceof ImageView) {
                            ImageView sImageView = (ImageView) sView;
                            int sWidth = sViewWidth + sMarginLayoutParams.leftMargin + sMarginLayoutParams.rightMargin;
                            if (sWidth > width) {
                                width = sWidth;
                            }
                            height += (sViewHeight + sImageView.getPaddingTop() + sImageView.getPaddingBottom() + sMarginLayoutParams.topMargin + sMarginLayoutParams.bottomMargin);
                        } else {
                            int sWidth = sViewWidth + sMarginLayoutParams.leftMargin + sMarginLayoutParams.rightMargin;
                            if (sWidth > width) {
                                width = sWidth;
                            }
                            height += (sViewHeight + sView.getPaddingTop() + sView.getPaddingBottom() + sMarginLayoutParams.topMargin + sMarginLayoutParams.bottomMargin);
                        }
                    }
                    width += (sViewGroup.getPaddingLeft() + sViewGroup.getPaddingRight());
                    height += (sViewGroup.getPaddingTop() + sViewGroup.getPaddingBottom());
                } else {
                    // A view that is not a group contributes its current size plus padding, which
                    // is 0 plus padding until it has been laid out.
                    width = childView.getWidth() + childView.getPaddingLeft() + childView.getPaddingRight();
                    height = childView.getHeight() + childView.getPaddingTop() + childView.getPaddingBottom();
                }
                itemWidth = width;
                // Adds a third to the summed height, e.g. 90 becomes 120.
                itemHeight = height * 4 / 3;
                if (itemWidth > 0 && mViewPager.getMeasuredWidth() > 0) {
                    // Integer division drops the remainder: a 1080px pager and 250px items give 4
                    // columns.
                    lineItemSize = mViewPager.getMeasuredWidth() / itemWidth;
                }
                // The leftover width is split into margins on both sides of each column: (1080 -
                // 4*250) / 8 = 10px.
                gridItemMargin = lineItemSize == 0 ? 0 : (mViewPager.getMeasuredWidth() - itemWidth * lineItemSize) / (lineItemSize * 2);
                if (itemHeight > 0) {
                    // The dot row's height is the dot drawable's minimum height plus sign_margin
                    // above and below, the same margin createTabSignViewItem gives each dot.
                    int signImageSize = getResources().getDrawable(R.drawable.ic_sign_normal).getMinimumHeight();
                    int signHeight = signImageSize + getResources().getDimensionPixelSize(R.dimen.sign_margin) * 2;
                    int viewPageHeight = itemHeight * pageLineSize;
                    LinearLayout.LayoutParams sLayoutParams = (LayoutParams) mViewPager.getLayoutParams();
                    sLayoutParams.height = viewPageHeight;
                    ViewGroup.LayoutParams sLayoutParams2 = getLayoutParams();
                    // This view is made tall enough for the pager rows plus the dot row; it needs
                    // layout params already set on this view.
                    sLayoutParams2.height = signHeight + viewPageHeight;
                }
                if (itemWidth > 0 && mViewPager.getMeasuredWidth() > 0 && lineItemSize > 0) {
                    isComputeSize = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshTabSignViewState(int pageIndex) {
        // Dots are recreated only when the page count has changed, so a plain page swipe only
        // swaps drawables.
        if (ivSigns.size() != mViewPagerAdapter.getCount()) {
            initTabSignView();
        }
        for (int i = 0; i < ivSigns.size(); i++) {
            if (i == pageIndex) {
                ivSigns.get(i).setImageResource(R.drawable.ic_sign_selected);
            } else {
                ivSigns.get(i).setImageResource(R.drawable.ic_sign_normal);
            }
        }
    }

    private void initTabSignView() {
        ivSigns.clear();
        mCurrPageSignLayout.removeAllViews();
        for (int i = 0; i < mViewPagerAdapter.getCount(); i++) {
            createTabSignViewItem();
        }
    }

    private void createTabSignViewItem() {
        ImageView sImageView = new ImageView(getContext());
        sImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        int width = LayoutParams.WRAP_CONTENT;
        int height = LayoutParams.WRAP_CONTENT;
        LinearLayout.LayoutParams sLayoutParams = new LinearLayout.LayoutParams(width, height);
        int margin = getResources().getDimensionPixelSize(R.dimen.sign_margin);
        sLayoutParams.setMargins(margin, margin, margin, margin);
        sImageView.setLayoutParams(sLayoutParams);
        mCurrPageSignLayout.addView(sImageView);
        ivSigns.add(sImageView);
    }

    /**
     * data set observer
     */
    class DataSetObserverImpl extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            loadView();
        }
    }

    /**
     * Serves the prebuilt page grids directly as pager pages; each page view is owned by the list
     * and added to and removed from the pager as it scrolls.
     */
    class MyViewPagerAdapter extends PagerAdapter {
        public ArrayList<View> items = new ArrayList<View>();

        /**
         * add item
         *
         * @param item
         */
        public void addItem(View item) {
            items.add(item);
        }

        public void clear() {
            items.clear();
            notifyDataSetChanged();
        }

        public View getItem(int index) {
            return items.get(index);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Reports every page as gone on each notify, so the pager removes and re-instantiates
            // all pages and the rebuilt grids are shown.
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The same stored view is reused each time a page is shown again, so destroyItem must
            // remove it from the container before it is added back.
            View item = getItem(position);
            container.addView(item);
            return item;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (object != null) {
                View view = (View) object;
                container.removeView(view);
            }
        }
    }

    class OnPageChangeListenerImpl implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int position) {
            refreshTabSignViewState(position);
        }
    }

    /**
     * Hands a fixed list of prebuilt item views to a page grid; getView ignores convertView and
     * returns the stored view at that index, and every id is 0.
     */
    class MyGridViewAdapter extends BaseAdapter {
        ArrayList<View> child = new ArrayList<View>();

        public void addItem(View view) {
            child.add(view);
            // Notifies after each add, so a grid already attached redraws as loadView fills it.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return child.size();
        }

        @Override
        public View getItem(int arg0) {
            return child.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int arg0, View arg1, ViewGroup arg2) {
            return getItem(arg0);
        }
    }

    class Myhandler extends Handler {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }
}
