package com.evreria.cathaymarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.wifi.ScanResult;
import android.widget.ListView;
import android.widget.TextView;

import com.evreria.cathaymarket.ui.ActivityWritePhone;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the store app launched as a phone would (MktApp from the manifest, SplashActivity from the launcher),
 * with the store's PC tool connected over USB, printing the screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreStartTest {

    @Test
    public void usbSessionReachesClerkLogin() throws Exception {
        assertTrue(StorePhone.app() instanceof MktApp);
        StorePhone.cloud();
        StorePhone.pushUsbZip();
        StorePhone.startPcTool();
        Activity screen = StorePhone.next(StorePhone.launch(new ArrayList<ScanResult>()));
        System.out.println("screen: " + StorePhone.screen(screen));

        assertTrue(screen instanceof ActivityWritePhone);
        ListView phones = (ListView) screen.findViewById(R.id.select_phone);
        assertEquals(2, phones.getChildCount());
        assertEquals("1380****8000", ((TextView) phones.getChildAt(0)).getText().toString());
        assertTrue(StorePhone.pc.isConnected());
    }
}
