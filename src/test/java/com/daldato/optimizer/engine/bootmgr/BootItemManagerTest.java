package com.daldato.optimizer.engine.bootmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.daldato.optimizer.engine.processmgr.AppTaskManagerTest;

import java.util.ArrayList;

import garvorio.BootItemManager;

@RunWith(RobolectricTestRunner.class)
public class BootItemManagerTest {

    private static void installWithBootReceiver(Context context, String pkg, int uid) {
        PackageInfo info = AppTaskManagerTest.install(context, pkg, uid);
        ActivityInfo receiver = new ActivityInfo();
        receiver.name = pkg + ".BootReceiver";
        receiver.packageName = pkg;
        receiver.applicationInfo = info.applicationInfo;
        shadowOf(context.getPackageManager()).addOrUpdateReceiver(receiver);
        shadowOf(context.getPackageManager()).addIntentFilterForReceiver(new ComponentName(pkg, receiver.name),
                new IntentFilter(Intent.ACTION_BOOT_COMPLETED));
    }

    private static BootItem find(ArrayList<BootItem> items, String pkg) {
        for (BootItem item : items) {
            if (item.pkgName.equals(pkg)) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void findsBootItemsAndDisablesThoseOutsideTheWhiteList() {
        Context context = RuntimeEnvironment.getApplication();
        installWithBootReceiver(context, "com.example.autostart", 10060);
        installWithBootReceiver(context, "com.tencent.mm", 10061);
        BootItemManager.initWhiteList(context);

        ArrayList<BootItem> items = new BootItemManager(context, null).scanBootItems(false);
        BootItem autostart = find(items, "com.example.autostart");
        BootItem wechat = find(items, "com.tencent.mm");
        assertTrue(autostart.hasBootStart && autostart.isEnabled);
        assertFalse(autostart.isInWhiteList);
        assertTrue(wechat.isInWhiteList);

        new BootItemManager(context, null).disableNonWhiteListed(items, null);
        items = new BootItemManager(context, null).scanBootItems(false);
        assertFalse(find(items, "com.example.autostart").isEnabled);
        assertTrue(find(items, "com.tencent.mm").isEnabled);

        // the user's own white list entry overrides the shipped list
        find(items, "com.tencent.mm").changeLock(context);
        assertFalse(BootItemManager.isAllowed(context, "com.tencent.mm"));
        assertEquals(2, new BootItemManager(context, null).scanBootItems(false).size());
    }
}
