package com.evreria.cathaymarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.evreria.cathaymarket.service.MktCommonService;
import com.evreria.cathaymarket.service.database.CathayTableApkInfo;
import com.evreria.cathaymarket.service.database.MktDBMgr;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jcifs.smb.SmbFile;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowScanResult;

/** In a store, the log alarm writes the install log the phone holds into the share's uploadcache/. */
@RunWith(RobolectricTestRunner.class)
public class ShareLogUploadTest {

    @Test
    public void logAlarmWritesInstallLogToShare() throws Exception {
        StorePhone.cloud();
        StoreShareTest.storeWifi("华夏A", "00:11:22:33:44:55");
        StorePhone.next(StorePhone.launch(Arrays.asList(
                ShadowScanResult.newInstance("华夏A", "00:11:22:33:44:55", "", -40, 2412))));
        // an app from the share was downloaded and installed
        CathayTableApkInfo row = new CathayTableApkInfo();
        row.setId(101);
        row.setPackageName("com.store.match");
        row.setVersioncode(2);
        row.setDownloadTime(new Date());
        row.setInstallTime(new Date());
        MktDBMgr.instance().createOrUpdate(row);
        SmbFile cache = new SmbFile("smb://" + System.getProperty("store.gateway") + "/huaxiayou/sda1/uploadcache/");
        List<String> before = Arrays.asList(cache.list());

        // the repeating log alarm MktApp set goes off
        AlarmManager am = (AlarmManager) StorePhone.app().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            if (fired.getComponent() != null) {
                Robolectric.buildService(MktCommonService.class, fired).create().startCommand(0, 1);
            }
        }
        List<String> logs = new ArrayList<String>(Arrays.asList(cache.list()));
        // the share's file is created before it is written and the rows are marked: wait for the marks too
        for (int i = 0; i < 200 && (logs.size() == before.size() || !MktDBMgr.instance().queryApkInfo4Log(false).isEmpty()); i++) {
            Thread.sleep(50);
            logs = new ArrayList<String>(Arrays.asList(cache.list()));
        }
        logs.removeAll(before);

        String body = IOUtils.toString(new SmbFile(cache, logs.get(0)).getInputStream(), "UTF-8");
        assertTrue(body, body.startsWith("responseDate="));
        JSONObject log = new JSONObject(URLDecoder.decode(body.substring("responseDate=".length()), "UTF-8"));
        JSONObject app = log.getJSONArray("appInfo").getJSONObject(0);
        assertEquals("com.store.match", app.getString("packageName"));
        assertEquals(2, app.getInt("versionCode"));
        assertTrue(MktDBMgr.instance().queryApkInfo4Log(false).isEmpty());
    }
}
