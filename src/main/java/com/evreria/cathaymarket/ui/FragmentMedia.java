/*
 * Media screen fragment: on its first view creation it inflates the media layout and attaches an
 * AdapterMedia, whose constructor loads the video and music lists and registers itself with
 * MktServer.
 */
package com.evreria.cathaymarket.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evreria.cathaymarket.R;

public class FragmentMedia extends AbsHeaderFragment {
	private ListView mListView = null;
	private AdapterMedia mAdapterMedia = null;

	@Override
	protected void initChildComponent() {
		setHeaderTitle(R.string.media);
		mListView = (ListView) mChildView.findViewById(R.id.listview_media);
		mAdapterMedia = new AdapterMedia(getActivity());
		mListView.setAdapter(mAdapterMedia);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		// Later onCreateView calls reuse mChildView, so no second AdapterMedia is created.
		if (mChildView == null) {
			mChildView = inflateCustomView(R.layout.activity_media);
			initChildComponent();
		}
		removeRootView(rootView);
		return rootView;
	}

}
