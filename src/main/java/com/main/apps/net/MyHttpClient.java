package com.main.apps.net;

import android.net.Uri;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;

/**
 * HTTP 客户端：GET/POST 返回文本（自动解 gzip），失败时返回 null
 */
public class MyHttpClient {

    private static final int TIMEOUT = 20 * 1000;

    private final DefaultHttpClient mClient;

    public MyHttpClient() {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT);
        ConnManagerParams.setMaxTotalConnections(params, 10);
        ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(10));
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        mClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
    }

    /**
     * The server setting: system property market.server (or environment MARKET_SERVER), e.g.
     * http://127.0.0.1:8080. When it is set, a URL whose host is a placeholder (*.example) or a fixed IP address
     * goes to that server, with the original host as the first path segment: http://a.example/p?q becomes
     * http://127.0.0.1:8080/a.example/p?q.
     */
    public static String resolveUrl(String url) {
        String server = System.getProperty("market.server", System.getenv("MARKET_SERVER"));
        if (TextUtils.isEmpty(server) || url == null) {
            return url;
        }
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (host == null || !(host.endsWith(".example") || host.matches("[0-9.]+"))) {
            return url;
        }
        String rest = url.substring(url.indexOf(uri.getEncodedAuthority()) + uri.getEncodedAuthority().length());
        return server + "/" + uri.getEncodedAuthority() + (rest.startsWith("/") ? rest : "/" + rest);
    }

    public HttpGet createHttpGet(String url) {
        HttpGet get = new HttpGet(resolveUrl(url));
        get.setHeader("Accept-Encoding", "gzip");
        return get;
    }

    public HttpPost createHttpPost(String url) {
        HttpPost post = new HttpPost(resolveUrl(url));
        post.setHeader("Accept-Encoding", "gzip");
        return post;
    }

    /** raw response, entity not consumed */
    public HttpResponse executeHttpRequest(HttpRequestBase request) throws IOException {
        return mClient.execute(request);
    }

    public String doGet(String url) {
        return doRequest(createHttpGet(url));
    }

    public String doPost(String url) {
        return doRequest(createHttpPost(url));
    }

    public String doPost(String url, HttpEntity entity) {
        HttpPost post = createHttpPost(url);
        post.setEntity(entity);
        return doRequest(post);
    }

    public String doPost(HttpPost post) {
        return doRequest(post);
    }

    private String doRequest(HttpRequestBase request) {
        try {
            HttpResponse response = executeHttpRequest(request);
            HttpEntity entity = response.getEntity();
            if (response.getStatusLine().getStatusCode() != 200 || entity == null) {
                if (entity != null) {
                    entity.consumeContent();
                }
                return null;
            }
            return readBody(entity);
        } catch (Exception e) {
            request.abort();
            e.printStackTrace();
            return null;
        }
    }

    private static String readBody(HttpEntity entity) throws IOException {
        InputStream in = entity.getContent();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            byte[] body = out.toByteArray();
            Header encoding = entity.getContentEncoding();
            boolean gzip = (encoding != null && "gzip".equalsIgnoreCase(encoding.getValue()))
                    || (body.length > 2 && (body[0] & 0xFF) == 0x1f && (body[1] & 0xFF) == 0x8b);
            if (gzip) {
                GZIPInputStream gin = new GZIPInputStream(new java.io.ByteArrayInputStream(body));
                out.reset();
                while ((len = gin.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                body = out.toByteArray();
            }
            return new String(body, "UTF-8");
        } finally {
            in.close();
        }
    }
}
