package com.main.apps.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.main.apps.activity.AppDetailActivity;
import com.main.apps.download.DownloadService;
import com.main.apps.entity.AppInfo;
import com.main.apps.entity.SettingInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The background jobs: push messages and their clicks, the start action, the screen-off broadcast. */
@RunWith(RobolectricTestRunner.class)
public class CommonServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void handle(Intent intent) {
        Robolectric.buildService(CommonService.class, intent).create().get().onHandleIntent(intent);
    }

    @Test
    public void pushMessageIsNotifiedAndItsClickOpensTheApp() throws Exception {
        SettingInfo.getInstance().setIsAcceptNotification(true);
        String msg = "{\"id\":7,\"type\":3,\"title\":\"New\",\"content\":\"Try it\",\"data\":\"42\"}";
        app.sendBroadcast(new Intent("com.huawei.android.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("msg_data", msg.getBytes(StandardCharsets.UTF_8))
                .putExtra("device_token", "token".getBytes(StandardCharsets.UTF_8)));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = null;
        for (int i = 0; i < 100 && notification == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            notification = shadowOf(nm).getNotification(7 + 10000);
        }
        assertNotNull(notification);

        handle(shadowOf(notification.contentIntent).getSavedIntent());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(AppDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(42, ((AppInfo) opened.getParcelableExtra("appInfo")).sId);
    }

    @Test
    public void startSchedulesTheStatisticsUpload() {
        handle(CommonService.actionCommonServiceIntent(app, "g", null));
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Intent upload = shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals("d", upload.getStringExtra("action"));
    }

    @Test
    public void screenOffAsksTheDownloadServiceForIdleUpdates() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();

        List<String> actions = new ArrayList<String>();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;) {
            if (DownloadService.class.getName().equals(started.getComponent().getClassName())) {
                actions.add(started.getStringExtra("action"));
            }
        }
        assertEquals(Arrays.asList(DownloadService.ACTION_SCREEN_OFF, DownloadService.ACTION_START_AUTOUPDATE), actions);
    }
}
