package com.evreria.cathaymarket;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.View;

import com.evreria.cathaymarket.ui.FrameFragmemt;
import com.evreria.cathaymarket.util.MktConst;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A media file in USB mode: pushed by the store's PC tool when clicked, renamed to its title, opened by a viewer; the
 * About tab shows the page the PC tool pushed.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbMediaTest {

    @Test
    public void pcPushesMediaThatOpensInViewer() throws Exception {
        StorePhone.usbStart(StorePhone.pcTool()).findViewById(R.id.ignore_button).performClick();
        FrameFragmemt market = (FrameFragmemt) StorePhone.next(null);
        ((FragmentTabHost) market.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        shadowOf(Looper.getMainLooper()).idle();
        View video = market.getWindow().getDecorView().findViewWithTag(2);

        video.performClick();
        File local = new File(MktConst.instance().CACHE_MEDIA_DIR, "门店介绍.mp4");
        StorePhone.await(10000, video::isEnabled); // disabled while the PC pushes the file
        video.performClick();
        Intent view = shadowOf(StorePhone.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(local), view.getData());
        AboutShareTest.aboutTabShowsStorePage(market); // the about page the PC pushed in usb.zip
    }
}
