package com.evreria.cathaymarket.service.online;

import static org.junit.Assert.assertEquals;

import com.evreria.cathaymarket.pcserver.MktServer;
import com.evreria.cathaymarket.util.MktConst;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class MktHttpServerTest {

    @After
    public void tearDown() {
        MktHttpServer.instance().stop();
    }

    private HttpURLConnection get(String path) throws Exception {
        URL url = new URL("http://127.0.0.1:" + MktConst.instance().LOCAL_HTTP_PORT + path);
        return (HttpURLConnection) url.openConnection();
    }

    @Test
    public void servesUsbCacheFilesAndAnswers404Otherwise() throws Exception {
        // USB mode: pages come from the local cache directory the PC tool unzipped
        MktServer.getInstance().isUSBAlive = true;
        FileUtils.writeStringToFile(new File(MktConst.instance().CACHE_DIR, "about/index.html"), "<html>关于</html>", "UTF-8");
        MktHttpServer.instance().start();

        HttpURLConnection ok = get("/cache/about/index.html");
        assertEquals(200, ok.getResponseCode());
        assertEquals("<html>关于</html>", IOUtils.toString(ok.getInputStream(), "UTF-8"));

        assertEquals(404, get("/cache/about/missing.html").getResponseCode());
        assertEquals(404, get("/about/index.html").getResponseCode());
    }
}
