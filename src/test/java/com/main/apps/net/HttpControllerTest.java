package com.main.apps.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.main.apps.entity.AppInfo;
import com.main.apps.entity.BaseEntity;
import com.main.apps.entity.SubjectInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The market API client against a loopback server (the server setting market.server points at it). */
@RunWith(RobolectricTestRunner.class)
public class HttpControllerTest {

    private static final String APP = "{\"p\":1,\"aa\":\"http://dl.example/one.apk\",\"am\":1024,\"ah\":\"i\",\"af\":\"%s\","
            + "\"ak\":\"0\",\"a7\":%d,\"ae\":\"%s\",\"ac\":3,\"ab\":\"1.3\",\"an\":16,\"aj\":\"a\",\"ag\":8,\"ao\":\"d\","
            + "\"b0\":1,\"e\":\"c\",\"cg\":0}";
    private static final String SUBJECT = "{\"p\":8,\"i\":9,\"ap\":\"Top\",\"at\":\"\",\"aq\":\"\",\"ar\":3,\"b5\":1,"
            + "\"l\":\"\",\"c6\":0,\"au\":\"\",\"cd\":1,\"b\":[" + String.format(APP, "com.demo.two", 2, "Two") + "]}";

    private HttpServer mServer;
    private volatile int mStatus = 200;
    private volatile String mAnswer;
    private volatile String mLastUri;
    private volatile byte[] mLastBody;
    private final CountDownLatch mPosted = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        System.setProperty("market.server", "http://127.0.0.1:" + mServer.getAddress().getPort());
    }

    @After
    public void tearDown() {
        System.clearProperty("market.server");
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        mLastUri = exchange.getRequestURI().toString();
        byte[] answer;
        if ("POST".equals(exchange.getRequestMethod())) {
            mLastBody = readAll(exchange.getRequestBody());
            answer = "ok".getBytes();
        } else {
            ByteArrayOutputStream gz = new ByteArrayOutputStream();
            GZIPOutputStream out = new GZIPOutputStream(gz);
            out.write(mAnswer.getBytes("UTF-8"));
            out.close();
            answer = gz.toByteArray();
            exchange.getResponseHeaders().add("Content-Encoding", "gzip");
        }
        exchange.sendResponseHeaders(mStatus, answer.length);
        OutputStream os = exchange.getResponseBody();
        os.write(answer);
        os.close();
        if (mLastBody != null) {
            mPosted.countDown();
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void appListIsParsedIntoEntitiesAndServedFromCacheWhenServerFails() {
        mAnswer = "{\"a\":1,\"b\":[" + String.format(APP, "com.demo.one", 1, "One") + "," + SUBJECT + "]}";
        ArrayList<BaseEntity> list = HttpController.getInstance().getAppList(0, 1, 20, 5);

        assertTrue(mLastUri, mLastUri.startsWith("/catalog.example/api.aspx?iszip=1&m=l&id=5&pi=1&ps=20&v="));
        assertEquals(2, list.size());
        AppInfo app = (AppInfo) list.get(0);
        assertEquals("com.demo.one", app.packageName);
        assertEquals("One", app.title);
        assertEquals(3, app.versionCode);
        assertEquals(1024, app.size);
        SubjectInfo subject = (SubjectInfo) list.get(1);
        assertEquals("Top", subject.title);
        assertEquals("com.demo.two", ((AppInfo) subject.mList.get(0)).packageName);

        mStatus = 500;
        ArrayList<BaseEntity> cached = HttpController.getInstance().getAppList(0, 1, 20, 5);
        assertEquals(2, cached.size());
        assertEquals("com.demo.one", ((AppInfo) cached.get(0)).packageName);
    }

    @Test
    public void searchWithoutHitsGivesNullAndServerErrorAnEmptyList() {
        mAnswer = "{\"a\":1,\"b\":[]}";
        assertNull(HttpController.getInstance().searchApp("none", 1, 20));
        assertTrue(mLastUri, mLastUri.contains("m=k&v=none&pi=1&ps=20"));

        mStatus = 500;
        assertEquals(0, HttpController.getInstance().searchApp("other", 1, 20).size());
    }

    @Test
    public void statisticsUploadIsAesThenGzipWithoutItsHeader() throws Exception {
        HttpController.getInstance().uploadStatistics(3, "1_0_1|5_1_x_;");
        assertTrue(mPosted.await(20, TimeUnit.SECONDS));
        assertEquals("/pl.mirror.example/", mLastUri);

        Inflater inflater = new Inflater(true);
        inflater.setInput(mLastBody);
        byte[] buffer = new byte[4096];
        int n = inflater.inflate(buffer);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("AES_KEY_16_BYTES".getBytes(), "AES"));
        assertEquals("1_0_1|5_1_x_;", new String(cipher.doFinal(Arrays.copyOf(buffer, n))));
    }
}
