/*
 * Base fragment for lists that reruns a content hook when watched database URIs change and pauses
 * image loading during scrolling. registerDbObserver attaches one shared ContentObserver whose
 * onChange calls onContentChanged, which subclasses override, and unRegisterDbObserver detaches
 * it. As the list's scroll listener, the fragment switches ImageLoader between paused and resumed
 * with the scroll state.
 */
package com.main.apps.view;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.widget.AbsListView;

import com.main.apps.fragment.BaseFragment;
import com.main.apps.util.ImageLoader;

/**
 * Base list fragment: observes database changes and pauses image loading
 * while the list is scrolling.
 */
public class BaseListFragment extends BaseFragment implements
        AbsListView.OnScrollListener {
    /**
     * One observer instance serves every URI registered, so unregistering it stops all of them
     * together.
     */
    private MyDataSetObserver mDataSetObserver;

    /**
     * Empty hook; subclasses override it to reload when observed data changes.
     */
    protected void onContentChanged() {

    };

    public void refreshView() {

    }

    /**
     * The observer is built on the first call with that handler, and handlers passed on later
     * calls are ignored; true also reports changes to URIs below the given one.
     */
    protected void registerDbObserver(Uri uri, Handler sHandler) {
        if (mDataSetObserver == null) {
            mDataSetObserver = new MyDataSetObserver(sHandler);
        }
        mActivity.getContentResolver().registerContentObserver(uri, true,
                mDataSetObserver);
    }

    /**
     * The field is not cleared, so a later register call reuses the same observer.
     */
    protected void unRegisterDbObserver() {
        if (mDataSetObserver != null) {
            mActivity.getContentResolver().unregisterContentObserver(
                    mDataSetObserver);
        }
    }

    class MyDataSetObserver extends ContentObserver {
        public MyDataSetObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // With a handler given, this runs on the handler's thread.
            onContentChanged();
        }

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Any non-idle state, a touch scroll or a fling, pauses loading; only idle (0) resumes it.
        if (scrollState > 0) {
            ImageLoader.getInstance().pause();
        } else {
            ImageLoader.getInstance().resume();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {

    }

}
