package com.evreria.cathaymarket;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evreria.cathaymarket.service.smb.Apk;
import com.evreria.cathaymarket.service.smb.MktSmbMgr;
import com.evreria.cathaymarket.ui.FrameFragmemt;
import com.evreria.cathaymarket.util.MktConst;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * The store app on the store's Wi-Fi with samba's share (stubs/storeserver/samba.sh) behind the store.gateway
 * setting: launched from the launcher, the index read over SMB, the clerk login skipped into the market screen.
 */
final class StoreShare {
    private StoreShare() {
    }

    static FrameFragmemt market() throws Exception {
        StorePhone.cloud();
        StoreShareTest.storeWifi("华夏A", "00:11:22:33:44:55");
        Activity login = StorePhone.next(StorePhone.launch(new ArrayList<ScanResult>()));
        login.findViewById(R.id.ignore_button).performClick();
        return (FrameFragmemt) StorePhone.next(null);
    }

    /** The share's app of that name, as the index read from the share lists it. */
    static Apk apk(String name) {
        for (Apk a : MktSmbMgr.instance().getApks()) {
            if (name.equals(a.getName())) {
                return a;
            }
        }
        throw new AssertionError(name);
    }

    /** The shown view of the given type whose text is the given one. */
    static <T extends TextView> T view(View root, Class<T> type, String text) {
        if (type.isInstance(root) && text.equals(((TextView) root).getText().toString())) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = view(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds (downloads run on the app's own threads). */
    static void until(Callable<Boolean> condition) throws Exception {
        assertTrue("timed out", StorePhone.await(30000, condition));
    }

    /** Waits until the app's download thread has finished what it was given. */
    static void downloadsDone() throws Exception {
        MktConst.instance().submitFileAsynMission(new Runnable() {
            public void run() {
            }
        }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks start, then stop while the download into the file is midway: holding the main queue's lock stops the
     * download thread at its next progress report to this (the main) thread.
     */
    static void midway(File file, View start, Runnable stop) throws Exception {
        long before = file.length();
        synchronized (Looper.getMainLooper().getQueue()) {
            start.performClick();
            for (int i = 0; file.length() <= before; i++) {
                assertTrue("no download", i < 6000);
                Thread.sleep(5);
            }
            stop.run();
        }
        downloadsDone();
    }

    /** The next activity the app started, past others (the header's and services' starts). */
    static Intent started(String action) {
        Intent i;
        do {
            i = shadowOf(StorePhone.app()).getNextStartedActivity();
        } while (i != null && !action.equals(i.getAction()));
        return i;
    }
}
