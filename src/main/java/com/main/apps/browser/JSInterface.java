/*
 * Methods that page JavaScript in the overlay web view can call; each one forwards its arguments
 * to PushUtil. The @JavascriptInterface annotation is what makes them callable from scripts.
 */
package com.main.apps.browser;

import android.webkit.JavascriptInterface;

import com.main.apps.push.PushUtil;

public class JSInterface {

    @JavascriptInterface
    public boolean isAppInstalled(String packageName) {
        return PushUtil.isAppInstalled(packageName);
    }

    @JavascriptInterface
    public void openApp(long msgid, String packageName) {
        PushUtil.openApp(msgid, packageName);
    }

    @JavascriptInterface
    public void downloadApp(long msgid, String packageName, String url) {
        PushUtil.downloadApp(msgid, packageName, url);
    }
}
