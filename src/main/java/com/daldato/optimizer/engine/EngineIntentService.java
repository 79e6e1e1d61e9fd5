/*
 * Runs engine work on the IntentService worker thread, one intent at a time, choosing a handler by
 * the intent's action string. The APP_START action runs the startup sequence: debug flag, license,
 * signature and permission checks, library setup, network and database registration, a 12-hour
 * self-rearming RT update alarm, restored alarms and manager initialization, and it marks the
 * engine started last. Other actions reload local number stores, clean caches, start data updates
 * or handle package changes passed on by EnginePackageChangeReceiver. Any action not matched here
 * is forwarded to a service in this app's package.
 */
package com.daldato.optimizer.engine;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import garvorio.AdDetectorEngineHelper;
import garvorio.AlarmEventManager;
import garvorio.AntiSpamCallManager;
import garvorio.AntiSpamProfilesManager;
import garvorio.AntiSpamReporter;
import garvorio.AntiSpamSmsManagerImpl;
import garvorio.ApkInfoReader;
import garvorio.AppTaskManager;
import garvorio.BlackWhiteNumberStore;
import garvorio.BootItemManager;
import garvorio.CacheCleaner;
import garvorio.DebugSwitch;
import garvorio.EngineConfig;
import garvorio.KeywordsDataManager;
import garvorio.LibChecker;
import garvorio.LicenseLoader;
import garvorio.DbTableFactory;
import garvorio.ModuleRegistry;
import garvorio.NaiveBayesDataManager;
import garvorio.NetworkStateManager;
import garvorio.NumberLabelStore;
import garvorio.PhoneLabelCategoryManager;
import garvorio.PhoneLabelDataUpdateManager;
import garvorio.PhoneLabelStore;
import garvorio.PhoneLocationDataUpdateManager;
import garvorio.PrefsEditor;
import garvorio.PublicPhoneNumberDataUpdateManager;
import garvorio.StatsReporter;
import garvorio.TrashScanHelper;
import garvorio.YhdsLog;

/**
 * Engine数据库以及与其它Manager的管理类。
 *
 */
public class EngineIntentService extends IntentService {

    /**
     * Constructor.
     */
    public EngineIntentService() {
        super("EngineIntentService");
    }

    /**
     * Dispatches the received action to the matching handler.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored without logging.
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        YhdsLog.info("EngineIntentService", "Received: " + action);

        // 处理各种应用启动时间
        if ("com.daldato.optimizer.engine.action.APP_START".equals(action)) {
            // Startup runs at Java thread priority 2, below Thread.NORM_PRIORITY (5). Afterwards
            // the priority is set to 4, still below normal, for later intents handled on this same
            // worker thread.
            Thread thread = Thread.currentThread();
            thread.setPriority(2);
            handleAppStart(this, intent);
            thread.setPriority(4);
        } else if ("com.daldato.optimizer.engine.action.PKG_CHANGE".equals(action)) {
            // 处理包更新事件
            EnginePackageChangeReceiver.onPackageChange(this, intent);
        } else if ("com.daldato.optimizer.action.ALARM_EVENT_APP_CACHE_CLEAN".equals(action)) {
            // 缓存清理。
            CacheCleaner.cleanAppCache(this);
        } else if ("com.daldato.optimizer.action.ALARM_EVENT_THUMBNAIL_CLEAN".equals(action)) {
            CacheCleaner.cleanThumbnails(this);
        } else if ("com.daldato.optimizer.engine.action.ANTISPAM_BLACKLIST_RELOAD".equals(action)) {
            // 自动加载黑名单
            BlackWhiteNumberStore.load(this);
        } else if ("com.daldato.optimizer.engine.action.ANTISPAM_MARKED_REPORTNUMBER_RELOAD".equals(action)) {
            // 自动加载号码标记
            NumberLabelStore.load(this);
        } else if ("com.daldato.optimizer.action.ALARM_EVENT_RT_UPDATE".equals(action)) {
            // 安排实时号码库更新
            scheduleRtUpdate(this);
        } else if ("com.daldato.optimizer.engine.action.ANTISPAM_PUBLICPHONELABEL_RELOAD".equals(action)) {
            // 自动加载公共电话号码
            PhoneLabelStore.load(this);
        } else if ("com.daldato.optimizer.action.ALARM_EVENT_ANTISPAM_KEYWORDS_UPDATE".equals(action)) {
            // 关键词更新
            KeywordsDataManager.getInstance(this).scheduleUpdate();
        } else if ("com.daldato.optimizer.action.ALARM_EVENT_ANTISPAM_PHONELABEL_UPDATE".equals(action)) {
            // 手机号码前缀库的更新。
            PhoneLabelDataUpdateManager.getInstance(this).startUpdate();
        } else if ("com.daldato.optimizer.action.ALARM_EVENT_ANTISPAM_PUBLIC_PHONENUMBER_UPDATE"
                .equals(action)) {
            // 公共电话号码库的更新。
            PublicPhoneNumberDataUpdateManager.getInstance(this).startUpdate();
        } else if ("com.daldato.optimizer.action.ALARM_EVENT_ANTISPAM_PHONELOCATION_UPDATE"
                .equals(action)) {
            // 归属地库的更新
            PhoneLocationDataUpdateManager.getInstance(this).startUpdate();
        } else if ("com.daldato.optimizer.engine.action.ANTISPAM_REPORT".equals(action)) {
            // 扫描上传黑名单
            AntiSpamReporter.report(this, null, null);
        } else if ("com.daldato.optimizer.action.ALARM_EVENT_ANTISPAM_PROFILES_UPDATE".equals(action)) {
            AntiSpamProfilesManager.getInstance(this).scheduleUpdate();
        } else if ("com.daldato.optimizer.action.ALARM_EVENT_ANTISPAM_NBC_UPDATE".equals(action)) {
            // 拦截短信相关先验贝叶斯数据更新
            NaiveBayesDataManager.getInstance(this).scheduleUpdate();
        } else if ("com.daldato.optimizer.action.ALARM_EVENT_ANTISPAM_PHONELABEL_CATEGORY".equals(action)) {
            PhoneLabelCategoryManager.getInstance(this).startUpdate();
        } else {
            // Unmatched actions are wrapped: the original intent goes into Intent.EXTRA_INTENT of
            // a new intent limited by setPackage to this app, with action ALARM_EVENT_APP_HANDLER,
            // so the receiving service can unpack it.
            Intent appIntent = new Intent();
            appIntent.setPackage(getPackageName());
            appIntent.setAction("com.daldato.optimizer.action.ALARM_EVENT_APP_HANDLER");
            appIntent.putExtra(Intent.EXTRA_INTENT, intent);
            startService(appIntent);
        }
    }

    /**
     * The license is loaded before the checks below, which read LicenseLoader.appSignMd5 and
     * LicenseLoader.sdkLc. setStarted(true) runs only if every earlier step returns without
     * throwing, so a failed signature or permission check leaves the engine unmarked as started.
     */
    private static void handleAppStart(Context context, Intent intent) {
        // 初始化日志开关
        DebugSwitch.enabled = EngineConfig.debugEnabled;

        // 加载授权信息
        LicenseLoader.loadLicense(context);

        // 在测试模式下检查签名。
        if (EngineConfig.testMode && !checkSignature(context)) {
            // The signature check runs only in test mode. When it passes, or test mode is off, the
            // permission check runs instead, and only while debug logging is on.
            throw new EngineRuntimeException("check own package signature md5 failed!");
        } else if (EngineConfig.debugEnabled) {
            YhdsLog.info("EngineIntentService", "checking SDK perm");
            // Checks that this package itself holds the COMMON permission from
            // Manifest.permission.
            if (context.getPackageManager().checkPermission(
                    Manifest.permission.COMMON, context.getPackageName()) != PackageManager
                    .PERMISSION_GRANTED) {
                throw new EngineRuntimeException("no permission: "
                        + Manifest.permission.COMMON);
            }
        }

        // Library checking defaults to on. A caller can turn it off with a "params" bundle whose
        // "sdk_lc" boolean is false; a missing bundle or a missing key both keep it on.
        boolean libCheck = true;
        Bundle bundle = intent.getBundleExtra("params");
        if (bundle != null) {
            libCheck = bundle.getBoolean("sdk_lc", true);
        }

        if (libCheck) {
            LibChecker.setup(3);
            LibChecker.setup(LicenseLoader.sdkLc);
        }

        NetworkStateManager.getInstance(context).init();

        initDatabases(context);

        // 安排RT更新
        scheduleRtUpdate(context);

        // 恢复定时事件
        AlarmEventManager.restorePendingEvents(context);

        // 初始化其它Manager
        initManagers(context);

        // 标记启动完成
        EngineConfig.getInstance(context).setStarted(true);
    }


    /**
     * Each name in DbTableFactory.tableNames gets a table from DbTableFactory.createTable,
     * registered with PrefsEditor under that same name. The application context is used so the
     * registrations do not hold the service itself.
     */
    private static void initDatabases(Context context) {
        // 使用全局context
        context = context.getApplicationContext();

        // 根据本地插件列表初始化本地数据
        for (int i = 0; i < DbTableFactory.tableNames.length; i++) {
            String id = DbTableFactory.tableNames[i];
            PrefsEditor.getInstance(context).registerLocalDb(id, DbTableFactory.createTable(id));
        }
    }

    private static boolean checkSignature(Context context) {
        String md5 = ApkInfoReader.getSignatureMd5(context, context.getPackageName());
        // A null digest counts as a mismatch rather than throwing.
        return md5 != null && md5.equals(LicenseLoader.appSignMd5);
    }

    /**
     * Initializes the scan and antispam managers one after another with the application context.
     * An exception from any of them stops the rest and skips setStarted in handleAppStart.
     */
    private static void initManagers(Context context) {
        // 使用全局Context
        context = context.getApplicationContext();

        // 初始化广告扫描库
        AdDetectorEngineHelper.init(context);

        // 初始化进程扫描的白名单库
        AppTaskManager.initProcessWhiteList(context);

        // 初始化系统安全进程扫描的白名单库
        AppTaskManager.initSystemWhiteList(context);

        // 初始化开机启动的白名单库
        BootItemManager.initWhiteList(context);

        // 初始化垃圾扫描的白名单库
        TrashScanHelper.init(context);

        // 初始化电话骚扰防护系统
        AntiSpamCallManager.init(context);

        /** 初始化短信骚扰防护系统 **/
        AntiSpamSmsManagerImpl.initAntiSpam(context);
    }

    /**
     * Reports an alive event, then arms ALARM_EVENT_RT_UPDATE for now plus 43,200,000 ms (12 × 60
     * × 60 × 1000, that is 12 hours). When that action reaches onHandleIntent, it calls this
     * method again, so each run arms the next.
     */
    private static void scheduleRtUpdate(Context context) {
        StatsReporter.getInstance(context).reportAlive();
        // 12小时后再次触发
        AlarmEventManager.scheduleEvent(context,
                "com.daldato.optimizer.action.ALARM_EVENT_RT_UPDATE",
                System.currentTimeMillis() + 43200000L);
    }
}
