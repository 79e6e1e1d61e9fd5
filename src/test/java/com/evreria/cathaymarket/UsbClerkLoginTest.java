package com.evreria.cathaymarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.evreria.cathaymarket.ui.FrameFragmemt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import storeserver.PcTool;

/** Clerk login in USB mode: the clerk picked from the PC's phone list goes to the store's PC tool. */
@RunWith(RobolectricTestRunner.class)
public class UsbClerkLoginTest {

    @Test
    public void pickedClerkPhoneGoesToPc() throws Exception {
        PcTool pc = StorePhone.pcTool();
        ListView phones = (ListView) StorePhone.usbStart(pc).findViewById(R.id.select_phone);
        phones.performItemClick(phones.getChildAt(1), 1, 1);

        assertTrue(StorePhone.next(null) instanceof FrameFragmemt);
        for (int i = 0; i < 500 && pc.clerkMobile == null; i++) {
            Thread.sleep(20);
        }
        assertEquals("13900139000", pc.clerkMobile);
    }
}
