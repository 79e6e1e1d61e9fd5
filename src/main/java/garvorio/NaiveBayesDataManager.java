/*
 * Schedules and installs updates of the category database used by BayesianTextClassifier, with the
 * same scheduling rules as the keyword data. scheduleUpdate schedules at the stored interval,
 * three hours by default, while the setting is on, and cancels the alarm otherwise. scheduleAlarm
 * skips rescheduling within the interval of the time it last recorded. installFile unzips the
 * archive into ye_antispam/ye_nbc.db, reloads the classifier, deletes the archive and clears the
 * pending-update flag.
 */
package garvorio;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class NaiveBayesDataManager {

    private static NaiveBayesDataManager instance = null;

    public static final boolean DEBUG = EngineConfig.debugEnabled;

    private Context context;

    private NaiveBayesDataManager(Context context) {
        this.context = context;
    }

    public static synchronized NaiveBayesDataManager getInstance(Context context) {
        if (instance == null) {
            instance = new NaiveBayesDataManager(context.getApplicationContext());
        }
        return instance;
    }

    public void scheduleUpdate() {
        if (AntispamSettings.getInstance(context).isEnableAutoupdateNbc()) {
            long nextTime = PrefsHelper.getUpdateInterval(context, "antispam_nbc", 3 * 60 * 60 * 1000L);
            scheduleAlarm(nextTime);
            PrefsEditor.getInstance(context).putBoolean("antispam_nbc", true);
        } else {
            cancelAlarm();
        }
    }

    public void scheduleAlarm(long interval) {
        long nextTime = AntispamSettings.getInstance(context).getDbDataAlarmTime("antispam_nbc", 0);
        long currentTime = System.currentTimeMillis();
        // A recorded time of 0 always schedules; otherwise the call returns until the interval has
        // passed since that time.
        if ((nextTime != 0) && (currentTime < (nextTime + interval))) {
            return;
        }

        AlarmEventManager.cancelEvent(context,
                "com.daldato.optimizer.action.ALARM_EVENT_ANTISPAM_NBC_UPDATE");

        long triggerTime = currentTime;
        triggerTime += interval;

        AlarmEventManager.scheduleEvent(context,
                "com.daldato.optimizer.action.ALARM_EVENT_ANTISPAM_NBC_UPDATE", triggerTime);
        // Records when the alarm was set, which the early-return test above reads.
        AntispamSettings.getInstance(context).setDbDataAlarmTime("antispam_nbc", currentTime);
    }

    public void cancelAlarm() {
        AlarmEventManager.cancelEvent(context,
                "com.daldato.optimizer.action.ALARM_EVENT_ANTISPAM_NBC_UPDATE");
    }

    public boolean installFile(File zipFile) {
        boolean result = true;
        try {
            File bayesianFile = new File(context.getFilesDir() + "/ye_antispam", "ye_nbc.db");

            if (!bayesianFile.getParentFile().exists()) {
                bayesianFile.getParentFile().mkdirs();
            }

            AntiSpamUtil.unzipFile(zipFile, bayesianFile);

            // The result comes from loadDatabase; the archive is deleted and the flag cleared even
            // when it returns false.
            result = BayesianTextClassifier.getInstance(context).loadDatabase();

            if (DEBUG) {
                Log.d("NaiveBayesCategoryDataUpdateManagerImpl",
                        "update ye_nbc.db complete at " + bayesianFile.getAbsolutePath());
            }

            zipFile.delete();

            AntispamSettings.getInstance(context).setHasDataNbcUpdate(false);
        } catch (IOException e) {
            if (DEBUG) {
                e.printStackTrace();
            }

            result = false;
        }

        return result;
    }
}
