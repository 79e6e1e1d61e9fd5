/*
 * Splash screen that waits for local broadcasts and then picks the next screen. onCreate registers
 * the receiver for three actions before it calls initMktServer, so no broadcast sent once that
 * call starts is missed; onDestroy unregisters it. When online mode is detected, the receiver
 * checks the Wi-Fi scan against the connected access point. It then either opens ActivitySelectAp
 * at once or queues an index read, and the later ready broadcast opens ActivityWritePhone. Every
 * exit from this screen goes through startMainActivtiy, which drops this activity from the app's
 * list, or exits the app if the target cannot be started.
 */
package com.evreria.cathaymarket;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

import com.evreria.cathaymarket.pcserver.MktServer;
import com.evreria.cathaymarket.service.cmd.CmdServiceSmbTask;
import com.evreria.cathaymarket.service.cmd.CmdSmbReadIndexContent;
import com.evreria.cathaymarket.ui.ActivitySelectAp;
import com.evreria.cathaymarket.ui.ActivityWritePhone;
import com.evreria.cathaymarket.util.MktUtil;
import com.evreria.cathaymarket.util.NetworkStatus;
import com.evreria.cathaymarket.util.PreferenceSetting;

import java.util.Date;
import java.util.List;

public class SplashActivity extends FragmentActivity
{
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if ("market.action.onlinemode.detected".equals(intent.getAction())) {
                Intent intentc = null;
                // If either the scan list or the Wi-Fi info is null, intentc stays null and
                // control falls through to the index-read path below.
                List<ScanResult> scans = MktUtil.getScanResults(getApplicationContext());
                WifiInfo wifiinfo = MktUtil.getCurrentWifiInfo((getApplicationContext()));
                if (scans != null && wifiinfo != null) {
                    // The returned string is used as a regular expression in the matches call
                    // inside the loop, not compared literally.
                    String targetMacAddr = MktUtil.genBalanceIndicatorBSSID(wifiinfo.getBSSID());
                    // WifiInfo reports the SSID wrapped in double quotes, while ScanResult.SSID
                    // has none, so the quotes are stripped before comparing.
                    String crntSSid = wifiinfo.getSSID().replaceAll("\"", "");
                    PreferenceSetting.instance().setCurrentWifiSSID(MktApp.instance(), crntSSid);
                    // Count the matching balance indicator AP and all other APs in the scan
                    int signIdle = 0;
                    // signBusy becomes true if any scan entry has the current SSID and a BSSID
                    // matching the pattern; every other entry adds one to signIdle.
                    boolean signBusy = false;
                    for (ScanResult sr : scans) {
                        if (crntSSid.equals(sr.SSID) && sr.BSSID.matches(targetMacAddr)) {
                            signBusy = true;
                        } else {
                            signIdle++;
                        }
                    }

                    // Example: a scan of three APs with one match gives signBusy true and signIdle
                    // 2, so the AP selection screen opens; if only the matching AP is visible,
                    // signIdle is 0 and the index-read path runs instead.
                    if (signBusy && signIdle > 0) {
                        intentc = new Intent(SplashActivity.this, ActivitySelectAp.class);
                    }
                }
                if (intentc == null) {
                    // This intent is built but not started here; ActivityWritePhone opens only
                    // when the index-ready broadcast arrives.
                    intentc = new Intent(SplashActivity.this, ActivityWritePhone.class);

                    /* Read Index Content */
                    CmdServiceSmbTask cmd = new CmdServiceSmbTask();
                    cmd.setCmd(new CmdSmbReadIndexContent());
                    MktApp.instance().execute(cmd);
                } else {
                    startMainActivtiy(intentc);
                }
            } else if ("market.action.smb.index.ready".equals(intent.getAction())) {
                startMainActivtiy(new Intent(SplashActivity.this, ActivityWritePhone.class));
            } else if ("com.evreria.cathay.market.action.ONLINE_ENTER".equals(intent.getAction())) {
                // Implicit intent resolved by action; if nothing handles it, startMainActivtiy
                // exits the app.
                startMainActivtiy(new Intent("com.evreria.cathay.market.action.ONLINE_ENTER"));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registering with the app lets startMainActivtiy later remove this screen by its class.
        MktApp.instance().addActivity(this);
        MktServer.getInstance();
        NetworkStatus.getInstance().isWifiConnectedNotwork();

        // The flag is cleared at once, so the launch time is stored only on the very first launch.
        if (PreferenceSetting.instance().isFirstLaunch(this)) {
            PreferenceSetting.instance().isFirstLaunch(this, false);
            PreferenceSetting.instance().setFirstLaunchTime(this, new Date());
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("market.action.onlinemode.detected");
        filter.addAction("market.action.smb.index.ready");
        filter.addAction("com.evreria.cathay.market.action.ONLINE_ENTER");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(broadcastReceiver, filter);

        MktServer.getInstance().initMktServer(SplashActivity.this);
    }

    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back exits the whole application rather than just closing this screen.
        if (KeyEvent.KEYCODE_BACK == keyCode) { /* Exit application */
            MktApp.instance().exitAppException();
        }
        // Returning true for back consumes the key, so the default handling that would finish the
        // activity never runs.
        return (KeyEvent.KEYCODE_BACK == keyCode) ? true : super.onKeyDown(keyCode, event);
    }

    /**
     * Because super is not called, nothing is written into outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        /* do nothing */
    }

    private void startMainActivtiy(Intent intent)
    {
        try {
            startActivity(intent);
            // The activity is removed only after startActivity returns without throwing.
            MktApp.instance().removeActivity(SplashActivity.class);
        } catch (ActivityNotFoundException e) { /* Exit application */
            MktApp.instance().exitAppException();
        }
    }
}
