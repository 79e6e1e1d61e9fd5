package com.evreria.cathaymarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evreria.cathaymarket.actionrecord.UserActionRecord;
import com.evreria.cathaymarket.service.MktCommonService;
import com.evreria.cathaymarket.service.cmd.AbsFileHttpAsynDownloader;
import com.evreria.cathaymarket.service.database.CathayTableApkInfo;
import com.evreria.cathaymarket.service.database.MktDBMgr;
import com.evreria.cathaymarket.service.online.MktHttpClient;
import com.evreria.cathaymarket.service.smb.Apk;
import com.evreria.cathaymarket.service.smb.MktSmbMgr;
import com.evreria.cathaymarket.ui.ActivityGameRule;
import com.evreria.cathaymarket.ui.ActivityLottery;
import com.evreria.cathaymarket.ui.ActivitySearch;
import com.evreria.cathaymarket.ui.ActivityWritePhone;
import com.evreria.cathaymarket.ui.FrameFragmemt;
import com.evreria.cathaymarket.util.Crc32Util;
import com.evreria.cathaymarket.util.EnumApkStatus;
import com.evreria.cathaymarket.util.MktConst;
import com.evreria.cathaymarket.util.NetworkStatus;
import com.evreria.cathaymarket.util.PreferenceSetting;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import storeserver.Cloud;

/** Each store screen and job opened from its real entry point, with the store index read as the USB cache holds it and
 * the store's cloud (stubs/storeserver/Cloud) on this machine; and a failed download. */
@RunWith(RobolectricTestRunner.class)
public class StoreScreensTest {
    private Cloud cloud;

    @Before
    public void storeIndex() throws Exception {
        cloud = StorePhone.cloud();
        StorePhone.readCachedIndex();
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    private static Activity login() {
        return Robolectric.buildActivity(ActivityWritePhone.class).setup().get();
    }

    static FrameFragmemt market() throws Exception {
        login().findViewById(R.id.ignore_button).performClick();
        return (FrameFragmemt) StorePhone.next(null);
    }

    /** The market header's search button, then a search for the words. */
    static Activity search(FrameFragmemt market, String words) throws Exception {
        market.findViewById(R.id.btn_header_search).performClick();
        Activity search = StorePhone.next(null);
        assertTrue(search instanceof ActivitySearch);
        ((TextView) search.findViewById(R.id.autoCompleteTextView_search)).setText(words);
        search.findViewById(R.id.btn_search_search).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return search;
    }

    /** The system installs the APK: the package appears, PACKAGE_ADDED reaches the app, its service handles it. */
    private static void install(String pkg, int versionCode, File apk) throws Exception {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionCode = versionCode;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.sourceDir = apk.getPath();
        shadowOf(StorePhone.app().getPackageManager()).installPackage(pi);
        StorePhone.deliver(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", pkg, null)));
        Intent service;
        do {
            service = shadowOf(StorePhone.app()).getNextStartedService();
        } while (!"b".equals(service.getStringExtra("action")));
        runCommonService(service);
    }

    private static void runCommonService(Intent service) {
        Robolectric.buildIntentService(MktCommonService.class, service).create().get().onStartCommand(service, 0, 1);
    }

    /** The intent of the alarm MktApp set at its start (a broadcast, or else its service's). */
    private static Intent alarm(boolean broadcast) {
        AlarmManager am = (AlarmManager) StorePhone.app().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            if (shadowOf(a.operation).isBroadcast() == broadcast) {
                return shadowOf(a.operation).getSavedIntent();
            }
        }
        throw new AssertionError("no such alarm");
    }

    @Test
    public void helpLinkOpensStoreRules() throws Exception {
        login().findViewById(R.id.loader_login).performClick();
        Activity rules = StorePhone.next(null);

        assertTrue(rules instanceof ActivityGameRule);
        WebView web = (WebView) rules.findViewById(R.id.game_webview);
        StorePhone.await(15000, () -> !shadowOf(web).getLastLoadedUrl().startsWith("file:"));
        assertEquals(cloud.base() + "page/storenumber", shadowOf(web).getLastLoadedUrl()); // the cloud answered the probe
    }

    @Test
    public void clerkLoginKeepsPhoneAndOpensMarket() throws Exception {
        Activity login = login();
        ((EditText) login.findViewById(R.id.input_mobile)).setText("23800138000");
        login.findViewById(R.id.go_button).performClick();
        assertEquals(null, shadowOf(StorePhone.app()).getNextStartedActivity());

        ((EditText) login.findViewById(R.id.input_mobile)).setText("13800138000");
        login.findViewById(R.id.go_button).performClick();
        assertTrue(StorePhone.next(null) instanceof FrameFragmemt);
        assertEquals("13800138000", PreferenceSetting.instance().getClerkCellPhone(StorePhone.app()));
    }

    @Test
    public void marketTabsShowIndex() throws Exception {
        FrameFragmemt market = market();
        String tabs = " | 全部 | 影音 | 管理 | 关于我们";
        assertEquals("FrameFragmemt | 全部 | 搜索 | 游戏 | 捕鱼达人" + tabs, StorePhone.screen(market));
        String[] pages = { "影音 | 搜索 | 视频 | 音乐", "管理 | 搜索 | 全选 | 暂停 | 继续 | 删除", "关于我们 | 搜索 | 分享" };
        for (int i = 1; i < 4; i++) {
            ((FragmentTabHost) market.findViewById(android.R.id.tabhost)).setCurrentTab(i);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("FrameFragmemt | " + pages[i - 1] + tabs, StorePhone.screen(market));
        }
    }

    @Test
    public void headerSearchFindsStoreApp() throws Exception {
        Activity search = search(market(), "捕鱼达人");
        assertEquals(1, ((ListView) search.findViewById(R.id.listview_search_showall)).getCount());
    }

    @Test
    public void onlineSearchDownloadsOverHttpAndInstalls() throws Exception {
        NetworkStatus.getInstance().isWifiConnectedNotwork(); // the splash's probe of the cloud
        StorePhone.await(15000, () -> PreferenceSetting.instance().getIsConnectNetworkState(StorePhone.app()));
        ListView list = (ListView) search(market(), "酷跑").findViewById(R.id.listview_search_showall); // not in the index
        StorePhone.await(15000, () -> "天天酷跑".equals(String.valueOf(list.getItemAtPosition(0)))); // the catalogue's answer
        assertTrue(cloud.keywords.contains("酷跑"));
        assertEquals(1, list.getCount());
        Apk apk = (Apk) list.getItemAtPosition(0);

        list.getChildAt(0).findViewById(R.id.progressbar_cate_state).performClick(); // download
        Intent[] installer = { null };
        StorePhone.await(15000, () -> (installer[0] = shadowOf(StorePhone.app()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, installer[0].getAction());
        assertEquals("application/vnd.android.package-archive", installer[0].getType());
        File file = new File(installer[0].getData().getPath());
        assertEquals(apk.getApkSize(), file.length());

        install(apk.getPackageName(), apk.getVersionCode(), file);
        StorePhone.await(15000, () -> apk.getStatus() == EnumApkStatus.OPEN);
        assertEquals(StorePhone.app().getString(R.string.download_open), apk.loadStatedValue);
    }

    @Test
    public void searchActionsUploadedOnLeaving() throws Exception {
        Activity search = search(market(), "捕鱼达人");
        StorePhone.await(15000, () -> UserActionRecord.instance().getListSize(1) > 0);
        search.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        StorePhone.await(15000, () -> cloud.clicks.toString().contains("点击搜索按钮"));

        JSONObject click = null; // the clicks' upload (type 1), beside the screens' (type 0)
        for (JSONObject upload : cloud.clicks) {
            click = upload.getInt("type") == 1 ? upload.getJSONArray("appClickList").getJSONObject(0) : click;
        }
        assertEquals("点击搜索按钮", click.getString("operate_name"));
        assertEquals("搜索内容是:捕鱼达人", click.getString("app_name"));
    }

    @Test
    public void headerShowsClerkCredit() throws Exception {
        cloud.downloadLogs.add(new JSONObject().put("appInfo", new JSONArray().put(new JSONObject()
                .put("packageName", "com.demo.notes").put("installTime", 1).put("mobileNumber", "13800138000"))));
        Activity login = login();
        ((EditText) login.findViewById(R.id.input_mobile)).setText("13800138000");
        login.findViewById(R.id.go_button).performClick();
        TextView credit = (TextView) StorePhone.next(null).findViewById(R.id.emp_number);

        StorePhone.await(15000, () -> credit.getText().toString().endsWith("1"));
        assertEquals(StorePhone.app().getString(R.string.credit) + 1, credit.getText().toString());
    }

    @Test
    public void logUploadAlarmSendsInstallsToCloud() throws Exception {
        CathayTableApkInfo row = new CathayTableApkInfo(); // downloaded and installed from the market
        row.setId(7);
        row.setPackageName("com.example.fish");
        row.setVersioncode(1);
        row.setInstallTime(new Date());
        row.setCellphone("13800138000");
        MktDBMgr.instance().createOrUpdate(row);

        Intent service = alarm(false);
        assertEquals(MktCommonService.ACTION_START_UPLOAD_LOG, service.getStringExtra("action"));
        runCommonService(service);
        StorePhone.await(15000, () -> !cloud.downloadLogs.isEmpty());
        JSONObject app = cloud.downloadLogs.get(0).getJSONArray("appInfo").getJSONObject(0);
        assertEquals("com.example.fish", app.getString("packageName"));
        assertEquals("13800138000", app.getString("mobileNumber"));
    }

    @Test
    public void dailyActiveAlarmUploadsMarketInfo() throws Exception {
        PreferenceSetting.instance().setClerkCellPhone(StorePhone.app(), "13800138000");
        Intent broadcast = alarm(true);
        assertEquals("com.evreria.cathaymarket.activce", broadcast.getAction());

        StorePhone.deliver(broadcast);
        StorePhone.await(15000, () -> PreferenceSetting.instance().getActiveUploadFlag(StorePhone.app()));
        assertEquals("13800138000", cloud.activations.get(0).get("mobileNumber"));
        assertEquals(Build.MODEL, cloud.activations.get(0).get("mobileModel"));
        assertTrue(PreferenceSetting.instance().getActiveUploadFlag(StorePhone.app()));
    }

    @Test
    public void creditLongPressOpensRouteCheck() throws Exception {
        market().findViewById(R.id.emp_number).performLongClick();
        Activity check = StorePhone.next(null);

        assertEquals("ActivityCheckRoute | 线路检测 | 查询状态 | 激活路由 | 升级固件", StorePhone.screen(check));
    }

    @Test
    public void luckyInstallOpensLotteryAndPrize() throws Exception {
        cloud.tickets.retainAll(Collections.singleton(1)); // the draw's first prizes
        File apk = new File(MktConst.instance().CACHE_APK_DIR, "fish.apk");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            out.putNextEntry(new ZipEntry("META-INF/CERT.SF"));
            out.write("Signature-Version: 1.0\n".getBytes("UTF-8"));
        }
        CathayTableApkInfo row = new CathayTableApkInfo(); // written when the market downloaded it
        row.setId(7);
        row.setPackageName("com.example.fish");
        row.setVersioncode(1);
        row.setCrc32(Crc32Util.getApkFileSFCrc32(apk.getPath()));
        MktDBMgr.instance().createOrUpdate(row);
        PreferenceSetting.instance().setLuckyCount(StorePhone.app(), 1);

        install("com.example.fish", 1, apk);
        Activity lottery = StorePhone.next(null);
        assertTrue(lottery instanceof ActivityLottery);
        TextView award = (TextView) lottery.findViewById(R.id.showAwardInfo);
        StorePhone.await(15000, () -> award.getText().toString().contains("耳机"));
        assertTrue(award.getText().toString().contains("特等奖：智能手机一部"));

        lottery.findViewById(R.id.btn_lottery_start).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        Activity win = StorePhone.next(null);
        assertEquals("ActivityYouWin | 关闭 | 恭喜您获得壹等奖！ | 请输入领奖手机号码 | 提交领奖（兑奖号：00000001）", StorePhone.screen(win));

        ((EditText) win.findViewById(R.id.edittext_win_cellphone)).setText("13700137000");
        win.findViewById(R.id.btn_lottery_num).performClick();
        StorePhone.await(15000, () -> win.isFinishing());
        assertEquals("13700137000", cloud.draws.get("00000001").getString("mobileNumber")); // the claim
        assertTrue(win.isFinishing());
    }

    @Test
    public void failedDownloadReachesOnFailure() throws Exception {
        final int[] outcome = { 0 };
        AbsFileHttpAsynDownloader<File> download = new AbsFileHttpAsynDownloader<File>() {
            public File postBackground(File file) {
                return file;
            }

            public void onProgressUpdate(int progress) {
            }

            public void onFailure() {
                outcome[0] = -1;
            }

            public void onSuccess(File result) {
                outcome[0] = 1;
            }
        };
        download.setSrcFilename(MktHttpClient.CLOUD_URL + "apks/missing.apk");
        download.setDstDir(MktConst.instance().CACHE_APK_DIR.toString());
        download.setDstFileName("missing.apk");
        download.execute(MktSmbMgr.instance());
        StorePhone.await(15000, () -> outcome[0] != 0);
        assertEquals(-1, outcome[0]);
    }
}
