package com.evreria.cathaymarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;

import com.evreria.cathaymarket.ui.ActivitySelectAp;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

/** In a store whose current AP reports itself busy: the splash offers the other store APs. */
@RunWith(RobolectricTestRunner.class)
public class BusyApTest {

    @Test
    public void busyStoreApOpensApChoice() throws Exception {
        StorePhone.cloud();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("华夏A");
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf((WifiManager) StorePhone.app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        StorePhone.launch(Arrays.asList(ShadowScanResult.newInstance("华夏A", "00:11:22:33:44:55", "", -40, 2412),
                ShadowScanResult.newInstance("华夏A", "02:11:22:33:44:55", "", -40, 2412),
                ShadowScanResult.newInstance("华夏B", "00:11:22:33:44:66", "", -60, 2437)));
        // the store share was found (MktSmbMgr's finding)
        LocalBroadcastManager.getInstance(StorePhone.app()).sendBroadcast(new Intent("market.action.onlinemode.detected"));
        Activity screen = StorePhone.next(null);

        assertTrue(screen instanceof ActivitySelectAp);
        assertEquals("ActivitySelectAp | 当前热点繁忙，请选择一个热点接入 | 华夏B | 空闲 | 华夏A (当前) | 繁忙", StorePhone.screen(screen));
    }

    @Test
    public void apChoiceLeftWithoutAPickCloses() throws Exception {
        shadowOf((WifiManager) StorePhone.app().getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("华夏A", "00:11:22:33:44:55", "", -40, 2412),
                ShadowScanResult.newInstance("华夏B", "00:11:22:33:44:66", "", -60, 2437)));
        Robolectric.buildActivity(ActivitySelectAp.class).setup().destroy(); // e.g. the screen turned
    }
}
