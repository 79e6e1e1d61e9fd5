package marketserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The market server stand-in's rules that the app's jobs rest on. */
public class MarketServerTest {

    private MarketServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = MarketServer.start(0);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** as HttpController encodes a body: gzip(AES(text)) less the 10-byte gzip header */
    private static byte[] encode(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("AES_KEY_16_BYTES".getBytes(), "AES"));
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        }
        byte[] bytes = gz.toByteArray();
        return Arrays.copyOfRange(bytes, 10, bytes.length);
    }

    private HttpURLConnection open(String path) throws Exception {
        return (HttpURLConnection) new URL(mServer.base() + path).openConnection();
    }

    private static String post(HttpURLConnection conn, byte[] body) throws Exception {
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body);
        }
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void encodedUploadsAreDecodedKeptAndCheckedAgainstTheCatalogue() throws Exception {
        String stats = "1700000000000_mobile_1_abc_ch_Phone_1_35_0_1.0___|1_1700000000001_61_0_;";
        assertEquals("ok", post(open("/pl.mirror.example/"), encode(stats)));
        assertEquals(Arrays.asList(stats), mServer.logs);

        JSONObject check = new JSONObject().put("data", new JSONArray()
                .put(new JSONArray().put("com.demo.legend").put(20).put("0").put("").put(3))
                .put(new JSONArray().put("com.demo.notes").put(3).put("0").put("").put(3)));
        HttpURLConnection conn = open("/api.store.example/nocache/api.aspx?iszip=1&m=u&i=0&c=ch");
        conn.setRequestProperty("Content-Type", "application/octet-stream");
        JSONArray updates = new JSONObject(post(conn, encode(check.toString()))).getJSONArray("b");
        assertEquals(1, updates.length());
        assertEquals("com.demo.legend", updates.getJSONObject(0).getString("af"));
        assertEquals(21, updates.getJSONObject(0).getInt("ac"));
    }

    @Test
    public void rangeDownloadOfAHandedOutUrlResumesWithTheRightBytes() throws Exception {
        JSONObject app = new JSONObject(new String(open("/catalog.example/api.aspx?m=s&id=1006").getInputStream()
                .readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("b").getJSONObject(0);
        byte[] whole = Catalog.file("apk/legend.apk");
        assertEquals(whole.length, app.getLong("am"));
        // the app's server setting puts this server's address before the URL it was handed
        String url = app.getString("aa").replace(mServer.base(), "/127.0.0.1:" + mServer.getPort());

        HttpURLConnection conn = open(url);
        conn.setRequestProperty("Range", "bytes=100-");
        assertEquals(206, conn.getResponseCode());
        assertEquals("bytes 100-" + (whole.length - 1) + "/" + whole.length, conn.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(whole, 100, whole.length), conn.getInputStream().readAllBytes());

        conn = open(url);
        conn.setRequestProperty("Range", "bytes=" + whole.length + "-");
        assertEquals(416, conn.getResponseCode());
    }
}
