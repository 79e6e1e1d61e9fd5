package com.evreria.cathaymarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.ProgressBar;

import com.evreria.cathaymarket.util.MktConst;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The share's index names a newer store app: the market offers it, downloads mainapps.apk and opens the installer. */
@RunWith(RobolectricTestRunner.class)
public class ShareSelfUpdateTest {

    @Test
    public void newerIndexVersionDownloadsAndInstallsUpdate() throws Exception {
        StoreShare.market();
        AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("最新版本号：1.8.0\n当前版本号:1.7.0", shadowOf(offer).getMessage().toString());

        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog download = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ProgressBar progress = (ProgressBar) download.findViewById(R.id.progress);
        Intent[] install = new Intent[1];

        StoreShare.until(() -> (install[0] = StoreShare.started(Intent.ACTION_VIEW)) != null);

        File update = new File(MktConst.instance().UPDATE_APP, "mainapps.apk");
        assertEquals(update.getPath(), install[0].getData().getPath());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        PackageInfo pi = StorePhone.app().getPackageManager().getPackageArchiveInfo(update.getPath(), 0);
        assertEquals(StorePhone.app().getPackageName(), pi.packageName);
        assertEquals(2, pi.versionCode);
        assertTrue(progress.getProgress() >= 99);
    }
}
