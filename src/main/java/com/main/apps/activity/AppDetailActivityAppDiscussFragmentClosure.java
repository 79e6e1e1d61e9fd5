package com.main.apps.activity;

import android.view.View;
import android.widget.AbsListView;

import com.main.apps.net.HttpController;

class AppDetailActivityAppDiscussFragmentClosure implements android.widget.AbsListView.OnScrollListener {

    final AppDetailActivity.AppDiscussFragment fragment;

    AppDetailActivityAppDiscussFragmentClosure(AppDetailActivity.AppDiscussFragment appdiscussfragment) {
        super();
        fragment = appdiscussfragment;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
        case SCROLL_STATE_IDLE:
            int scrolled = view.getLastVisiblePosition();
            if (scrolled >= fragment.lvIndext) {
                if (fragment.haveMore && fragment.load) {
                    fragment.load = false;
                    fragment.mEndLoadProgressBar.setVisibility(View.VISIBLE);
                    fragment.mEndLoadTipsTextView.setText("加载中");
                    fragment.mEndLoadTipsTextView.setVisibility(View.VISIBLE);
                    fragment.page = fragment.page + 1;
                    HttpController.getInstance().getAppCommentInfo(
                            fragment.mAppInfo.sId, fragment.mHttpListener, fragment.page, fragment.pagesize);
                } else {
                    fragment.mEndLoadTipsTextView.setVisibility(View.GONE);
                    fragment.mEndLoadProgressBar.setVisibility(View.GONE);
                }
            }
            break;

        case SCROLL_STATE_TOUCH_SCROLL:
            fragment.lvIndext = view.getLastVisiblePosition();
            break;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        if (fragment.load && fragment.mListViewAdapter != null) {

            if (firstVisibleItem + visibleItemCount >= fragment.mListViewAdapter
                    .getCount() + 1) {
            }
        }
    }
}
