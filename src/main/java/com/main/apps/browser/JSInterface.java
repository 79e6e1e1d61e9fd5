package com.main.apps.browser;

import com.main.apps.push.PushUtil;

public class JSInterface {

    public boolean isAppInstalled(String packageName) {
        return PushUtil.isAppInstalled(packageName);
    }

    public void openApp(long msgid, String packageName) {
        PushUtil.openApp(msgid, packageName);
    }

    public void downloadApp(long msgid, String packageName, String url) {
        PushUtil.downloadApp(msgid, packageName, url);
    }
}
