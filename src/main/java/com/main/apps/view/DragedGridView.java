/*
 * Grid view that lets the user long-press an item and drag it to a new slot, animating the items
 * in between and reporting the start and end positions through DragedCallBack when the finger
 * lifts. A long click records the pressed view and its slot bounds; each move then centers that
 * view on the finger, computeScrollPosition maps the finger to a slot, and animItems shifts the
 * neighbours one slot and reorders newPositions, the map from slot to the child index shown there.
 * mDragedPosition, mDragedViewCoord and mAscPosition carry the drag between these calls and are
 * reset on ACTION_UP.
 */
package com.main.apps.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.main.apps.log.Log;

import java.util.ArrayList;

public class DragedGridView extends GridView implements View.OnTouchListener,
        AdapterView.OnItemLongClickListener {
    private static final int ANIM_TIME = 200;

    /**
     * Set only by a long click on a grid of 12 or fewer items; cleared on every touch down and on
     * lift.
     */
    private boolean mIsDrag;
    private DragedCallBack mDragedCallBack;
    private ListAdapter mAdapter;
    /**
     * Outside listener, kept apart from the grid's own registration so the grid still receives
     * long clicks.
     */
    private OnItemLongClickListener mOnItemLongClickListener;

    /**
     * Slot where the drag began; -1 until the first shift, then set once per drag.
     */
    private int mAscPosition = -1;
    private View mDragedView;
    /**
     * Slot the dragged item currently occupies, updated after every shift.
     */
    private int mDragedPosition;
    /**
     * Left, top, right, bottom of that slot, not of the view's current position under the finger.
     */
    private int[] mDragedViewCoord;
    /**
     * Slot-to-child map used by every lookup below; slots and children start identical and diverge
     * as items shift.
     */
    private ArrayList<Integer> newPositions = new ArrayList<Integer>();

    public DragedGridView(Context context) {
        this(context, null);
    }

    public DragedGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragedGridView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        setOnTouchListener(this);
        // Calls super so the grid registers itself; the override below only stores outside
        // listeners.
        super.setOnItemLongClickListener(this);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        mAdapter = adapter;
        // On each data change, newPositions is filled with identity entries for the adapter's
        // count, so slot i maps to child i.
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public synchronized void onChanged() {
                super.onChanged();
                int count = mAdapter.getCount();
                for (int i = 0; i < count; i++) {
                    if (newPositions.contains(i)) {
                        newPositions.set(i, i);
                    } else {
                        newPositions.add(i, i);
                    }
                }
            }
        });
        super.setAdapter(adapter);

    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setOnItemLongClickListener(
            OnItemLongClickListener listener) {
        mOnItemLongClickListener = listener;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent,
            View view, int position, long id) {
        // The outside listener runs first, its return value is ignored, and true is always
        // returned so the long click is consumed.
        if (null != mOnItemLongClickListener) {
            mOnItemLongClickListener.onItemLongClick(parent,
                    view, position, id);
        }
        // Dragging is enabled only for grids of 12 or fewer items.
        if (parent.getCount() <= 12) {
            mIsDrag = true;
            mDragedView = view;
            mDragedPosition = position;
            mDragedViewCoord = new int[] { view.getLeft(),
                    view.getTop(), view.getRight(),
                    view.getBottom() };
        }
        return true;
    }

    public void setOnDragedListener(DragedCallBack listener) {
        mDragedCallBack = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Returns false so GridView still sees the press and can detect the long click that
            // starts a drag.
            mIsDrag = false;
            return false;
        case MotionEvent.ACTION_MOVE:
            // Moves are handled only with a callback set, an active drag and API level 16 or
            // higher; otherwise they fall through and return false.
            if (null != mDragedCallBack && mIsDrag
                    && Build.VERSION.SDK_INT >= 16) {
                // Centers the view on the finger: finger x 300 and width 100 give left 250 and
                // right 350.
                int l = (int) event.getX() - mDragedView.getWidth()
                        / 2;
                int t = (int) event.getY() - mDragedView.getHeight()
                        / 2;
                int r = (int) event.getX() + mDragedView.getWidth()
                        / 2;
                int b = (int) event.getY() + mDragedView.getHeight()
                        / 2;
                this.mDragedView.layout(l, t, r, b);
                int scrollPosition = computeScrollPosition(event);
                animItems(mDragedPosition, scrollPosition);
                return true;
            }
            break;
        case MotionEvent.ACTION_UP:
            if (mIsDrag) {
                // The view is put into its slot before the callback; both positions must be at
                // least 0, so a drag that never changed slots reports nothing.
                restorePosition(mDragedPosition);
                if (null != mDragedCallBack && mAscPosition >= 0
                        && mDragedPosition >= 0) {
                    mDragedCallBack
                            .onDragedCallBack(mAscPosition, mDragedPosition);
                }
                mDragedPosition = -1;
                mAscPosition = -1;
                mIsDrag = false;
                return true;
            }
        }
        return false;
    }

    @SuppressLint("NewApi")
    private synchronized int computeScrollPosition(MotionEvent event) {
        // Returns -1 while the finger stays inside the dragged item's slot, which makes animItems
        // do nothing.
        if (event.getX() > mDragedViewCoord[0]
                && event.getX() < mDragedViewCoord[2]
                && event.getY() > mDragedViewCoord[1]
                && event.getY() < mDragedViewCoord[3]) {
            return -1;
        }
        // Column count from widths: 480 wide with 120-wide columns gives 4.
        int itemSize = this.getWidth() / this.getColumnWidth();
        int l = -1;
        int h = -1;
        int row;
        int col;
        // With 10 items and 4 columns, col is 4 and row is 10 / 4 + 1 = 3; fewer items than
        // columns limits col to the item count.
        if (this.getCount() < itemSize) {
            col = this.getCount();
        } else {
            col = itemSize;
        }
        if (this.getCount() % itemSize != 0) {
            row = this.getCount() / itemSize + 1;
        } else {
            row = this.getCount() / itemSize;
        }
        // Finds the column by scanning the top row; the dragged slot is tested against its
        // recorded bounds because its view is following the finger.
        for (int i = 0; i < col; i++) {
            View lView = getChildAt(newPositions.get(i));
            if (i == mDragedPosition) {
                if (event.getX() > mDragedViewCoord[0]) {
                    if (event.getX() > mDragedViewCoord[0]
                            && event.getX() < mDragedViewCoord[2]) {
                        l = i;
                        break;
                    }
                } else {
                    if (event.getX() > mDragedViewCoord[0]
                            && event.getX() < mDragedViewCoord[2]) {
                        l = i;
                        break;
                    }
                }
            } else {
                if (event.getX() > mDragedViewCoord[0]) {
                    if (event.getX() > lView.getX()
                            && event.getX() < lView.getX()
                                    + lView.getWidth()) {
                        l = i;
                        break;
                    }
                } else {
                    if (event.getX() > lView.getX()
                            && event.getX() < lView.getX()
                                    + lView.getWidth()) {
                        l = i;
                        break;
                    }
                }
            }
        }
        // Finds the row by testing the finger's y against the first item of each row.
        for (int i = 0; i < row; i++) {
            View lView = this.getChildAt(newPositions.get(i * itemSize));
            if (i * itemSize == mDragedPosition) {
                if (event.getY() > mDragedViewCoord[1]
                        && event.getY() < mDragedViewCoord[3]) {
                    h = i;
                    break;
                }
            } else {
                if (event.getY() > lView.getY()
                        && event.getY() < lView.getY()
                                + lView.getHeight()) {
                    h = i;
                    break;
                }
            }
        }
        int position = -1;
        // Column 2 and row 1 with 4 columns give slot 6; if either was not found the result stays
        // -1.
        if (l > -1 && h > -1) {
            position = l + itemSize * h;
        }
        // Clamps past-the-end slots: with 10 items, slot 11 becomes 8.
        if (position >= this.getCount()) {
            position = this.getCount() - 2;
        }
        return position;
    }

    private synchronized void restorePosition(int position) {
        // Moves the dragged child back into the bounds of the slot it now occupies.
        View localView = getChildAt(newPositions.get(position));
        if (null != localView && mDragedViewCoord != null) {
            localView.layout(mDragedViewCoord[0], mDragedViewCoord[1],
                    mDragedViewCoord[2], mDragedViewCoord[3]);
        }
    }

    @SuppressLint("NewApi")
    private synchronized void animItems(int dragedPosition, int scrollPosition) {
        // Nothing happens when no slot was found or the finger is still over the dragged item's
        // slot.
        if (scrollPosition != -1 && dragedPosition != scrollPosition) {
            int start = 0;
            int end = 0;
            // start and end are the lower and higher slot; dragging from 1 to 3 gives start 1 and
            // end 3, so two items move.
            if (scrollPosition > dragedPosition) {
                start = dragedPosition;
            } else {
                start = scrollPosition;
            }
            if (scrollPosition > dragedPosition) {
                end = scrollPosition;
            } else {
                end = dragedPosition;
            }
            int[] newDragedCoord = null;
            for (int i = start; i < end; i++) {
                View srcView = null;
                View destView = null;
                boolean drag = false;
                // Forward drag walks down from end: from 1 to 3, slot 3 moves into slot 2, then
                // slot 2 into slot 1, the dragged slot.
                if (dragedPosition < scrollPosition) {
                    srcView = getChildAt(newPositions.get(end - (i - start)));
                    destView = getChildAt(newPositions
                            .get(end - (i - start) - 1));
                    if (end - (i - start) - 1 == dragedPosition) {
                        drag = true;
                    } else {
                        drag = false;
                    }
                    // The target slot's bounds are taken before it moves and become the dragged
                    // item's new home.
                    if (end - (i - start) == scrollPosition) {
                        newDragedCoord = new int[] { srcView.getLeft(), srcView.getTop(),
                                srcView.getRight(), srcView.getBottom() };

                    }
                } else {
                    // Backward drag walks up from start: from 3 to 1, slot 1 moves into slot 2,
                    // then slot 2 into slot 3, the dragged slot.
                    srcView = getChildAt(newPositions.get(i));
                    destView = getChildAt(newPositions.get(i + 1));
                    if (i + 1 == dragedPosition) {
                        drag = true;
                    } else {
                        drag = false;
                    }
                    if (i == start) {
                        newDragedCoord = new int[] { srcView.getLeft(), srcView.getTop(),
                                srcView.getRight(), srcView.getBottom() };
                    }
                }

                // When the destination is the dragged slot, its recorded bounds are used because
                // the dragged view itself sits under the finger.
                if (drag) {
                    // The animation starts at the old offset and ends at 0, so the view appears to
                    // slide from its old place into the bounds set by layout.
                    TranslateAnimation animation = new TranslateAnimation(
                            -(mDragedViewCoord[0] - srcView.getX()), 0,
                            -(mDragedViewCoord[1] - srcView.getY()), 0);
                    animation.setDuration(ANIM_TIME);
                    animation.setFillEnabled(true);
                    animation.setFillAfter(true);
                    Log.info(DragedGridView.class, "drag="
                            + drag + ", i=" + i + ", x1="
                            + mDragedViewCoord[0] + ", x2=" + srcView.getX()
                            + ", y1=" + mDragedViewCoord[1] + ", y2="
                            + srcView.getY());
                    Log.info(DragedGridView.class, "drag="
                            + drag + ", i=" + i + ", x="
                            + (mDragedViewCoord[0] - srcView.getX()) + ", y="
                            + (mDragedViewCoord[1] - srcView.getY()));
                    srcView.layout(mDragedViewCoord[0], mDragedViewCoord[1],
                            mDragedViewCoord[2], mDragedViewCoord[3]);
                    srcView.startAnimation(animation);
                } else {
                    TranslateAnimation animation = new TranslateAnimation(
                            -(destView.getX() - srcView.getX()), 0,
                            -(destView.getY() - srcView.getY()), 0);
                    animation.setDuration(ANIM_TIME);
                    animation.setFillEnabled(true);
                    animation.setFillAfter(true);
                    Log.info(DragedGridView.class, "drag="
                            + drag + ", i=" + i + ", x="
                            + (destView.getX() - srcView.getX()) + ", y="
                            + (destView.getY() - srcView.getY()));
                    srcView.layout(destView.getLeft(), destView.getTop(), destView.getRight(),
                            destView.getBottom());
                    srcView.startAnimation(animation);
                }
            }
            // Moves the map entry with the item: [0,1,2,3] dragged from 1 to 3 becomes [0,2,3,1].
            int movedPosition = newPositions.remove(dragedPosition);
            newPositions.add(scrollPosition, movedPosition);

            // Only the first shift records the origin, so the callback gets where the drag
            // started, not the last step.
            if (mAscPosition == -1) {
                mAscPosition = dragedPosition;
            }
            mDragedPosition = scrollPosition;
            // The target slot's bounds become the dragged item's home for later moves and for
            // restorePosition.
            mDragedViewCoord = newDragedCoord;
        }

    }

    /**
     * Receives the start and end slots of a finished drag.
     */
    public static abstract interface DragedCallBack {
        public abstract void onDragedCallBack(int fromPosition, int toPosition);
    }
}
