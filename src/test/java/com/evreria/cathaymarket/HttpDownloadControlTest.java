package com.evreria.cathaymarket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.ListView;

import com.evreria.cathaymarket.service.smb.Apk;
import com.evreria.cathaymarket.ui.FrameFragmemt;
import com.evreria.cathaymarket.util.EnumApkStatus;
import com.evreria.cathaymarket.util.MktConst;
import com.evreria.cathaymarket.util.PreferenceSetting;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import storeserver.Cloud;

/**
 * In the store, the large app of the share's folder (stubs/storeserver/samba.sh) held by the cloud, found by the online
 * search and downloaded over HTTP: paused midway from its button, continued from the partial file, deleted from the
 * manage tab.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpDownloadControlTest {

    @Test
    public void httpDownloadPausesContinuesAndDeletes() throws Exception {
        FrameFragmemt market = StoreShare.market();
        Cloud cloud = StorePhone.cloud(); // the cloud of this test, holding the share's APKs
        String samba = System.getenv("STORE_SAMBA_DIR");
        cloud.shelf = new File(samba == null ? "/tmp/store-samba" : samba, "share/sda1/apks");
        byte[] served = Files.readAllBytes(new File(cloud.shelf, "com.store.fish3.apk").toPath());
        StorePhone.await(15000, () -> PreferenceSetting.instance().getIsConnectNetworkState(StorePhone.app()));
        ListView list = (ListView) StoreScreensTest.search(market, "com.store.fish") // no app of the share named so
                .findViewById(R.id.listview_search_showall);
        StorePhone.await(15000, () -> list.getChildCount() > 0); // the catalogue's answer
        Apk apk = (Apk) list.getItemAtPosition(0);
        View button = list.getChildAt(0).findViewById(R.id.progressbar_cate_state);
        File file = new File(MktConst.instance().CACHE_APK_DIR, "com.store.fish3.apk");

        StoreShare.midway(file, button, () -> button.performClick());
        long paused = file.length();
        assertEquals(EnumApkStatus.PAUSE, apk.getStatus());
        assertTrue(paused > 0 && paused < served.length);

        StoreShare.midway(file, button, () -> button.performClick());
        assertEquals(EnumApkStatus.PAUSE, apk.getStatus());
        assertTrue(file.length() > paused && file.length() < served.length);
        assertArrayEquals(Arrays.copyOf(served, (int) file.length()), Files.readAllBytes(file.toPath()));

        ((FragmentTabHost) market.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        StoreShare.downloadsDone();
        market.findViewById(R.id.checkbox_manage_select_all).performClick();
        market.findViewById(R.id.btn_manage_delete).performClick();
        assertFalse(file.exists());
        assertEquals(EnumApkStatus.PENDING, apk.getStatus());
        assertEquals(0, ((ListView) market.findViewById(R.id.listview_manage)).getCount());
        cloud.stop();
    }
}
