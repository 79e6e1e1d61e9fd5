package com.evreria.cathaymarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evreria.cathaymarket.pcserver.MktServer;
import com.evreria.cathaymarket.pcserver.ReadNativeFile;
import com.evreria.cathaymarket.service.MktCommonService;
import com.evreria.cathaymarket.service.cmd.AbsFileHttpAsynDownloader;
import com.evreria.cathaymarket.service.database.CathayTableApkInfo;
import com.evreria.cathaymarket.service.database.MktDBMgr;
import com.evreria.cathaymarket.service.online.MktHttpClient;
import com.evreria.cathaymarket.service.smb.MktSmbMgr;
import com.evreria.cathaymarket.ui.ActivityGameRule;
import com.evreria.cathaymarket.ui.ActivityLottery;
import com.evreria.cathaymarket.ui.ActivitySearch;
import com.evreria.cathaymarket.ui.ActivityWritePhone;
import com.evreria.cathaymarket.ui.FrameFragmemt;
import com.evreria.cathaymarket.util.Crc32Util;
import com.evreria.cathaymarket.util.MktConst;
import com.evreria.cathaymarket.util.PreferenceSetting;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import storeserver.Cloud;

/** Each store screen opened from its real entry point, with the store index read as the USB cache holds it; and a
 * failed download. */
@RunWith(RobolectricTestRunner.class)
public class StoreScreensTest {
    private Cloud cloud;

    @Before
    public void storeIndex() throws Exception {
        cloud = StorePhone.cloud();
        MktServer.getInstance(); // created on the main thread, as SplashActivity does
        PreferenceSetting.instance().setIsHideInstalled(StorePhone.app(), true);
        MktConst.instance().CACHE_DIR.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(MktConst.instance().CACHE_DIR, "index.dat"))) {
            out.write(StorePhone.pcTool().index());
        }
        ReadNativeFile.getInstace().readIndexFileContent();
        for (int i = 0; i < 750 && ReadNativeFile.getInstace().getApks() == null; i++) {
            Thread.sleep(20);
        }
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    private Activity login() {
        return Robolectric.buildActivity(ActivityWritePhone.class).setup().get();
    }

    private FrameFragmemt market() throws Exception {
        login().findViewById(R.id.ignore_button).performClick();
        return (FrameFragmemt) StorePhone.next(null);
    }

    @Test
    public void helpLinkOpensStoreRules() throws Exception {
        login().findViewById(R.id.loader_login).performClick();
        Activity rules = StorePhone.next(null);

        assertTrue(rules instanceof ActivityGameRule);
        WebView web = (WebView) rules.findViewById(R.id.game_webview);
        for (int i = 0; i < 750 && shadowOf(web).getLastLoadedUrl().startsWith("file:"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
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
        market().findViewById(R.id.btn_header_search).performClick();
        Activity search = StorePhone.next(null);

        assertTrue(search instanceof ActivitySearch);
        ((TextView) search.findViewById(R.id.autoCompleteTextView_search)).setText("捕鱼达人");
        search.findViewById(R.id.btn_search_search).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ListView) search.findViewById(R.id.listview_search_showall)).getCount());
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
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.example.fish";
        pi.versionCode = 1;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        pi.applicationInfo.sourceDir = apk.getPath();
        shadowOf(StorePhone.app().getPackageManager()).installPackage(pi);
        CathayTableApkInfo row = new CathayTableApkInfo(); // written when the market downloaded it
        row.setId(7);
        row.setPackageName(pi.packageName);
        row.setVersioncode(1);
        row.setCrc32(Crc32Util.getApkFileSFCrc32(apk.getPath()));
        MktDBMgr.instance().createOrUpdate(row);
        PreferenceSetting.instance().setLuckyCount(StorePhone.app(), 1);

        StorePhone.deliver(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", pi.packageName, null)));
        Intent service;
        do {
            service = shadowOf(StorePhone.app()).getNextStartedService();
        } while (!"b".equals(service.getStringExtra("action")));
        Robolectric.buildIntentService(MktCommonService.class, service).create().get().onStartCommand(service, 0, 1);
        Activity lottery = StorePhone.next(null);
        assertTrue(lottery instanceof ActivityLottery);
        TextView award = (TextView) lottery.findViewById(R.id.showAwardInfo);
        for (int i = 0; i < 750 && !award.getText().toString().contains("耳机"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(award.getText().toString().contains("特等奖：智能手机一部"));

        lottery.findViewById(R.id.btn_lottery_start).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        Activity win = StorePhone.next(null);
        assertEquals("ActivityYouWin | 恭喜您获得壹等奖！ | 请输入领奖手机号码 | 提交领奖（兑奖号：00000001）", StorePhone.screen(win));

        ((EditText) win.findViewById(R.id.edittext_win_cellphone)).setText("13700137000");
        win.findViewById(R.id.btn_lottery_num).performClick();
        for (int i = 0; i < 750 && !win.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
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
        for (int i = 0; i < 750 && outcome[0] == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(-1, outcome[0]);
    }
}
