/* Stand-in for xUtils 2.x (com.lidroid.xutils), which is not served by Maven Central: only the members this
 * project calls. One request running on a background thread; its callback runs on the main thread. */
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpHandler<T> implements Runnable {

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private final String mMethod;
    private final String mUrl;
    private final int mTimeout;
    private final String mTarget;
    private final boolean mAutoResume;
    private final RequestCallBack<T> mCallBack;
    private volatile boolean mCancelled;

    /** target null: the body is the String result; else the body is written to target and the File is the result */
    public HttpHandler(String method, String url, int timeout, String target, boolean autoResume,
            RequestCallBack<T> callBack) {
        mMethod = method;
        mUrl = url;
        mTimeout = timeout;
        mTarget = target;
        mAutoResume = autoResume;
        mCallBack = callBack;
    }

    public void cancel() {
        mCancelled = true;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    @Override
    public void run() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(mUrl).openConnection();
            conn.setRequestMethod(mMethod);
            conn.setConnectTimeout(mTimeout);
            conn.setReadTimeout(mTimeout);
            File file = mTarget == null ? null : new File(mTarget);
            long offset = 0;
            if (file != null && mAutoResume && file.exists()) {
                offset = file.length();
                conn.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            int code = conn.getResponseCode();
            if (code >= 300) {
                throw new HttpException(code, conn.getResponseMessage());
            }
            if (code != HttpURLConnection.HTTP_PARTIAL) {
                offset = 0;
            }
            long total = conn.getContentLength() < 0 ? -1 : conn.getContentLength() + offset;
            InputStream in = conn.getInputStream();
            java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
            if (file != null && file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            OutputStream out = file == null ? buffer : new FileOutputStream(file, offset > 0);
            try {
                byte[] bytes = new byte[8192];
                long current = offset;
                int len;
                while (!mCancelled && (len = in.read(bytes)) != -1) {
                    out.write(bytes, 0, len);
                    current += len;
                    if (file != null && total > 0) {
                        postLoading(total, current);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (mCancelled) {
                return;
            }
            @SuppressWarnings("unchecked")
            T result = (T) (file == null ? buffer.toString("UTF-8") : file);
            final ResponseInfo<T> info = new ResponseInfo<T>(result, code);
            post(new Runnable() {
                public void run() {
                    mCallBack.onSuccess(info);
                }
            });
        } catch (Exception e) {
            final HttpException error = e instanceof HttpException ? (HttpException) e : new HttpException(e);
            post(new Runnable() {
                public void run() {
                    mCallBack.onFailure(error, error.getMessage());
                }
            });
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void postLoading(final long total, final long current) {
        post(new Runnable() {
            public void run() {
                mCallBack.onLoading(total, current, false);
            }
        });
    }

    private void post(final Runnable runnable) {
        if (mCallBack == null) {
            return;
        }
        sMainHandler.post(new Runnable() {
            public void run() {
                if (!mCancelled) {
                    runnable.run();
                }
            }
        });
    }
}
