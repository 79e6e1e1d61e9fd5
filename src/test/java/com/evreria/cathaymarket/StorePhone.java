package com.evreria.cathaymarket;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evreria.cathaymarket.pcserver.MktServer;
import com.evreria.cathaymarket.pcserver.ReadNativeFile;
import com.evreria.cathaymarket.service.MktService;
import com.evreria.cathaymarket.service.online.MktHttpClient;
import com.evreria.cathaymarket.util.MktConst;
import com.evreria.cathaymarket.util.PreferenceSetting;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import storeserver.Cloud;
import storeserver.PcTool;

/**
 * Plays the phone around the store app in tests: the system that starts the activities and binds the service the
 * app asks for, and the store's files that its PC tool (storeserver.PcTool) holds.
 */
final class StorePhone {
    static final String PHONES = "13800138000,店员甲;13900139000,店员乙";

    private StorePhone() {
    }

    /** Runs the main looper, as the phone does, until the condition holds or the time is up; whether it holds. */
    static boolean await(long millis, Callable<Boolean> done) throws Exception {
        boolean held;
        for (long i = 0; !(held = done.call()) && i < millis / 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return held;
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

    /** The launched SplashActivity (the system destroys it once it has finished). */
    static ActivityController<SplashActivity> splash;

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
        splash = Robolectric.buildActivity(SplashActivity.class, launch).setup();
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

    /** The store index read as the USB cache holds it (ReadNativeFile), with no PC session. */
    static void readCachedIndex() throws Exception {
        MktServer.getInstance(); // created on the main thread, as SplashActivity does
        PreferenceSetting.instance().setIsHideInstalled(app(), true); // by an earlier PC session
        MktConst.instance().CACHE_DIR.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(MktConst.instance().CACHE_DIR, "index.dat"))) {
            out.write(pcTool().index());
        }
        ReadNativeFile.getInstace().readIndexFileContent();
        for (int i = 0; i < 750 && ReadNativeFile.getInstace().getApks() == null; i++) {
            Thread.sleep(20);
        }
    }

    /** An app's APK among the store's files (signed: its META-INF/CERT.SF). */
    static void apk(File dir, String pkg) throws Exception {
        try (ZipOutputStream apk = new ZipOutputStream(new FileOutputStream(new File(dir, "apks/" + pkg + ".apk")))) {
            apk.putNextEntry(new ZipEntry("META-INF/CERT.SF"));
            apk.write("Signature-Version: 1.0\n".getBytes("UTF-8"));
        }
    }

    /** The app started by the store's PC tool over USB (its files pushed, its session on 8019): the clerk login. */
    static Activity usbStart(PcTool pc) throws Exception {
        cloud();
        pc.pushUsbZip();
        pc.start();
        return next(launch(new ArrayList<ScanResult>()));
    }

    /**
     * The store's PC tool over a folder of the store's files: the catalogue (its lines, plus the given ones), the
     * clerks' phones, the fish game's APK, two media files and the about page; the installer it hands APKs to is the
     * phone's.
     */
    static PcTool pcTool(String... catalog) throws Exception {
        File dir = Files.createTempDirectory("store").toFile();
        new File(dir, "apks").mkdirs();
        new File(dir, "video").mkdirs();
        new File(dir, "about").mkdirs();
        Files.write(new File(dir, "catalog").toPath(), Arrays.asList("store\tR1\t1\t1.7.0",
                "app\t1\t游戏\t7\tcom.example.fish\t1\t1.0\t捕鱼达人", "music\t1\ta.mp3\t茉莉花",
                "video\t2\tb.mp4\t门店介绍"), StandardCharsets.UTF_8);
        Files.write(new File(dir, "catalog").toPath(), Arrays.asList(catalog), StandardCharsets.UTF_8, StandardOpenOption.APPEND);
        Files.write(new File(dir, "phone").toPath(), PHONES.getBytes("UTF-8"));
        apk(dir, "com.example.fish");
        Files.write(new File(dir, "video/a.mp3").toPath(), new byte[10]);
        Files.write(new File(dir, "video/b.mp4").toPath(), new byte[10]);
        Files.write(new File(dir, "about/index.html").toPath(), "<html><body><h1>华夏市场</h1></body></html>".getBytes("UTF-8"));
        return new PcTool(dir, (pkg, file) -> {
            PackageInfo pi = new PackageInfo();
            pi.packageName = pkg;
            pi.applicationInfo = new ApplicationInfo();
            pi.applicationInfo.packageName = pkg;
            pi.applicationInfo.sourceDir = file.getPath();
            shadowOf(app().getPackageManager()).installPackage(pi);
        });
    }
}
