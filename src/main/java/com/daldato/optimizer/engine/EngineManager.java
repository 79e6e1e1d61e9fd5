/*
 * Gives callers one shared entry point to the engine: global switches for debug logging and server
 * mode, startup, locale, and checking, downloading, cancelling or auto-scheduling updates of named
 * data sets. Update calls first report a statistics event when ModuleRegistry allows the module
 * parsed from the id, then hand the work to PrefsEditor. The report does not gate the update.
 */
package com.daldato.optimizer.engine;

import android.content.Context;

import java.io.IOException;
import java.util.Locale;

import garvorio.EngineConfig;
import garvorio.EngineStarter;
import garvorio.ModuleRegistry;
import garvorio.PrefsEditor;
import garvorio.StatsReporter;
import garvorio.TaskExecutor;

public class EngineManager {

    private Context context;

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile EngineManager instance = null;

    private EngineManager(Context context) {
        // Keeps only the application context, so the singleton never holds an Activity or Service;
        // contexts passed to later getInstance calls are ignored.
        this.context = context.getApplicationContext();
    }

    public static EngineManager getInstance(Context context) {
        if (instance == null) {
            synchronized (EngineManager.class) {
                if (instance == null) {
                    instance = new EngineManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * 启用或关闭调试日志输出。
     */
    public static void enableDebugLogs(boolean enabled) {
        // Affects only code that reads EngineConfig.debugEnabled later. Receivers that copied it
        // into static final fields at class load keep their old value.
        EngineConfig.debugEnabled = enabled;
    }

    /**
     * 切换服务器环境。
     */
    public static void switchServer(boolean release) {
        EngineConfig.setReleaseMode(release);
    }

    /**
     * Engine初始化
     */
    public void init() {
        EngineStarter.start(context, false);
    }

    public void setLocale(Locale locale) {
        EngineConfig.getInstance(context).setLocale(locale);
    }

    public boolean checkDbUpdate(String id) throws IOException {
        if (ModuleRegistry.getInstance(context).isAllowed(ModuleRegistry.parseModuleId(id))) {
            StatsReporter.getInstance(context).reportEvent(
                    "ye_db_cu", id, Integer.valueOf(1));
        }

        return PrefsEditor.getInstance(context).checkUpdate(id);
    }

    public boolean updateDb(String id) throws IOException {
        return updateDb(id, null);
    }

    public void cancelDownloadDb(String id) {
        PrefsEditor.getInstance(context).cancelDownload(id);
    }

    public boolean updateDb(String id, IEngineUpdateListener listener) throws IOException {
        if (ModuleRegistry.getInstance(context).isAllowed(ModuleRegistry.parseModuleId(id))) {
            StatsReporter.getInstance(context).reportEvent(
                    "ye_db_u", id, Integer.valueOf(1));
        }

        return PrefsEditor.getInstance(context).updateDb(id, listener);
    }

    public void triggerAutoDbUpdate(final String id) {
        triggerAutoDbUpdate(id, true);
    }

    public void triggerAutoDbUpdate(final String id, final boolean checkInterval) {
        if (ModuleRegistry.getInstance(context).isAllowed(ModuleRegistry.parseModuleId(id))) {
            StatsReporter.getInstance(context).reportEvent(
                    "ye_db_au", id, Integer.valueOf(1));
        }

        // Runs autoUpdate on TaskExecutor so the caller's thread does not wait. checkInterval
        // passes through, and the one-argument overload sets it to true.
        TaskExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                PrefsEditor.getInstance(context).autoUpdate(id, true, checkInterval);
            }
        }, 6);
    }
}
