/*
 * Sends POST bodies labelled as gzip over HttpURLConnection and turns each reply into a string,
 * with a retrying report wrapper on top. report and reportStrict call reportWithRetry, which
 * encodes the JSON with BodyEncoder, calls post up to count times and checks the reply's
 * responseHeader.status. post opens the connection through openConnection, writes the bytes and
 * passes the connection to readResponse, which unpacks gzip or deflate replies. For request type
 * 1, the stored etag is appended to the URL and the Etag header of each 200 reply is saved back
 * through AdPrefs, so calls of that type are linked across runs.
 */
package garvorio;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络请求工具类
 */
public class AdHttpUtils {

    /**
     * These defaults, in milliseconds, match the values create passes in; the constructor
     * overwrites both.
     */
    private int connectTimeout = 8000;// 连接超时
    private int readTimeout = 20000;// 读超时
    /**
     * Copied once when the class loads, so a later change to EngineConfig.debugEnabled does not
     * reach this field.
     */
    private static boolean debug = EngineConfig.debugEnabled;

    private AdHttpUtils(int connectTimeout, int readTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    public static AdHttpUtils create() {
        return new AdHttpUtils(8000, 20000);
    }

    /**
     * Returns the decoded body, or the literal "304" for a Not Modified reply. Any failure while
     * writing or reading is rethrown as an IOException that carries only the original's toString.
     * The stream and connection are closed in finally, however the method exits.
     */
    public String post(Context context, String url, byte[] data, String charset, int type) throws IOException {
        HttpURLConnection conn = null;
        DataOutputStream dos = null;
        try {
            // Type-1 URLs get "&etag=" plus the stored value appended below, so such a url must
            // already contain a query string; before any etag is saved, the parameter is sent
            // empty.
            HashMap<String, String> extraHeader = new HashMap<String, String>();
            // post does no compression itself; this header describes whatever the caller encoded
            // into data.
            extraHeader.put("Content-Encoding", "gzip");
            // 类型1的请求附带上次保存的etag
            conn = openConnection(
                    context,
                    type == 1 ? (url + "&etag=" + AdPrefs.getEtag(context)) : url,
                    true, charset, extraHeader);
            try {
                dos = new DataOutputStream(conn.getOutputStream());
                dos.write(data);
                dos.flush();

                // Reading stays inside the inner try, so its exceptions are wrapped the same way
                // as write failures.
                return readResponse(context, conn, type);
            } catch (Exception e) {
                throw new IOException(e.toString());
            }

        } finally {
            IoUtils.closeQuietly(dos);
            if (null != conn) {
                conn.disconnect();
            }
        }
    }

    /**
     * append chooses POST with an output stream, or a plain GET. Extra headers are added before
     * the method is set, and NetworkUtils decides how the connection itself is opened.
     */
    private HttpURLConnection openConnection(Context context, String path, boolean append, String charset,
            HashMap<String, String> header) throws IOException {
        HttpURLConnection conn = NetworkUtils.openConnection(context, path);
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        conn.setDoInput(true);
        conn.setUseCaches(false);
        conn.setRequestProperty("Accept-Encoding", "gzip,deflate");
        conn.setRequestProperty("Charset", charset);

        if (null != header) {
            applyHeaders(conn, header);
        }

        if (append) {
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
        } else {
            conn.setRequestMethod("GET");
        }
        return conn;
    }

    private String readResponse(Context context, HttpURLConnection conn, int type) throws IOException {
        String encoding = conn.getContentEncoding();
        InputStream in = null;
        String resCode = "";

        // getResponseCode completes the exchange, so the body must already be written; post calls
        // this only after flush.
        int code = conn.getResponseCode();
        // 当报告检测结果时,保存etag（有这个字段就保存，没有就保存为空）
        if (type == 1 && 200 == code) {
            // The header is stored even when absent, so a 200 reply without Etag replaces the
            // saved value with the null that getHeaderField returns.
            AdPrefs.setEtag(context, conn.getHeaderField("Etag"));
        }
        if (debug) {
            YhdsLog.debug("AdHttpUtils", "response code: " + code + ", encoding: " + encoding + ", method: "
                    + conn.getRequestMethod() + ", etag: " + conn.getHeaderField("Etag"));
        }
        // The literal "304" is the sentinel that reportWithRetry tests for.
        if (code == 304) {
            return "304";
        } else {
            try {
                in = conn.getInputStream();
            } catch (IllegalStateException e) {
                // pass
            }

            if (null == in) {
                throw new IOException("HttpURLConnection.getInputStream() returned null");
            }

            // The encoding is matched by substring, so a value such as "x-gzip" also takes the
            // gzip branch; any other encoding, or none, leaves the raw stream.
            if (encoding != null && encoding.contains("gzip")) {
                in = new GZIPInputStream(in);
            } else if (encoding != null && encoding.contains("deflate")) {
                in = new InflaterInputStream(in);
            }

            try {
                byte[] buf = ByteStreamReader.readAll(in);
                // Decoded with the platform default charset, not the charset passed to post.
                resCode = new String(buf);
            } finally {
                IoUtils.closeQuietly(in);
            }

            return resCode;
        }

    }

    /**
     * Uses addRequestProperty, so a key already set on the connection gains an extra value instead
     * of being replaced.
     */
    private void applyHeaders(HttpURLConnection conn, HashMap<String, String> headers) {
        Iterator<Entry<String, String>> it = headers.entrySet().iterator();
        while (it.hasNext()) {
            Entry<String, String> entry = it.next();
            conn.addRequestProperty(entry.getKey(), entry.getValue());
        }
    }

    /**
     * 结果处理<br>
     * (发出请求，失败时3S后重试，最多count次)
     */
    private String reportWithRetry(Context context, JSONObject data, String url, int type, int count) {
        String rst = null;

        // An empty JSON object means no request is made and the result is null.
        if (data.length() == 0)
            return rst;

        try {
            String jsObjectStr = data.toString();

            byte[] bytes;
            try {
                // An encode failure also returns null, without any network attempt.
                bytes = BodyEncoder.encode(jsObjectStr);
            } catch (IOException e) {
                return rst;
            }

            // The 3 s sleep also runs after the final attempt. With count 1, a failed report
            // returns only after about 3 s; with count 3, three failures take about 9 s plus
            // request time.
            int requestCount = 0;
            while (requestCount < count) {
                requestCount++;
                try {
                    String body = null;
                    body = post(context, url, bytes, "utf-8", type);
                    // An empty body or the 304 sentinel ends the loop at once with "304" and no
                    // retry. Only a parsed body whose responseHeader.status is 200 counts as
                    // success, and it is returned whole.
                    if (!TextUtils.isEmpty(body) && !"304".equals(body)) {
                        JSONObject obj = new JSONObject(body);
                        JSONObject header = obj.getJSONObject("responseHeader");
                        int status = header.optInt("status", -1);
                        if (status == 200) {
                            if (debug) {
                                Log.e("AdHttpUtils", "=====Report success!=====" + body);
                            }
                            return body;
                        }
                    } else {
                        if (debug) {
                            Log.e("AdHttpUtils", "!!!!!! resBody is null or service return 304 !!!!!!");
                        }
                        rst = "304";
                        return rst;
                    }
                } catch (IOException e) {
                    if (debug) {
                        Log.e("AdHttpUtils", "Failed to execute report request,try again");
                    }
                } catch (JSONException e) {
                    if (debug) {
                        e.printStackTrace();
                    }
                }
                // 3s后重试
                Thread.sleep(3000);
            }

            if (debug) {
                Log.i("AdHttpUtils", "Report event retry 3 times failed:" + data);
            }

        } catch (InterruptedException e) {
            if (debug) {
                Log.e("AdHttpUtils", "Interrupted during retry report request");
            }
        }
        // Null after all attempts fail or after an interrupt.
        return rst;
    }

    /**
     * 结果上传,只请求1次
     */
    public String report(Context context, JSONObject data, String url, int resCode) {
        // resCode is passed on as the request type, so a value of 1 turns on the etag handling in
        // post and readResponse.
        return reportWithRetry(context, data, url, resCode, 1);
    }

    /**
     * 结果上传,最多3次
     */
    public String reportStrict(Context context, JSONObject data, String url, int resCode) {
        return reportWithRetry(context, data, url, resCode, 3);
    }
}
