// Stand-in for the umeng ad SDK's XpListenersCenter (outside code).
package com.umeng.newxp.controller;

import android.view.View;

import com.umeng.newxp.Promoter;

public class XpListenersCenter {
    public interface AdapterListener {
        void onFitType(View view, Promoter promoter, FitType type);
    }

    public enum FitType {
        OPEN, PHONE, BROWSE, DOWNLOAD, NEW
    }
}
