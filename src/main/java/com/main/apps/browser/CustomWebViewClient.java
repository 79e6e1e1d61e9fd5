/*
 * Routes WebView navigation events back to the activity's controller: link clicks go through
 * openUrl, and page finish or load error refreshes the navigation buttons.
 */
package com.main.apps.browser;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.main.apps.log.Log;

/**
 * 自定义webview client
 *
 */
public class CustomWebViewClient extends WebViewClient {

    private BrowserActivity mBrowser;

    public CustomWebViewClient(Activity browser) {
        // The cast means this client can only be built with a BrowserActivity, whose mController
        // it reads on every callback.
        mBrowser = (BrowserActivity) browser;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView web, String url) {
        Log.info(BrowserActivity.class, "shouldOverrideUrlLoading url=" + url);
        // Returning true stops the WebView loading the URL itself; while paused every link is
        // blocked, otherwise openUrl loads it, downloads it or hands it off.
        return !mBrowser.mController.mResume ? true : mBrowser.mController.openUrl(web, url);
    }

    private void onProgressFinished() {
        // 刷新按钮状态
        mBrowser.mController.refreshBtnState();
    }

    @Override
    public void onPageFinished(WebView wv, String url) {
        Log.info(BrowserActivity.class, "onPageFinished url=" + url);
        onProgressFinished();
    }

    @Override
    public void onPageStarted(WebView wv, String url, Bitmap favicon) {
        Log.info(BrowserActivity.class, "onPageStarted url=" + url);
    }

    @Override
    public void onReceivedError(WebView wv, int errorCode, String description, String failingUrl) {
        onProgressFinished();
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Cancels the load on any SSL error instead of proceeding.
        handler.cancel();
    }
}
