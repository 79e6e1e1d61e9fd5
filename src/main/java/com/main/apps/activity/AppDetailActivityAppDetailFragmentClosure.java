package com.main.apps.activity;

import android.view.View;

class AppDetailActivityAppDetailFragmentClosure implements android.view.View.OnClickListener {

    final AppDetailActivity.AppDetailFragment fragment;

    AppDetailActivityAppDetailFragmentClosure(AppDetailActivity.AppDetailFragment appdetailfragment) {
        super();
        fragment = appdetailfragment;
    }

    @Override
    public void onClick(View v) {
        int position = ((Integer) v.getTag()).intValue();
        ImagePreview.actionImagePreview(fragment.mActivity, fragment.mAppInfo.sId, fragment.mAppInfo.screenShots, position);
    }
}
