package com.evreria.cathaymarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.ListView;
import android.widget.TextView;

import com.evreria.cathaymarket.ui.ActivityWritePhone;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * In a store: the phone is on the store's Wi-Fi and no PC tool answers, so the app links to the router and reads
 * the index and the clerks from the store's SMB share (stubs/storeserver/samba.sh must be running).
 */
@RunWith(RobolectricTestRunner.class)
public class StoreShareTest {

    /** The phone's Wi-Fi: connected to the store AP ssid/bssid. */
    static void storeWifi(String ssid, String bssid) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) StorePhone.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        WifiManager wm = (WifiManager) StorePhone.app().getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(wm).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = ByteBuffer.wrap(InetAddress.getByName(System.getProperty("store.gateway")).getAddress())
                .order(ByteOrder.LITTLE_ENDIAN).getInt();
        shadowOf(wm).setDhcpInfo(dhcp);
    }

    @Test
    public void storeWifiReadsClerksFromShare() throws Exception {
        StorePhone.cloud();
        storeWifi("华夏A", "00:11:22:33:44:55");
        Activity screen = StorePhone.next(StorePhone.launch(Arrays.asList(
                ShadowScanResult.newInstance("华夏A", "00:11:22:33:44:55", "", -40, 2412),
                ShadowScanResult.newInstance("华夏B", "00:11:22:33:44:66", "", -60, 2437))));

        assertTrue(StorePhone.screen(screen), screen instanceof ActivityWritePhone);
        ListView phones = (ListView) screen.findViewById(R.id.select_phone);
        assertEquals(3, phones.getChildCount());
        assertEquals("1380****8000", ((TextView) phones.getChildAt(0)).getText().toString());
    }
}
