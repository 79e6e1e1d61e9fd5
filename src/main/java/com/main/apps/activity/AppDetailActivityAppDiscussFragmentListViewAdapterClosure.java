package com.main.apps.activity;

import android.view.View;

class AppDetailActivityAppDiscussFragmentListViewAdapterClosure implements android.view.View.OnClickListener {

	final AppDetailActivity.AppDiscussFragment.ListViewAdapter adapter;

	AppDetailActivityAppDiscussFragmentListViewAdapterClosure(AppDetailActivity.AppDiscussFragment.ListViewAdapter listviewadapter) {
		super();
		adapter = listviewadapter;
	}

	@Override
	public void onClick(View v) {
		CommentActivity.actionCommentForResult(adapter.fragment.getActivity(), 0,
                adapter.fragment.mAppInfo);
	}

}
