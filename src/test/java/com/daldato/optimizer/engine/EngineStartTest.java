package com.daldato.optimizer.engine;

import static com.daldato.optimizer.engine.EngineTestSupport.freshEngine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;

import com.daldato.optimizer.engine.antispam.AntiSpamFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import garvorio.AntiSpamCallManager;
import garvorio.AntiSpamSmsManagerImpl;
import garvorio.EngineConfig;
import garvorio.PrefsEditor;
import garvorio.PrefsHelper;

@RunWith(RobolectricTestRunner.class)
public class EngineStartTest {

    @Test
    public void engineStartStopsAtTheLicenceCheck() throws Exception {
        Application app = freshEngine();
        EngineManager.getInstance(app).init();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("com.daldato.optimizer.engine.action.APP_START", start.getAction());

        EngineIntentService service = Robolectric.buildService(EngineIntentService.class).create().get();
        assertThrows(EngineRuntimeException.class, () -> service.onHandleIntent(start));
        assertFalse(EngineConfig.getInstance(app).isStarted());
        // the data packages are registered only after the check
        assertFalse(PrefsEditor.getInstance(app).checkUpdate("apptrash"));
    }

    @Test
    public void systemSwitchSetOffDisablesTheEngine() throws Exception {
        Application app = freshEngine();
        app.getApplicationInfo().uid = Process.SYSTEM_UID;
        app.getSharedPreferences("ye_global", Context.MODE_PRIVATE).edit().putBoolean("system", false).commit();
        assertFalse(EngineConfig.getInstance(app).isEnabled());
    }

    @Test
    public void antispamInitLoadsTheShippedData() throws Exception {
        Application app = freshEngine();
        AntiSpamCallManager.init(app);
        AntiSpamSmsManagerImpl.initAntiSpam(app);

        assertEquals(201403200, PrefsHelper.getPrefInt(app, "antispam_phonelabel", 0));
        assertEquals("广东广州", AntiSpamFactory.getInstance().createLocationCodecManger(app).getLocation("02012345678"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(
                new ComponentName(app, "com.daldato.optimizer.engine.antispam.InterceptSmsReceiver")));
    }
}
