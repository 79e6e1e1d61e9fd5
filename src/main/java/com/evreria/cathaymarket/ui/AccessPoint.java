/*
 * Wraps one Wi-Fi scan result for the access point list. The create method returns null for
 * networks that fail the SSID and BSSID filter, and marks whether an entry is the current network
 * or busy. Entries sort idle before busy and then by stronger signal, and each one inflates its
 * own row, tagged with itself.
 */
package com.evreria.cathaymarket.ui;

import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evreria.cathaymarket.MktApp;
import com.evreria.cathaymarket.R;
import com.evreria.cathaymarket.util.MktUtil;

import java.util.List;

public final class AccessPoint implements Comparable<AccessPoint> {

    public static AccessPoint create(ScanResult sr, List<ScanResult> scans, WifiInfo crntWifi) {
        AccessPoint ap = new AccessPoint();
        ap.mSsid = sr.SSID;

        // Takes the first BSSID octet as hex and drops its low bit, so the even test below checks
        // bit 1: "00" and "04" pass, while "02" gives 1 and fails.
        int mac0 = Integer.parseInt(sr.BSSID.split(":")[0], 16) >> 1;
        // SSIDs containing "MyWi-Fi" are always kept, SSIDs containing "华夏" only when that bit is
        // clear, and all others give null.
        if (ap.mSsid.contains("MyWi-Fi") || (ap.mSsid.contains("华夏") && mac0 % 2 == 0)) {
            ap.level = sr.level;

            // getSSID can return the name in double quotes, so they are stripped before comparing.
            String crntSSid = crntWifi.getSSID().replaceAll("\"", "");
            ap.bCrntWifi = crntSSid.equals(ap.mSsid) && crntWifi.getBSSID().equals(sr.BSSID);

            // 存在同名且BSSID匹配均衡指示地址的热点时视为忙碌
            String targetMacAddr = MktUtil.genBalanceIndicatorBSSID(sr.BSSID);
            for (ScanResult scanResult : scans) {
                // matches treats the generated address as a regular expression, not a literal
                // string.
                if (ap.mSsid.equals(scanResult.SSID) && scanResult.BSSID.matches(targetMacAddr)) {
                    ap.bBusy = true;
                    break;
                }
            }
        } else {
            ap = null;
        }
        return ap;
    }

    private int level = 0;

    private boolean bBusy = false;

    private String mSsid = null;

    private boolean bCrntWifi = false;

    public boolean bBusy() {
        return bBusy;
    }

    public boolean bCrntWifi() {
        return bCrntWifi;
    }

    @Override
    public int compareTo(AccessPoint another) {
        // Comparing with null returns -1, which places this entry first.
        int ret = -1;
        if (another != null) {
            if (bBusy && !another.bBusy) {
                ret = 1;
            } else if (!bBusy && another.bBusy) {
                ret = -1;
            } else {
                // Stronger signal comes first: with this level at -70 and the other at -50, the
                // result is 20, so this entry sorts after.
                ret = another.level - level;
            }
        }
        return ret;
    }

    public String getSsid() {
        return mSsid;
    }

    public View inflate(final ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(MktApp.instance());
        final View v = inflater.inflate(R.layout.view_ap, parent, false);

        final TextView tvname = (TextView) v.findViewById(R.id.textview_apname);
        tvname.setText(mSsid + (bCrntWifi ? " (" + MktApp.instance().getString(R.string.current_ap) + ")" : ""));

        final TextView tvbusy = (TextView) v.findViewById(R.id.textview_apname_busy);
        tvbusy.setText(bBusy ? MktApp.instance().getString(R.string.busy) : MktApp.instance().getString(R.string.idle));
        tvbusy.setBackgroundColor(bBusy ? Color.RED : Color.GREEN);

        // The tag lets a click handler get back the AccessPoint from its row.
        v.setTag(this);

        return v;
    }

    public void setSsid(String ssid) {
        mSsid = ssid;
    }

    private AccessPoint() {
    }
}
