/*
 * Lists APKs in download-related states for the management screen and passes bulk actions on to
 * them. fetchData takes APKs from ReadNativeFile or, when that is null, runs CmdSmbGetApks and
 * reads its list. It filters them by whether the USB link is alive. The adapter listens to every
 * fetched APK, and any state change rebuilds the list through fetchData. The bulk actions apply to
 * the APKs whose manage-selection flag is set.
 */
package com.evreria.cathaymarket.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evreria.cathaymarket.MktApp;
import com.evreria.cathaymarket.R;
import com.evreria.cathaymarket.pcserver.MktServer;
import com.evreria.cathaymarket.pcserver.ReadNativeFile;
import com.evreria.cathaymarket.service.cmd.CmdServiceSmbTask;
import com.evreria.cathaymarket.service.cmd.CmdSmbGetApks;
import com.evreria.cathaymarket.service.smb.Apk;
import com.evreria.cathaymarket.util.EnumApkStatus;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class AdapterManage extends BaseAdapter implements Apk.ApkStateListener
{
	
	private final List<Apk> mDownloadRelatedApks = new ArrayList<Apk>();

	//	For Manage View
	public AdapterManage()
	{
		super();
		fetchData();
		
	}
	
	public void fetchData()
	{
		mDownloadRelatedApks.clear();
		List<Apk> all = ReadNativeFile.getInstace().getApks();
		if (all == null)
		{
			CmdServiceSmbTask serviceTask = new CmdServiceSmbTask();
			CmdSmbGetApks getAllApks = new CmdSmbGetApks();
			serviceTask.setCmd(getAllApks);
			MktApp.instance().execute(serviceTask);
			all = getAllApks.getList();
		}
		if (all != null && all.size() > 0)
		{
			for (Apk apk : all)
			{
				// With USB alive, an APK is shown if it is INSTALLING, or download-related and not
				// from the SMB source. Otherwise every download-related APK is shown.
				if (MktServer.getInstance().isUSBAlive)
				{
					if (apk.getStatus() == EnumApkStatus.INSTALLING || (!apk.mIsSmbSrc && apk.getStatus().isDownloadRelated()))
					{
						mDownloadRelatedApks.add(apk);
					}
				} 
				else if (apk.getStatus().isDownloadRelated())
				{
					mDownloadRelatedApks.add(apk);
				}
				// The listener is attached to every fetched APK, including those filtered out, so
				// a change to any of them refreshes the list.
				apk.addListener(this);
			}
		}
		
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount()
	{
		return mDownloadRelatedApks.size();	
	}

	@Override
	public Object getItem(int position)
	{
		return mDownloadRelatedApks.get(position);	
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	public static class HoldView
	{
		ImageView		mImageView4Manage;
		TextView		tvName;
		TextView		tvDescription;
		ProgressBar		mProgressBar4Manage;
		CheckBox		mCheckBox4Manage;
		Button			mBtnControl4Manage;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		HoldView holdVide;
		if (convertView == null)
		{
			holdVide = new HoldView();
			convertView = LayoutInflater.from(MktApp.instance()).inflate(R.layout.view_apk_item_manage, null);
			holdVide.mImageView4Manage = (ImageView) convertView.findViewById(R.id.imageview_manage_icon);
			holdVide.tvName = (TextView) convertView.findViewById(R.id.textView_manage_apkname);
			holdVide.tvDescription = (TextView) convertView.findViewById(R.id.textView_manage_description);
			holdVide.mProgressBar4Manage = (ProgressBar) convertView.findViewById(R.id.progressbar_manage_progress);
			holdVide.mBtnControl4Manage = (Button) convertView.findViewById(R.id.btn_manage_control);
			holdVide.mCheckBox4Manage = (CheckBox) convertView.findViewById(R.id.checkbox_manage_select);

			convertView.setTag(holdVide);
		}else{
			holdVide = (HoldView) convertView.getTag();
		}
		
		if(MktServer.getInstance().isUSBAlive)
		{
			// The select checkbox is hidden while the USB link is alive.
			holdVide.mCheckBox4Manage.setVisibility(View.GONE);
		}
		
		Apk apk = mDownloadRelatedApks.get(position);
		
		// Tags the progress bar with the app id so the bar can be matched to its APK.
		holdVide.mProgressBar4Manage.setTag(Integer.valueOf(apk.getAppId()));
		holdVide.tvName.setText(apk.getName());
		// Combines the download count with a size from FileUtils; for example, 1048576 bytes is
		// shown as 1 MB.
		holdVide.tvDescription.setText(new StringBuilder(String.valueOf(apk.getDownloadCnt())).append("人使用 | ").append(FileUtils.byteCountToDisplaySize(apk.getApkSize())).toString());
		apk.inflate4Manage(holdVide.mImageView4Manage, holdVide.mProgressBar4Manage, holdVide.mBtnControl4Manage, holdVide.mCheckBox4Manage);
		
		return convertView;
	}	
	
	public void onSelectAll(boolean isChecked)
	{
		for(Apk apk : mDownloadRelatedApks)
		{
			apk.onChecked4Manage(isChecked);
		}
	}
	
	public void onSelectedContinueDownload()
	{
		// Loops over a copy because an APK's action can trigger onStateChanged, and fetchData then
		// clears the live list during the loop.
		List<Apk> tmpList = new ArrayList<Apk>();
		tmpList.addAll(mDownloadRelatedApks);
		for(Apk apk : tmpList)
		{
			if(apk.ismSelected4Manage())
			{
				apk.selectedDownload4Manage();
			}
		}
	}
	
	public void onSelectedDelete()
	{
		List<Apk> tmpList = new ArrayList<Apk>();
		tmpList.addAll(mDownloadRelatedApks);
		for(Apk apk : tmpList)
		{
			if(apk.ismSelected4Manage())
			{
				apk.selectedDelete();
				// Removing from the live list is safe here only because the loop runs over
				// tmpList.
				mDownloadRelatedApks.remove(apk);
			}
		}
		notifyDataSetChanged();
	}
	
	public void onSelectedPause()
	{
		List<Apk> tmpList = new ArrayList<Apk>();
		tmpList.addAll(mDownloadRelatedApks);
		for(Apk apk : tmpList)
		{
			if(apk.ismSelected4Manage())
			{
				apk.selectedPause();
				
			}
		}
	}

	@Override
	public void onStateChanged()
	{
		// Rebuilds the whole list and redraws it on any APK state change.
		fetchData();
	}
}
