package com.evreria.cathaymarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.evreria.cathaymarket.service.MktCommonService;
import com.evreria.cathaymarket.service.database.CathayTableApkInfo;
import com.evreria.cathaymarket.service.database.MktDBMgr;
import com.evreria.cathaymarket.service.smb.Apk;
import com.evreria.cathaymarket.ui.component.MyButtonView;
import com.evreria.cathaymarket.util.Crc32Util;
import com.evreria.cathaymarket.util.EnumApkStatus;
import com.evreria.cathaymarket.util.MktJsonConst;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Browse and install from the store's share: an app's button downloads it over SMB, the system installs it, it opens. */
@RunWith(RobolectricTestRunner.class)
public class ShareInstallTest {

    @Test
    public void shareAppDownloadsInstallsAndOpens() throws Exception {
        MyButtonView button = StoreShare.view(StoreShare.market().getWindow().getDecorView(), MyButtonView.class, "消消乐");
        Apk apk = StoreShare.apk("消消乐");
        button.performClick();
        Set<String> shown = new HashSet<String>();
        Intent install = null;
        for (int i = 0; i < 1500 && install == null; i++) {
            while (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
                shown.add(button.getText().toString());
            }
            install = StoreShare.started(Intent.ACTION_VIEW);
            Thread.sleep(20);
        }

        assertEquals("application/vnd.android.package-archive", install.getType());
        File file = new File(install.getData().getPath());
        assertEquals(apk.getApkSize(), file.length());
        assertTrue(shown.toString(), shown.contains("100%"));
        assertEquals(EnumApkStatus.INSTALL, apk.getStatus());
        CathayTableApkInfo example = new CathayTableApkInfo();
        example.setPackageName("com.store.match");
        example.setVersioncode(2);
        List<CathayTableApkInfo> rows = MktDBMgr.instance().qbe(example);
        assertEquals(1, rows.size());
        assertEquals(Crc32Util.getApkFileSFCrc32(file.getPath()), rows.get(0).getCrc32());
        assertEquals("hx-store-01", rows.get(0).toJSONObject().getString(MktJsonConst.SMB_ID));

        PackageInfo pi = StorePhone.app().getPackageManager().getPackageArchiveInfo(file.getPath(), 0);
        pi.applicationInfo.sourceDir = file.getPath();
        shadowOf(StorePhone.app().getPackageManager()).installPackage(pi);
        StorePhone.deliver(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", pi.packageName, null)));
        Intent service;
        do {
            service = shadowOf(StorePhone.app()).getNextStartedService();
        } while (!"b".equals(service.getStringExtra("action")));
        Robolectric.buildIntentService(MktCommonService.class, service).create().get().onStartCommand(service, 0, 1);
        StoreShare.until(() -> button.getText().toString().equals("打开"));

        assertEquals(EnumApkStatus.OPEN, apk.getStatus());
        assertTrue(MktDBMgr.instance().qbe(example).get(0).toJSONObject().getLong("installTime") > 0);
    }
}
