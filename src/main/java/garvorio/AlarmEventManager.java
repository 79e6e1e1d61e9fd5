/*
 * Schedules named alarms that start the engine service with a given action, and stores each
 * (action, trigger time) pair in an "events" table so they can be armed again later. The public
 * calls hand their work to the TaskExecutor with the application context, so database and alarm
 * work runs off the caller's thread. scheduleEvent sets the alarm and then replaces the stored
 * row, cancelEvent cancels the alarm and deletes the row, and restorePendingEvents arms every
 * stored row again. All database access shares one lazily opened writable database.
 */
package garvorio;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.daldato.optimizer.engine.EngineIntentService;

public class AlarmEventManager {
    private static final boolean debug = EngineConfig.debugEnabled;
    
    /*
     * Use double-check locking
     */
    private static volatile SQLiteDatabase database = null;
    private static Object lock = new Object();
    
    /**
     * Arms the alarms again asynchronously and leaves the stored rows unchanged, so past trigger
     * times go to AlarmManager as they are.
     */
    public static void restorePendingEvents(Context context) {
        // Only the application context is captured, so the queued task doesn't hold an Activity or
        // Service.
        final Context appContext = context.getApplicationContext();
        TaskExecutor exec = TaskExecutor.getInstance();
        exec.execute(new Runnable() {
            @Override
            public void run() {
                scheduleAllPending(appContext);
            }
        }, 6);
    }
    
    /**
     * Double-checked: the first test skips locking once the database exists, and the second test
     * inside the lock stops two threads from both opening it.
     */
    private static SQLiteDatabase getDatabase(Context context) {
        if (database == null) {
            synchronized (lock) {
                if (database == null) {
                    EventDbHelper helper = new EventDbHelper(context);
                    database = helper.getWritableDatabase();
                }
            }
        }
        return database;
    }
    
    /**
     * Reads every row of the events table and arms one alarm per row; a SQLiteException is logged
     * and ends the pass, so the remaining rows are not armed.
     */
    private static void scheduleAllPending(Context context) {
        try {
            if (debug) {
                YhdsLog.debug("AlarmEventMgr", "schedule all pending events");
            }
            
            SQLiteDatabase helper = getDatabase(context);
            Cursor cursor = helper.query("events", new String[]{
                    "action", "trigger_time"
            }, null, null, null, null, null);
            
            while (cursor.moveToNext()) {
                String action = cursor.getString(0);
                long triggerTime = cursor.getLong(1);
                setAlarm(context, action, triggerTime);
            }
            cursor.close();
        } catch (SQLiteException e) {
            YhdsLog.warn("AlarmEventMgr", "unexpected DB error when reading: " + e);
        }
    }
    
    /**
     * Asynchronous; calling it again for the same action replaces both the pending alarm and the
     * stored row, so at most one event per action is kept.
     */
    public static void scheduleEvent(Context context, final String action, final long triggerTime) {
        final Context appContext = context.getApplicationContext();
        TaskExecutor exec = TaskExecutor.getInstance();
        exec.execute(new Runnable() {
            @Override
            public void run() {
                scheduleAndSave(appContext, action, triggerTime);
            }
        }, 6);
    }
    
    /**
     * The alarm is armed before the row is written, so a failed database write still leaves the
     * alarm set for this run.
     */
    private static void scheduleAndSave(Context context, String action, long triggerTime) {
        setAlarm(context, action, triggerTime);
        saveEvent(context, action, triggerTime);
    }
    
    public static void cancelEvent(Context context, String action) {
        YhdsLog.info("AlarmEventMgr", "event canceled: " + action);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // The trigger time is not part of the match; this PendingIntent equals the scheduled one
        // because both target the same service with the same action.
        am.cancel(buildAlarmIntent(context, action, 0L));
        
        deleteEvent(context, action);
    }
    
    /**
     * Intents are matched by component and action, so each action maps to its own PendingIntent;
     * FLAG_UPDATE_CURRENT reuses an existing one for that action instead of creating a second.
     */
    private static PendingIntent buildAlarmIntent(Context context, String action, long trigger) {
        Intent i = new Intent(context, EngineIntentService.class);
        i.setAction(action);
        return PendingIntent.getService(context, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    private static void setAlarm(Context context, String action, long triggerTime) {
        YhdsLog.info("AlarmEventMgr", "event scheduled: " + action);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // RTC uses wall-clock milliseconds and does not wake the device; a later set for the same
        // action replaces the earlier alarm.
        am.set(AlarmManager.RTC, triggerTime, buildAlarmIntent(context, action, triggerTime));
    }
    
    private static void saveEvent(Context context, String action, long triggerTime) {
        try {
            SQLiteDatabase helper = getDatabase(context);
            // Deleting first keeps one row per action: saving "X" at 1000 and then at 2000 leaves
            // only the 2000 row.
            helper.delete("events", "action=?", new String[]{String.valueOf(action)});
            
            ContentValues values = new ContentValues();
            values.put("action", action);
            values.put("trigger_time", Long.valueOf(triggerTime));
            helper.insert("events", null, values);
        } catch (SQLiteException e) {
            YhdsLog.warn("AlarmEventMgr", "unexpected DB error when updating: " + e);
        }
    }
    
    private static void deleteEvent(Context context, String action) {
        try {
            SQLiteDatabase helper = getDatabase(context);
            helper.delete("events", "action=?", new String[]{String.valueOf(action)});
        } catch (SQLiteException e) {
            YhdsLog.warn("AlarmEventMgr", "unexpected DB error when updating: " + e);
        }
    }
}
