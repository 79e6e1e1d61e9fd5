package com.evreria.cathaymarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.TextView;

import com.evreria.cathaymarket.ui.FrameFragmemt;
import com.evreria.cathaymarket.ui.component.MyProgressBar;
import com.evreria.cathaymarket.util.MktConst;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The media tab in store mode: a video downloads from the share's video folder with progress, then opens in a viewer. */
@RunWith(RobolectricTestRunner.class)
public class ShareMediaTest {

    @Test
    public void shareVideoDownloadsAndOpens() throws Exception {
        FrameFragmemt market = StoreShare.market();
        ((FragmentTabHost) market.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        StoreShare.until(() -> StoreShare.view(market.getWindow().getDecorView(), TextView.class, "门店介绍") != null);
        View row = (View) StoreShare.view(market.getWindow().getDecorView(), TextView.class, "门店介绍").getParent();
        MyProgressBar bar = (MyProgressBar) row.findViewById(R.id.progressbar_media_state);
        File video = new File(MktConst.instance().CACHE_MEDIA_DIR, "门店介绍.mp4");

        bar.performClick();
        assertFalse(bar.isEnabled());
        StoreShare.until(bar::isEnabled);
        assertEquals(614400, video.length()); // the index's videoLength
        assertEquals(100, bar.getProgress());

        bar.performClick();
        Intent view = StoreShare.started(Intent.ACTION_VIEW);
        assertEquals("video/*", view.getType());
        assertEquals(video.getPath(), view.getData().getPath());
    }
}
