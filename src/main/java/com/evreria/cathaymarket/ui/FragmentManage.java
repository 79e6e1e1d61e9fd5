/*
 * Download management screen: a list backed by AdapterManage plus a select-all checkbox and pause,
 * continue and delete buttons. In USB mode the button bar is hidden and neither the controls nor
 * the local broadcast receiver are set up, so those fields stay null and their listeners never
 * run. Each button acts on the adapter's selection and may then clear select-all. Every action,
 * and the pausing of the screen, is recorded through UserActionRecord.
 */
package com.evreria.cathaymarket.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.evreria.cathaymarket.R;
import com.evreria.cathaymarket.actionrecord.UserActionRecord;
import com.evreria.cathaymarket.pcserver.MktServer;

public class FragmentManage extends AbsHeaderFragment {
	private static final String TAG = "管理界面——";
	private static final String CLICK = "click";
	private final AdapterManage mAdapter = new AdapterManage();
	private Button mPauseBt;
	private Button mDownloadBt;
	private Button mDeleteBt;
	private CheckBox mSelectAll;
	private LinearLayout mLinearLayout = null;

	/**
	 * Clears select-all when a checkbox broadcast arrives while the adapter is empty; while items
	 * remain, the checkbox is left as it is.
	 */
	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.evreria.cathaymarket.ui.checkbox"
					.equals(action) && mAdapter.getCount() == 0) {
				mSelectAll.setChecked(false);
			}
		}
	};

	@Override
	protected void initChildComponent() {
		setHeaderTitle(R.string.manage);
		mLinearLayout = (LinearLayout) mChildView
				.findViewById(R.id.mLinearLayout);
		ListView manageListView = (ListView) mChildView
				.findViewById(R.id.listview_manage);
		manageListView.setAdapter(mAdapter);
		if (MktServer.getInstance().isUSBAlive) {
			mLinearLayout.setVisibility(View.GONE);
		} else {
			mSelectAll = (CheckBox) mChildView
					.findViewById(R.id.checkbox_manage_select_all);
			mPauseBt = (Button) mChildView.findViewById(R.id.btn_manage_pause);
			mDownloadBt = (Button) mChildView
					.findViewById(R.id.btn_manage_download);
			mDeleteBt = (Button) mChildView.findViewById(R.id.btn_manage_delete);
			
			mSelectAll.setOnCheckedChangeListener(mSelectAllListener);
			mPauseBt.setOnClickListener(mPauseBtListener);
			mDownloadBt.setOnClickListener(mDownloadBtListener);
			mDeleteBt.setOnClickListener(mDeleteBtListener);

			registerBroadcastChangedCheckBox();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container,
				savedInstanceState);
		// mChildView survives view recreation, so the layout is inflated and wired only on the
		// first onCreateView of this fragment instance.
		if (mChildView == null) {
			mChildView = inflateCustomView(R.layout.activity_manage);
			initChildComponent();
		}

		removeRootView(rootView);
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();

		UserActionRecord.instance().addUserAction(0, "create", "管理");
		// The action is added before the two commits, which run with codes 1 and then 0.
		UserActionRecord.instance().commitToCloudApache(1);
		UserActionRecord.instance().commitToCloudApache(0);

	}

	/**
	 * This is only reached in non-USB mode after mSelectAll is set, so the receiver never touches
	 * a null checkbox.
	 */
	private void registerBroadcastChangedCheckBox() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.evreria.cathaymarket.ui.checkbox");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				broadcastReceiver, filter);
	}

	/**
	 * Unchecking select-all from code, as the buttons and the receiver do, also fires this
	 * listener when the state actually changes, so the adapter is told to deselect and a select
	 * action is logged.
	 */
	private final CompoundButton.OnCheckedChangeListener mSelectAllListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			mAdapter.onSelectAll(isChecked);
			UserActionRecord.instance().addUserAction(1, "select",
					TAG + "是否全选:" + isChecked);
		}
	};

	private final View.OnClickListener mPauseBtListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mAdapter.onSelectedPause();
			// Select-all is cleared only if pausing left the adapter empty.
			if (mAdapter.getCount() == 0) {
				mSelectAll.setChecked(false);
			}
			UserActionRecord.instance().addUserAction(1, CLICK, TAG
							+ mPauseBt.getText().toString());
		}
	};

	private final View.OnClickListener mDownloadBtListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mAdapter.onSelectedContinueDownload();
			if (mAdapter.getCount() == 0) {
				mSelectAll.setChecked(false);
			}
			UserActionRecord.instance().addUserAction(1, CLICK, TAG
							+ mDownloadBt.getText().toString());
		}
	};

	private final View.OnClickListener mDeleteBtListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mAdapter.onSelectedDelete();
			// Unlike pause and continue, delete always clears select-all, which through
			// mSelectAllListener also calls onSelectAll(false) if it was checked.
			mSelectAll.setChecked(false);
			UserActionRecord.instance().addUserAction(1, CLICK, TAG
							+ mDeleteBt.getText().toString());
		}
	};

}
