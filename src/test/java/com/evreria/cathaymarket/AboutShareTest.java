package com.evreria.cathaymarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.webkit.WebView;

import com.evreria.cathaymarket.ui.FrameFragmemt;
import com.evreria.cathaymarket.util.MktConst;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowScanResult;

/** In a store, the About tab shows the store's page from the share, served by the app's local server under /cache/. */
@RunWith(RobolectricTestRunner.class)
public class AboutShareTest {

    @Test
    public void aboutTabShowsStorePageFromShare() throws Exception {
        StorePhone.cloud();
        StoreShareTest.storeWifi("华夏A", "00:11:22:33:44:55");
        Activity login = StorePhone.next(StorePhone.launch(Arrays.asList(
                ShadowScanResult.newInstance("华夏A", "00:11:22:33:44:55", "", -40, 2412))));
        login.findViewById(R.id.ignore_button).performClick();
        Activity market = StorePhone.next(null);
        assertTrue(market instanceof FrameFragmemt);
        aboutTabShowsStorePage(market);

        market.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(market).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        File shot = new File(MktConst.instance().CACHE_IMG_DIR, MktConst.instance().SHARE_ABOUT_US_IMAGE);
        assertEquals(Uri.fromFile(shot), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(shot.length() > 0);
    }

    /** The About tab loads the store's page through the app's local server, which answers with it. */
    static void aboutTabShowsStorePage(Activity market) throws Exception {
        FragmentTabHost tabs = (FragmentTabHost) market.findViewById(android.R.id.tabhost);
        tabs.setCurrentTab(3);
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = (WebView) market.findViewById(R.id.webView1);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("http://localhost:" + MktConst.instance().LOCAL_HTTP_PORT + "/cache/about/index.html", url);
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, page.getResponseCode());
        assertTrue(IOUtils.toString(page.getInputStream(), "UTF-8").contains("<h1>华夏市场</h1>"));
    }
}
