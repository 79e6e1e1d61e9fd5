package com.main.apps;

import static com.main.apps.MarketJobsTest.await;
import static com.main.apps.MarketJobsTest.click;
import static com.main.apps.MarketJobsTest.find;
import static com.main.apps.MarketJobsTest.install;
import static com.main.apps.MarketJobsTest.next;
import static com.main.apps.MarketJobsTest.started;
import static com.main.apps.MarketJobsTest.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.main.apps.activity.AppDetailActivity;
import com.main.apps.activity.ManagerActivity;
import com.main.apps.activity.UninstallManagerActivity;
import com.main.apps.download.DownloadService;
import com.main.apps.entity.AppInfo;
import com.main.apps.service.CommonService;
import com.main.apps.entity.DownloadTask;
import com.main.apps.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

import marketserver.MarketServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Download, update, uninstall and APK package managers, from the screens that open them. */
@RunWith(RobolectricTestRunner.class)
public class ManagerJobsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private MarketServer server;

    @Before
    public void setUp() throws Exception {
        MarketJobsTest.drainTasks();
        server = MarketServer.start(0);
        System.setProperty("market.server", server.base());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone's SD card
    }

    @After
    public void tearDown() throws Exception {
        MarketJobsTest.drainTasks(); // the downloads this test started end against its server
        System.clearProperty("market.server");
        server.stop();
    }

    /** runs the services the app started (IntentServices run their intents in turn) */
    private void runServices() {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
            if (DownloadService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildIntentService(DownloadService.class, intent).create().handleIntent();
            }
        }
    }

    private static void confirm() {
        confirm(DialogInterface.BUTTON_POSITIVE);
    }

    private static void confirm(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** the app's row in the download list */
    private static View row(ManagerActivity manager, String title) {
        View row = find(manager.getWindow().getDecorView(), title);
        while (row != null && !(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    private static byte[] apk(String name) throws Exception {
        try (InputStream in = MarketServer.class.getResourceAsStream("data/apk/" + name + ".apk")) {
            return in.readAllBytes();
        }
    }

    @Test
    public void downloadFromDetailIsPausedResumedWithRangeInstalledAndDeleted() throws Exception {
        AppInfo kupao = new AppInfo();
        kupao.sId = 1004;
        AppDetailActivity.actionAppDetailActivity(app, 0, kupao);
        AppDetailActivity detail = next(AppDetailActivity.class);
        await(() -> find(detail.getWindow().getDecorView(), "下载") != null);
        ManagerActivity manager;
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("market.server", "http://127.0.0.1:" + silent.getLocalPort()); // the file does not come
            click(detail, "下载");
            runServices();
            silent.setSoTimeout(15000);
            try (Socket request = silent.accept()) { // the download is running
                ManagerActivity.actionManagerActivity(detail, 0, false, false);
                manager = next(ManagerActivity.class);
                await(() -> find(row(manager, "天天酷跑"), "暂停") != null);
                click(row(manager, "天天酷跑"), "暂停");
                await(() -> find(row(manager, "天天酷跑"), "继续") != null);
            }
        }

        DownloadTask task = DownloadTask.getDownloadTask(app, DownloadTask.TYPE_MARKET, "com.demo.kupao");
        assertEquals(DownloadTask.STATE_PAUSE, task.state);
        byte[] whole = apk("tiantiankupao");
        File part = new File(Util.getDownloadingFilePath(task));
        part.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(part)) {
            out.write(whole, 0, 300); // what an interrupted download left
        }
        System.setProperty("market.server", server.base());
        click(row(manager, "天天酷跑"), "继续");
        confirm(); // downloading over the mobile network
        await(() -> find(row(manager, "天天酷跑"), "安装") != null);
        File done = new File(Util.getDownloadedFilePath(task));
        assertArrayEquals(whole, Files.readAllBytes(done.toPath()));
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());

        View row = row(manager, "天天酷跑");
        ListView list = (ListView) row.getParent();
        shadowOf(list).performItemClick(list.getPositionForView(row));
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(com.apple.gl.knifetower.R.id.popup_menu_list);
        menu.getAdapter().getView(0, null, menu).performClick(); // 删除任务
        confirm();
        runServices();
        await(() -> !texts(manager).contains("天天酷跑"));
    }

    @Test
    public void retryingTaskShowsPauseAndItsButtonPausesIt() throws Exception {
        DownloadTask task = new DownloadTask();
        task.pkg = "com.demo.retry";
        task.title = "重试应用";
        task.type = DownloadTask.TYPE_MARKET;
        task.state = DownloadTask.STATE_RETRY;
        task.downloadUrl = server.base() + "/missing.apk";
        DownloadTask.addDownloadTask(app, task);
        ManagerActivity manager = Robolectric.buildActivity(ManagerActivity.class,
                ManagerActivity.actionManagerActivityForIntent(app, 0, false, false)).setup().get();
        await(() -> find(row(manager, "重试应用"), "暂停") != null);

        click(row(manager, "重试应用"), "暂停");
        assertEquals(DownloadTask.STATE_PAUSE, DownloadTask.getDownloadTask(app, DownloadTask.TYPE_MARKET, "com.demo.retry").state);
    }

    @Test
    public void updateManagerListsTheInstalledAppsTheServerHasNewerVersionsOf() throws Exception {
        install(app, "com.demo.notes", "便签", 1);
        install(app, "com.demo.player", "视频播放器", 12);
        ManagerActivity manager = Robolectric.buildActivity(ManagerActivity.class,
                ManagerActivity.actionManagerActivityForIntent(app, 1, false, false)).setup().get();
        await(() -> texts(manager).contains("便签"));
        assertFalse(texts(manager).contains("视频播放器"));
        click(manager, "更新");
        confirm(); // downloading over the mobile network
        runServices();
        DownloadTask task = DownloadTask.getDownloadTask(app, DownloadTask.TYPE_MARKET, "com.demo.notes");
        assertEquals(3, task.versionCode);
    }

    @Test
    public void uninstallManagerListsUserAppsAndAsksTheSystemToRemoveOne() throws Exception {
        install(app, "com.demo.other", "Other", 1);
        UninstallManagerActivity.actionUninstallManager(app);
        UninstallManagerActivity manager = next(UninstallManagerActivity.class);
        await(() -> texts(manager).contains("Other"));
        click(manager, "卸载");
        Intent delete = started(null);
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:com.demo.other", delete.getDataString());
    }

    @Test
    public void packageManagerInstallsAndDeletesTheSavedApks() throws Exception {
        File saved = new File(App.getInstance().getApkCacheDir(), "notes.apk");
        Util.deleteFile(saved.getParentFile()); // no APKs from other tests
        saved.getParentFile().mkdirs();
        Files.write(saved.toPath(), apk("notes"));
        ManagerActivity manager = Robolectric.buildActivity(ManagerActivity.class,
                ManagerActivity.actionManagerActivityForIntent(app, 2, false, false)).setup().get();
        await(() -> find(manager.getWindow().getDecorView(), "安装") != null);
        assertTrue(find(row(manager, "Notes"), "版本：1.3") != null); // the APK's label and version
        click(manager, "安装");
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Uri.fromFile(saved), install.getData());

        manager.getWindow().getDecorView().findViewById(com.apple.gl.knifetower.R.id.btn_more).performClick();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(com.apple.gl.knifetower.R.id.popup_menu_list);
        menu.getAdapter().getView(0, null, menu).performClick();
        confirm(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(saved.exists());
        await(() -> find(manager.getWindow().getDecorView(), "安装") == null);
    }

    @Test
    public void softUpdateCheckAtStartNotifiesTheUpdatesAndOpensTheUpdateManager() throws Exception {
        install(app, "com.demo.notes", "便签", 1);
        ActivityManager.RunningTaskInfo launcher = new ActivityManager.RunningTaskInfo();
        launcher.topActivity = new ComponentName("com.android.launcher", "Launcher"); // the phone shows its home
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(launcher));
        MarketJobsTest.run(CommonService.actionCommonServiceIntent(app, CommonService.ACTION_START, null));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(nm).getAllNotifications().size() == 1);
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("1个应用更新已下载", String.valueOf(shown.tickerText)); // the title the app gives without install rights
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(ManagerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("index", -1));
    }

    @Test
    public void softUpdateCheckNotifiesWhileThePhoneListsNoTask() throws Exception {
        install(app, "com.demo.notes", "便签", 1);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of());
        MarketJobsTest.run(CommonService.actionCommonServiceIntent(app, CommonService.ACTION_START, null));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(nm).getAllNotifications().size() == 1);
    }
}
