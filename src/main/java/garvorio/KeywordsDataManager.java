/*
 * Schedules and installs updates of the keyword model used by the Bayesian spam filter.
 * scheduleUpdate uses the stored interval, three hours by default, while keyword auto-update is
 * on, and otherwise cancels the alarm. scheduleAlarm records the time it scheduled in
 * AntispamSettings, so further calls within the interval return early. installFile unzips the
 * archive into ye_antispam/ye_model.db, reloads the model, deletes the archive, clears the
 * pending-update flag and, on success, reports a stats event.
 */
package garvorio;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class KeywordsDataManager {

    private static KeywordsDataManager instance = null;

    public static final boolean DEBUG = EngineConfig.debugEnabled;

    private Context context;

    private KeywordsDataManager(Context context) {
        this.context = context;
    }

    public static synchronized KeywordsDataManager getInstance(Context context) {
        if (instance == null) {
            instance = new KeywordsDataManager(context.getApplicationContext());
        }
        return instance;
    }

    public void scheduleUpdate() {
        if (AntispamSettings.getInstance(context).isEnableAutoupdateKeywords()) {
            // The default is 3 hours, which is 10,800,000 ms.
            long nextTime = PrefsHelper.getUpdateInterval(context, "antispam_keywords", 3 * 60 * 60 * 1000L);
            scheduleAlarm(nextTime);
            PrefsEditor.getInstance(context).putBoolean("antispam_keywords", true);
        } else {
            cancelAlarm();
        }
    }

    public void scheduleAlarm(long interval) {
        long nextTime = AntispamSettings.getInstance(context).getDbDataAlarmTime("antispam_keywords", 0);
        long currentTime = System.currentTimeMillis();
        // With a recorded time T and a 3-hour interval, a call at T plus 1 hour returns early; a
        // recorded time of 0 always schedules.
        if ((nextTime != 0) && (currentTime < (nextTime + interval))) {
            return;
        }

        AlarmEventManager.cancelEvent(context,
                "com.daldato.optimizer.action.ALARM_EVENT_ANTISPAM_KEYWORDS_UPDATE");

        long triggerTime = currentTime;
        triggerTime += interval;

        AlarmEventManager.scheduleEvent(context,
                "com.daldato.optimizer.action.ALARM_EVENT_ANTISPAM_KEYWORDS_UPDATE", triggerTime);
        // The scheduling time is recorded, not the trigger time, so the early-return test in the
        // next call measures from when this alarm was set.
        AntispamSettings.getInstance(context).setDbDataAlarmTime("antispam_keywords", currentTime);
    }

    public void cancelAlarm() {
        AlarmEventManager.cancelEvent(context,
                "com.daldato.optimizer.action.ALARM_EVENT_ANTISPAM_KEYWORDS_UPDATE");
    }

    public boolean installFile(File zipFile) {
        boolean result = true;
        try {
            File modelFile = new File(context.getFilesDir() + "/ye_antispam", "ye_model.db");
            if (!modelFile.getParentFile().exists()) {
                modelFile.getParentFile().mkdirs();
            }

            AntiSpamUtil.unzipFile(zipFile, modelFile);

            // 更新成功后，重新加载到内存
            result = NaiveBayesianSpamFilter.getInstance(context).loadModel();

            if (DEBUG) {
                Log.d("KeyWordsDataUpdateManagerImpl",
                        "update ye_model.db complete at " + modelFile.getAbsolutePath());
            }

            zipFile.delete();

            AntispamSettings.getInstance(context).setHasDataKeywordUpdate(false);
        } catch (IOException e) {
            if (DEBUG) {
                e.printStackTrace();
            }

            result = false;
        }

        // Reported only when the module is allowed and the install succeeded; the event name ends
        // with the int stored under antispam_keywords, or a built-in default when none is stored.
        if (ModuleRegistry.getInstance(context).isAllowed(ModuleRegistry.ModuleId.MODULE_ID_ANTI_SPAM)
                && result) {
            StatsReporter.getInstance(context).reportEvent("ye_as_ctg",
                    "as_sdk_kwuv_" + PrefsHelper.getPrefInt(
                            context, "antispam_keywords", 201406080), 1);
        }

        return result;
    }
}
