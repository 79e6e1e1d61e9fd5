package com.daldato.optimizer.engine.trash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import garvorio.AppTrashScanner;

@RunWith(RobolectricTestRunner.class)
public class TrashScanHandlerTest {
    private Context context;
    private File root;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        root = Environment.getExternalStorageDirectory();
    }

    static File file(File f, long size) throws IOException {
        f.getParentFile().mkdirs();
        RandomAccessFile raf = new RandomAccessFile(f, "rw");
        raf.setLength(size);
        raf.close();
        return f;
    }

    private static class ScanListener implements ITrashScanListener {
        final CountDownLatch done = new CountDownLatch(1);
        final Map<TrashType, List<TrashItem>> found = new EnumMap<TrashType, List<TrashItem>>(TrashType.class);
        int progressCalls;
        int lastProgress;
        List<TrashItem> result;

        public void onProgressUpdate(int progress, String desc) {
            progressCalls++;
            lastProgress = progress;
        }

        public void onTrashFound(TrashItem item) {
            if (!found.containsKey(item.trashType)) {
                found.put(item.trashType, new ArrayList<TrashItem>());
            }
            found.get(item.trashType).add(item);
        }

        public void onFinish(List<TrashItem> items) {
            result = items;
            done.countDown();
        }

        public void onStart() {
        }
    }

    private static class CleanListener implements ITrashCleanListener {
        final CountDownLatch done = new CountDownLatch(1);
        final List<TrashItem> items = new ArrayList<TrashItem>();

        public void onCleaned(int progress, TrashItem item) {
            items.add(item);
        }

        public void onGroupStart(TrashType type) {
        }

        public void onGroupFinish(TrashType type) {
        }

        public void onStart() {
        }

        public void onFinish() {
            done.countDown();
        }
    }

    @Test
    public void scansAndCleansTrashOnExternalStorage() throws Exception {
        File apk = new File(root, "Download/old.apk");
        apk.getParentFile().mkdirs();
        Files.copy(new File("target/market-res.apk").toPath(), apk.toPath());
        File log = file(new File(root, "game/run.log"), 100);
        File tmp = file(new File(root, "work/a.tmp"), 100);
        File empty = new File(root, "emptydir");
        empty.mkdirs();
        File movie = file(new File(root, "movie.mp4"), 11 << 20);
        File ucDownloads = file(new File(root, "UCDownloads/show.mp4"), 11 << 20).getParentFile();
        // WeChat is installed: its rule matched logs are app trash
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(context.getPackageManager()).installPackage(wechat);
        File xlog = file(new File(root, "tencent/MicroMsg/xlog/1.xlog"), 300);
        // its cache as the system's storage stats count it
        StorageStats stats = new StorageStats();
        ReflectionHelpers.setField(stats, "cacheBytes", 4096L);
        shadowOf(context.getSystemService(StorageStatsManager.class)).addStorageStats(StorageManager.UUID_DEFAULT,
                "com.tencent.mm", Process.myUserHandle(), stats);
        File cache = file(new File(root, "Android/data/com.tencent.mm/cache/img"), 10);

        ScanListener listener = new ScanListener();
        TrashType[] types = {TrashType.APP_CACHE, TrashType.APP_TRASH_FILE, TrashType.LOG_FILE, TrashType.TEMP_FILE,
                TrashType.EMPTY_FOLDER, TrashType.APK_FILE, TrashType.LARGE_FILE};
        new TrashScanHandler(context, types, listener, new String[] {root.getPath()}).startScan();
        assertTrue(listener.done.await(30, TimeUnit.SECONDS));

        assertTrue(listener.progressCalls > 5);
        assertEquals(100, listener.lastProgress);
        Map<TrashType, List<TrashItem>> found = listener.found;
        assertEquals(log.getPath(), found.get(TrashType.LOG_FILE).get(0).filePath);
        assertEquals(tmp.getPath(), found.get(TrashType.TEMP_FILE).get(0).filePath);
        assertEquals(empty.getPath(), found.get(TrashType.EMPTY_FOLDER).get(0).filePath);
        ApkFileItem apkItem = (ApkFileItem) found.get(TrashType.APK_FILE).get(0);
        assertEquals("com.apple.gl.knifetower", apkItem.pkgName);
        assertEquals(apk.length(), apkItem.size);
        List<TrashItem> large = found.get(TrashType.LARGE_FILE);
        assertEquals(2, large.size());
        for (TrashItem item : large) {
            LargeFileItem largeItem = (LargeFileItem) item;
            if (largeItem.isFolder) {
                assertEquals(ucDownloads.getPath(), largeItem.filePath);
                assertEquals("UC Browser", largeItem.largeDirName);
            } else {
                assertEquals(movie.getPath(), largeItem.filePath);
            }
        }
        AppTrashItemGroup wechatTrash = (AppTrashItemGroup) found.get(TrashType.APP_TRASH_FILE).get(0);
        assertEquals("WeChat", wechatTrash.appName);
        assertEquals(xlog.getParent(), wechatTrash.getAppTrashItems().get(0).filePath);
        assertEquals(300, wechatTrash.size);
        TrashItem appCache = found.get(TrashType.APP_CACHE).get(0);
        assertEquals("com.tencent.mm", appCache.pkgName);
        assertEquals(4096, appCache.size);
        assertEquals(8, listener.result.size());

        // clean all but the large files
        found.remove(TrashType.LARGE_FILE);
        CleanListener cleaned = new CleanListener();
        new TrashScanHandler(context, types, null, null).clean(found, cleaned, false);
        assertTrue(cleaned.done.await(30, TimeUnit.SECONDS));
        assertEquals(6, cleaned.items.size());
        for (File f : new File[] {apk, log, tmp, empty, xlog, cache}) {
            assertFalse(f.getPath(), f.exists());
        }
        assertTrue(movie.exists());
    }

    @Test
    public void folderHoldingAKnownLargeFolderIsNotCleanedAsEmpty() throws Exception {
        File song = file(new File(root, "kgmusic/download/song.mp3"), 12 << 20);
        File empty = new File(root, "emptydir");
        empty.mkdirs();

        ScanListener listener = new ScanListener();
        TrashType[] types = {TrashType.EMPTY_FOLDER, TrashType.LARGE_FILE};
        new TrashScanHandler(context, types, listener, new String[] {root.getPath()}).startScan();
        assertTrue(listener.done.await(30, TimeUnit.SECONDS));
        List<TrashItem> emptyFolders = listener.found.get(TrashType.EMPTY_FOLDER);
        assertEquals(1, emptyFolders.size());
        assertEquals(empty.getPath(), emptyFolders.get(0).filePath);
        assertEquals(song.getParent(), listener.found.get(TrashType.LARGE_FILE).get(0).filePath);

        // clean the empty-folder group
        listener.found.remove(TrashType.LARGE_FILE);
        CleanListener cleaned = new CleanListener();
        new TrashScanHandler(context, types, null, null).clean(listener.found, cleaned, false);
        assertTrue(cleaned.done.await(30, TimeUnit.SECONDS));
        assertFalse(empty.exists());
        assertTrue(song.exists());
    }

    @Test
    public void findsResidueOfUninstalledApp() throws Exception {
        File logs = file(new File(root, "tencent/MicroMsg/xlog/1.xlog"), 200).getParentFile();
        File saved = file(new File(root, "tencent/MicroMsg/WeiXin/photo.jpg"), 500).getParentFile();

        List<UninstalledAppItem> items = new AppTrashScanner(context, new String[] {root.getPath()}, null, 2)
                .scanUninstalledApps("com.tencent.mm");

        assertEquals(1, items.size());
        UninstalledAppItem item = items.get(0);
        assertEquals("com.tencent.mm", item.uninstalledPkgNames[0]);
        assertEquals(logs, item.getTrashFiles().get(0));
        assertEquals(saved, item.getKeepFiles().get(0));
        assertEquals(200, item.size);
        assertEquals(500, item.keepSize);
        item.clean(context);
        assertFalse(logs.exists());
        assertTrue(saved.exists());
        assertTrue(item.isTrashFilesCleaned());
    }
}
