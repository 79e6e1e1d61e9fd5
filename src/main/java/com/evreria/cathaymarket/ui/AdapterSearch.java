/*
 * Searchable APK list that keeps the full set in mApks and the rows on screen in mFilteredApks.
 * Construction loads APKs from the local reader and copies them all into the filtered list. When
 * the reader returns null, it runs an SMB command through MktApp instead. filter adds exact name
 * matches, and setLineApkListData replaces the shown rows with a caller's list without touching
 * mApks.
 */
package com.evreria.cathaymarket.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evreria.cathaymarket.MktApp;
import com.evreria.cathaymarket.R;
import com.evreria.cathaymarket.pcserver.ReadNativeFile;
import com.evreria.cathaymarket.service.cmd.CmdServiceSmbTask;
import com.evreria.cathaymarket.service.cmd.CmdSmbGetApks;
import com.evreria.cathaymarket.service.smb.Apk;
import com.evreria.cathaymarket.ui.component.MyProgressBar;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class AdapterSearch extends BaseAdapter {
	private List<Apk> mApks;
	private final List<Apk> mFilteredApks;

	public AdapterSearch() {
		mApks = new ArrayList<Apk>();
		mFilteredApks = new ArrayList<Apk>();
		fetchData();
	}

	private void fetchData() {
		// Both lists start empty in the constructor, so this block always runs there; a null or
		// empty result leaves both lists empty.
		if (mApks.size() <= 0) {
			List<Apk> apks = ReadNativeFile.getInstace().getApks();
			if (apks == null) {
				CmdServiceSmbTask cmd = new CmdServiceSmbTask();
				CmdSmbGetApks cmd2 = new CmdSmbGetApks();
				cmd.setCmd(cmd2);
				MktApp.instance().execute(cmd);

				// The list is read from the command as soon as execute returns.
				apks = cmd2.getList();
			}
			if (apks != null && apks.size() > 0) {
				mApks = apks;
				for (int i = 0; i < mApks.size(); i++) {
					mFilteredApks.add(mApks.get(i));
				}

			}
		}
	}

	/**
	 * The shown rows are cleared only when length is 0; otherwise matches are appended to the rows
	 * already shown. Matching uses equals, so key must equal the whole name, case included. A null
	 * key skips matching but still notifies.
	 */
	public void filter(String key, int length) {
		if (key != null) {
			if (length == 0) {
				mFilteredApks.clear();
			}
			for (Apk apk : mApks) {
				if (apk.getName().equals(key)) {
					mFilteredApks.add(apk);
				}
			}
		}
		this.notifyDataSetChanged();
	}
	
	/**
	 * Counts the full list, whatever filter or setLineApkListData has done to the shown rows.
	 */
	public int getAllApkSize() {
		return mApks.size();
	}

	@Override
	public int getCount() {
		return mFilteredApks.size();
	}

	@Override
	public Object getItem(int position) {
		return mFilteredApks.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private static class HoldView {
		ImageView appImage;
		TextView appName;
		TextView appSize;
		MyProgressBar progressBt;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		HoldView holdView = null;
		if (convertView == null) {
			holdView = new HoldView();
			convertView = LayoutInflater.from(MktApp.instance()).inflate(
					R.layout.view_apk_item_cate, null);
			holdView.appImage = (ImageView) convertView
					.findViewById(R.id.imageview_cate_icon);
			holdView.appName = (TextView) convertView
					.findViewById(R.id.textView_cate_apkname);
			holdView.appSize = (TextView) convertView
					.findViewById(R.id.textView_cate_description);
			holdView.progressBt = (MyProgressBar) convertView
					.findViewById(R.id.progressbar_cate_state);
			convertView.setTag(holdView);
		} else {
			holdView = (HoldView) convertView.getTag();
		}

		Apk apk = mFilteredApks.get(position);
		holdView.progressBt.setTag(apk.getAppId());
		holdView.appName.setText(apk.getName());
		// For example, 2,500,000 bytes shows as "2 MB", because byteCountToDisplaySize rounds down
		// to whole units.
		holdView.appSize.setText(apk.getDownloadCnt() + "人使用 | "
				+ FileUtils.byteCountToDisplaySize(apk.getApkSize()));
		apk.inflate4Cate(holdView.appImage, holdView.progressBt);
		return convertView;
	}

	public void setLineApkListData(List<Apk> apks) {
		if (!mFilteredApks.isEmpty()) {
			mFilteredApks.clear();
		}

		// apks must be non-null, since isEmpty is called on it; an empty list leaves no rows
		// shown.
		if (!apks.isEmpty()) {
			mFilteredApks.addAll(apks);
		}
		notifyDataSetChanged();
	}

}
