package com.evreria.cathaymarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.evreria.cathaymarket.pcserver.ReadNativeFile;
import com.evreria.cathaymarket.service.database.CathayTableApkInfo;
import com.evreria.cathaymarket.service.database.MktDBMgr;
import com.evreria.cathaymarket.ui.ActivityWritePhone;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import storeserver.PcTool;

/**
 * The start: the store app launched as a phone would (MktApp from the manifest, SplashActivity from the launcher),
 * with the store's PC tool connected over USB, printing the screen it reaches; the store's hidden apps (pushType 2)
 * are installed by the PC at the session's start.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreStartTest {

    @Test
    public void usbSessionReachesClerkLoginAndInstallsHiddenApps() throws Exception {
        assertTrue(StorePhone.app() instanceof MktApp);
        PcTool pc = StorePhone.pcTool("app\t2\t工具\t9\tcom.example.hidden\t1\t1.0\t隐藏应用");
        StorePhone.apk(pc.dir, "com.example.hidden");
        Activity screen = StorePhone.usbStart(pc);
        System.out.println("screen: " + StorePhone.screen(screen));

        assertTrue(screen instanceof ActivityWritePhone);
        ListView phones = (ListView) screen.findViewById(R.id.select_phone);
        assertEquals(2, phones.getChildCount());
        assertEquals("1380****8000", ((TextView) phones.getChildAt(0)).getText().toString());
        assertTrue(pc.connected);
        assertEquals("[捕鱼达人]", ReadNativeFile.getInstace().getApks().toString());

        CathayTableApkInfo hidden = new CathayTableApkInfo();
        hidden.setPackageName("com.example.hidden");
        List<CathayTableApkInfo> rows = MktDBMgr.instance().qbe(hidden);
        for (int i = 0; i < 500 && (rows.isEmpty() || rows.get(0).toJSONObject().getLong("installTime") == 0); i++) {
            Thread.sleep(20);
            rows = MktDBMgr.instance().qbe(hidden);
        }
        assertTrue(rows.get(0).toJSONObject().getLong("installTime") > 0);
        assertEquals("com.example.hidden",
                StorePhone.app().getPackageManager().getPackageInfo("com.example.hidden", 0).packageName);
    }
}
