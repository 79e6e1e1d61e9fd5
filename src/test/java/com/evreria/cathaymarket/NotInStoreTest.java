package com.evreria.cathaymarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.wifi.ScanResult;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Outside a store (no PC tool, no Wi-Fi): the router path finds nothing and the app shows its dead end. */
@RunWith(RobolectricTestRunner.class)
public class NotInStoreTest {

    @Test
    public void withoutStoreNetworkShowsOnlineEntrance() throws Exception {
        StorePhone.cloud();
        Activity screen = StorePhone.next(StorePhone.launch(new ArrayList<ScanResult>()));

        assertTrue(screen instanceof OnlineActivity);
        assertEquals("OnlineActivity | " + screen.getString(R.string.switchover_network), StorePhone.screen(screen));
    }
}
