/*
 * Keeps the profiles database update on a daily alarm while keyword auto-update and the anti-spam
 * module are both enabled, and cancels the alarm otherwise. scheduleAlarm skips rescheduling while
 * the stored check time plus the interval is still ahead, and otherwise replaces the pending alarm
 * event. installFile unzips a downloaded archive into ye_antispam/antispam_profiles.db under the
 * app files directory, reloads the profiles into memory and deletes the archive.
 */
package garvorio;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class AntiSpamProfilesManager {

    private static AntiSpamProfilesManager instance = null;

    public static final boolean DEBUG = EngineConfig.debugEnabled;

    private Context context;

    private AntiSpamProfilesManager(Context context) {
        this.context = context;
    }

    /**
     * Synchronized lazy creation; only the first caller's application context is kept.
     */
    public static synchronized AntiSpamProfilesManager getInstance(Context context) {
        if (instance == null) {
            instance = new AntiSpamProfilesManager(context.getApplicationContext());
        }
        return instance;
    }

    public void scheduleUpdate() {
        if (AntispamSettings.getInstance(context).isEnableAutoupdateKeywords() &&
                ModuleRegistry.isModuleEnabled(ModuleRegistry.ModuleId.MODULE_ID_ANTI_SPAM)) {

            // A fixed interval of 86,400,000 ms (24 hours), not a stored interval.
            scheduleAlarm(24 * 60 * 60 * 1000);
            PrefsEditor.getInstance(context).putBoolean("antispam_profiles", true);
        } else {
            cancelAlarm();
        }
    }

    public void scheduleAlarm(long interval) {
        // A stored time of 0 means no check time is recorded, so the alarm is always scheduled.
        // With a check time T and a 24-hour interval, a call at T plus 2 hours returns early.
        long nextTime = PrefsHelper.getCheckTime(context, "antispam_profiles", 0L);
        long currentTime = System.currentTimeMillis();
        if ((nextTime != 0) && (currentTime < (nextTime + interval))) {
            return;
        }

        // Cancelling first leaves at most one pending event for this action.
        AlarmEventManager.cancelEvent(context,
                "com.daldato.optimizer.action.ALARM_EVENT_ANTISPAM_PROFILES_UPDATE");

        long triggerTime = System.currentTimeMillis();
        triggerTime += interval;

        AlarmEventManager.scheduleEvent(context,
                "com.daldato.optimizer.action.ALARM_EVENT_ANTISPAM_PROFILES_UPDATE", triggerTime);
    }

    public void cancelAlarm() {
        AlarmEventManager.cancelEvent(context,
                "com.daldato.optimizer.action.ALARM_EVENT_ANTISPAM_PROFILES_UPDATE");
    }

    public boolean installFile(File zipFile) {
        boolean result = true;
        try {
            File cacheDatabase = new File(context.getFilesDir() + "/ye_antispam", "antispam_profiles.db");

            // The ye_antispam directory may not exist on a first install.
            if (!cacheDatabase.getParentFile().exists()) {
                cacheDatabase.getParentFile().mkdirs();
            }

            AntiSpamUtil.unzipFile(zipFile, cacheDatabase);

            // 更新成功后，重新加载到内存
            AntiSpamUtil.loadAntiSpamProfiles(context);

            if (DEBUG) {
                Log.d("DispatchRuleUpdateManagerImpl",
                        "update antispam_profiles.db complete at " + cacheDatabase.getAbsolutePath());
            }

            // The archive is deleted only when unzip and reload succeed; after an IOException it
            // stays on disk and false is returned.
            zipFile.delete();
        } catch (IOException e) {
            if (DEBUG) {
                e.printStackTrace();
            }

            result = false;
        }

        return result;
    }
}
