package garvorio;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class AntispamSettings {

    private static AntispamSettings instance;
    private static boolean loggingEnabled = EngineConfig.debugEnabled;
    private static SharedPreferences preferences = null;

    private AntispamSettings(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences("antispam_settings", Context.MODE_PRIVATE);
        }
    }

    public static synchronized AntispamSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AntispamSettings(context);
        }
        return instance;
    }

    private static SharedPreferences getPreferences() {
        return preferences;
    }

    private static void putValue(String key, Object value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Long) {
            editor.putLong(key, ((Long) value));
        }
        PrefsUtils.apply(editor);
    }

    public boolean isStrangerCallLogInit() {
        return getPreferences().getBoolean("pref_stranger_calllog_init", false);
    }

    public void setStrangerCallLogInit(boolean value) {
        putValue("pref_stranger_calllog_init", value);
    }

    public void setFirewallBlockRingOnceNumber(boolean value) {
        putValue("pref_firewall_block_ringocne_number", value);
    }

    public boolean isFirewallBlockRingOnceNumber() {
        return getPreferences().getBoolean("pref_firewall_block_ringocne_number", false);
    }

    public int getFirewallUnreadLogsCount() {
        return getPreferences().getInt("pref_firewall_unread_logs_count", 0);
    }

    public void setFirewallUnreadLogsCount(int count) {
        putValue("pref_firewall_unread_logs_count", count);
    }

    public void resetFirewallUnreadLogsCount() {
        setFirewallUnreadLogsCount(0);
    }

    public int getFirewallSmsUnreadLogsCount() {
        return getPreferences().getInt("pref_firewall_sms_unread_logs_count", 0);
    }

    public void setFirewallSmsUnreadLogsCount(int count) {
        putValue("pref_firewall_sms_unread_logs_count", count);
    }

    public void resetFirewallSmsUnreadLogsCount() {
        setFirewallSmsUnreadLogsCount(0);
    }

    public int getIntValue(String key) {
        return getPreferences().getInt(key, 0);
    }

    public void setIntValue(String key, int value) {
        putValue(key, value);
    }

    public void resetIntValue(String key) {
        setIntValue(key, 0);
    }

    public int getBlockCallCount() {
        return getPreferences().getInt("pref_block_call_count", 0);
    }

    public void incrementBlockCallCount() {
        final int count = getBlockCallCount() + 1;
        putValue("pref_block_call_count", count);
    }

    /** 减去已上报的次数，上报期间新拦截的留待下次上报 */
    public void resetBlockCallCount(int reported) {
        putValue("pref_block_call_count", getBlockCallCount() - reported);
    }

    public int getStrangerCallLogsCount() {
        return getPreferences().getInt("pref_stranger_call_logs_count", 0);
    }

    public void setStrangerCallLogsCount(int value) {
        putValue("pref_stranger_call_logs_count", value);
    }

    public void incrementStrangerCallLogsCount() {
        final int p = getStrangerCallLogsCount() + 1;
        putValue("pref_stranger_call_logs_count", p);
    }

    public void resetStrangerCallLogsCount() {
        setStrangerCallLogsCount(0);
    }

    public boolean isReportPhoneLabelMerge() {
        return getPreferences().getBoolean("pref_report_phone_label_merge", false);
    }

    public void setReportPhoneLabelMerge(boolean value) {
        putValue("pref_report_phone_label_merge", value);
    }

    public String getReportPhoneLabelMapping() {
        return getPreferences().getString("pref_report_phone_label_mapping", "");
    }

    public void setReportPhoneLabelMapping(String phoneNumber) {
        putValue("pref_report_phone_label_mapping", phoneNumber);
    }

    public String getReportCustomHarassLabel() {
        return getPreferences().getString("pref_report_custom_harass_label", "");
    }

    public void setReportCustomHarassLabel(String label) {
        putValue("pref_report_custom_harass_label", label);
    }

    public String getReportCustomUsefulLabel() {
        return getPreferences().getString("pref_report_custom_usefull_laebl", "");
    }

    public void setReportCustomUsefulLabel(String label) {
        putValue("pref_report_custom_usefull_laebl", label);
    }

    public String getReportCustomUnclassifiedLabel() {
        return getPreferences().getString("pref_report_custom_unclassified_laebl", "");
    }

    public void setReportCustomUnclassifiedLabel(String label) {
        putValue("pref_report_custom_unclassified_laebl", label);
    }

    private static String getReportRingOnceArray() {
        return getPreferences().getString("pref_report_ringonce_array", "");
    }

    public void appendReportRingOnceNumber(String number) {
        putValue("pref_report_ringonce_array", appendTabSeparated(getReportRingOnceArray(), number));
    }

    public void setReportPhoneLabelVersion(int version) {
        putValue("pref_report_phone_label_version", version);
    }

    public void setHasDataLabelUpdate(boolean value) {
        putValue("pref_has_data_label_update", value);
    }

    public boolean hasDataLabelUpdate() {
        return getPreferences().getBoolean("pref_has_data_label_update", false);
    }

    public void setHasDataKeywordUpdate(boolean value) {
        putValue("pref_has_data_keyword_update", value);
    }

    public boolean hasDataKeywordUpdate() {
        return getPreferences().getBoolean("pref_has_data_keyword_update", false);
    }

    public void setHasDataNbcUpdate(boolean value) {
        putValue("pref_has_data_nbc_update", value);
    }

    public boolean hasDataNbcUpdate() {
        return getPreferences().getBoolean("pref_has_data_nbc_update", false);
    }

    public ArrayList<String> getRingOnceList() {
        final String value = getReportRingOnceArray();
        if (TextUtils.isEmpty(value)) {
            return null;
        } else {
            String[] result = TextUtils.split(value, "\t");
            int count = result.length;
            ArrayList<String> list = new ArrayList<String>();
            for (int i = 0; i < count; ++i) {
                list.add(result[i]);
            }
            return list;
        }
    }

    /** 去掉列表前面已上报的 reported 个号码，上报期间追加的留待下次上报 */
    public void clearRingOnceArray(int reported) {
        ArrayList<String> list = getRingOnceList();
        putValue("pref_report_ringonce_array", list == null || reported >= list.size() ? ""
                : TextUtils.join("\t", list.subList(reported, list.size())));
    }

    public void clearPopMarkDialogNumber() {
        putValue("pref_pop_markdialog_number", "");
    }

    public ArrayList<String> getPopMarkDialogNumbers() {
        return splitToList(getPopMarkDialogNumber());
    }

    public boolean isNumberShownInReportDialog(String phnoenNumber) {
        if (TextUtils.isEmpty(phnoenNumber)) return false;
        String number = getAlreadyShowReportDialogNumbers();
        if (TextUtils.isEmpty(number)) return false;
        final StringTokenizer st = new StringTokenizer(number, "\t");
        while (st.hasMoreElements()) {
            String h = (String) st.nextElement();
            if (h.equals(phnoenNumber)) {
                return true;
            }
        }
        return false;
    }

    public void setEnableAutoupdateKeywords(boolean value) {
        putValue("pref_enable_autoupdate_keywords", value);
    }

    public boolean isEnableAutoupdateKeywords() {
        return getPreferences().getBoolean("pref_enable_autoupdate_keywords", true);
    }

    public void setEnableAutoupdatePhoneLabel(boolean value) {
        putValue("pref_enable_autoupdate_phonelabel", value);
    }

    public boolean isEnableAutoupdatePhoneLabel() {
        return getPreferences().getBoolean("pref_enable_autoupdate_phonelabel", true);
    }

    public void setEnableQueryCloudPhoneLabel(boolean value) {
        putValue("pref_enable_querycloudphonelabel", value);
    }

    public boolean isEnableQueryCloudPhoneLabel() {
        return getPreferences().getBoolean("pref_enable_querycloudphonelabel", true);
    }

    public void setEnableAutoupdatePublicPhoneNumber(boolean value) {
        putValue("pref_enable_autoupdate_public_phonenumber", value);
    }

    public boolean isEnableAutoupdatePublicPhoneNumber() {
        return getPreferences().getBoolean("pref_enable_autoupdate_public_phonenumber", true);
    }

    public void setEnableAutoupdatePhoneLocation(boolean value) {
        putValue("pref_enable_autoupdate_phone_location", value);
    }

    public boolean isEnableAutoupdatePhoneLocation() {
        return getPreferences().getBoolean("pref_enable_autoupdate_phone_location", true);
    }

    public boolean isEnableAutoupdateNbc() {
        return getPreferences().getBoolean("pref_enable_autoupdate_nbc", true);
    }

    public void setEnableAutoupdateNbc(boolean value) {
        putValue("pref_enable_autoupdate_nbc", value);
    }

    public void setAppVersionCode(int value) {
        putValue("pref_app_version_code", value);
    }

    public int getAppVersionCode() {
        return getPreferences().getInt("pref_app_version_code", 0);
    }

    public void setLocalPhoneLabel(String value) {
        putValue("pref_local_phone_label", value);
    }

    public String getLocalPhoneLabel() {
        return getPreferences().getString("pref_local_phone_label", "");
    }

    public static void setDefaultShowReportPhoneLabel(String value) {
        putValue("pref_default_show_report_phone_label", value);
    }

    public void setBtsSwitchData(String value) {
        putValue("prefs_bts_switch_data", value);
    }

    public String getBtsSwitchData() {
        return getPreferences().getString("prefs_bts_switch_data", "");
    }

    public void setBtsSignalStrength(int value) {
        putValue("prefs_bts_signalstrength", value);
    }

    public int getBtsSignalStrength() {
        return getPreferences().getInt("prefs_bts_signalstrength", -1);
    }

    private static String appendTabSeparated(String list, String item) {
        StringBuilder sb = new StringBuilder();
        if (TextUtils.isEmpty(list)) {
            sb.append(item);
        } else {
            sb.append(list).append("\t").append(item);
        }
        return sb.toString();
    }

    private ArrayList<String> splitToList(String str) {
        if (TextUtils.isEmpty(str)) {
            return null;
        } else {
            String[] result = str.split("\t");
            int count = result.length;
            ArrayList<String> list = new ArrayList<String>();
            for (int i = 0; i < count; ++i) {
                list.add(result[i]);
            }
            return list;
        }
    }

    private String getPopMarkDialogNumber() {
        return getPreferences().getString("pref_pop_markdialog_number", "");
    }

    private String getAlreadyShowReportDialogNumbers() {
        return getPreferences().getString("pref_already_show_report_dialog_numbers", "");
    }

    public long getDbDataAlarmTime(String zone, long defaultTime) {
        String key = "antispan_db_datas_alarm_time" + zone;
        return getPreferences().getLong(key, defaultTime);
    }

    public void setDbDataAlarmTime(String zone, long time) {
        String key = "antispan_db_datas_alarm_time" + zone;
        putValue(key, time);
    }
}
