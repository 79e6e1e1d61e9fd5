/*
 * Keeps the phone location database current. startUpdate schedules a daily update alarm when
 * auto-update is enabled and cancels it otherwise. importDatabase copies a downloaded file into
 * files/ye_antispam/phone_location.db, reloads LocationCodecFactory so that lookups use the new
 * data, and then deletes the source.
 */
package garvorio;

import android.app.AlarmManager;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class PhoneLocationDataUpdateManager {
    public static final boolean DEBUG = EngineConfig.debugEnabled;

    private Context context;
    private static PhoneLocationDataUpdateManager instance;

    private PhoneLocationDataUpdateManager(Context context) {
        this.context = context;
    }

    /**
     * 获取该类的实例。
     * 
     * @param context
     * @return
     */
    public static synchronized PhoneLocationDataUpdateManager getInstance(Context context) {
        if (instance == null) {
            instance = new PhoneLocationDataUpdateManager(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * 启动更新
     */
    public void startUpdate() {
        if (AntispamSettings.getInstance(context).isEnableAutoupdatePhoneLocation()) {
            // The interval comes from prefs under the location key and defaults to one day.
            long interval = PrefsHelper.getUpdateInterval(context, "antispam_phonelocation", AlarmManager.INTERVAL_DAY);
            scheduleAlarm(interval);
            PrefsEditor.getInstance(context).putBoolean("antispam_phonelocation", true);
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
        long expiredTime = PrefsHelper.getCheckTime(context, "antispam_phonelocation", 0L);
        long current = System.currentTimeMillis();
        // The alarm is rescheduled only when no check time is stored or the interval has passed
        // since it. For example, with check time T and one day, a call at T+25h schedules a new
        // alarm for now plus one day. This method reads the check time but writes none.
        if (expiredTime == 0L || current >= expiredTime + ms) {
            /** 启动更新报警 */
            AlarmEventManager.cancelEvent(context, "com.daldato.optimizer.action.ALARM_EVENT_ANTISPAM_PHONELOCATION_UPDATE");
            long triggerTimestamp = System.currentTimeMillis() + ms;
            AlarmEventManager.scheduleEvent(context, "com.daldato.optimizer.action.ALARM_EVENT_ANTISPAM_PHONELOCATION_UPDATE", triggerTimestamp);
        }
    }

    /**
     * 取消手机归属地库的定时更新
     */
    public void triggerUpdate() {
        // Only cancels the pending location alarm.
        AlarmEventManager.cancelEvent(context, "com.daldato.optimizer.action.ALARM_EVENT_ANTISPAM_PHONELOCATION_UPDATE");
    }

    /**
     * 导入手机归属地库
     * 
     * @param newDatabase
     * @return
     */
    public boolean importDatabase(File newDatabase) {
        try {
            /**
             * 归属地有更新时，复制到应用目录内
             */

            String databaseCache = context.getFilesDir() + "/" + "ye_antispam" + File.separator + "phone_location.db";

            File targetFile = new File(databaseCache);

            // Creates files/ye_antispam when it is missing so that the copy has a destination.
            if (!targetFile.getParentFile().exists()) {
                targetFile.getParentFile().mkdirs();
            }

            // If the copy throws IOException, the method returns false; the reader is not reloaded
            // and the source file is kept.
            AntiSpamUtil.copyFile(newDatabase.getAbsolutePath(), targetFile.getAbsolutePath());

            /** 数据更新成功后就重新加载reader. */
            LocationCodecFactory.getInstance().load(context);

            if (DEBUG) {
                Log.d("PhoneLocationDataUpdateManagerImpl", "update phone_location.db complete at " + targetFile.getAbsolutePath());
            }

            // The source is deleted only after the copy and reload succeed; the result of delete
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
