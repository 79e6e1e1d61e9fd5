/*
 * Implements the phone label interface as one shared instance that holds the application context.
 * Stranger call-log queries read every stored log from AntiSpamDatabase and sort each one by
 * contact membership, number length, label and public location. The logs they filter out are
 * deleted, so a query also changes storage. Label lists join built-in tag names from
 * PhoneLabelUtils with custom labels kept in AntispamSettings as tab-separated strings, which
 * adding and deleting rewrite through appendLabel and removeLabel. The enableAutoUpdate methods
 * save a flag, call triggerUpdate on the matching update manager, and for a positive interval in
 * hours store and schedule it in milliseconds.
 */
package garvorio;

import android.content.Context;
import android.text.TextUtils;

import com.daldato.optimizer.engine.antispam.IAntiSpamPhoneLabelManager;
import com.daldato.optimizer.engine.antispam.ILocationCodec;
import com.daldato.optimizer.engine.antispam.model.AchieveInfo;
import com.daldato.optimizer.engine.antispam.model.CallLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AntiSpamPhoneLabelManagerImpl implements IAntiSpamPhoneLabelManager {

    /**
     * Created lazily in getInstance; only the first caller's context is kept, and later context
     * arguments are ignored.
     */
    private static AntiSpamPhoneLabelManagerImpl instance = null;

    /**
     * Read once from EngineConfig when the class loads; it gates the log output in
     * deleteUserPhoneLabelByName.
     */
    private static boolean DEBUG = EngineConfig.debugEnabled;
    private static String TAG = "AntiSpamPhoneLabelManagerImpl";

    private Context context;
    private ILocationCodec locationCodec;

    private AntiSpamPhoneLabelManagerImpl(Context context) {
        this.context = context;
        // Used in queryAllStrangerCallLogs as a fallback source of a company name when no label
        // gives one.
        locationCodec = LocationCodecFactory.getInstance();
    }

    /**
     * Synchronized so that concurrent first calls build a single instance; the application context
     * is stored so the instance does not keep a shorter-lived context alive.
     */
    public static synchronized AntiSpamPhoneLabelManagerImpl getInstance(Context context) {
        if (instance == null) {
            instance = new AntiSpamPhoneLabelManagerImpl(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public List<CallLog.StrangerCallLog> queryAllStrangerCallLogs() {
        ArrayList<CallLog.StrangerCallLog> list =
                AntiSpamDatabase.getInstance(context).getStrangerCallLogs(false);
        ArrayList<CallLog.StrangerCallLog> retList = new ArrayList<CallLog.StrangerCallLog>();
        ArrayList<Long> ids = new ArrayList<Long>();
        for (CallLog.StrangerCallLog log : list) {
            String number = log.getNumber();
            long id = log.getId();

            // The label may be null, in which case both label and company name stay empty strings.
            AchieveInfo.PhoneLabel phoneLabel = PhoneLabelUtils.getLabel(context, number);
            String labelName = "";
            String companyName = "";
            if (phoneLabel != null) {
                labelName = phoneLabel.getLabel();
                companyName = phoneLabel.getCompanyName();
            }

            if (TextUtils.isEmpty(companyName)) {
                // The public location stands in for the company name only when the label has none.
                companyName = locationCodec.getPublicLocation(number);
            }

            // Short numbers without any label or location, and known contacts, are dropped
            if ((number.length() > 6 || !TextUtils.isEmpty(labelName) || !TextUtils.isEmpty(companyName))
                    && !AntiSpamUtil.hasContact(context, number)) {

                // Kept when the number is longer than six characters or has a label or location,
                // and is not a contact; for example, a five-character number with no label or
                // location is dropped, as is any number saved in contacts.
                retList.add(log);

            } else {
                ids.add(id);
            }
        }
        // Every dropped log is deleted in one call, with 0 as the first argument where the other
        // deletes pass -1 or a record id.
        AntiSpamDatabase.getInstance(context).deleteStrangerCallLogs(0, ids);
        return retList;
    }

    @Override
    public boolean deleteAllStrangerCallLogs() {
        // Returns true only when the database reports at least one deleted row.
        return AntiSpamDatabase.getInstance(context).deleteStrangerCallLogs(-1, null) > 0;
    }

    @Override
    public List queryMarkedStrangerCallLogs() {
        return getMarkedStrangerCallLogs();
    }

    /**
     * Logs of saved contacts are deleted from storage, and non-contact logs are kept when they
     * have a stored public location or a local label name. Non-contact logs with neither are left
     * in storage but not returned. The stored public location on the log is used here rather than
     * the location codec.
     */
    public ArrayList<CallLog.StrangerCallLog> getMarkedStrangerCallLogs() {
        ArrayList<CallLog.StrangerCallLog> list =
                AntiSpamDatabase.getInstance(context).getStrangerCallLogs(false);
        ArrayList<CallLog.StrangerCallLog> retList = new ArrayList<CallLog.StrangerCallLog>();
        ArrayList<Long> ids = new ArrayList<Long>();
        for (CallLog.StrangerCallLog log : list) {
            String number = log.getNumber();
            long id = log.getId();
            if (AntiSpamUtil.hasContact(context, number)) {
                ids.add(id);
            } else if (!TextUtils.isEmpty(log.getPublicLocation())) {
                retList.add(log);
            } else if (!TextUtils.isEmpty(PhoneLabelUtils.getLabelName(context, number))) {
                retList.add(log);
            }
        }

        AntiSpamDatabase.getInstance(context).deleteStrangerCallLogs(-1, ids);
        return retList;
    }

    @Override
    public boolean deleteMarkedStrangerCallLogs() {
        // Uses the same tests as getMarkedStrangerCallLogs but collects the marked ids for
        // deletion instead; contact logs are skipped and stay in storage.
        ArrayList<CallLog.StrangerCallLog> list =
                AntiSpamDatabase.getInstance(context).getStrangerCallLogs(false);
        ArrayList<Long> idsList = new ArrayList<Long>();
        for (CallLog.StrangerCallLog log : list) {
            String number = log.getNumber();
            long id = log.getId();
            if (AntiSpamUtil.hasContact(context, number)) {
                continue;
            } else if (!TextUtils.isEmpty(log.getPublicLocation())) {
                idsList.add(id);
            } else if (!TextUtils.isEmpty(PhoneLabelUtils.getLabelName(context, number))) {
                idsList.add(id);
            }
        }
        // Starts at -1 so the result is false unless the delete reports at least one row.
        int ret = -1;
        if (idsList != null) {
            ret = AntiSpamDatabase.getInstance(context).deleteStrangerCallLogs(-1, idsList);
        }
        return ret > 0;
    }

    @Override
    public boolean deleteMarkedStrangerCallLogById(long id) {
        // The id goes in as the first argument with no id list.
        return AntiSpamDatabase.getInstance(context).deleteStrangerCallLogs(id, null) > 0;
    }

    @Override
    public List queryStrangerCallLogs() {
        return getStrangerCallLogs();
    }

    /**
     * Returns logs with numbers longer than six characters and no stored public location; it
     * neither checks contacts nor deletes anything.
     */
    public ArrayList<CallLog.StrangerCallLog> getStrangerCallLogs() {
        ArrayList<CallLog.StrangerCallLog> list = AntiSpamDatabase.getInstance(context).getStrangerCallLogs(false);
        ArrayList<CallLog.StrangerCallLog> retList = new ArrayList<>();
        for (CallLog.StrangerCallLog log : list) {
            if ((log.getNumber().length() > 6) && TextUtils.isEmpty(log.getPublicLocation())) {
                retList.add(log);
            }
        }

        return retList;
    }

    @Override
    public AchieveInfo.PhoneLabel queryLocalPhoneLabelbyNumber(String phoneNumber) {
        return PhoneLabelUtils.getLabel(context, phoneNumber);
    }

    @Override
    public AchieveInfo.PhoneLabel queryCloudPhoneLabelbyNumber(String phoneNumber) {
        // Asks the server only while cloud queries are enabled in settings, otherwise falls back
        // to the local label lookup.
        return AntispamSettings.getInstance(context).isEnableQueryCloudPhoneLabel() ? PhoneLabelUtils
                .getLabelFromServer(context, phoneNumber) : PhoneLabelUtils.getLabel(context, phoneNumber);
    }

    @Override
    public List queryPhoneLabelList(int labelType) {
        return getPhoneLabels(labelType);
    }

    /**
     * Codes 12, 13 and 14 are the spam, useful and unclassified types named in addUserPhoneLabel,
     * 15 combines all three, and any other code returns null.
     */
    public ArrayList<String> getPhoneLabels(int labelType) {

        if (labelType == 12) {
            return getSpamLabels();
        } else if (labelType == 13) {
            return getUsefulLabels();
        } else if (labelType == 14) {
            return getUnclassifiedLabels();
        } else if (labelType == 15) {
            return getAllPhoneLabels();
        } else {
            return null;
        }
    }

    /**
     * Concatenates spam, useful and unclassified labels in that order without removing duplicates.
     */
    private ArrayList<String> getAllPhoneLabels() {
        ArrayList<String> allLabels = new ArrayList<>();

        ArrayList<String> spamLabels = getSpamLabels();
        allLabels.addAll(spamLabels);

        ArrayList<String> usefulLabels = getUsefulLabels();
        allLabels.addAll(usefulLabels);

        ArrayList<String> unclassifiedLabels = getUnclassifiedLabels();
        if (!unclassifiedLabels.isEmpty()) {
            allLabels.addAll(unclassifiedLabels);
        }

        return allLabels;
    }

    /**
     * Rebuilt from settings on every call: built-in secondary tag names first, then the custom
     * harass labels.
     */
    public ArrayList<String> getSpamLabels() {
        String spamLabels = AntispamSettings.getInstance(context).getReportCustomHarassLabel();
        ArrayList<String> labelList = new ArrayList<>();
        labelList.addAll(PhoneLabelUtils.getSecondaryTagNames());

        ArrayList<String> spamLabelList = splitLabels(spamLabels);
        if (spamLabelList != null && !spamLabelList.isEmpty()) {
            labelList.addAll(spamLabelList);
        }
        return labelList;
    }

    /**
     * Built-in primary tag names first, then the custom useful labels.
     */
    public ArrayList<String> getUsefulLabels() {
        String usefulLabels = AntispamSettings.getInstance(context).getReportCustomUsefulLabel();
        ArrayList<String> labelList = new ArrayList<>();
        labelList.addAll(PhoneLabelUtils.getPrimaryTagNames());

        ArrayList<String> usefulLabelList = splitLabels(usefulLabels);
        if (usefulLabelList != null && !usefulLabelList.isEmpty()) {
            labelList.addAll(usefulLabelList);
        }
        return labelList;
    }

    /**
     * Holds only custom labels, so it is empty when none are stored.
     */
    public ArrayList<String> getUnclassifiedLabels() {
        String unclassifiedLabels = AntispamSettings.getInstance(context).getReportCustomUnclassifiedLabel();
        ArrayList<String> labelList = new ArrayList<>();

        ArrayList<String> unclassifiedLabelList = splitLabels(unclassifiedLabels);
        if (unclassifiedLabelList != null && !unclassifiedLabelList.isEmpty()) {
            labelList.addAll(unclassifiedLabelList);
        }
        return labelList;
    }

    /**
     * Adds a custom label of the given type; returns false if the label is already known.
     */
    @Override
    public boolean addUserPhoneLabel(String label, int phoneLabelType) {
        boolean isSuccess = true;

        int ret = 0;
        // Both checks throw before any setting is written.
        if (TextUtils.isEmpty(label)) {
            throw new IllegalArgumentException("String label should not be null");
        } else if (phoneLabelType != 12 && phoneLabelType != 13
                && phoneLabelType != 14) {
            throw new IllegalArgumentException(
                    "Do not support this type, phoneLabelType should be PhoneLabelType#SPAM_LABEL or PhoneLabelType#USEFUL_LABEL or PhoneLabelType#UNCLASSIFIED_LABEL, but this phoneLabelType is "
                            + phoneLabelType);
        }

        // A label already in the spam or useful list is rejected for either type, which keeps
        // those two lists apart. Adding a custom harass label such as "Fraud" with type 13 returns
        // false and writes nothing.
        if (phoneLabelType == 12) {
            if (!isSpamLabel(label)) {
                if (isUsefulLabel(label)) {
                    ret = 1;
                } else {
                    String labels = AntispamSettings.getInstance(context).getReportCustomHarassLabel();
                    AntispamSettings.getInstance(context).setReportCustomHarassLabel(appendLabel(labels, label));
                    ret = 0;
                }
            } else {
                // already a spam label
                ret = 1;
            }
        } else if (phoneLabelType == 13) {
            if (!isUsefulLabel(label)) {
                if (isSpamLabel(label)) {
                    ret = 1;
                } else {
                    String labels = AntispamSettings.getInstance(context).getReportCustomUsefulLabel();
                    AntispamSettings.getInstance(context).setReportCustomUsefulLabel(appendLabel(labels, label));
                    ret = 0;
                }
            } else {
                // already a useful label
                ret = 1;
            }
        } else if (phoneLabelType == 14) {
            // Only the unclassified list is checked here, so a label may be unclassified and also
            // spam or useful.
            if (!isUnclassifiedLabel(label)) {
                String labels = AntispamSettings.getInstance(context).getReportCustomUnclassifiedLabel();
                AntispamSettings.getInstance(context).setReportCustomUnclassifiedLabel(appendLabel(labels, label));
                ret = 0;
            } else {
                // already an unclassified label
                ret = 1;
            }
        }

        // ret is 1 for a label that already exists, so such calls return false.
        if (ret != 0) {
            isSuccess = false;
        }

        return isSuccess;
    }

    /**
     * Removes a custom label from whichever custom label list contains it.
     */
    @Override
    public boolean deleteUserPhoneLabelByName(String labelText) {
        boolean isSuccess = false;
        String usefulLabels = AntispamSettings.getInstance(context).getReportCustomUsefulLabel();
        String spamLabels = AntispamSettings.getInstance(context).getReportCustomHarassLabel();
        String unclassifiedLabels = AntispamSettings.getInstance(context).getReportCustomUnclassifiedLabel();
        String remainLabels = null;

        // Lists are checked in spam, useful, unclassified order and only the first match is
        // edited. The default tag and built-in tags count as spam or useful but are not in the
        // custom strings, so removeLabel returns null and the result is false.
        if (isSpamLabel(labelText)) {

            remainLabels = removeLabel(labelText, spamLabels);

            if (DEBUG) {
                YhdsLog.info("deleteUserPhoneLabelByName", "remainSpamLabels: " + remainLabels);
            }

            // Null means the label was not in the custom string; an empty string still counts as a
            // successful removal.
            if (remainLabels != null) {
                AntispamSettings.getInstance(context).setReportCustomHarassLabel(remainLabels);
                isSuccess = true;
            }
        } else if (isUsefulLabel(labelText)) {

            remainLabels = removeLabel(labelText, usefulLabels);
            if (DEBUG) {
                YhdsLog.info("deleteUserPhoneLabelByName", "remainSpamLabels: " + remainLabels);
            }
            if (remainLabels != null) {
                AntispamSettings.getInstance(context).setReportCustomUsefulLabel(remainLabels);
                isSuccess = true;
            }
        } else if (isUnclassifiedLabel(labelText)) {

            remainLabels = removeLabel(labelText, unclassifiedLabels);
            if (DEBUG) {
                YhdsLog.info("deleteUserPhoneLabelByName", "remainSpamLabels: " + remainLabels);
            }
            if (remainLabels != null) {
                AntispamSettings.getInstance(context).setReportCustomUnclassifiedLabel(remainLabels);
                isSuccess = true;
            }
        }

        return isSuccess;
    }

    @Override
    public void reportPhoneLabel(String phoneNumber, String labelName) {
        // Reporting stores a record pairing the number with the label through AntiSpamUtil.
        AntiSpamUtil.saveSmsRecord(context, phoneNumber, labelName);
    }

    @Override
    public void reportShowLabelNumber(String phoneNumber) {
    }

    @Override
    public void cancelReportedPhoneLabel(String phoneNumber) {
        // Removes the records stored for this number by reportPhoneLabel.
        AntiSpamUtil.deleteRecords(context, phoneNumber);
    }

    /**
     * An empty label is never spam, and the default tag counts as spam even though it is not in
     * the spam list; the list is rebuilt from settings on each call.
     */
    public boolean isSpamLabel(String labelText) {
        boolean isSpamLabel = false;

        if (!TextUtils.isEmpty(labelText) && (PhoneLabelUtils.getDefaultTag().equals(labelText) || getSpamLabels().contains(labelText)))
        {
            isSpamLabel = true;
            return isSpamLabel;
        }
        return isSpamLabel;
    }

    public boolean isUsefulLabel(String labelText) {
        boolean isUsefulLabel = false;

        if (getUsefulLabels().contains(labelText)) {
            isUsefulLabel = true;
            return isUsefulLabel;
        }
        return isUsefulLabel;
    }

    public boolean isUnclassifiedLabel(String labelText) {
        boolean isUnclassifiedLabel = false;
        if (getUnclassifiedLabels().contains(labelText)) {
            isUnclassifiedLabel = true;
            return isUnclassifiedLabel;
        }
        return isUnclassifiedLabel;
    }

    @Override
    public int getPhoneLabelType(String labelName) {
        if (isSpamLabel(labelName)) {
            return 12;
        } else if (isUsefulLabel(labelName)) {
            return 13;
        }
        return 14;
    }

    /**
     * 将标记标签String分拆成ArrayList，空字符串返回null
     */
    private ArrayList<String> splitLabels(String labels) {
        ArrayList<String> labelList = null;
        if (TextUtils.isEmpty(labels)) {
            return labelList;
        }

        labelList = new ArrayList<>();

        // For example, "Fraud\tAds" becomes the list ["Fraud", "Ads"].
        String[] spamlabels = TextUtils.split(labels, "\t");

        for (String spamLabel : spamlabels) {
            labelList.add(spamLabel);
        }
        return labelList;
    }

    @Override
    public int queryNewStrangerPhoneLabelCount() {
        // The count is kept in AntispamSettings rather than taken from the call-log table.
        return AntispamSettings.getInstance(context).getStrangerCallLogsCount();
    }

    @Override
    public void deleteNewStrangerPhoneLabelCount() {
        // Resets only when the count is positive, so a zero count causes no write.
        if (AntispamSettings.getInstance(context).getStrangerCallLogsCount() > 0) {
            AntispamSettings.getInstance(context).resetStrangerCallLogsCount();
        }
    }

    /**
     * 从labels中删除 1. labelText存在于labels时,返回删除了labelText的labels
     * 2.labelText不存在labels时，返回null
     */
    private String removeLabel(String labelText, String labels) {

        ArrayList<String> labelList = splitLabels(labels);

        String remainLabels = null;
        StringBuilder strBuff = new StringBuilder();

        if (labelList != null && labelList.contains(labelText)) {
            // remove(Object) removes only the first match, so a duplicate entry survives.
            labelList.remove(labelText);
            Iterator<String> it = labelList.iterator();
            while (it.hasNext()) {
                String str = it.next();
                strBuff.append(str);
                strBuff.append("\t");
            }
            // The trailing tab is cut off, so removing "Ads" from "Fraud\tAds" gives "Fraud".
            // Removing the last label gives "" rather than null, so the caller still writes and
            // reports success.
            if (strBuff.length() > 0) {
                remainLabels = strBuff.substring(0, strBuff.lastIndexOf("\t"));
            } else {
                remainLabels = "";
            }
        }
        return remainLabels;
    }

    /**
     * Does no duplicate check itself, since callers test membership first: ("", "Ads") gives "Ads"
     * and ("Fraud", "Ads") gives "Fraud\tAds".
     */
    private String appendLabel(String labels, String label) {
        StringBuilder strBuff = new StringBuilder();

        if (TextUtils.isEmpty(labels)) {
            strBuff.append(label);
        } else {
            strBuff.append(labels);
            strBuff.append("\t");
            strBuff.append(label);
        }
        return strBuff.toString();
    }

    @Override
    public void enableAutoUpdatePhoneLabel(boolean isAutoupdate, int updateInterval) {
        // The flag is saved and triggerUpdate is called whatever the arguments, including when
        // auto-update is being turned off.
        AntispamSettings.getInstance(context).setEnableAutoupdatePhoneLabel(isAutoupdate);
        PhoneLabelDataUpdateManager.getInstance(context).triggerUpdate();

        if (isAutoupdate && updateInterval > 0) {
            // Converts hours to milliseconds in long arithmetic because of the 60L; 3 hours
            // becomes 10,800,000 ms. With an interval of zero or less, the stored interval and the
            // alarm are left unchanged.
            long currentTime = updateInterval * 60L * 60 * 1000;

            PrefsHelper.setUpdateInterval(context, "antispam_phonelabel", currentTime);
            PhoneLabelDataUpdateManager.getInstance(context).scheduleAlarm(currentTime);
        }
    }

    @Override
    public void enableQueryCloudPhoneLabel(boolean isQueryCloud) {
        // Only stores the flag that queryCloudPhoneLabelbyNumber reads on each call.
        AntispamSettings.getInstance(context).setEnableQueryCloudPhoneLabel(isQueryCloud);
    }

    @Override
    public void enableAutoUpdatePublicPhoneNumber(boolean isAutoupdate, int updateInterval) {

        // Same pattern as the phone label update, with the public phone number manager and
        // preference key.
        AntispamSettings.getInstance(context).setEnableAutoupdatePublicPhoneNumber(isAutoupdate);
        PublicPhoneNumberDataUpdateManager.getInstance(context).triggerUpdate();

        if (isAutoupdate && updateInterval > 0) {
            long currentTime = updateInterval * 60L * 60 * 1000;

            PublicPhoneNumberDataUpdateManager.getInstance(context).scheduleAlarm(currentTime);

            PrefsHelper.setUpdateInterval(context, "classified_public_phone",
                    currentTime);
        }
    }

    @Override
    public void enableAutoUpdatePhoneLocation(boolean isAutoupdate, int updateInterval) {
        // Same pattern again, for phone location data.
        AntispamSettings.getInstance(context).setEnableAutoupdatePhoneLocation(isAutoupdate);
        PhoneLocationDataUpdateManager.getInstance(context).triggerUpdate();

        if (isAutoupdate && updateInterval > 0) {
            long currentTime = updateInterval * 60L * 60 * 1000;

            PhoneLocationDataUpdateManager.getInstance(context).scheduleAlarm(currentTime);
            PrefsHelper.setUpdateInterval(context, "antispam_phonelocation", currentTime);
        }
    }

}
