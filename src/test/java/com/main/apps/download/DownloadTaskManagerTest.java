package com.main.apps.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.main.apps.App;
import com.main.apps.entity.DownloadTask;
import com.main.apps.net.HttpController;
import com.main.apps.util.Util;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The download queue against a loopback file server: resume of a partial file with Range, and a failed download. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskManagerTest {
    private final byte[] mBody = new byte[20000];
    private HttpServer mServer;
    private volatile String mRange;
    private final CountDownLatch mEnded = new CountDownLatch(1);
    private volatile DownloadException mResult;

    private final DownloadTaskListener mListener = new DownloadTaskListener() {
        public void startConnecting(DownloadTask task, int type, int position) {
        }

        public void downloadStarted(DownloadTask task, int type, int position, long length) {
        }

        public void downloadProgress(DownloadTask task, int type, int position, long current, long total) {
        }

        public void endConnecting(DownloadTask task, int type, int position, DownloadException e) {
            mResult = e;
            mEnded.countDown();
        }

        public void downloadEnded(DownloadTask task, int type, int position) {
        }

        public void refreshUI() {
        }

        public void downloadTaskDone(int type, int position, boolean autoUpdate) {
        }
    };

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < mBody.length; i++) {
            mBody[i] = (byte) i;
        }
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/one.apk", (HttpExchange ex) -> {
            mRange = ex.getRequestHeaders().getFirst("Range");
            int from = mRange == null ? 0 : Integer.parseInt(mRange.replaceAll("\\D", ""));
            ex.sendResponseHeaders(from == 0 ? 200 : 206, mBody.length - from);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(mBody, from, mBody.length - from);
            }
        });
        mServer.start();
        DownloadTaskManager.getInstance().addListener(mListener);
    }

    @After
    public void tearDown() {
        DownloadTaskManager.getInstance().removeListener(mListener);
        mServer.stop(0);
    }

    /** Waits for the worker while the main looper runs (the worker's system calls post to it). */
    private void awaitEnd() throws InterruptedException {
        for (int i = 0; i < 400 && !mEnded.await(50, TimeUnit.MILLISECONDS); i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, mEnded.getCount());
    }

    private DownloadTask task(String path) {
        DownloadTask task = new DownloadTask();
        task.pkg = "com.demo.one";
        task.title = "One";
        task.type = DownloadTask.TYPE_MARKET;
        task.downloadUrl = "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
        return task;
    }

    @Test
    public void resumesPartialFileWithRangeAndFinishes() throws Exception {
        DownloadTask task = task("/one.apk");
        File tmp = new File(Util.getDownloadingFilePath(task));
        tmp.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(tmp)) {
            os.write(mBody, 0, 8000);
        }
        DownloadTaskManager.getInstance().addDownloadTask(task);

        awaitEnd();
        assertNull(mResult);
        assertEquals("bytes=8000-", mRange);
        assertArrayEquals(mBody, Files.readAllBytes(new File(Util.getDownloadedFilePath(task)).toPath()));
        assertEquals(DownloadTask.STATE_FINISH, DownloadTask.getDownloadTask(App.getInstance(), 3, task.pkg).state);
    }

    @Test
    public void failedDownloadIsPausedWithItsCode() throws Exception {
        DownloadTask task = task("/missing.apk");
        DownloadTaskManager.getInstance().addDownloadTask(task);

        awaitEnd();
        assertEquals(7, mResult.getCode());
        assertEquals(DownloadTask.STATE_PAUSE, DownloadTask.getDownloadTask(App.getInstance(), 3, task.pkg).state);
    }

    @Test
    public void retryingDownloaderWritesTheSecondAttemptToTheSameStream() throws Exception {
        final int[] calls = {0};
        mServer.createContext("/busy.apk", (HttpExchange ex) -> {
            boolean busy = calls[0]++ == 0;
            ex.sendResponseHeaders(busy ? 503 : 200, busy ? 4 : mBody.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(busy ? "busy".getBytes() : mBody);
            }
        });
        DownloadTask task = task("/busy.apk");
        File out = new File(App.getInstance().getFilesDir(), "busy.apk");

        HttpController.getInstance().downloadFile(task, task.downloadUrl, null).download(new FileOutputStream(out));
        assertEquals(2, calls[0]);
        assertArrayEquals(mBody, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void taskRowsAreTheTypeAndPackageAskedForAndInstalledOnesSortLast() {
        DownloadTask market = task("/one.apk");
        DownloadTask push = task("/two.apk");
        push.type = DownloadTask.TYPE_PUSH;
        DownloadTask.addDownloadTask(App.getInstance(), market);
        DownloadTask.addDownloadTask(App.getInstance(), push);

        assertEquals(push.downloadUrl, DownloadTask.getDownloadTask(App.getInstance(), DownloadTask.TYPE_PUSH, push.pkg).downloadUrl);
        market.updateAutoUpdateState(App.getInstance(), true);
        assertTrue(DownloadTask.getDownloadTask(App.getInstance(), DownloadTask.TYPE_MARKET, market.pkg).autoUpdate);
        assertFalse(DownloadTask.getDownloadTask(App.getInstance(), DownloadTask.TYPE_PUSH, push.pkg).autoUpdate);

        DownloadTask.ComparatorImpl order = new DownloadTask.ComparatorImpl();
        market.isInstalled = true;
        assertTrue(order.compare(market, push) > 0);
        assertTrue(order.compare(push, market) < 0);
        push.isInstalled = true;
        assertEquals(0, order.compare(market, push));
    }
}
