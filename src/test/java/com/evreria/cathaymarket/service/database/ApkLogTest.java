package com.evreria.cathaymarket.service.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evreria.cathaymarket.service.online.CmdHttpUploadLog;
import com.evreria.cathaymarket.service.online.MktHttpClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import storeserver.Cloud;

import java.util.Date;
import java.util.List;

/**
 * One app's row in the download/install log: downloaded, installed, uploaded to the cloud and to the router, deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class ApkLogTest {

    private static CathayTableApkInfo example(String pkg, int versionCode) {
        CathayTableApkInfo apk = new CathayTableApkInfo();
        apk.setPackageName(pkg);
        apk.setVersioncode(versionCode);
        return apk;
    }

    @Test
    public void rowFollowsTheAppFromDownloadToDeletion() throws Exception {
        Cloud cloud = Cloud.start(0);
        MktHttpClient.CLOUD_URL = cloud.base();
        MktDBMgr db = MktDBMgr.instance();

        // downloaded, twice (the same app id keeps one row), as Apk.saveToDb writes it
        for (int i = 0; i < 2; i++) {
            CathayTableApkInfo row = example("com.example.game", 2);
            row.setId(3);
            row.setCrc32(77 + i);
            row.setType(EnumApkType.SOFTWARE);
            row.setDownloadTime(new Date());
            db.createOrUpdate(row);
        }
        assertTrue(db.queryApkInfo4Log(true).isEmpty()); // nothing to report before the install
        assertTrue(db.qbe(example("com.example.game", 1)).isEmpty());

        // installed: found by package and version, as MktCommonService.postAppInstalled looks it up
        List<CathayTableApkInfo> found = db.qbe(example("com.example.game", 2));
        assertEquals(1, found.size());
        assertEquals(78, found.get(0).getCrc32());
        found.get(0).setInstallTime(new Date());
        found.get(0).setCellphone("13800138000");
        db.createOrUpdate(found.get(0));

        // the cloud gets it and the row is marked
        assertTrue(new CmdHttpUploadLog().execute(MktHttpClient.instance()));
        long end = System.currentTimeMillis() + 10000;
        while (!db.queryApkInfo4Log(true).isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(db.queryApkInfo4Log(true).isEmpty());
        JSONObject sent = cloud.downloadLogs.get(0).getJSONArray("appInfo").getJSONObject(0);
        assertEquals("com.example.game", sent.getString("packageName"));
        assertEquals("13800138000", sent.getString("mobileNumber"));
        cloud.stop();

        // still owed to the router, so it stays
        db.deleteUploadedLog();
        List<CathayTableApkInfo> forRouter = db.queryApkInfo4Log(false);
        assertEquals(1, forRouter.size());

        // written to the router's upload cache, as MktSmbMgr.uploadLog marks it: now it goes
        forRouter.get(0).setUploadedRouter(true);
        db.createOrUpdate(forRouter.get(0));
        db.deleteUploadedLog();
        assertTrue(db.qbe(example("com.example.game", 2)).isEmpty());
    }
}
