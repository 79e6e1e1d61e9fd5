/*
 * Screens incoming calls against user settings, black and white lists and contacts, records
 * blocked calls with a resolved location, and prepares the label, public-number and location data
 * at startup. The static init loads bundled label data, copies the public-number and location
 * databases out of assets, classifies recent unknown callers once, loads the black and white
 * stores and schedules refresh alarms. A process-wide instance from getInstance registers
 * telephony listeners held in static fields. registerSpamCallCallback writes into the static
 * call-state listener, so registerPhoneListeners must run first. Screening picks a rule set
 * through checkByTimeRule, and blocked calls go through saveBlockedCall, the unread-count setting
 * and a delayed removal from the system call log.
 */
package garvorio;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.daldato.optimizer.engine.antispam.AntiSpamSettings;
import com.daldato.optimizer.engine.antispam.IAntiSpamCallManager;
import com.daldato.optimizer.engine.antispam.ILocationCodec;
import com.daldato.optimizer.engine.antispam.SpamCallCallback;
import com.daldato.optimizer.engine.antispam.model.AchieveInfo;
import com.daldato.optimizer.engine.antispam.model.CallLog;
import com.daldato.optimizer.engine.antispam.model.Contact;
import com.daldato.optimizer.engine.antispam.model.SpamCallInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONObject;

/**
 * 垃圾电话拦截管理类
 */
public class AntiSpamCallManager implements IAntiSpamCallManager {
    /**
     * Single shared instance, created lazily under the class lock in getInstance.
     */
    private static AntiSpamCallManager instance;
    /**
     * Copied from EngineConfig once, when the class loads, and then gates every debug log and
     * stack trace in this class.
     */
    public static boolean DEBUG = EngineConfig.debugEnabled;
    private Context context;
    private static String TAG = "AntiSpamCallManager";

    private AntiSpamCallManager(Context context) {
        this.context = context;
    }

    public static synchronized AntiSpamCallManager getInstance(Context context) {
        if (instance == null) {
            // Holding the application context keeps the singleton from retaining whatever Activity
            // or Service was passed in; later calls ignore their context argument.
            instance = new AntiSpamCallManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Runs synchronously on the caller's thread and reads assets and databases. Each data source
     * is prepared before the alarm that refreshes it is scheduled. The logged elapsed time covers
     * only the label reload and loadPhoneLabels.
     */
    public static void init(Context context) {
        long startTime = System.currentTimeMillis();
        //初始化手机标签库
        PhoneLabelUtils.reload(context);
        loadPhoneLabels(context, "ye_phone_tag");
        if (DEBUG) {
            YhdsLog.info(TAG, (System.currentTimeMillis() - startTime) + " ==== initPhoneLabel coast time");
        }
        // 初始化公共号码库
        initPublicPhoneDb(context);
        // 初始化归属地库
        initLocationDb(context);
        // Loaded after initLocationDb has copied the location database into place.
        LocationCodecFactory.getInstance().load(context);
        // 分类最近50条通话记录中的陌生号码
        classifyRecentCallLogs(context);

        //初始化黑白名单数据
        BlackWhiteNumberStore.load(context);
        NumberLabelStore.load(context);
        //启动定时服务，定时更新
        if (AntispamSettings.getInstance(context).isEnableAutoupdatePublicPhoneNumber()) {
            // 10800000 ms is three hours and 86400000 ms below is one day. Each of the three data
            // alarms is scheduled only when its auto-update setting is on, while the category
            // alarm at the end is always scheduled.
            PublicPhoneNumberDataUpdateManager.getInstance(context).scheduleAlarm(10800000L);
        }
        if (AntispamSettings.getInstance(context).isEnableAutoupdatePhoneLabel()) {
            PhoneLabelDataUpdateManager.getInstance(context).scheduleAlarm(10800000L);
        }
        if (AntispamSettings.getInstance(context).isEnableAutoupdatePhoneLocation()) {
            PhoneLocationDataUpdateManager.getInstance(context).scheduleAlarm(86400000L);
        }
        // 号码类目定时任务
        PhoneLabelCategoryManager.getInstance(context).scheduleAlarm(86400000L);
    }

    /**
     * Static so that each listener is registered with the TelephonyManager at most once per
     * process, whichever instance asks.
     */
    private static PhoneCallStateListener phoneCallStateListener;
    private static PhoneCellLocationListener outgoingCallListener;

    /**
     * Each listener is created and registered only while its static field is still null, so
     * repeated calls do not stack registrations. The field is assigned before listen is attempted,
     * so a later call does not retry a registration that threw. The call-state registration has
     * its own try, so a failure there still lets the cell-location listener register; every
     * failure is silent unless DEBUG is on.
     */
    public void registerPhoneListeners() {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (phoneCallStateListener == null) {
                phoneCallStateListener = new PhoneCallStateListener(context);
                try {
                    telephonyManager.listen(phoneCallStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                } catch (Exception e1) {
                    if (DEBUG) {
                        e1.printStackTrace();
                    }
                }
                if (DEBUG) {
                    YhdsLog.info(TAG, "register PhoneCallStateListener success ===== ");
                }
            }
            if (outgoingCallListener == null) {
                outgoingCallListener = new PhoneCellLocationListener(context);
                // One listener receives both signal-strength and cell-location events through the
                // combined bit mask.
                telephonyManager.listen(outgoingCallListener,
                        PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_CELL_LOCATION);
            }
        } catch (Exception e1) {
            if (DEBUG) {
                e1.printStackTrace();
            }
        }
    }

    public PhoneCallStateListener getPhoneCallStateListener() {
        return phoneCallStateListener;
    }

    @Override
    public void registerSpamCallCallback(SpamCallCallback callback) {
        if (callback == null) {
            new IllegalArgumentException("callback should not be null");
        }
        if (phoneCallStateListener == null) {
            new IllegalArgumentException("you have not register PhoneCallState Listener");
        }
        phoneCallStateListener.setCallback(callback);
    }

    /**
     * Returns a not-spam result when the number is empty or anti-spam is off in either the module
     * registry or the settings; otherwise checkByTimeRule makes the decision.
     */
    public SpamCallInfo screenCall(String incomingNumber) {
        if (!TextUtils.isEmpty(incomingNumber) && isAntiSpamActive()) {
            SpamCallInfo spamCallInfo = checkByTimeRule(incomingNumber);
            return spamCallInfo;
        } else {
            return new SpamCallInfo(incomingNumber, false);
        }
    }

    /**
     * Blocks only when anti-spam is active, the number is not whitelisted and it matches no
     * contact name. A blocked call is saved with flag 1, raises the unread count and is removed
     * from the system call log three seconds later. The ring-once report goes out for every call
     * before these checks, and the returned info carries the looked-up name, which is null for
     * strangers.
     */
    public SpamCallInfo handleIncomingCall(String number) {
        // 上报Ring Once事件
        AntiSpamReporter.reportRingonce(context, number);
        String name = AntiSpamUtil.lookupContactName(context, number);
        if (isAntiSpamActive() && !isWhitelisted(number) && name == null) {
            scheduleBlockedCallRemoval(context, number);
            long timeStamp = System.currentTimeMillis();
            saveBlockedCall(number, timeStamp);
            incrementNewFirewallCount();
            // 上报拦截事件
            AntiSpamReporter.reportBlockCount(context);
        }
        return new SpamCallInfo(number, name);
    }

    /**
     * Unlike handleIncomingCall, this records every call after refreshing the firewall state. The
     * ring-once setting only picks the flag stored with the entry, 1 when it is on and 0
     * otherwise. The unread count and the delayed call-log removal happen in both cases.
     */
    public void recordCall(String phoneNumber) {
        updateFirewallState();
        if (isDataReady()) {
            long initTimeStamp = System.currentTimeMillis();
            saveBlockedCall(phoneNumber, initTimeStamp);
        } else {
            long initTimeStamp = System.currentTimeMillis();
            saveNormalCall(phoneNumber, initTimeStamp);
        }
        scheduleBlockedCallRemoval(context, phoneNumber);
        incrementNewFirewallCount();
        // 上报拦截事件
        AntiSpamReporter.reportBlockCount(context);
    }

    @Override
    public final int queryNewFirewallCallsCount() {
        // Counter kept in settings, raised by incrementNewFirewallCount and cleared by
        // deleteNewFirewallCallsCount.
        return AntispamSettings.getInstance(context).getFirewallUnreadLogsCount();
    }

    @Override
    public void deleteNewFirewallCallsCount() {
        // Skips the settings write when the count is already zero.
        if (AntispamSettings.getInstance(context).getFirewallUnreadLogsCount() > 0) {
            AntispamSettings.getInstance(context).resetFirewallUnreadLogsCount();
        }
    }

    @Override
    public List<CallLog.BlockCallLog> queryFirewallCallLogs() {
        // The cache is cleared first so each listing resolves names afresh from contacts instead
        // of reusing names from an earlier query.
        AntiSpamUtil.clearNameCache();
        List<CallLog.BlockCallLog> firewallCallLogs = AntiSpamDatabase.getInstance(context).getBlockLogs();
        for (CallLog.BlockCallLog blockLog : firewallCallLogs) {
            String name = AntiSpamUtil.getCachedName(context, blockLog.getNumber());
            blockLog.setName(name);
        }
        return firewallCallLogs;
    }

    @Override
    public boolean deleteFirewallCallLogs() {
        // Reports success only when deleteBlockLog removes at least one row, so an already empty
        // log gives false.
        long id = -1;
        int resultCount = AntiSpamDatabase.getInstance(context).deleteBlockLog(id);
        return resultCount > 0;
    }

    /**
     * 删除指定ID的拦截记录
     *
     * @param id 拦截记录ID
     * @return 是否删除成功
     */
    @Override
    public boolean deleteFirewallCallLogById(long id) {
        int resultCount = AntiSpamDatabase.getInstance(context).deleteBlockLog(id);
        return resultCount > 0;
    }

    @Override
    public List<Contact.ContactNumber> querySystemContacts() {
        return AntiSpamDatabase.getInstance(context).getSimContactNumbers();
    }

    @Override
    public List<CallLog.SystemCallLog> querySystemCallLogs() {
        return AntiSpamDatabase.getInstance(context).getSystemCallLogs(0, -1, -1, null, 0, true);
    }

    /**
     * Each call builds a fresh Handler on the main looper that captures the context and number.
     * Message code 10001 is delivered after 3000 ms and runs deleteBlockedCallFromLog on the main
     * thread; any other code is ignored.
     */
    private static void scheduleBlockedCallRemoval(final Context context, final String number) {
        Handler handler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 10001:
                        deleteBlockedCallFromLog(context, number);
                        break;
                }
            }
        };
        handler.sendMessageDelayed(handler.obtainMessage(10001, number), 3000);
    }

    private boolean isDataReady() {
        // Reads the ring-once blocking setting; recordCall uses it only to choose the flag written
        // with the log entry.
        return AntispamSettings.getInstance(context).isFirewallBlockRingOnceNumber();
    }

    /**
     * 从通话记录中删除reject一次的记录
     *
     * @param number 电话号码
     */
    private static void deleteBlockedCallFromLog(Context context, String number) {
        // A null number leaves nothing to filter the call log by, so it returns before any query.
        if (number == null) {
            if (DEBUG) {
                YhdsLog.warn(TAG, "DeleteBlockedCallFromCallLog Number is null");
            }
            return;
        }
        // Fetches the system call-log entries for this number with the database's own filter
        // arguments and deletes exactly those entries.
        ArrayList<CallLog.SystemCallLog> arrayList =
                AntiSpamDatabase.getInstance(context).getSystemCallLogs(0, -1,
                        2, number, 1, true);
        AntiSpamDatabase.getInstance(context).deleteSystemCallLogs(arrayList);
    }

    /**
     * Writes the log entry with flag 1; saveNormalCall writes the same entry with flag 0.
     */
    private void saveBlockedCall(String number, long createTime) {
        AntiSpamDatabase.getInstance(context)
                .insertBlockLog(number, resolveLocation(number), 1);
    }

    private void saveNormalCall(String number, long createTime) {
        AntiSpamDatabase.getInstance(context)
                .insertBlockLog(number, resolveLocation(number), 0);
    }

    /**
     * Prefers the public-number location and falls back to the ordinary location only when that is
     * null or empty. For example, a number with no public entry gets its location from
     * getLocation.
     */
    private String resolveLocation(String number) {
        String publicPhoneLocation = getPublicLocation(number);
        if (TextUtils.isEmpty(publicPhoneLocation)) {
            return getLocation(number);
        } else {
            return publicPhoneLocation;
        }
    }

    /**
     * Filled from LocationCodecFactory on the first lookup and then shared by every instance.
     */
    private static ILocationCodec locationCodec;

    private String getPublicLocation(String number) {
        if (locationCodec == null) {
            locationCodec = LocationCodecFactory.getInstance();
        }
        return locationCodec.getPublicLocation(number);
    }

    private String getLocation(String number) {
        if (locationCodec == null) {
            locationCodec = LocationCodecFactory.getInstance();
        }
        return locationCodec.getLocation(number);
    }

    private void incrementNewFirewallCount() {
        // Read-modify-write through settings: a stored 4 becomes 5.
        int count = AntispamSettings.getInstance(context).getFirewallUnreadLogsCount();
        AntispamSettings.getInstance(context).setFirewallUnreadLogsCount(count + 1);
    }

    // 处于防火墙时段时按时段规则判断，否则按普通规则判断
    private SpamCallInfo checkByTimeRule(String number) {
        // A new calendar is built on every call, so the firewall window is checked against the
        // time of each screening.
        return AntiSpamUtil.isInFirewallTime(context, new GregorianCalendar())
                ? buildTimedSpamInfo(number) : buildSpamInfo(number);
    }

    /**
     * 设置能否拦截标记
     */
    private void updateFirewallState() {
        FirewallStateUpdater.update(context);
    }

    private boolean isAntiSpamActive() {
        // Both the global module switch and the user setting must be on.
        boolean isModuleEnabled = ModuleRegistry.isModuleEnabled(ModuleRegistry.ModuleId.MODULE_ID_ANTI_SPAM);
        boolean isEnabledInSettings = AntiSpamSettings.getInstance(context).isAntiSpamEnabled();
        return isModuleEnabled && isEnabledInSettings;
    }

    private boolean isBlacklisted(String number, String name) {
        // The exact number and its location are checked for every caller, but the segment-prefix
        // rule applies only to callers with no contact name. A saved contact is therefore never
        // caught by a prefix alone.
        return BlackWhiteNumberStore.isBlackForCall(number)
                || BlackWhiteNumberStore.isBlackLocationForCall(number)
                || ((name == null) && BlackWhiteNumberStore.isBlackSegmentPrefixForCall(number));
    }

    private boolean isWhitelisted(String number) {
        return BlackWhiteNumberStore.isWhite(number);
    }

    /**
     * Rules are tried in a fixed order and the first match wins: whitelist release (not spam,
     * reason -1), contact block (reason 4), stranger block (reason 5), blacklist (reason 2), and
     * otherwise not spam with no reason set. Because the whitelist comes first, a whitelisted
     * number passes even if it is also blacklisted, as long as whitelist release is on. Contact
     * and stranger blocks split on whether a name exists, so with both on every call is blocked
     * before the blacklist is consulted.
     */
    private SpamCallInfo buildSpamInfo(String number) {
        SpamCallInfo spamCallInfo;
        final String contactName = AntiSpamUtil.lookupContactName(context, number);
        if (AntiSpamSettings.getInstance(context).isWhitelistDischarge()
                && isWhitelisted(number)) {
            spamCallInfo = new SpamCallInfo(number, false);
            spamCallInfo.setSpamReason(-1);
            spamCallInfo.setContactName(contactName);
        } else if (AntiSpamSettings.getInstance(context).isContactBlock()
                && contactName != null) {
            spamCallInfo = new SpamCallInfo(number, true);
            spamCallInfo.setSpamReason(4);
            spamCallInfo.setContactName(contactName);
        } else if (AntiSpamSettings.getInstance(context).isStrangerBlock()
                && contactName == null) {
            spamCallInfo = new SpamCallInfo(number, true);
            spamCallInfo.setSpamReason(5);
            spamCallInfo.setContactName(contactName);
        } else if (AntiSpamSettings.getInstance(context).isBlacklistBlock()
                && isBlacklisted(number, contactName)) {
            spamCallInfo = new SpamCallInfo(number, true);
            spamCallInfo.setSpamReason(2);
            spamCallInfo.setContactName(contactName);
        } else {
            spamCallInfo = new SpamCallInfo(number, false);
        }
        return spamCallInfo;
    }

    /**
     * Same order and reason codes as buildSpamInfo, but each rule is switched by its firewall-time
     * setting. The stranger branch sets no contact name, which is null there anyway.
     */
    SpamCallInfo buildTimedSpamInfo(String number) {
        SpamCallInfo spamCallInfo;
        final String contactName = AntiSpamUtil.lookupContactName(context, number);
        if (AntiSpamSettings.getInstance(context).isFirewallTimeWhitelistDischarge()
                && isWhitelisted(number)) {
            spamCallInfo = new SpamCallInfo(number, false);
            spamCallInfo.setSpamReason(-1);
            spamCallInfo.setContactName(contactName);
        } else if (AntiSpamSettings.getInstance(context).isFirewallTimeContactBlock()
                && contactName != null) {
            spamCallInfo = new SpamCallInfo(number, true);
            spamCallInfo.setSpamReason(4);
            spamCallInfo.setContactName(contactName);
        } else if (AntiSpamSettings.getInstance(context).isFirewallTimeStrangerBlock()
                && contactName == null) {
            spamCallInfo = new SpamCallInfo(number, true);
            spamCallInfo.setSpamReason(5);
        } else if (AntiSpamSettings.getInstance(context).isFirewallTimeBlacklistBlock()
                && isBlacklisted(number, contactName)) {
            spamCallInfo = new SpamCallInfo(number, true);
            spamCallInfo.setSpamReason(2);
            spamCallInfo.setContactName(contactName);
        } else {
            spamCallInfo = new SpamCallInfo(number, false);
        }
        return spamCallInfo;
    }

    /**
     * 加载手机号码标签数据
     *
     * @param context 上下文
     * @param tagFileName 标签数据原始文件名
     */
    private static void loadPhoneLabels(Context context, String tagFileName) {
        // Runs only when the installed version code is higher than the stored one, for example
        // stored 5 and installed 6. The stored code is updated before parsing, so an import that
        // fails is not tried again until the next upgrade. The merge-report flag stays true for
        // the duration and is cleared in finally on every path.
        InputStream fis = null;
        BufferedReader in = null;
        if (DEBUG) {
            YhdsLog.info(TAG, "phone label data ======");
        }
        PhoneLabelUtils.loadUserCode(context);
        String appRealHomePath = context.getPackageName();
        int appversionCode = ApkInfoReader.readVersionCode(context, appRealHomePath, 0);
        int appOldVersionCode = AntispamSettings.getInstance(context).getAppVersionCode();
        if (appversionCode > appOldVersionCode) {
            AntispamSettings.getInstance(context).setAppVersionCode(appversionCode);
            AntispamSettings.getInstance(context).setReportPhoneLabelMerge(true);
            try {
                fis = context.getAssets().open(tagFileName);
                in = new BufferedReader(new InputStreamReader(fis));
                // The first line of the asset is a JSON header holding the label mapping object
                // under tag and the data version under toVersion; each following line is one
                // tab-separated label row.
                String str = in.readLine();
                JSONObject topJson = new JSONObject(str);
                String corp = topJson.getJSONObject("tag").toString();
                String taglibVersion = topJson.getString("toVersion");
                int newTagVersion = 0;
                try {
                    // A non-numeric version falls back to 0. That never exceeds the stored
                    // version, so the rows are then imported only when the format marker is not
                    // yet 1.
                    newTagVersion = Integer.valueOf(taglibVersion);

                } catch (Exception e) {
                    if (DEBUG) {
                        e.printStackTrace();
                    }
                    newTagVersion = 0;
                }
                int oldTagVersion = PrefsHelper.getPrefInt(context,
                        "antispam_phonelabel", 0);
                int assetTagInit = PrefsHelper.getFormatVersion(context,
                        "antispam_phonelabel", -1);
                //判断新标签版本
                if (assetTagInit != 1 || oldTagVersion < newTagVersion) {
                    // Rebuilds the label table from scratch when the format marker is not 1 or the
                    // asset version is newer than the stored one, for example stored 100 and asset
                    // 120. Clearing first keeps rows from two versions from mixing.
                    AntiSpamDatabase.getInstance(context).clearPhoneLabels();
                    String tagLine;
                    while ((tagLine = in.readLine()) != null) {
                        StringTokenizer phoneToken = new StringTokenizer(tagLine,
                                "\t");
                        // Each row becomes one list of its fields, however many tabs it has, and
                        // is inserted as a unit.
                        List<String> tagList = new ArrayList<String>(
                                10000);
                        while (phoneToken.hasMoreTokens()) {
                            tagList.add(phoneToken.nextToken());
                        }
                        AntiSpamDatabase.getInstance(context).insertPhoneLabels(tagList);
                    }
                    //修改标签版本信息
                    try {
                        // The version and format marker are written only after every row is
                        // inserted, so they never describe an import that stopped partway.
                        PrefsHelper.setPrefInt(context,
                                "antispam_phonelabel",
                                Integer.valueOf(taglibVersion));
                        PrefsHelper
                                .setFormatVersion(context, "antispam_phonelabel",
                                        1);
                    } catch (Exception e) {
                        if (DEBUG) {
                            e.printStackTrace();
                        }
                    }
                    //保存标签版本与标签映射表
                    saveLabelVersion(context, taglibVersion);
                    // The mapping JSON is saved last, after the rows and version number.
                    saveLabelTag(context, corp);
                }
            } catch (IOException e) {
                if (DEBUG) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                if (DEBUG) {
                    e.printStackTrace();
                }
            } finally {
                IoUtils.closeQuietly(fis);
                IoUtils.closeQuietly(in);
                AntispamSettings.getInstance(context).setReportPhoneLabelMerge(false);
            }
        }

    }

    private static void saveLabelVersion(Context context, String version) {
        // Throws NumberFormatException for a non-numeric version. In loadPhoneLabels the
        // surrounding catch takes it after the rows are inserted, so the mapping is then not
        // saved.
        int v = Integer.valueOf(version);
        AntispamSettings.getInstance(context).setReportPhoneLabelVersion(v);
    }

    private static void saveLabelTag(Context context, String corp) {
        AntispamSettings.getInstance(context).setReportPhoneLabelMapping(corp);
        PhoneLabelUtils.loadUserCode(context);
    }

    private static void classifyRecentCallLogs(Context context) {
        if (DEBUG) {
            YhdsLog.info(TAG, "getDistinctLast50CallLogs");
        }
        // One-time job: once the flag is set, later runs return at once. The flag is set only when
        // there were call logs to process, so a device with no unknown calls repeats this on every
        // init.
        boolean strangerCallLogInit = AntispamSettings.getInstance(context).isStrangerCallLogInit();
        if (strangerCallLogInit) {
            if (DEBUG) {
                YhdsLog.info(TAG, "already init");
            }
            return;
        }
        ArrayList<CallLog.SystemCallLog> callLogsList = queryRecentCallLogs(context);
        if (callLogsList != null && !callLogsList.isEmpty()) {
            int distinctLast50Calls = callLogsList.size();
            if (DEBUG) {
                YhdsLog.info(TAG, "------CallLog length : " + distinctLast50Calls);
            }
            ArrayList<String> numberList = new ArrayList<String>();
            for (CallLog.SystemCallLog callLog : callLogsList) {
                // Strips separators and a leading plus before normalizing, for example +12 345-678
                // becomes 12345678. The URL-encoded form is the one sent to the server.
                String callLogNumber = PhoneNumberUtils.stripSeparators(callLog.getNumber());
                if (callLogNumber.startsWith("+")) {
                    callLogNumber = callLogNumber.substring(1);
                }

                String num = AntiSpamUtil.normalizeNumber(callLogNumber);
                num = AntiSpamUtil.urlEncode(num);
                if (DEBUG) {
                    YhdsLog.debug(TAG, "number: " + num);
                }
                numberList.add(num);
            }
            HashMap<String, AchieveInfo.PhoneLabel> matchNumberTagServer = PhoneLabelUtils
                    .matchLabelsFromServer(context, numberList);
            ArrayList<CallLog.StrangerCallLog> list =
                    buildStrangerCallLogs(context, callLogsList, matchNumberTagServer);
            AntiSpamDatabase.getInstance(context).insertStrangerCallLogs(list);
            // The init flag and the event follow the insert, so they are set only after the
            // stranger logs are stored.
            AntispamSettings.getInstance(context).setStrangerCallLogInit(true);
            AntiSpamUtil.sendStrangerEvent(context);
        }
    }

    /**
     * 根据当前可以获取的信息建立匹配结果，首先从服务器匹配信息，若服务器信息匹配不到，从当前已有标签库匹配标签。若全部匹配不到，则不显示
     * @param context 上下文
     * @param callLogsList 通话记录
     * @param serverPhoneLabels 从服务器匹配到的标签，如果有异常，为null
     * @return 匹配到标签或公共号码的陌生来电记录
     */
    private static ArrayList<CallLog.StrangerCallLog> buildStrangerCallLogs(Context context,
            ArrayList<CallLog.SystemCallLog> callLogsList,
            HashMap<String, AchieveInfo.PhoneLabel> serverPhoneLabels) {
        // For each log it picks a mark and a name. A server company name wins and takes the server
        // type; otherwise a public-number location takes type 3; otherwise the server label alone
        // is kept and also saved into the local label table. Without a server entry, the local
        // label and public location are used. Entries left with neither a name nor a mark are
        // skipped.
        ArrayList<CallLog.StrangerCallLog> strangerCallLogs = new ArrayList<CallLog.StrangerCallLog>();
        int strangerNumber = 0;
        LocationCodecFactory iLocationCodec = LocationCodecFactory.getInstance();
        try {
            // An IOException from init is swallowed, so the lookups below run with whatever state
            // the codec already has.
            iLocationCodec.init(context);
        } catch (IOException e) {
            if (DEBUG) {
                e.printStackTrace();
            }
        }
        for (int i = 0, len = callLogsList.size(); i < len; i++) {
            CallLog.SystemCallLog callLog = callLogsList.get(i);
            String callLogNumber = PhoneNumberUtils.stripSeparators(callLog.getNumber());
            if (callLogNumber.startsWith("+")) {
                callLogNumber = callLogNumber.substring(1);
            }
            String num = AntiSpamUtil.normalizeNumber(callLogNumber);
            String name;
            String mark;
            int typeNew = -1;
            //若服务器信息不为null
            if (serverPhoneLabels != null && serverPhoneLabels.containsKey(num)) {
                AchieveInfo.PhoneLabel phoneLabel = serverPhoneLabels.get(num);
                mark = phoneLabel.getCompanyName();
                String locationName = iLocationCodec.getPublicLocation(num);
                name = phoneLabel.getLabel();
                if (!TextUtils.isEmpty(mark)) {
                    typeNew = phoneLabel.getType();
                    //标记名字为null，就不显示名字
                    name = null;
                } else if (!TextUtils.isEmpty(locationName)) {
                    // Type 3 marks a public-number location match, here and in the local branch
                    // below.
                    typeNew = 3;
                    mark = locationName;
                    name = null;
                } else {
                    if (!TextUtils.isEmpty(name)) {
                        //保存该标签到标签库中
                        AntiSpamDatabase.getInstance(context).insertPhoneLabel(phoneLabel);
                        mark = null;
                    } else {
                        //该号码服务器没有
                        mark = null;
                        name = null;
                    }
                }
            } else {
                //没有服务器信息，则直接从本地标签库中匹配标签
                name = PhoneLabelUtils.getLabelName(context, num);
                mark = iLocationCodec.getPublicLocation(num);
                if (!TextUtils.isEmpty(mark)) {
                    typeNew = 3;
                }
            }
            if (DEBUG) {
                YhdsLog.info(TAG, "number: " + num + " || " + name + " ==== " + mark);
            }
            // For example, a number with no server entry, no local label and no public location is
            // dropped and not counted.
            if (TextUtils.isEmpty(name) && TextUtils.isEmpty(mark)) {
                continue;
            }
            strangerNumber++;
            CallLog.StrangerCallLog strangerCallLog = new CallLog.StrangerCallLog(num,
                    iLocationCodec.getLocation(num), mark, callLog.getDate(),
                    callLog.getCallType(), typeNew);
            strangerCallLogs.add(strangerCallLog);
        }
        // Counts only the entries kept, not every call log examined.
        AntispamSettings.getInstance(context).setStrangerCallLogsCount(strangerNumber);
        return strangerCallLogs;
    }

    /**
     * Asks for at most 50 unknown-number logs and turns an empty result into null, which
     * classifyRecentCallLogs treats as nothing to do.
     */
    private static ArrayList<CallLog.SystemCallLog> queryRecentCallLogs(Context context) {
        int id = -1;
        int type = -1;
        int limit = 50;
        final ArrayList<CallLog.SystemCallLog> callLogsList =
                AntiSpamDatabase.getInstance(context)
                        .getUnknownSystemCallLogs(id, type, limit, true);
        if (callLogsList == null || callLogsList.isEmpty()) {
            return null;
        }
        return callLogsList;
    }

    /**
     * 初始化公共号码库
     * @param context 上下文
     */
    private static void initPublicPhoneDb(Context context) {
        // Copies the bundled public-number database out of assets when the format marker is not 1
        // or the stored version is below 201403200. It then writes both values so later starts
        // skip the copy; marker 1 with version 201403200 means no copy.
        int assetState = PrefsHelper.getFormatVersion(context,
                "classified_public_phone", -1);
        int assetVersion = PrefsHelper.getPrefInt(context,
                "classified_public_phone", 0);
        if (assetState != 1
                || assetVersion < 201403200) {

            String dataPath =
                    "ye_antispam" + File.separator
                            + "public_phonenumber.db";
            AssetCopier.copyAsset(context, "ye_public_phone", dataPath);
            PrefsHelper.setFormatVersion(context, "classified_public_phone",
                    1);
            PrefsHelper.setPrefInt(context, "classified_public_phone",
                    201403200);
        }
    }

    /**
     * 初始化归属地库
     * @param context 上下文
     */
    private static void initLocationDb(Context context) {
        // Same check-and-copy pattern as initPublicPhoneDb, but for the location database and
        // under its own preference key, so the two databases are versioned independently.
        int assetState = PrefsHelper.getFormatVersion(context,
                "antispam_phonelocation", -1);
        int assetVersion = PrefsHelper
                .getPrefInt(context, "antispam_phonelocation", 0);
        if (assetState != 1
                || assetVersion < 201403200) {

            String dataPath =
                    "ye_antispam" + File.separator
                            + "phone_location.db";
            AssetCopier.copyAsset(context, "ye_base.ldb", dataPath);
            PrefsHelper.setFormatVersion(context, "antispam_phonelocation",
                    1);
            PrefsHelper.setPrefInt(context, "antispam_phonelocation",
                    201403200);
        }
    }

}
