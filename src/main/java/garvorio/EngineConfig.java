/*
 * Holds SDK-wide flags as static fields and per-process engine state in a lazily created
 * singleton. The static mode switch sets the server URL fields. The instance decides whether the
 * engine may run, caching the system-enabled preference and the system-UID check on first use. It
 * also tracks the locale and the started, first-run and skipped flags that other classes set and
 * read.
 */
package garvorio;

import android.content.Context;
import android.os.Process;

import com.daldato.optimizer.engine.addetect.nativeimpl.BehaviorAction;

import java.util.Locale;

public class EngineConfig {
    public static boolean debugEnabled = false;
    public static boolean releaseMode = true;
    
    public static boolean appStarted = false;
    public static boolean testMode = false;
    public static boolean legacyFlag = false;
    
    public static String serverUrl;
    public static String serverUrlSecure;
    
    private static volatile EngineConfig instance = null;
    
    static {
        setReleaseMode(releaseMode);
    }
    
    /**
     * Changes only the two URL fields here; ServerUrls computes its own values once, when its
     * class loads.
     */
    public static void setReleaseMode(boolean releaseMode) {
        EngineConfig.releaseMode = releaseMode;        
        if (EngineConfig.releaseMode) {
            serverUrl            = "";
            serverUrlSecure      = "";
        } else {
            serverUrl            = "";
            serverUrlSecure      = "";
        }
    }

    private EngineConfig(Context context) {
        // Keeps the application context so the singleton doesn't hold on to the caller's
        // component.
        appContext = context.getApplicationContext();
    }
    
    private Boolean systemUid = null;
    private Boolean systemEnabled = null;
    private Boolean checkEnabled = true;
    private Locale locale;
    private Context appContext;
    private boolean started = false;
    private boolean firstRun = true;
    private boolean skipped = false;
    
    /**
     * Double-checked creation; only the first caller's context is used, and later contexts are
     * ignored.
     */
    public static EngineConfig getInstance(Context context) {
        if (instance == null) {
            synchronized (EngineConfig.class) {
                if (instance == null) {
                    instance = new EngineConfig(context);
                }
            }
        }
        return instance;
    }
    
    /**
     * Returns false when the "system" preference is off. Otherwise it returns true for an app
     * running as the system UID, and for other apps only while AppCacheCleaner reports active.
     * Both lookups are cached on first use, so preference changes made later are not seen by this
     * instance.
     */
    public boolean isEnabled() {
        if (systemEnabled == null) {
            systemEnabled = EngineSettings.isSystemEnabled(appContext);
        }
        
        if (!systemEnabled) {
            return false;
        }
        
        if (systemUid == null) {
            systemUid = ((appContext.getApplicationInfo().uid == Process.SYSTEM_UID));
        }
        
        if (!systemUid) {
            if (!AppCacheCleaner.isActive()) {
                return false;
            }
        }
        return true;
    }
    
    public void setLocale(Locale locale) {
        this.locale = locale;
        // Not only save the locale here, but also set it for BehaviorAction
        BehaviorAction.onLocalChange(locale);
    }

    /**
     * Falls back to the device default until a locale has been set.
     */
    public Locale getLocale() {
        return ((locale != null) ? locale : Locale.getDefault());
    }
    
    public void setStarted(boolean started) {
        this.started = started;
    }

    public boolean isStarted() {
        return started;
    }
    
    public boolean isFirstRun() {
        return firstRun;
    }
    
    /**
     * One-way: nothing here sets the flag back to true, so first-run-only reports in StatsReporter
     * stop for the rest of the process.
     */
    public void clearFirstRun() {
        this.firstRun = false;
    }
    
    public boolean isSkipped() {
        return skipped;
    }
    
    public void setSkipped(boolean skipped) {
        this.skipped = skipped;
    }
}
