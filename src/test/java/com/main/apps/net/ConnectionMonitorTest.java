package com.main.apps.net;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.main.apps.App;
import com.main.apps.download.DownloadService;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A connectivity change (App registers the monitor) reaches the listeners and the download service's "i" action. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionMonitorTest {

    @Test
    public void connectivityChangeReachesListenersAndDownloadService() {
        App app = (App) RuntimeEnvironment.getApplication();
        final ArrayList<Integer> states = new ArrayList<Integer>();
        ConnectionListener listener = new ConnectionListener() {
            @Override
            public void connectionStateChanged(int networkType) {
                states.add(networkType);
            }
        };
        ConnectionMonitor.registerConnectionMonitor(listener);
        shadowOf(app).clearStartedServices();

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        ConnectionMonitor.unregisterConnectionMonitor(listener);

        assertEquals(1, states.size());
        assertEquals(NetworkStatus.getInstance().getNetWorkState(), (int) states.get(0));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        assertEquals(DownloadService.ACTION_CONNECTIVITY, started.getStringExtra("action"));
    }
}
