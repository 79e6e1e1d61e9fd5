package garvorio;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Plain HTTP calls of the engine's servers. Every failure is an IOException.
 */
public class HttpClient {

    /** The url with the engine's common query parameters appended. */
    public static String appendUrl(Context context, String url) throws IOException {
        if (TextUtils.isEmpty(url)) {
            throw new IOException("no server url");
        }
        return url + (url.contains("?") ? "&" : "?") + UrlParams.buildQueryParams(context);
    }

    public static String buildUrl(Context context, String url) throws IOException {
        return appendUrl(context, url);
    }

    public static String post(Context context, String url, String body, String check) throws IOException {
        return postWithRange(context, url, body, check, 15000, 15000);
    }

    public static String postRequest(Context context, String url, String body, String check) throws IOException {
        return post(context, url, body, check);
    }

    /** POSTs the JSON body; check ("checkStr=...") goes into the query. */
    public static String postWithRange(Context context, String url, String body, String check,
            int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection conn = NetworkUtils.openConnection(context, appendUrl(context, url) + "&" + check);
        return exchange(conn, body, connectTimeout, readTimeout);
    }

    /** GET when body is null, else POST of body; an optional header name and value. */
    public static String request(Context context, String url, String body, String check,
            String headerName, String headerValue) throws IOException {
        String fullUrl = appendUrl(context, url) + (check == null ? "" : "&" + check);
        HttpURLConnection conn = NetworkUtils.openConnection(context, fullUrl);
        if (headerName != null) {
            conn.setRequestProperty(headerName, headerValue);
        }
        return exchange(conn, body, 15000, 15000);
    }

    private static String exchange(HttpURLConnection conn, String body, int connectTimeout, int readTimeout)
            throws IOException {
        try {
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("http status " + conn.getResponseCode());
            }
            InputStream in = conn.getInputStream();
            try {
                return new String(ByteStreamReader.readAll(in), StandardCharsets.UTF_8);
            } finally {
                IoUtils.closeQuietly(in);
            }
        } finally {
            conn.disconnect();
        }
    }
}
