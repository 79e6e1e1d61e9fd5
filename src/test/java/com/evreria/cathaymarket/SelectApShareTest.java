package com.evreria.cathaymarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ListView;

import com.evreria.cathaymarket.ui.ActivitySelectAp;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;

/** On a busy store AP: the user picks another store AP, the phone joins it and the market opens from the share. */
@RunWith(RobolectricTestRunner.class)
public class SelectApShareTest {

    @Test
    public void pickedApOpensMarketFromShare() throws Exception {
        StorePhone.cloud();
        StoreShareTest.storeWifi("华夏A", "00:11:22:33:44:55");
        Activity select = StorePhone.next(StorePhone.launch(Arrays.asList(
                ShadowScanResult.newInstance("华夏A", "00:11:22:33:44:55", "", -40, 2412),
                ShadowScanResult.newInstance("华夏A", "02:11:22:33:44:55", "", -40, 2412),
                ShadowScanResult.newInstance("华夏B", "00:11:22:33:44:66", "", -60, 2437))));
        assertTrue(StorePhone.screen(select), select instanceof ActivitySelectAp);

        assertTrue(StorePhone.splash.get().isFinishing());
        StorePhone.splash.destroy();

        ListView aps = (ListView) select.findViewById(R.id.listview_selectap_aps);
        aps.performItemClick(aps.getChildAt(0), 0, 0);
        // the phone joins 华夏B and reports it
        StoreShareTest.storeWifi("华夏B", "00:11:22:33:44:66");
        NetworkInfo joined = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        select.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, joined));
        shadowOf(Looper.getMainLooper()).idle();
        Activity market = StorePhone.next(null);

        assertEquals("FrameFragmemt | 全部 | 搜索 | 游戏 | 捕鱼达人 | 消消乐 | 工具 | 天气通 | 记事本 | 全部 | 影音 | 管理 | 关于我们",
                StorePhone.screen(market));
        WifiManager wm = (WifiManager) StorePhone.app().getSystemService(Context.WIFI_SERVICE);
        assertEquals("\"华夏B\"", wm.getConfiguredNetworks().get(0).SSID);
    }
}
