package com.evreria.cathaymarket;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evreria.cathaymarket.pcserver.MktServer;
import com.evreria.cathaymarket.pcserver.ReadNativeFile;
import com.evreria.cathaymarket.service.MktService;
import com.evreria.cathaymarket.util.MktConst;
import com.evreria.cathaymarket.util.MktUtil;
import com.evreria.cathaymarket.util.PreferenceSetting;
import com.evreria.cathaymarket.service.online.MktHttpClient;
import com.evreria.ead.XOREncryption;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import storeserver.Cloud;

/**
 * Plays the phone around the store app in tests: the system that starts the activities and binds the service the
 * app asks for, the store's PC tool on port 8019, and the index the store hands out.
 */
final class StorePhone {
    static final String PHONES = "13800138000,店员甲;13900139000,店员乙";

    private StorePhone() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The store's cloud on this machine (stubs/storeserver/Cloud), set as the app's cloud and catalogue. */
    static Cloud cloud() throws Exception {
        Cloud cloud = Cloud.start(0);
        MktHttpClient.CLOUD_URL = cloud.base();
        MktHttpClient.CATALOG_URL = cloud.catalog();
        return cloud;
    }

    /**
     * Taps the launcher icon: SplashActivity from the manifest's launcher entry, with the Wi-Fi scan a phone reports.
     * Returns the MktService that the "system" creates when the app binds it.
     */
    static ServiceController<MktService> launch(List<ScanResult> scans) {
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setScanResults(scans);
        ServiceController<MktService> svc = Robolectric.buildService(MktService.class);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(app(), MktService.class),
                new ComponentName(app(), MktService.class), svc.get().onBind(null));
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Robolectric.buildActivity(SplashActivity.class, launch).setup();
        return svc;
    }

    /** Runs the main looper until the app starts an activity, then launches it as the system would. */
    static Activity next(ServiceController<MktService> svc) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        boolean created = false;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (svc != null && !created && !shadowOf(app()).getBoundServiceConnections().isEmpty()) {
                svc.create();
                created = true;
            }
            Intent intent = shadowOf(app()).getNextStartedActivity();
            if (intent != null) {
                ResolveInfo ri = app().getPackageManager().resolveActivity(intent, 0);
                Class<? extends Activity> c = Class.forName(ri.activityInfo.name).asSubclass(Activity.class);
                Activity a = Robolectric.buildActivity(c, intent).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
                return a;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the app started no activity");
    }

    /** The system's delivery of a broadcast to the receivers the manifest declares for it. */
    static void deliver(Intent intent) throws Exception {
        for (ResolveInfo ri : app().getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(ri.activityInfo.name).newInstance()).onReceive(app(), intent);
        }
    }

    /** The activity's name and the texts a user sees on it. */
    static String screen(Activity a) {
        StringBuilder sb = new StringBuilder(a.getClass().getSimpleName());
        texts(a.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            CharSequence t = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
            if (t != null && t.length() > 0) {
                sb.append(" | ").append(t);
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    private static String b64(String s) throws Exception {
        return Base64.encodeToString(s.getBytes("UTF-8"), Base64.NO_WRAP);
    }

    /** index.dat as the store writes it: XOR-encrypted JSON with base64 names. */
    static byte[] index() throws Exception {
        String json = "{\"versionCode\":1,\"versionName\":\"1.7.0\",\"id\":\"R1\",\"luckyDrawCount\":5,"
                + "\"catagorys\":[{\"catagoryName\":\"" + b64("游戏") + "\",\"catagoryId\":1,\"indexes\":1}],"
                + "\"appList\":[{\"appName\":\"" + b64("捕鱼达人") + "\",\"appUrl\":\"fish.apk\",\"appLogoUrl\":\"fish.png\","
                + "\"appSize\":1024,\"appVersion\":\"1.0\",\"appId\":7,\"packageName\":\"com.example.fish\","
                + "\"versionCode\":1,\"catagoryId\":1,\"downloadNum\":\"100\",\"indexes\":1,\"pushType\":1}],"
                + "\"musicList\":[{\"musicShowName\":\"" + b64("茉莉花") + "\",\"musicId\":1,\"musicName\":\"a.mp3\","
                + "\"musicStatus\":\"valid\",\"musicLength\":10}],"
                + "\"videoList\":[{\"videoShowName\":\"" + b64("门店介绍") + "\",\"videoId\":2,\"videoName\":\"b.mp4\","
                + "\"videoStatus\":\"valid\",\"videoLength\":10}]}";
        byte[] data = json.getBytes("UTF-8");
        new XOREncryption().decrypt(data);
        return data;
    }

    /** The store index read as the USB cache holds it (ReadNativeFile), with no PC session. */
    static void readCachedIndex() throws Exception {
        MktServer.getInstance(); // created on the main thread, as SplashActivity does
        PreferenceSetting.instance().setIsHideInstalled(app(), true); // by an earlier PC session
        MktConst.instance().CACHE_DIR.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(MktConst.instance().CACHE_DIR, "index.dat"))) {
            out.write(index());
        }
        ReadNativeFile.getInstace().readIndexFileContent();
        for (int i = 0; i < 750 && ReadNativeFile.getInstace().getApks() == null; i++) {
            Thread.sleep(20);
        }
    }

    /** What the PC tool pushes before it starts the app: usb/usb.zip with index.dat and the clerks' phones. */
    static void pushUsbZip() throws Exception {
        File usb = MktConst.instance().USB_INDEX_DIR;
        usb.mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(usb, "usb.zip")))) {
            zip.putNextEntry(new ZipEntry("index.dat"));
            zip.write(index());
            zip.putNextEntry(new ZipEntry("usb/phone"));
            zip.write(PHONES.getBytes("UTF-8"));
        }
    }

    static volatile Socket pc;

    /** The PC tool's side of the USB session: connects to 8019 once the app listens, says PREPARE_READY, stays open. */
    static void startPcTool() {
        Thread tool = new Thread(() -> {
            while (pc == null) {
                try {
                    Socket s = new Socket("127.0.0.1", 8019);
                    byte[] frame = { (byte) 0x81, 0x7E, 0x10, 0x01, 0, 0, 0, 0 };
                    short crc = MktUtil.crc16(Arrays.copyOf(frame, 6));
                    frame[6] = (byte) (crc >> 8);
                    frame[7] = (byte) crc;
                    s.getOutputStream().write(frame);
                    pc = s;
                } catch (Exception e) {
                    LockSupport.parkNanos(20000000);
                }
            }
        });
        tool.setDaemon(true);
        tool.start();
    }
}
