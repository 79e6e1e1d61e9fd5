/*
 * Builds the access point list once, at construction, from the current scan results and connection
 * info, and sorts it by AccessPoint's natural order; each row's view is produced by its
 * AccessPoint.
 */
package com.evreria.cathaymarket.ui;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.evreria.cathaymarket.MktApp;
import com.evreria.cathaymarket.util.MktUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdapterAp extends BaseAdapter
{

	List<AccessPoint> mAp = new ArrayList<AccessPoint>();

	public AdapterAp()
	{
		List<ScanResult> scans = MktUtil.getScanResults(MktApp.instance());
		WifiInfo wifiinfo = MktUtil.getCurrentWifiInfo(MktApp.instance());
		// AccessPoint.create can return null for a scan result; those results are left out of the
		// list.
		for (ScanResult sr : scans)
		{
			AccessPoint ap = AccessPoint.create(sr, scans, wifiinfo);
			if (ap != null)
			{
				mAp.add(ap);
			}
		}
		Collections.sort(mAp);
	}

	@Override
	public int getCount()
	{
		return mAp.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mAp.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// convertView is not reused; every call inflates a new row.
		return mAp.get(position).inflate(parent);
	}

}
