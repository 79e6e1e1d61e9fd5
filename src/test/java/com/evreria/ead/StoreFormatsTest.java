package com.evreria.ead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.evreria.cathaymarket.R;
import com.evreria.cathaymarket.service.online.MktHttpClient;
import com.evreria.cathaymarket.service.smb.MyJSONObject;
import com.evreria.cathaymarket.ui.ActivityLottery;
import com.evreria.cathaymarket.util.EnumOnlineMode;
import com.evreria.cathaymarket.util.MktUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * The store's two data formats, read by the app's own readers: index.dat (XOR) and the cloud's hex(gzip(JSON)).
 */
@RunWith(RobolectricTestRunner.class)
public class StoreFormatsTest {
    private HttpServer cloud;

    @After
    public void tearDown() {
        if (cloud != null) {
            cloud.stop(0);
        }
    }

    @Test
    public void indexDatIsReadAfterXorDecryption() throws Exception {
        String index = "{\"id\":\"AB:CD\",\"versionCode\":1,\"offLineAboutUs\":\"http://127.0.0.1:8018/cache/about.html\","
                + "\"catagorys\":[{\"catagoryName\":\"5bqU55So\",\"catagoryId\":7}],"
                + "\"appList\":[{\"appName\":\"5ri45oiP\",\"packageName\":\"com.example.game\",\"appId\":3,\"catagoryId\":7,"
                + "\"appUrl\":\"game.apk\",\"appLogoUrl\":\"game.png\",\"appSize\":1024}]}";
        byte[] data = index.getBytes("UTF-8");
        new XOREncryption().decrypt(data); // XOR is its own inverse: this is how the store tool writes index.dat

        MyJSONObject json = MktUtil.parseIndex(new ByteArrayInputStream(data));
        assertEquals("ab:cd", json.getDevId());
        assertEquals("应用", json.getCategorys().get(0).getName());
        assertEquals("游戏", json.getApks().get(0).toString());
        assertEquals("http://127.0.0.1:8018/cache/about.html", EnumOnlineMode.SPEED.getAboutusUrl());
    }

    private TextView lotteryPrizes(String prizeInfoBody) throws Exception {
        GZipUtil gzip = new GZipUtil();
        final Map<String, String> answers = new HashMap<String, String>();
        answers.put("/getLuckyDrawInfo.do", prizeInfoBody);
        answers.put("/getLuckyDraw.do", gzip.gZip("{\"result\":1,\"prizeNum\":\"P1\"}"));
        cloud = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cloud.createContext("/", exchange -> {
            byte[] body = answers.get(exchange.getRequestURI().getPath()).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        cloud.start();
        MktHttpClient.CLOUD_URL = "http://127.0.0.1:" + cloud.getAddress().getPort() + "/";

        ActivityLottery lottery = Robolectric.buildActivity(ActivityLottery.class).setup().get();
        TextView prizes = (TextView) lottery.findViewById(R.id.showAwardInfo);
        long end = System.currentTimeMillis() + 10000;
        while (prizes.getText().length() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return prizes;
    }

    @Test
    public void lotteryReadsGzippedPrizeInfo() throws Exception {
        TextView prizes = lotteryPrizes(new GZipUtil().gZip("{\"grandPrizeInfo\":\"一台电视\",\"fourPrizeInfo\":\"一瓶水\"}"));
        assertTrue(prizes.getText().toString(), prizes.getText().toString().contains("一台电视"));
        assertTrue(prizes.getText().toString().contains("一瓶水"));
    }

    @Test
    public void lotteryFallsBackWhenPrizeInfoIsNotGzip() throws Exception {
        TextView prizes = lotteryPrizes("0123ABCD");
        assertEquals(prizes.getContext().getString(R.string.award_infor), prizes.getText().toString());
    }
}
