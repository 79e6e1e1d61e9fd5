/*
 * Implements IAdDetect by routing each call to AdDetectorEngineHelper, CloudScanManager,
 * EngineManager or AdResReporter. Methods that touch scanning, updates or reporting first wait for
 * module initialization; detectApps waits through detectPkg. detectPkg, detectApps and
 * detectPkgWithCloudScan hold AdDetectorEngineHelper.checkLock while scanning, but cloudScan does
 * not take it.
 */
package garvorio;

import android.content.Context;

import com.daldato.optimizer.engine.EngineManager;
import com.daldato.optimizer.engine.addetect.AdAppInfo;
import com.daldato.optimizer.engine.addetect.IAdDetect;
import com.daldato.optimizer.engine.addetect.IDetectorProgressListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AdDetectorImpl implements IAdDetect {

    @Override
    public AdAppInfo detectPkg(String pkg) {
        AdDetectorEngineHelper.waitForInit();
        AdAppInfo info = null;
        // Java monitors are reentrant, so detectApps and detectPkgWithCloudScan can call detectPkg
        // while they already hold checkLock.
        synchronized (AdDetectorEngineHelper.checkLock) {
            info = AdDetectorEngineHelper.scanPackage(pkg);
        }
        return info;
    }

    @Override
    public AdAppInfo detectPath(String srcPath) {
        return null;
    }

    @Override
    public List<AdAppInfo> detectApps(List<String> pkgs,
            IDetectorProgressListener progressListener) {
        List<AdAppInfo> appInfoList = new ArrayList<AdAppInfo>();
        // A null list returns null, and so does a list in which no package produced an AdAppInfo
        // (see the size check below).
        if (pkgs == null) {
            return null;
        }

        int count = pkgs.size();
        int c = 0;
        synchronized (AdDetectorEngineHelper.checkLock) {
            for (String pkg : pkgs) {
                c++;
                AdAppInfo appInfo = detectPkg(pkg);
                if (appInfo != null) {
                    appInfoList.add(appInfo);
                }
                // The listener receives the total count, the 1-based index, the package and its
                // possibly null info. Returning false stops the loop after the current package,
                // and the results gathered so far are kept.
                if (progressListener != null && !progressListener.progress(count, c, pkg, appInfo)) {
                    break;
                }
            }
            /*
             * return null when nothing was detected
             */
            if (appInfoList.size() <= 0) {
                appInfoList = null;
            }
        }
        return appInfoList;
    }

    @Override
    public boolean checkUpdate(Context cxt) {
        AdDetectorEngineHelper.waitForInit();
        boolean update = false;
        try {
            // Any IOException is logged in debug builds and reported as false, meaning no update.
            update = EngineManager.getInstance(cxt).checkDbUpdate("ad");
        } catch (IOException e) {
            if (AdUtils.debug) {
                e.printStackTrace();
            }
        }
        return update;
    }

    @Override
    public boolean applyUpdate(Context cxt) {
        AdDetectorEngineHelper.waitForInit();
        boolean updated = false;
        try {
            updated = EngineManager.getInstance(cxt).updateDb("ad");
        } catch (IOException e) {
            if (AdUtils.debug) {
                e.printStackTrace();
            }
        }
        return updated;
    }

    @Override
    public List<AdAppInfo> cloudScan(List<String> pkgs) {
        AdDetectorEngineHelper.waitForInit();
        // Returns null when the network is unavailable or the request URL cannot be built.
        return CloudScanManager.getInstance().cloudScan(pkgs);
    }

    @Override
    public void reportPkg(List<String> pkgs) {
        AdDetectorEngineHelper.waitForInit();
        // A null extra means the report carries no error details.
        AdResReporter.getInstance().report(pkgs, null);
    }

    @Override
    public void reportErrorPkg(String pkg, int errorCode, String reason) {
        AdDetectorEngineHelper.waitForInit();
        ArrayList<String> pkgs = new ArrayList<String>();
        pkgs.add(pkg);
        // Other error codes are dropped without any report. If building the JSON fails, extra
        // stays null and the package is still reported, without details.
        String extra = null;
        // 仅上报这几种错误码
        if (errorCode == 4
                || errorCode == 2
                || errorCode == 0) {
            try {
                JSONObject json = new JSONObject().put("ec", errorCode).put("reason", reason);
                extra = json.toString();
            } catch (JSONException e) {
                if (AdUtils.debug) {
                    e.printStackTrace();
                }
            }
            AdResReporter.getInstance().report(pkgs, extra);
        }
    }

    @Override
    public boolean isNotificationAdTargetClass(String className) {
        return AdDetectorEngineHelper.isNotificationTargetClass(className);
    }

    @Override
    public AdAppInfo detectPkgWithCloudScan(String pkg) {
        AdDetectorEngineHelper.waitForInit();
        synchronized (AdDetectorEngineHelper.checkLock) {
            AdAppInfo appInfo = CloudScanManager.getInstance().cloudScanPackage(pkg);
            // Falls back to the local scan when the cloud gives null, for example with no network
            // or when the reply has no adInfo for this package. detectPkg waits for init again,
            // which returns at once because init has already completed.
            return appInfo == null ? detectPkg(pkg) : appInfo;
        }
    }

}
