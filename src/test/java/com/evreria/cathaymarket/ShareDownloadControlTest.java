package com.evreria.cathaymarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.ListView;

import com.evreria.cathaymarket.service.database.CathayTableApkInfo;
import com.evreria.cathaymarket.service.database.MktDBMgr;
import com.evreria.cathaymarket.service.smb.Apk;
import com.evreria.cathaymarket.ui.FrameFragmemt;
import com.evreria.cathaymarket.ui.component.MyButtonView;
import com.evreria.cathaymarket.util.EnumApkStatus;
import com.evreria.cathaymarket.util.MktConst;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A running download of the share's large app paused, continued and deleted, from its button in the market and from
 * the manage tab; a continued download goes on from the partial file and ends at the installer.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareDownloadControlTest {
    @Test
    public void runningDownloadPausesContinuesAndDeletes() throws Exception {
        FrameFragmemt market = StoreShare.market();
        MyButtonView button = StoreShare.view(market.getWindow().getDecorView(), MyButtonView.class, "捕鱼达人");
        Apk apk = StoreShare.apk("捕鱼达人");
        File file = new File(MktConst.instance().CACHE_APK_DIR, "com.store.fish3.apk");
        ((FragmentTabHost) market.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        StoreShare.downloadsDone();
        View selectAll = market.findViewById(R.id.checkbox_manage_select_all);
        ListView list = (ListView) market.findViewById(R.id.listview_manage);

        StoreShare.midway(file, button, () -> {
            selectAll.performClick();
            market.findViewById(R.id.btn_manage_delete).performClick();
        });
        assertFalse(file.exists());
        assertEquals(EnumApkStatus.PENDING, apk.getStatus());
        assertEquals(0, list.getCount());

        StoreShare.midway(file, button, () -> button.performClick());
        long paused = file.length();
        assertEquals(EnumApkStatus.PAUSE, apk.getStatus());
        assertTrue(paused > 0 && paused < apk.getApkSize());
        assertEquals(1, list.getCount());

        selectAll.performClick();
        StoreShare.midway(file, market.findViewById(R.id.btn_manage_download),
                () -> market.findViewById(R.id.btn_manage_pause).performClick());
        assertEquals(EnumApkStatus.PAUSE, apk.getStatus());
        assertTrue(file.length() > paused && file.length() < apk.getApkSize());

        button.performClick();
        StoreShare.until(() -> apk.getStatus() == EnumApkStatus.INSTALL);
        Intent install = StoreShare.started(Intent.ACTION_VIEW);
        assertEquals(file.getPath(), install.getData().getPath());
        assertEquals(apk.getApkSize(), file.length());
        CathayTableApkInfo example = new CathayTableApkInfo();
        example.setPackageName("com.store.fish");
        example.setVersioncode(3);
        assertEquals(1, MktDBMgr.instance().qbe(example).size());
    }
}
