package com.evreria.cathaymarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evreria.cathaymarket.pcserver.MktServer;
import com.evreria.cathaymarket.util.MktConst;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Crash log: an exception no code catches is written as a JSON log into /sdcard/cathaymarket/crash/ by the handler
 * MktApp installs, then the app exits (System.exit, refused here so the test's JVM lives on).
 */
@RunWith(RobolectricTestRunner.class)
public class MktCrashHandlerTest {

    @Test
    public void uncaughtExceptionWritesCrashLogAndExits() throws Exception {
        StorePhone.cloud();
        MktServer.getInstance(); // created on the main thread, as SplashActivity does
        final int[] exit = { -1 };
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exit[0] = status;
                throw new SecurityException("no exit in this test");
            }
        });
        try {
            Thread crash = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            crash.start();
            crash.join();
        } finally {
            System.setSecurityManager(null);
        }

        assertEquals(0, exit[0]);
        File[] logs = MktConst.instance().CACHE_CRASH_DIR.listFiles();
        assertEquals(1, logs.length);
        JSONObject log = new JSONObject(new String(Files.readAllBytes(logs[0].toPath()), "UTF-8"));
        assertTrue(log.getString("error").contains("IllegalStateException: boom"));
    }
}
