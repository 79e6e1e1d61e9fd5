/* Stand-in for xUtils 2.x (com.lidroid.xutils), which is not served by Maven Central: only the members this
 * project calls. Runs each GET/POST or download on a background thread and calls back on the main thread. URLs go
 * through the market's server setting (MyHttpClient.resolveUrl). */
package com.lidroid.xutils;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.main.apps.net.MyHttpClient;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpUtils {

    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(3);

    private final int mTimeout;

    public HttpUtils() {
        this(15 * 1000);
    }

    public HttpUtils(int timeout) {
        mTimeout = timeout;
    }

    /** the callback's result is the body as a String */
    public <T> HttpHandler<T> send(HttpRequest.HttpMethod method, String url, RequestCallBack<T> callBack) {
        return start(new HttpHandler<T>(method.name(), MyHttpClient.resolveUrl(url), mTimeout, null, false, callBack));
    }

    /** writes the body to target (appending after its length when autoResume); the result is that File */
    public HttpHandler<File> download(String url, String target, boolean autoResume, boolean autoRename,
            RequestCallBack<File> callBack) {
        return start(new HttpHandler<File>("GET", MyHttpClient.resolveUrl(url), mTimeout, target, autoResume,
                callBack));
    }

    private <T> HttpHandler<T> start(HttpHandler<T> handler) {
        sExecutor.execute(handler);
        return handler;
    }
}
