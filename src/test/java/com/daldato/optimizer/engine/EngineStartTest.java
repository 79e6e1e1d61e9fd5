package com.daldato.optimizer.engine;

import static com.daldato.optimizer.engine.EngineTestSupport.freshEngine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import garvorio.EngineConfig;
import garvorio.PrefsEditor;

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
}
