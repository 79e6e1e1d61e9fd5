/*
 * Keeps the classified public phone number database current. startUpdate schedules an update alarm
 * with a default interval of 3 hours when auto-update is enabled and cancels it otherwise.
 * importDatabase writes the downloaded file into files/ye_antispam/public_phonenumber.db through
 * AntiSpamUtil.compactRecordFile, reloads LocationCodecFactory, and deletes the source.
 */
package garvorio;

import android.app.AlarmManager;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * 公共号码分类库更新数据管理器
 */
public class PublicPhoneNumberDataUpdateManager {
    public static final boolean DEBUG = EngineConfig.debugEnabled;

    private Context context;
    private static PublicPhoneNumberDataUpdateManager instance;

    private PublicPhoneNumberDataUpdateManager(Context context) {
        this.context = context;
    }

    /**
     * 获取该类的实例。
     * 
     * @param context
     * @return
     */
    public static synchronized PublicPhoneNumberDataUpdateManager getInstance(Context context) {
        if (instance == null) {
            instance = new PublicPhoneNumberDataUpdateManager(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * 启动更新
     */
    public void startUpdate() {
        if (AntispamSettings.getInstance(context).isEnableAutoupdatePublicPhoneNumber()) {
            // The interval defaults to 3 hours, unless prefs hold another value under this key.
            long interval = PrefsHelper.getUpdateInterval(context, "classified_public_phone", 3 * AlarmManager.INTERVAL_HOUR);
            scheduleAlarm(interval);
            PrefsEditor.getInstance(context).putBoolean("classified_public_phone", true);
        } else {
            triggerUpdate();
        }
    }

    /**
     * 启动定时更新.
     * 
     * @param ms
     *            更新时间间隔，单位为毫秒
     */
    public void scheduleAlarm(long ms) {
        long expiredTime = AntispamSettings.getInstance(context).getDbDataAlarmTime("classified_public_phone", 0L);
        long current = System.currentTimeMillis();
        // Example: with alarm time T and an interval of 3h, calls before T+3h do nothing. At T+3h
        // or later the alarm is cancelled, rescheduled for now+3h, and now is stored as the alarm
        // time.
        if (expiredTime == 0L || current >= expiredTime + ms) {
            /** 启动更新闹钟 */
            AlarmEventManager.cancelEvent(context, "com.daldato.optimizer.action.ALARM_EVENT_ANTISPAM_PUBLIC_PHONENUMBER_UPDATE");
            long triggerTimestamp = current + ms;
            AlarmEventManager.scheduleEvent(context, "com.daldato.optimizer.action.ALARM_EVENT_ANTISPAM_PUBLIC_PHONENUMBER_UPDATE", triggerTimestamp);
            // The scheduling time is recorded so that repeated startUpdate calls within one
            // interval do not reset the alarm.
            AntispamSettings.getInstance(context).setDbDataAlarmTime("classified_public_phone", current);
        }
    }

    /**
     * 取消公共号码库的定时更新
     */
    public void triggerUpdate() {
        // Only cancels the pending public number alarm.
        AlarmEventManager.cancelEvent(context, "com.daldato.optimizer.action.ALARM_EVENT_ANTISPAM_PUBLIC_PHONENUMBER_UPDATE");
    }

    /**
     * 更新本地的DB库
     * 
     * @param newDatabase
     * @return
     */
    public boolean importDatabase(File newDatabase) {
        try {
            /**
             * 公共号码库有更新时，复制到应用目录内
             */

            String databaseCache = context.getFilesDir() + "/" + "ye_antispam" + File.separator + "public_phonenumber.db";

            File targetFile = new File(databaseCache);

            if (!targetFile.getParentFile().exists()) {
                targetFile.getParentFile().mkdirs();
            }

            // This reloads the same LocationCodecFactory as the location import does.
            AntiSpamUtil.compactRecordFile(newDatabase, targetFile);

            /** 数据更新成功后就重新加载reader. */
            LocationCodecFactory.getInstance().load(context);

            if (DEBUG) {
                Log.d("PublicPhoneNumberDataUpdateManagerImpl", "update public_phonenumber.db complete at " + targetFile.getAbsolutePath());
            }

            // The source is deleted only after a successful write and reload; the result of delete
            // is ignored.
            newDatabase.delete();

            return true;

        } catch (IOException e) {
            if (DEBUG) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
