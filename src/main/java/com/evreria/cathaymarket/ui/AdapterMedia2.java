/*
 * Lists media items of one AbsMedia subtype as rows of name text and a progress bar. The
 * constructor keeps the given list and replaces null with an empty list, so getCount and the push
 * loops never see null. Each getView call hands the row's progress bar to its media item. The push
 * methods scan the list for the first item that accepts a file name.
 */
package com.evreria.cathaymarket.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evreria.cathaymarket.R;
import com.evreria.cathaymarket.service.smb.AbsMedia;
import com.evreria.cathaymarket.service.smb.Video;
import com.evreria.cathaymarket.ui.component.MyProgressBar;

import java.util.ArrayList;
import java.util.List;

public class AdapterMedia2<T extends AbsMedia> extends BaseAdapter {
	private List<T> mList = null;
	private LayoutInflater mInflater = null;

	public AdapterMedia2(LayoutInflater inflater, List<T> list) {
		mList = list;
		if (mList == null) {
			mList = new ArrayList<T>();
		}
		mInflater = inflater;
	}

	@Override
	public int getCount() {
		return mList.size();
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
		MyProgressBar progressBar;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HoldView holdView = null;
		T media = mList.get(position);
		if (convertView == null) {
			holdView = new HoldView();
			convertView = mInflater.inflate(R.layout.view_media2, null);
			holdView.cateName = (TextView) convertView
					.findViewById(R.id.textview_name);
			holdView.progressBar = (MyProgressBar) convertView
					.findViewById(R.id.progressbar_media_state);
			convertView.setTag(holdView);
		} else {
			holdView = (HoldView) convertView.getTag();
		}
		if (media instanceof Video) {
			holdView.cateName.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.video, 0, 0, 0);
		}
		holdView.cateName.setCompoundDrawablePadding(25);
		// The bar is tagged with the media id and given to the item so the item can drive it
		// later; because rows are recycled, the item bound most recently receives the reused bar.
		holdView.progressBar.setTag(media.getId());
		holdView.cateName.setText(media.getName());
		media.setProgressBar(holdView.progressBar);
		return convertView;
	}

	// 标记正在推送的文件，找到对应的媒体则返回true
	public boolean pushing(String filename) {
		boolean ret = false;
		for (T t : mList) {
			if (t.pushing(filename)) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	/**
	 * This uses the same scan as pushing, but asks each item whether the file has finished, and it
	 * stops at the first item that returns true.
	 */
	public boolean pushSuscess(String filename) {
		boolean ret = false;
		for (T t : mList) {
			if (t.pushed(filename)) {
				ret = true;
				break;
			}
		}
		return ret;
	}

}
