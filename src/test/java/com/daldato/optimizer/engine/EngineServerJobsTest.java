package com.daldato.optimizer.engine;

import static com.daldato.optimizer.engine.EngineTestSupport.freshEngine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.daldato.optimizer.engine.antispam.AntiSpamFactory;
import com.daldato.optimizer.engine.antispam.IAntiSpamPhoneLabelManager;
import com.daldato.optimizer.engine.antispam.model.AchieveInfo;
import com.daldato.optimizer.engine.antispam.model.SmsInMessage;
import com.daldato.optimizer.engine.trash.TrashManager;
import com.daldato.optimizer.engine.trash.TrashType;
import com.daldato.server.EngineServer;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import garvorio.AntiSpamDatabase;
import garvorio.AntiSpamReporter;
import garvorio.AntispamSettings;
import garvorio.DbTableFactory;
import garvorio.LocationCodecFactory;
import garvorio.NetworkStateManager;
import garvorio.PhoneLabelUtils;
import garvorio.PrefsEditor;
import garvorio.PrefsHelper;
import garvorio.SmsModels;

/** The engine's jobs against the replacement server, started on the loopback port of the engine.server setting. */
@RunWith(RobolectricTestRunner.class)
public class EngineServerJobsTest {
    private Application app;
    private EngineServer server;

    @Before
    public void setUp() throws Exception {
        app = freshEngine();
        EngineManager.getInstance(app).init();
        server = new EngineServer(URI.create(System.getProperty("engine.server")).getPort());
        server.start(5000, true);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static <T> T await(Callable<T> check) throws Exception {
        for (int i = 0; i < 100; i++) {
            T value = check.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    @Test
    public void dataPackageIsCheckedDownloadedAndInstalled() throws Exception {
        String id = "antispam_phonelocation";
        server.putPackage(id, 201501010, "0991|新疆|乌鲁木齐\n1350991|0991|中国移动\n".getBytes("UTF-8"));
        PrefsEditor.getInstance(app).registerLocalDb(id, DbTableFactory.createTable(id));
        final EngineManager engine = EngineManager.getInstance(app);
        final List<String> events = new ArrayList<String>();
        final boolean[] cancel = {false};
        IEngineUpdateListener listener = new IEngineUpdateListener() {
            public void onUpdateStart() { events.add("start"); }
            public void onUpdateFinish(boolean success) { events.add("finish " + success); }
            public void onDownloadCanceled() { events.add("canceled"); }
            public void onUpdateProgress(int progress) {
                events.add("progress " + progress);
                if (cancel[0]) {
                    engine.cancelDownloadDb(id);
                }
            }
        };

        assertTrue(engine.checkDbUpdate(id));
        assertTrue(engine.updateDb(id, listener));

        assertEquals(Arrays.asList("start", "progress 100", "finish true"), events);
        assertEquals(201501010, PrefsHelper.getPrefInt(app, id, 0));
        assertEquals("新疆乌鲁木齐 中国移动", LocationCodecFactory.getInstance().getLocation("13509911234"));
        assertFalse(engine.checkDbUpdate(id));

        // a newer package, canceled after its first block: nothing installed
        server.putPackage(id, 201501020, new byte[20000]);
        events.clear();
        cancel[0] = true;
        assertFalse(engine.updateDb(id, listener));
        assertEquals(Arrays.asList("canceled", "finish false"), events.subList(events.size() - 2, events.size()));
        assertFalse(events.contains("progress 100"));
        assertEquals(201501010, PrefsHelper.getPrefInt(app, id, 0));
    }

    @Test
    public void updateAlarmInstallsTheNewerPackageInTheBackground() throws Exception {
        String id = "antispam_phonelocation";
        server.putPackage(id, 201501010, "0991|新疆|乌鲁木齐\n".getBytes("UTF-8"));
        PrefsEditor.getInstance(app).registerLocalDb(id, DbTableFactory.createTable(id));

        EngineTestSupport.runService(new Intent("com.daldato.optimizer.action.ALARM_EVENT_ANTISPAM_PHONELOCATION_UPDATE"));
        await(() -> PrefsHelper.getPrefInt(app, id, 0) == 201501010);
        assertEquals("新疆乌鲁木齐", LocationCodecFactory.getInstance().getLocation("09911234567"));
    }

    @Test
    public void reportedLabelIsAnsweredByTheLabelQuery() throws Exception {
        PhoneLabelUtils.refreshCategories(app);
        PhoneLabelUtils.reload(app);
        IAntiSpamPhoneLabelManager labels = AntiSpamFactory.getInstance().createPhoneLabelManager(app);

        labels.reportPhoneLabel("13712345678", "诈骗");
        JSONObject report = await(() -> server.getReports().isEmpty() ? null : server.getReports().get(0));
        assertEquals(1, report.getInt("tagid"));
        await(() -> AntiSpamDatabase.getInstance(app).getUploadReports(null).isEmpty());

        AchieveInfo.PhoneLabel label = labels.queryCloudPhoneLabelbyNumber("13712345678");
        assertEquals("诈骗", label.getLabel());
        assertEquals(1, label.getCount());
    }

    @Test
    public void smsReportsAreDecryptedCountedAndAchievementReadBack() throws Exception {
        List<SmsInMessage> spam = Arrays.asList(new SmsInMessage("10690001", "代开发票 请联系"),
                new SmsInMessage("10690002", "低价贷款"));
        AntiSpamFactory.getInstance().createSmsManger(app).reportSmsMessages(spam);

        // the report alarm's action sends what the first upload left
        await(() -> {
            AntiSpamReporter.report(app, null, null);
            return server.getReports().size() == 2 && AntiSpamDatabase.getInstance(app).getSmsReports().isEmpty();
        });
        assertEquals("低价贷款", server.getReports().get(1).getString("body"));
        AchieveInfo info = await(() -> AntiSpamFactory.getInstance().createAchieveInfoManager(app).pullAchieveInfo());
        assertEquals(2, info.reportSmsCount);
        // the cloud scan knows reported texts now
        assertEquals(1, AntiSpamFactory.getInstance().createSmsManger(app)
                .scanSmsMessageForCloudEngine(new SmsInMessage("10690003", "低价贷款")).spamType);
    }

    @Test
    public void reportsRecordedWhileAnUploadWaitsToRetryAreKeptForTheNextOne() throws Exception {
        int port = server.getListeningPort();
        server.stop();
        AntiSpamReporter.reportCall(app, new SmsModels.PhoneTagRecord("13700000001", 1, "诈骗", 0));
        Thread.sleep(1000); // the first post failed: the upload waits 5 s to retry
        AntiSpamReporter.reportCall(app, new SmsModels.PhoneTagRecord("13700000002", 1, "诈骗", 0));
        AntispamSettings.getInstance(app).appendReportRingOnceNumber("13700000003");
        server = new EngineServer(port);
        server.start(5000, true);

        await(() -> AntiSpamDatabase.getInstance(app).getUploadReports("13700000001").isEmpty());
        assertEquals(1, server.getReports().size());
        assertEquals(1, AntiSpamDatabase.getInstance(app).getUploadReports("13700000002").size());
        assertEquals(Arrays.asList("13700000003"), AntispamSettings.getInstance(app).getRingOnceList());
    }

    @Test
    public void reconnectSendsTheReportsHeldWhileOffline() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        NetworkStateManager.getInstance(app).init();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        AntiSpamFactory.getInstance().createSmsManger(app).reportSmsMessages(
                Arrays.asList(new SmsInMessage("10690004", "offline report")));
        assertEquals("com.daldato.optimizer.engine.action.ANTISPAM_REPORT",
                shadowOf(await(() -> alarms.peekNextScheduledAlarm()).operation).getSavedIntent().getAction());
        Thread.sleep(300);
        assertTrue(server.getReports().isEmpty());

        shadowOf(cm).setActiveNetworkInfo(wifi);
        new EngineNetworkChangeReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("offline report", await(() -> server.getReports().isEmpty() ? null : server.getReports().get(0))
                .getString("body"));
    }

    @Test
    public void autoCleanSchedulesTheAlarmThatCleansThumbnails() throws Exception {
        File root = new File(app.getFilesDir(), "sdcard");
        File thumbs = new File(root, "DCIM/.thumbnails");
        assertTrue(thumbs.mkdirs());
        Files.write(new File(thumbs, "1.jpg").toPath(), new byte[100]);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        TrashManager.getInstance(app).enableAutoClean(TrashType.THUMBNAIL, true, 2, true, new String[]{root.getPath()});
        ShadowAlarmManager.ScheduledAlarm alarm = await(() -> alarms.peekNextScheduledAlarm());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("com.daldato.optimizer.action.ALARM_EVENT_THUMBNAIL_CLEAN", fired.getAction());

        EngineTestSupport.runService(fired);
        assertFalse(thumbs.exists());
        assertEquals(1, TrashManager.getInstance(app).getAutoCleanTriggeredCount(TrashType.THUMBNAIL));
        ShadowAlarmManager.ScheduledAlarm next = await(() -> alarms.peekNextScheduledAlarm());
        assertTrue(next.triggerAtTime > System.currentTimeMillis() + 47 * 3600 * 1000L);
    }
}
