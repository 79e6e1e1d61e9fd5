/*
 * Singleton front for a StatsClient that reports SDK liveness, start and events. Alive and start
 * reports go out only while EngineConfig still marks a first run. Every event report is followed
 * by a start report, so that start report is dropped once clearFirstRun has been called.
 */
package garvorio;

import android.content.Context;

import org.json.JSONObject;

public class StatsReporter {
    private Context appContext;
    private StatsClient client;
    
    private static volatile StatsReporter instance = null;
    /**
     * Public and separate from EngineConfig.debugEnabled, so logging here has to be switched on
     * directly.
     */
    public static boolean debug = false;
    
    private StatsReporter(Context context) {
        appContext = context.getApplicationContext();
        client = StatsClient.getInstance(appContext);
    }
    
    /**
     * Double-checked creation; the StatsClient is obtained once, from the first caller's
     * application context.
     */
    public static StatsReporter getInstance(Context context) {
        if (instance == null) {
            synchronized (StatsReporter.class) {
                if (instance == null) {
                    instance = new StatsReporter(context);
                }
            }
        }
        return instance;
    }
    
    public void reportAlive() {
        EngineConfig cfg = EngineConfig.getInstance(appContext);
        
        if (cfg.isFirstRun()) {
            if (debug) {
                YhdsLog.debug("LibStatsReporter", "report SDK alive");
            }
            client.reportAlive();
        }
    }
    
    public void reportStart() {
        EngineConfig cfg = EngineConfig.getInstance(appContext);
        
        if (cfg.isFirstRun()) {
            if (debug) {
                YhdsLog.debug("LibStatsReporter", "report SDK start");
            }
            client.reportStart();
        }
    }
    
    /**
     * Logs the event, forwards it to the client and then calls reportStart, which sends a start
     * report only during a first run.
     */
    public void reportEvent(String type, String finish, Number findCount) {
        if (debug) {
            YhdsLog.debug("LibStatsReporter", "report event" + ", " + "key: "
                    + type + ", " + "contentKey: " + finish + ", " + "value: "
                    + findCount);
        }
        client.reportEvent(type, finish, findCount);
        reportStart();
    }
    
    public void reportJsonEvent(String key, JSONObject value) {
        if (debug) {
            YhdsLog.debug("LibStatsReporter", "report event" + ", " + "key: " + key
                    + ", " + "json: " + value);
        }
        // The numeric argument passed to the client is 0 on every call from here.
        client.reportJsonEvent(key, 0, value);
        
        reportStart();
    }
}
