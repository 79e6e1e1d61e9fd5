/*
 * Shows every APK category as a titled grid, sorted by Category's natural order. Categories come
 * from the local reader, or from an SMB command run through MktApp when the reader returns null; a
 * null result shows no sections. After the sections are built an app update check starts, and
 * leaving the screen records and commits a user action.
 */
package com.evreria.cathaymarket.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evreria.cathaymarket.MktApp;
import com.evreria.cathaymarket.R;
import com.evreria.cathaymarket.actionrecord.UserActionRecord;
import com.evreria.cathaymarket.pcserver.ReadNativeFile;
import com.evreria.cathaymarket.service.cmd.CmdServiceSmbTask;
import com.evreria.cathaymarket.service.cmd.CmdSmbGetApks;
import com.evreria.cathaymarket.service.smb.Category;
import com.evreria.cathaymarket.ui.component.MyGridView;
import com.evreria.cathaymarket.util.AppUpdateVersion;

import java.util.Collections;
import java.util.List;

public class FragmentShowAll extends AbsHeaderFragment {
	private LinearLayout mContentView;
	private List<Category> mCates = null;

	private List<Category> fetchData() {
		List<Category> cates = ReadNativeFile.getInstace().getCategorys();
		if (cates == null) {
			CmdServiceSmbTask cmd = new CmdServiceSmbTask();
			CmdSmbGetApks cmd2 = new CmdSmbGetApks();
			cmd.setCmd(cmd2);
			MktApp.instance().execute(cmd);

			cates = cmd2.getCategorys();
		}
		if (cates != null) {
			// Collections.sort requires Category to be Comparable and sorts the returned list in
			// place.
			Collections.sort(cates);
		}
		return cates;
	}

	@Override
	protected void initChildComponent() {
		setHeaderTitle(R.string.showall);
		mContentView = (LinearLayout)mChildView.findViewById(R.id.linear_content);
		
		// initChildComponent runs only while mChildView is null, so loading, any SMB command and
		// the update check happen once per fragment instance.
		mCates = fetchData();

		if (mCates != null) {
			for (Category cate : mCates) {
				View inflate = getActivity().getLayoutInflater().inflate(
						R.layout.view_all_show_item, null);
				TextView cateName = (TextView) inflate
						.findViewById(R.id.cat_name);
				MyGridView cateApk = (MyGridView) inflate
						.findViewById(R.id.cate_grid_view);
				cateName.setText(cate.getName());
				// Each Category serves directly as its grid's adapter.
				cateApk.setAdapter(cate);
				mContentView.addView(inflate);
			}
		}
		
		//升级更新
		new AppUpdateVersion(getActivity()).updateApk();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		if (mChildView == null) {
			mChildView = inflateCustomView(R.layout.activity_show_all);
			initChildComponent();
		}
		removeRootView(rootView);
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// The action is added first, then committed with codes 1 and 0, the same order
		// FragmentManage uses.
		UserActionRecord.instance().addUserAction(0, "create", "全部");
		UserActionRecord.instance().commitToCloudApache(1);
		UserActionRecord.instance().commitToCloudApache(0);
	}

}
