/*
 * Schedules update alarms for the phone label database and imports downloaded packages.
 * importDatabase unzips a package to files/ye_antispam/ye_phonelabel.db and passes it to
 * mergeDatabase. mergeDatabase reads a JSON header line, then tab-separated record lines, into
 * AntiSpamDatabase, and saves the new version and tag to AntispamSettings. The merge flag in
 * settings is true for the duration of a merge and is cleared in finally.
 */
package garvorio;

import android.app.AlarmManager;
import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONObject;

public class PhoneLabelDataUpdateManager {
    public static final boolean DEBUG = EngineConfig.debugEnabled;
    private Context context;
    private static PhoneLabelDataUpdateManager instance;

    private PhoneLabelDataUpdateManager(Context context) {
        this.context = context;
    }

    /**
     * 获取该类的实例。
     * 
     * @param context
     * @return
     */
    public static synchronized PhoneLabelDataUpdateManager getInstance(Context context) {
        if (instance == null) {
            instance = new PhoneLabelDataUpdateManager(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * 启动更新
     */
    public void startUpdate() {
        // With auto-update enabled, the alarm is scheduled and a pref flag is set. Otherwise
        // triggerUpdate cancels any pending alarm.
        if (AntispamSettings.getInstance(context).isEnableAutoupdatePhoneLabel()) {
            long interval = PrefsHelper.getUpdateInterval(context, "antispam_phonelabel", 3 * AlarmManager.INTERVAL_HOUR);
            scheduleAlarm(interval);
            PrefsEditor.getInstance(context).putBoolean("antispam_phonelabel", true);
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
        long expiredTime = AntispamSettings.getInstance(context).getDbDataAlarmTime("antispam_phonelabel", 0L);
        long current = System.currentTimeMillis();
        // Example: with alarm time T and an interval of 3h, a call at T+1h does nothing. A call at
        // T+3h or later reschedules for now+3h and records now as the new alarm time.
        if (expiredTime == 0L || current >= expiredTime + ms) {
            /** 启动更新报警 */
            AlarmEventManager.cancelEvent(context, "com.daldato.optimizer.action.ALARM_EVENT_ANTISPAM_PHONELABEL_UPDATE");
            long triggerTimestamp = current + ms;
            AlarmEventManager.scheduleEvent(context, "com.daldato.optimizer.action.ALARM_EVENT_ANTISPAM_PHONELABEL_UPDATE", triggerTimestamp);
            // The stored time is when the alarm was scheduled, not when it fires.
            AntispamSettings.getInstance(context).setDbDataAlarmTime("antispam_phonelabel", current);
        }
    }

    /**
     * 取消手机标记库的定时更新
     */
    public void triggerUpdate() {
        // Only cancels the pending update alarm; it schedules nothing.
        AlarmEventManager.cancelEvent(context, "com.daldato.optimizer.action.ALARM_EVENT_ANTISPAM_PHONELABEL_UPDATE");
    }

    /**
     * 导入手机标记库
     * 
     * @param newDatabase
     * @return
     */
    public boolean importDatabase(File newDatabase) {

        String databaseCache = context.getFilesDir() + "/" + "ye_antispam" + File.separator + "ye_phonelabel.db";

        File targetFile = new File(databaseCache);

        if (!targetFile.getParentFile().exists()) {
            targetFile.getParentFile().mkdirs();
        }

        try {
            // An unzip error returns false before any merge, and the database stays unchanged.
            AntiSpamUtil.unzipFile(newDatabase, targetFile);
        } catch (FileNotFoundException e) {
            if (DEBUG) {
                e.printStackTrace();
            }
            return false;

        } catch (IOException e) {
            if (DEBUG) {
                e.printStackTrace();
            }
            return false;
        }

        // The merge runs only if the unzip left a target file behind.
        if (targetFile.exists()) {
            return mergeDatabase(targetFile.getAbsolutePath());
        }

        return false;
    }

    /**
     * 合并手机标记库
     * 
     * @param databaseName
     * @return
     */
    public boolean mergeDatabase(String databaseName) {
        // The first line must be a JSON object with a tag object and string fromVersion and
        // toVersion fields. An empty file or a bad header throws and ends up in the catch, which
        // returns false.
        if (DEBUG) {
            YhdsLog.debug("PhoneLabelDataUpdateManagerImpl", "start mergedDatabase ===");
        }
        AntispamSettings.getInstance(context).setReportPhoneLabelMerge(true);
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(databaseName));

            String line = reader.readLine();
            JSONObject jsonObj = new JSONObject(line);
            String tag = jsonObj.getJSONObject("tag").toString();
            String fromVersion = jsonObj.getString("fromVersion");
            String newVersion = jsonObj.getString("toVersion");
            String value = "";
            StringTokenizer st = null;
            List<String> recordLines = null;
            // A fromVersion of "0" means a full replacement, so existing labels are cleared first.
            // Any other value adds records to the existing ones.
            if ("0".equals(fromVersion)) {
                // The clear happens before any insert. If a later line fails, the table keeps only
                // the rows inserted so far, and no version is saved.
                AntiSpamDatabase.getInstance(context).clearPhoneLabels();
            }
            while ((value = reader.readLine()) != null) {
                st = new StringTokenizer(value, "\t");

                // A new list is built for each line; 10000 is only its initial capacity.
                recordLines = new ArrayList<String>(10000);

                while (st.hasMoreTokens()) {
                    recordLines.add(st.nextToken());
                }

                AntiSpamDatabase.getInstance(context).insertPhoneLabels(recordLines);
            }
            // The version and tag are saved only after every line is inserted. After that, the
            // source file is deleted and the update flag and label cache are cleared.
            saveVersion(newVersion);
            saveTag(tag);
            FileSizeUtil.deleteFile(new File(databaseName));
            AntispamSettings.getInstance(context).setHasDataLabelUpdate(false);
            PhoneLabelUtils.clearLabelCache();
            if (DEBUG) {
                YhdsLog.debug("PhoneLabelDataUpdateManagerImpl", "mergedDatabase success===");
            }
            return true;
        } catch (Exception e) {
            if (DEBUG) {
                e.printStackTrace();
            }
        } finally {
            IoUtils.closeQuietly(reader);
            // The merge flag is cleared on both success and failure.
            AntispamSettings.getInstance(context).setReportPhoneLabelMerge(false);
        }
        return false;
    }

    /**
     * 保存版本号
     * 
     * @param version
     *            版本号
     */
    private void saveVersion(String version) {
        // A non-numeric toVersion throws NumberFormatException here. That happens after all
        // inserts, so the merge still returns false.
        int newVersion = Integer.valueOf(version).intValue();
        AntispamSettings.getInstance(context).setReportPhoneLabelVersion(newVersion);
    }

    private void saveTag(String tag) {
        AntispamSettings.getInstance(context).setReportPhoneLabelMapping(tag);
        // The user code is reloaded only after the new tag mapping has been stored.
        PhoneLabelUtils.loadUserCode(context);
    }
}
