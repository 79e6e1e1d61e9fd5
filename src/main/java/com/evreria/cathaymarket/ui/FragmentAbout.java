package com.evreria.cathaymarket.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evreria.cathaymarket.MktApp;
import com.evreria.cathaymarket.R;
import com.evreria.cathaymarket.util.MktConst;
import com.evreria.cathaymarket.util.MktUtil;

import java.io.File;

/**
 * 关于我们：网页(由当前模式给出地址)与截屏分享
 */
public class FragmentAbout extends AbsHeaderFragment {

	@Override
	protected void initChildComponent() {
		setHeaderTitle(R.string.aboutus);
		WebView webView = (WebView) mChildView.findViewById(R.id.webView1);
		webView.loadUrl(MktApp.instance().getOnlineMode().getAboutusUrl());
		mChildView.findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MktUtil.printScreen(v);
				File image = new File(MktConst.instance().CACHE_IMG_DIR, MktConst.instance().SHARE_ABOUT_US_IMAGE);
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("image/png");
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
				startActivity(Intent.createChooser(intent, getString(R.string.share_title)));
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		if (mChildView == null) {
			mChildView = inflateCustomView(R.layout.activity_about_us);
			initChildComponent();
		}
		removeRootView(rootView);
		return rootView;
	}
}
