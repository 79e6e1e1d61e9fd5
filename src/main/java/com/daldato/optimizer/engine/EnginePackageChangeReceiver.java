/*
 * Handles package install, removal, update and change broadcasts in two steps. onReceive only
 * wraps the broadcast in a PKG_CHANGE intent for EngineIntentService, whose worker thread later
 * calls onPackageChange to unwrap it and pick a handler by action. Added, replaced and changed
 * packages get their app info scheduled by SignatureUtils. Removed packages are dropped from the
 * running-app list and the app data cache.
 */
package com.daldato.optimizer.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.net.URI;

import garvorio.AppDataCacheManager;
import garvorio.AppTaskManager;
import garvorio.EngineConfig;
import garvorio.SignatureUtils;
import garvorio.YhdsLog;

/**
 * 包更新时触发的广播接收类。
 * 
 */
public class EnginePackageChangeReceiver extends BroadcastReceiver {

    private static final boolean debugLogs = EngineConfig.debugEnabled;

    @Override
    public void onReceive(Context context, Intent intent) {

        boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
        if (debugLogs) {
            YhdsLog.info("EnginePackageChangeReceiver", "Received: " + intent.getAction()
                    + ", data: " + intent.getDataString() + ", replacing: " + replacing);
        }

        // 转交给EngineIntentService在后台处理
        Intent eventIntent = new Intent(context, EngineIntentService.class);
        // The original broadcast travels in the "intent" extra, and onPackageChange reads it back
        // under the same key.
        eventIntent.setAction("com.daldato.optimizer.engine.action.PKG_CHANGE");
        eventIntent.putExtra("intent", intent);
        context.startService(eventIntent);
    }

    public static void onPackageChange(Context context, Intent broadcastIntent) {
        Intent intent = broadcastIntent.getParcelableExtra("intent");
        String action = intent.getAction();
        boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
        int uid = intent.getIntExtra(Intent.EXTRA_UID, -1);
        // Package broadcasts carry data such as "package:com.example.app", and the scheme-specific
        // part yields "com.example.app".
        String packageName = URI.create(intent.getDataString()).getSchemeSpecificPart();

        // ADDED and REMOVED with EXTRA_REPLACING true are skipped, because an update also sends
        // PACKAGE_REPLACED, which is handled below.
        if (Intent.ACTION_PACKAGE_ADDED.equals(action) && !replacing) {
            handlePackageAdded(context, packageName, uid);
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action) && !replacing) {
            handlePackageRemoved(context, packageName, uid);
        } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
            handlePackageReplaced(context, packageName, uid);
        } else if (Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
            handlePackageChanged(context, packageName, uid);
        }
    }

    private static void handlePackageAdded(Context context, String packageName, int uid) {
        SignatureUtils.getInstance(context).scheduleAppInfo(packageName);
    }

    private static void handlePackageRemoved(Context context, String packageName, int uid) {
        AppTaskManager.removeRunningApp(context, packageName);
        AppDataCacheManager.getInstance(context).removePackage(packageName);
    }

    private static void handlePackageReplaced(Context context, String packageName, int uid) {
        SignatureUtils.getInstance(context).scheduleAppInfo(packageName);
    }

    private static void handlePackageChanged(Context context, String packageName, int uid) {
        SignatureUtils.getInstance(context).scheduleAppInfo(packageName);
    }
}
