package com.daldato.optimizer.engine.processmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.daldato.optimizer.engine.EnginePackageChangeReceiver;
import com.daldato.optimizer.engine.EngineTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import garvorio.AppTaskManager;

@RunWith(RobolectricTestRunner.class)
public class AppTaskManagerTest {

    /** Installs a user app (as Robolectric's package manager knows it). */
    public static PackageInfo install(Context context, String pkg, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        info.applicationInfo.sourceDir = "/data/app/" + pkg + "/base.apk";
        shadowOf(context.getPackageManager()).installPackage(info);
        return info;
    }

    private static RunningAppProcessInfo process(String pkg, int pid, int uid) {
        RunningAppProcessInfo info = new RunningAppProcessInfo(pkg, pid, new String[] {pkg});
        info.uid = uid;
        info.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
        return info;
    }

    private static ProcessItem find(List<ProcessItem> items, String pkg) {
        for (ProcessItem item : items) {
            if (item.pkgName.equals(pkg)) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void scansRunningProcessesAndKeepsProtectList() {
        Context context = RuntimeEnvironment.getApplication();
        install(context, "com.example.game", 10050);
        install(context, "com.tencent.mm", 10051);
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Arrays.asList(process("com.example.game", 501, 10050),
                process("com.tencent.mm", 502, 10051), process("android.process.media", 503, 1013)));
        AppTaskManager.initProcessWhiteList(context);
        AppTaskManager manager = AppTaskManager.getInstance(context);

        final List<ProcessItem> scanned = new ArrayList<ProcessItem>();
        List<ProcessItem> kill = manager.scanProcesses(context, true, false, true, new IProcessScanListener() {
            public void onScanStart() {
            }

            public void onScanFinish(List<ProcessItem> items) {
                scanned.addAll(items);
            }

            public void onProgressUpdate(ProcessItem item, int progress) {
            }
        });

        // system processes are left out; the white-listed messenger is protected, the game may be killed
        assertEquals(2, scanned.size());
        assertEquals(Arrays.asList(501), find(scanned, "com.example.game").pids);
        assertTrue(find(scanned, "com.tencent.mm").isProtectSuggested);
        assertEquals(1, kill.size());
        assertEquals("com.example.game", kill.get(0).pkgName);

        HashMap<String, Integer> protectList = manager.getAppTypes(context);
        assertEquals(ProcessItem.TYPE_BLACK, (int) protectList.get("com.example.game"));
        assertEquals(ProcessItem.TYPE_WHITE, (int) protectList.get("com.tencent.mm"));

        manager.setAppType("com.example.game", ProcessItem.TYPE_WHITE);
        assertEquals(ProcessItem.TYPE_WHITE, manager.getAppType("com.example.game"));
        assertTrue(manager.scanProcesses(context, false, false, true, null).isEmpty());
        assertFalse(AppTaskManager.isWhitelisted(context, "com.example.game", false));
    }

    @Test
    public void startedServiceOfARunningAppJoinsItsItem() {
        Context context = RuntimeEnvironment.getApplication();
        install(context, "com.example.music", 10060);
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Arrays.asList(process("com.example.music", 601, 10060)));
        ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
        service.service = new ComponentName("com.example.music", "com.example.music.PlayService");
        service.pid = 602;
        service.uid = 10060;
        service.started = true;
        shadowOf(am).setServices(Arrays.asList(service));
        AppTaskManager.initProcessWhiteList(context);

        final List<ProcessItem> scanned = new ArrayList<ProcessItem>();
        AppTaskManager.getInstance(context).scanProcesses(context, true, false, true, new IProcessScanListener() {
            public void onScanStart() {
            }

            public void onScanFinish(List<ProcessItem> items) {
                scanned.addAll(items);
            }

            public void onProgressUpdate(ProcessItem item, int progress) {
            }
        });
        assertEquals(1, scanned.size());
        assertEquals(Arrays.asList(service.service), scanned.get(0).services);
        assertEquals(Arrays.asList(601, 602), scanned.get(0).pids);
    }

    @Test
    public void removedAppLosesItsProtectTypeThroughThePackageReceiver() {
        Application app = RuntimeEnvironment.getApplication();
        install(app, "com.example.gone", 10070);
        AppTaskManager.getInstance(app).setAppType("com.example.gone", ProcessItem.TYPE_WHITE);

        new EnginePackageChangeReceiver().onReceive(app,
                new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.gone")));
        EngineTestSupport.runEngineService(app);
        assertEquals(0, AppTaskManager.getInstance(app).getAppType("com.example.gone"));
    }
}
