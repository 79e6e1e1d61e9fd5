/*
 * Shows a two-row media list, videos first and music second, where each row holds a nested list
 * backed by an AdapterMedia2. The constructor registers this adapter with the MktServer singleton
 * and builds both nested adapters once. It takes media from the local reader when USB is alive and
 * from MktSmbMgr otherwise. Push updates by file name go to the video list first, and to the music
 * list only if no video accepted the name.
 */
package com.evreria.cathaymarket.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evreria.cathaymarket.MktApp;
import com.evreria.cathaymarket.R;
import com.evreria.cathaymarket.pcserver.MktServer;
import com.evreria.cathaymarket.pcserver.ReadNativeFile;
import com.evreria.cathaymarket.service.smb.MktSmbMgr;
import com.evreria.cathaymarket.service.smb.Music;
import com.evreria.cathaymarket.service.smb.Video;
import com.evreria.cathaymarket.ui.component.MyListView;

public class AdapterMedia extends BaseAdapter {
	private LayoutInflater mInflater = null;
	private AdapterMedia2<Video> mAdapterVideo = null;
	private AdapterMedia2<Music> mAdapterMusic = null;

	public AdapterMedia(Context context) {
		mInflater = LayoutInflater.from(context);
		MktServer.getInstance().setMediaAdapter(this);
		// The media source is chosen once here, so a later change of isUSBAlive does not rebuild
		// the nested adapters.
		fetchData();
	}

	private void fetchData() {
		mAdapterVideo = new AdapterMedia2<Video>(
				mInflater,
				MktServer.getInstance().isUSBAlive ? ReadNativeFile
						.getInstace().getVideos() : MktSmbMgr.instance()
						.getVideos());
		mAdapterMusic = new AdapterMedia2<Music>(
				mInflater,
				MktServer.getInstance().isUSBAlive ? ReadNativeFile
						.getInstace().getMusics() : MktSmbMgr.instance()
						.getMusics());
	}

	@Override
	public int getCount() {
		// Fixed at two: position 0 is the video section and position 1 the music section, as
		// getView decides.
		return 2;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	static class HoldView {
		TextView cateName;
		MyListView listView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HoldView holdview = null;

		if (convertView == null) {
			holdview = new HoldView();
			convertView = mInflater.inflate(R.layout.view_media, null);
			holdview.cateName = (TextView) convertView
					.findViewById(R.id.cate_name);
			holdview.listView = (MyListView) convertView
					.findViewById(R.id.mylistview_media);
			convertView.setTag(holdview);
		} else {
			holdview = (HoldView) convertView.getTag();
		}

		holdview.cateName
				.setText(position == 0 ? MktApp.instance().getString(
						R.string.video) : MktApp.instance().getString(
						R.string.music));
		// Each call rebinds the nested list, so a recycled row can switch between the video and
		// music adapters without keeping any state of its own.
		holdview.listView.setAdapter(position == 0 ? mAdapterVideo
				: mAdapterMusic);

		return convertView;
	}

	public void pushing(String filename) {
		// A name that matches a video is never offered to the music list.
		if (!mAdapterVideo.pushing(filename)) {
			mAdapterMusic.pushing(filename);
		}
	}

	public void pushSuccess(String filename) {
		if (!mAdapterVideo.pushSuscess(filename)) {
			mAdapterMusic.pushSuscess(filename);
		}
	}

}
