/*
 * Utility functions for a phone spam-filtering engine: phone numbers are normalized to bare
 * digits, contact names are looked up and cached, reported numbers are saved or deleted, SMS text
 * is cleaned and scanned for URL features, and device cell, network and Wi-Fi data is gathered
 * into JSON. Incoming spam SMS handling can be passed to another installed app. A weighted random
 * pick uses per-package probabilities loaded by loadAntiSpamProfiles into static maps, so that
 * load must run before dispatchSms or pickTargetPackage. Firewall time checks combine an enabled
 * flag, a daily time window and a set of weekdays from AntiSpamSettings.
 */
package garvorio;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import com.daldato.optimizer.engine.EngineIntentService;
import com.daldato.optimizer.engine.EngineRuntimeException;
import com.daldato.optimizer.engine.antispam.AntiSpamConstants;
import com.daldato.optimizer.engine.antispam.AntiSpamSettings;
import com.daldato.optimizer.engine.antispam.InterceptSmsReceiver;
import com.daldato.optimizer.engine.antispam.model.CallLog;
import com.daldato.optimizer.engine.antispam.model.Contact;
import com.daldato.optimizer.engine.antispam.model.SpamSmsInfo;
import com.daldato.optimizer.engine.antispam.model.TimeIntervalEntity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 短信识别所有的工具类方法
 */
public class AntiSpamUtil {

    /**
     * Gates all debug logging and most stack-trace printing in this class.
     */
    private static final boolean DEBUG = EngineConfig.legacyFlag;

    /**
     * Leading digit runs that toStandardNumber removes from numbers that carry no +86, 0086 or #86
     * country code.
     */
    private static final String[] COUNTRY_CODE_PREFIXES = {
            "12520026", "125200820"
    };

    /**
     * Matches one character in the CJK Unified Ideographs range; removeWhitespace uses it to
     * decide whether to remove spaces.
     */
    private static final Pattern CHINESE_CHAR_PATTERN = Pattern.compile("[\u4e00-\u9fa5]");

    /**
     * Five-digit prefixes that normalizeNumber removes from the front of a cleaned number longer
     * than five characters.
     */
    private static final Set<String> SPECIAL_PREFIXES = new HashSet<String>(){{
        add("17951");
        add("12593");
        add("17911");
        add("17901");
        add("11801");
        add("12520");
    }};

    /**
     * Optional http or https scheme, then a host of letters, digits, dots and hyphens, then a 2 to
     * 6 character letter-or-dot suffix, then optional path characters; matched without regard to
     * case.
     */
    private static final Pattern URL_PATTERN = Pattern.compile(
            "(https?://)?([\\da-z\\.-]+)\\.([a-z\\.]{2,6})([/\\d[a-zA-Z]\\.-]*)*/?",
            Pattern.CASE_INSENSITIVE
    );

    /**
     * Matches every character except '+' and digits, so replacing with "" keeps only a dialable
     * number.
     */
    private static final Pattern NON_PHONE_CHARS_PATTERN = Pattern.compile("[^+\\d]");

    private static final Pattern NON_DIGIT_PATTERN = Pattern.compile("[^\\d]");

    private static final int[] SORT_ORDER = { 1, 0, 2, 3 };

    /**
     * Number-to-contact-name cache that also stores null results; getCachedName and clearNameCache
     * use the map itself as their lock.
     */
    private static HashMap<String, String> nameCache = new HashMap<String, String>();

    /**
     * Package name to dispatch weight, filled by readProfiles; the key "*" holds the shared weight
     * for packages not listed.
     */
    private static HashMap<String,Double> packageProbabilities = new HashMap<String, Double>();

    /**
     * Normalized weights for the current candidate packages; computeProbabilities rebuilds it on
     * each pickTargetPackage call.
     */
    private static HashMap<String,Double> dispatchProbabilities = new HashMap<String, Double>();

    //随机数
    private static Random random = new Random();


    public static void broadcast(Context context, Intent broadcast) {
        context.sendBroadcast(broadcast);
    }

    /**
     * Broadcasts the stranger event with block type 11 to every receiver registered for that
     * action.
     */
    public static void sendStrangerEvent(Context context) {
        Intent broadcast = new Intent("com.daldato.optimizer.engine.action.SPAM_STRANGER_EVENT");
        broadcast.putExtra("extra.antispam.block_type", 11);
        AntiSpamUtil.broadcast(context, broadcast);
    }

    /**
     * Stores the reported number and SMS text, derives a tag id from the text, and reports the
     * record with flag 0; returns the database row id.
     */
    public static long saveSmsRecord(Context context, String number, String smsContent) {
        AntiSpamDatabase database = AntiSpamDatabase.getInstance(context);
        long id = database.insertReportNumber(number, smsContent);
        int tagId = PhoneLabelUtils.getTagId(smsContent);
        SmsModels.PhoneTagRecord data = new SmsModels.PhoneTagRecord(number, tagId, smsContent, 0);
        // The record was just constructed, so this check passes every time and the report is
        // always sent.
        if (data != null) {
            AntiSpamReporter.report(context, null, data);
        }
        return id;
    }

    public static int deleteRecords(Context context, String number) {
        AntiSpamDatabase database = AntiSpamDatabase.getInstance(context);
        // Same sequence as saveSmsRecord, but the report carries tag -1, empty text and flag 1;
        // returns the database result.
        int raw = database.deleteReportNumber(number);
        SmsModels.PhoneTagRecord data = new SmsModels.PhoneTagRecord(number, -1, "", 1);
        AntiSpamReporter.report(context, null, data);
        return raw;
    }

    public static boolean isCheatType(int type) {
        return type == 52;
    }

    /**
     * Null-safe: a null info or null category yields false instead of throwing.
     */
    public static boolean isCheatCategory(SpamSmsInfo spamInfo) {
        return spamInfo != null && spamInfo.category != null ?
                "cheat".equals(spamInfo.category.getId()) : false;
    }

    public static boolean isPseudobaseCategory(SpamSmsInfo spamInfo) {
        return spamInfo != null && spamInfo.category != null ?
                "pseudobase".equals(spamInfo.category.getId()) : false;
    }

    /**
     * Builds "keywords|nbc" from two stored int preferences; each falls back to its built-in
     * default when unset, e.g. "201406080|201405290" on a fresh install.
     */
    public static String getVersionTag(Context context) {
        final int rVal = 201406080;
        final int registryVal = 201405290;

        StringBuilder sb = new StringBuilder();
        sb.append(String.valueOf(PrefsHelper.getPrefInt(context,
                "antispam_keywords", rVal)));

        sb.append("|");
        sb.append(String.valueOf(PrefsHelper.getPrefInt(context,
                "antispam_nbc", registryVal)));

        return sb.toString();
    }


    public static void startEngineService(Context context, String action) {
        Intent intent = new Intent(context, EngineIntentService.class);
        intent.setAction(action);
        context.startService(intent);
    }

    /**
     * Caches on the first lookup per exact number string, including a null result, so a number
     * later added to contacts stays unresolved until clearNameCache runs. It uses queryContactName
     * directly and, unlike lookupContactName, does not retry with a normalized number.
     */
    public static String getCachedName(Context context, String number) {
        synchronized (nameCache) {
            String name = null;
            if (nameCache.containsKey(number)) {
                name = nameCache.get(number);
            } else {
                name = queryContactName(context, number);
                nameCache.put(number, name);
            }

            return name;
        }
    }

    public static boolean hasContact(Context context, String number) {
        return lookupContactName(context, number) != null;
    }

    public static void clearNameCache() {
        synchronized (nameCache) {
            if (!nameCache.isEmpty()) {
                nameCache.clear();
            }
        }
    }

    public static boolean isContact(Context context, String number) {
        return hasContact(context, number);
    }

    /**
     * Fetches system call log entries for the number through the database's filter arguments and
     * returns true on the first entry whose call type is 3.
     */
    public static boolean hasMissedCall(Context context, String number) {
        AntiSpamDatabase database = AntiSpamDatabase.getInstance(context);
        ArrayList<CallLog.SystemCallLog> calls =
                database.getSystemCallLogs(-1, -1, -1, number, 2, true);
        if (calls != null && !calls.isEmpty()) {
            Iterator<CallLog.SystemCallLog> iterator = calls.iterator();

            while (iterator.hasNext()) {
                CallLog.SystemCallLog call = iterator.next();
                if (call.getCallType() == 3) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Tries the number as given first, then its normalizeNumber form, so "138-0000-0000" can still
     * match a contact stored as "13800000000".
     */
    public static String lookupContactName(Context context, String number) {
        String name = queryContactName(context, number);
        if (name == null) {
            String normalizedNumber = normalizeNumber(number);
            name = queryContactName(context, normalizedNumber);
        }

        return name;
    }


    public static String queryContactName(Context context, String number) {
        AntiSpamDatabase database = AntiSpamDatabase.getInstance(context);
        ArrayList<Contact.ContactNumber> list = database.getContactNumbers(number);
        // Takes the name of the first matching contact number only; an empty result list gives
        // null.
        return list.isEmpty() ? null : list.get(0).name;
    }


    /**
     * Removes a leading +86 or 0086, then either cuts the given prefix or, when it is null or does
     * not match, runs normalizeNumber instead. Null or empty input is returned as is.
     */
    public static String stripCountryPrefix(String phoneNumber, String countryPrefix) {

        String result = phoneNumber;

        if (!TextUtils.isEmpty(phoneNumber)) {
            if (result.startsWith("+86") || result.startsWith("0086")) {
                // The first '6' sits inside the country code, so "+8613800000000" gives index 3
                // and yields "13800000000"; "0086..." gives index 4.
                int startIndex = result.indexOf('6') + 1;
                result = result.substring(startIndex);
            }

            if (countryPrefix != null && result.startsWith(countryPrefix)) {
                result = result.substring(countryPrefix.length());
            } else {
                result = normalizeNumber(result);
            }
        }

        return result;
    }

    /**
     * Keeps only '+' and digits, then drops a leading five-digit prefix from SPECIAL_PREFIXES when
     * more than five characters remain; e.g. "(123) 456-7890" becomes "1234567890" and keeps its
     * front because "12345" is not listed.
     */
    public static String normalizeNumber(String number) {
        String result = number;

        if (!TextUtils.isEmpty(number)) {
            result = NON_PHONE_CHARS_PATTERN.matcher(number).replaceAll("");
            if (result.length() > 5) {
                String prefix = result.substring(0, 5);
                if (SPECIAL_PREFIXES.contains(prefix)) {
                    result = result.substring(5);
                }

            }
        }

        return result;
    }

    /**
     * Reduces a number to digits with no country code or listed routing prefix. Example: "+86 138
     * 0000 0000" becomes "+8613800000000", the +86 is cut to leave "13800000000",
     * stripCountryPrefix normalizes it again, and the final pass leaves only digits.
     */
    public static String toStandardNumber(String phoneNumber) {
        String result = phoneNumber;

        if (!TextUtils.isEmpty(phoneNumber)) {
            result = NON_PHONE_CHARS_PATTERN.matcher(phoneNumber).replaceAll("");
            if (!result.startsWith("+86") && !result.startsWith("0086") && !result.startsWith("#86")) {
                String[] prefixes = COUNTRY_CODE_PREFIXES;
                int count = prefixes.length;

                // Prefixes are tried in array order on the shrinking string, so a number starting
                // with both in sequence loses both.
                for (int index = 0; index < count; ++index) {
                    String prefix = prefixes[index];
                    if (result.startsWith(prefix)) {
                        result = result.substring(prefix.length());
                    }
                }
            } else {
                int startIndex = result.indexOf('6') + 1;
                result = result.substring(startIndex);
            }

            result = AntiSpamUtil.stripCountryPrefix(result, null);
            if (!TextUtils.isEmpty(result)) {
                result = NON_DIGIT_PATTERN.matcher(result).replaceAll("");
            }
        }

        return result;
    }


    /**
     * Returns true for an empty string because the loop never runs; returns false for null.
     */
    public static boolean isAllLetters(String content) {
        if (content != null) {
            int length = content.length();
            for (int i = 0; i < length; ++i) {
                if (!Character.isLetter(content.charAt(i))) {
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * ASCII-only test: A-Z, a-z or 0-9.
     */
    public static boolean isAlphanumeric(char c) {
        return c >= 65 && c <= 90 || c >= 97 && c <= 122 || c >= 48 && c <= 57;
    }

    /**
     * Copies the whole file, then closes both streams, which also flushes the buffered output.
     */
    public static void copyFile(String src, String dst) throws IOException {
        BufferedInputStream is = new BufferedInputStream(new FileInputStream(src));
        BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(dst));

        IoUtils.copyStreamCount(is, os);

        IoUtils.closeQuietly(is);
        IoUtils.closeQuietly(os);
    }


    /**
     * Keeps only the first two '|'-separated fields of each line, e.g. "123|spam|x" becomes
     * "123|spam"; lines with fewer than two fields are dropped. Reading and writing use the
     * platform default charset.
     */
    public static void compactRecordFile(File inputFile, File outputFile) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(inputFile)));
        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile)));
        String line;
        while ((line = in.readLine()) != null) {
            String[] arr = line.split("\\|");
            if (arr.length >= 2) {
                out.write(arr[0] + "|" + arr[1]);
                out.write("\n");
            }
        }
        IoUtils.closeQuietly(in);
        IoUtils.closeQuietly(out);
    }

    public static void unzipFile(File inputFile, File outputFile) throws FileNotFoundException, IOException {
        ZipInputStream is = new ZipInputStream(new FileInputStream(inputFile));
        BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(outputFile));
        // Only the first zip entry is positioned and copied to the output file; any later entries
        // are ignored.
        is.getNextEntry();
        int bytes = IoUtils.copyStreamCount(is, os);
        if (DEBUG) {
            YhdsLog.debug("LibAntiSpamUtil", "downloaded:" + bytes + " bytes ");
        }
        IoUtils.closeQuietly(is);
        IoUtils.closeQuietly(os);
    }


    /**
     * All three conditions must hold; evaluation stops at the first false one, so the settings are
     * read only when needed.
     */
    public static boolean isInFirewallTime(Context context, Calendar time) {
        AntiSpamSettings settings = AntiSpamSettings.getInstance(context);
        return settings.isFirewallTimeEnabled() &&  AntiSpamUtil.isWithinTimeInterval(context, time)
                && isWeekdayEnabled(context, time);
    }

    /**
     * Encodes as UTF-8 form data, so a space becomes '+'; if encoding fails the original string is
     * returned.
     */
    public static String urlEncode(String extra) {
        String result = extra;
        try {
            result = URLEncoder.encode(extra, "UTF-8");
            if (DEBUG) {
                YhdsLog.debug("LibAntiSpamUtil", "extraParams: " + result);
            }
        } catch (UnsupportedEncodingException e) {
            if (DEBUG) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static void loadProfiles(Context ctx) {
        loadAntiSpamProfiles(ctx);
    }


    /**
     * Finds receivers for the SMS-processing action, keeps those whose package name equals a
     * running process name, and picks one by weight. If none is picked or the pick is this app,
     * the spam is saved and notified locally; otherwise it goes to that app's receiver as an
     * ordered broadcast.
     */
    public static void dispatchSms(Context context, SpamSmsInfo info, boolean isSmsDB) {

        PackageManager pm = context.getPackageManager();
        ActivityManager act = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runnings = act.getRunningAppProcesses();
        Intent it = new Intent();
        it.setAction("com.daldato.optimizer.engine.action.ANTISPAM_PROCESS_SMS");
        List<ResolveInfo> resolves = pm.queryBroadcastReceivers(it, PackageManager.GET_ACTIVITIES);
        List<ResolveInfo> runningResolves = new ArrayList<ResolveInfo>();
        for (ResolveInfo resolveInfo : resolves) {
            for (ActivityManager.RunningAppProcessInfo runningApp : runnings) {
                if (resolveInfo.activityInfo.packageName.equals(runningApp.processName)) {
                    runningResolves.add(resolveInfo);
                    break;
                }
            }
        }

        if (DEBUG) {
            for (ResolveInfo resolveInfo : runningResolves) {
                YhdsLog.debug("LibAntiSpamUtil", "开启骚扰拦截功能的应用：resolveInfo.resolvePackageName: " + resolveInfo.activityInfo.packageName);
            }
        }

        // Requires loadAntiSpamProfiles to have filled packageProbabilities; otherwise every
        // candidate weight becomes NaN or zero and no package is picked.
        String targetApp = AntiSpamUtil.pickTargetPackage(runningResolves);
        String selfPkg = context.getPackageName();


        if (targetApp == null || selfPkg.equals(targetApp)) {
            AntiSpamSmsManagerImpl.getInstance(context).saveAndNotifySpam(info, isSmsDB);
            if (DEBUG) {
                YhdsLog.debug("LibAntiSpamUtil", "自己处理： targetApp: " + targetApp + " selfPackage: " + selfPkg);
            }
        } else {
            // The same intent used for the query is made explicit here, so only the chosen app's
            // intercept receiver gets the broadcast.
            it.setClassName(targetApp, AntispamConstants.interceptSmsReceiverClassName);
            it.putExtra(AntispamConstants.extraInterceptSmsSpamInfo, info);
            // InterceptSmsReceiver runs last as the result receiver, starting from the initial
            // result code RESULT_OK.
            context.sendOrderedBroadcast(it, null, new InterceptSmsReceiver(), null, Activity.RESULT_OK, null, null);
            if (DEBUG) {
                YhdsLog.debug("LibAntiSpamUtil", "分发出去：targetApp: " + targetApp);
            }

        }
    }

    /**
     * Enable, or disable the InterceptSmsReceiver class
     *
     * @param context   the context
     * @param intercept true when start intercept, otherwise false.
     */
    public static void setInterceptEnabled(Context context, boolean intercept) {
        // Enabling or disabling the component this way keeps the app process running because of
        // DONT_KILL_APP.
        ComponentName component = new ComponentName(context, AntispamConstants.interceptSmsReceiverClassName);
        int newState = intercept ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(component, newState, PackageManager.DONT_KILL_APP);
    }

    /**
     * 取得基站ID
     */
    public static int getCellId(Context context) {

        // -2 is returned when the phone type is unsupported or the location is not of the expected
        // class.
        int cellId = -2;

        int phoneType = FirewallStateUpdater.getPhoneType(context);

        TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        CellLocation location = tel.getCellLocation();

        switch (phoneType) {
            // A phone type of none is handled like GSM, so a GSM location still yields its cell
            // id.
            case TelephonyManager.PHONE_TYPE_NONE:
            case TelephonyManager.PHONE_TYPE_GSM:
                if (location != null && location instanceof GsmCellLocation) {
                    GsmCellLocation gsmloc = (GsmCellLocation) location;
                    cellId = gsmloc.getCid();
                }
                break;

            case TelephonyManager.PHONE_TYPE_CDMA:
                if (location != null && location instanceof CdmaCellLocation) {
                    CdmaCellLocation cdmaloc = (CdmaCellLocation) tel.getCellLocation();
                    cellId = cdmaloc.getBaseStationId();
                }
                break;
            default:
                break;
        }

        return cellId;
    }


    /**
     * Fields not set here keep CellInfo's defaults. GSM gives cid and lac; CDMA gives base station
     * id and network id in the same fields. cellName holds a local IP address only when the active
     * network is Wi-Fi.
     */
    public static CellInfo buildCellInfo(Context context, CellLocation location) {
        CellInfo result = new CellInfo();

        if (location != null && location instanceof GsmCellLocation) {
            GsmCellLocation gsmloc = (GsmCellLocation) location;
            result.cellId = gsmloc.getCid();
            result.lac = gsmloc.getLac();
        } else if (location != null && location instanceof CdmaCellLocation) {
            CdmaCellLocation cdmaloc = (CdmaCellLocation) location;
            result.cellId = cdmaloc.getBaseStationId();
            result.lac = cdmaloc.getNetworkId();
        }

        result.rssi = AntispamSettings.getInstance(context).getBtsSignalStrength();
        result.netType = getNetworkType(context);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm != null ? cm.getActiveNetworkInfo() : null;
        if (active != null && active.getType() == ConnectivityManager.TYPE_WIFI) {
            result.cellName = getLocalIp();
        }

        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            String network = manager.getNetworkOperator();
            // The operator string is split after three characters, e.g. "123456" gives mcc "123"
            // and mnc "456"; strings shorter than five characters are skipped.
            if (!TextUtils.isEmpty(network) && network.length() >= 5) {
                int mncLen = network.length();
                result.mcc = network.substring(0, 3);
                result.mnc = network.substring(3, mncLen);
            }
            String sim = manager.getSimOperator();
            if (!TextUtils.isEmpty(sim) && sim.length() >= 5) {
                int mncLen = sim.length();
                result.simMcc = sim.substring(0, 3);
                result.simMnc = sim.substring(3, mncLen);
            }
            result.iccid = manager.getSimSerialNumber();

        }

        return result;
    }

    /**
     * @return 字符串的形式MCC|MNC|LAC|CELL_ID
     */
    public static String getCellInfoString(Context context) {
        CellLocation location = getCellLocation(context);
        CellInfo info = buildCellInfo(context, location);
        StringBuilder sb = new StringBuilder();
        sb.append(info.mcc).append("|");
        sb.append(info.mnc).append("|");
        sb.append(info.lac).append("|");
        sb.append(info.cellId);
        return sb.toString();
    }

    /**
     * Builds an object with keys "base" (ten '|'-joined CellInfo fields), "nci" (neighboring
     * cells), "swd" (stored switch data) and "wf" (Wi-Fi scan results).
     */
    public static JSONObject buildCollectedInfo(Context context) {
        JSONObject collectedInfo = new JSONObject();
        CellLocation location = getCellLocation(context);
        CellInfo baseBts = buildCellInfo(context, location);
        StringBuilder bibase = new StringBuilder();
        bibase.append(baseBts.mcc).append("|");
        bibase.append(baseBts.mnc).append("|");
        bibase.append(baseBts.lac).append("|");
        bibase.append(baseBts.cellId).append("|");
        bibase.append(baseBts.rssi).append("|");
        bibase.append(baseBts.netType).append("|");
        bibase.append(baseBts.cellName).append("|");
        bibase.append(baseBts.simMcc).append("|");
        bibase.append(baseBts.simMnc).append("|");
        bibase.append(baseBts.iccid);
        try {
            collectedInfo.put("base", bibase.toString());
        } catch (JSONException e) {
            if (DEBUG) {
                e.printStackTrace();
            }
        }

        //tower info
        JSONArray nearbyBts = AntiSpamUtil.getNeighboringCells(context);
        try {
            collectedInfo.put("nci", nearbyBts);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //switch data
        JSONArray switchData = null;
        try {
            // Stored switch data that fails to parse as a JSON array leaves switchData null, which
            // falls back to an empty array.
            switchData = new JSONArray(AntispamSettings.getInstance(context).getBtsSwitchData());
        } catch (JSONException e) {
            if (DEBUG) {
                e.printStackTrace();
            }
        }
        if (switchData != null) {
            try {
                collectedInfo.put("swd", switchData);
            } catch (JSONException e) {
                if (DEBUG) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                collectedInfo.put("swd", new JSONArray());
            } catch (JSONException e) {
                if (DEBUG) {
                    e.printStackTrace();
                }
            }
        }
        //get wifi info
        JSONArray wifiRet = getWifiInfo(context);

        try {
            collectedInfo.put("wf", wifiRet);
        } catch (JSONException e) {
            if (DEBUG) {
                e.printStackTrace();
            }
        }
        return collectedInfo;
    }

    /**
     * Reads the last completed scan results without starting a new scan; each entry becomes
     * {"wifi": "SSID|BSSID"}.
     */
    private static JSONArray getWifiInfo(Context context) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> wifiList = wifi.getScanResults();
        JSONArray wifiRet = new JSONArray();
        if (wifiList != null) {
            for (ScanResult result : wifiList) {
                StringBuilder sb = new StringBuilder();
                sb.append(result.SSID).append("|");
                sb.append(result.BSSID);
                JSONObject object = new JSONObject();
                try {
                    object.put("wifi", sb.toString());
                    wifiRet.put(object);
                } catch (JSONException e) {
                    if (DEBUG) {
                        e.printStackTrace();
                    }
                }

            }
        }
        if (DEBUG) {
            YhdsLog.debug("LibAntiSpamUtil", "wifiRet: " + wifiRet.toString());
        }
        return wifiRet;
    }

    /**
     * Returns the first non-loopback address of any interface in enumeration order, which may be
     * IPv6; returns null if none is found or enumeration fails.
     */
    private static String getLocalIp() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en != null && en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr != null && enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
            if (DEBUG) {
                ex.printStackTrace();
            }
            return null;
        } catch (Exception e) {
            if (DEBUG) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * 取得基站位置(cid)
     */
    public static CellLocation getCellLocation(Context mContext) {
        CellLocation location = null;
        TelephonyManager tel = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (tel != null) {
            location = tel.getCellLocation();
        }
        return location;
    }

    /**
     * 取得邻近的基站信息, 每项为 LAC|CID|RSSI
     */
    private static JSONArray getNeighboringCells(Context mContext) {

        TelephonyManager tel = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (tel == null) {
            return null;
        }
        List<NeighboringCellInfo> neighboring = tel.getNeighboringCellInfo();

        JSONArray jsonArr = new JSONArray();
        if (neighboring != null) {
            for (NeighboringCellInfo ni : neighboring) {
                JSONObject json = new JSONObject();

                StringBuilder sb = new StringBuilder();
                sb.append(ni.getLac()).append("|");
                sb.append(ni.getCid()).append("|");
                sb.append(ni.getRssi());
                try {
                    json.put("nciBase", sb.toString());
                } catch (JSONException e) {
                    if (DEBUG) {
                        e.printStackTrace();
                    }

                }
                jsonArr.put(json);
            }
        }
        return jsonArr;

    }

    /*
     * 1 - Wi-Fi, WiMAX or Ethernet
     * 3 - 3G mobile subtypes
     * 4 - LTE / eHRPD subtypes
     * 2 - other mobile networks
     * -1 - not connected, or type 2/7 without a mobile subtype
     */
    static int getNetworkType(Context mContext) {

        ConnectivityManager connectivity = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return -1;
        }

        NetworkInfo info = connectivity.getActiveNetworkInfo();
        if (info != null) {
            int type = info.getType();
            int subType = info.getSubtype();
            if (DEBUG) {
                YhdsLog.debug("LibAntiSpamUtil", "network type = " + type + " : " + subType);
            }
            if (type == 1 || type == 9 || type == 6) {
                return 1;
            }
            else if (type == 0 || (type == 7 && subType > 0)) {
                if (subType == 3 || subType == 9 || subType == 8 || subType == 10
                        || subType == 5 || subType == 6 || subType == 12
                        || subType == 15) {
                    return 3;

                } else if (subType == 13 || subType == 14) {
                    return 4;
                } else {
                    return 2;
                }
            } else if (type == 2 || type == 7) {
                return -1;
            } else {
                return 2;
            }
        } else {
            return -1;
        }
    }

    /**
     * 用随机数法进行包名选取
     */
    public static String pickTargetPackage(List<ResolveInfo> resolves) {
        String targetApp = null;
        if (resolves != null) {
            computeProbabilities(resolves);

            double targetValue = random.nextDouble();
            if (DEBUG) {
                YhdsLog.debug("LibAntiSpamUtil", "queryPackageNameOfDispatchToTargetApp targetValue: " + targetValue);
            }
            String pkgName = null;
            double min = 0;
            double max = 0;
            for(Map.Entry<String, Double> entry : dispatchProbabilities.entrySet()){
                max += entry.getValue();
                if(targetValue >= min && targetValue < max){
                    pkgName = entry.getKey();
                    break;
                }
                min = max;
            }

            for (ResolveInfo resolveInfo : resolves) {
                if (resolveInfo.activityInfo.packageName.equals(pkgName)) {
                    targetApp = pkgName;
                    break;
                }
            }
        }
        return targetApp;
    }


    /**
     * Prefers the downloaded profile under the files directory and falls back to the bundled asset
     * if it is absent or fails to read. Fails with EngineRuntimeException when no weights were
     * loaded.
     */
    public static void loadAntiSpamProfiles(Context context) {
        try {
            File profileFile = new File(context.getFilesDir() + "/ye_antispam", "antispam_profiles.db");
            if (profileFile.exists()) {
                try {
                    readProfiles(new FileInputStream(profileFile));
                    if (DEBUG) {
                        YhdsLog.debug("LibAntiSpamUtil", "load antispam_profiles.db from:" + profileFile.getAbsolutePath());
                    }
                } catch (Exception e) {
                    readProfiles(context.getAssets().open("antispam_profiles.db"));
                    if (DEBUG) {
                        e.printStackTrace();
                    }
                }
            } else {
                //load from assets by default
                readProfiles(context.getAssets().open("antispam_profiles.db"));
                if (DEBUG) {
                    YhdsLog.debug("LibAntiSpamUtil", "load antispam_profiles.db from assets/antispam_profiles.db");
                }
            }

        } catch (Exception e) {
            if (DEBUG) {
                e.printStackTrace();
            }
        }

        //check if it is ok after loaded
        if (packageProbabilities.isEmpty()) {
            throw new EngineRuntimeException("Can not load antispam_profiles.db from assets, please add this file to assets");
        }
    }

    /**
     * Format after the XorInputStream layer: an int entry count in 0..1000, an int byte length,
     * then that many UTF-8 bytes of tab-separated "package#probability" entries. Each call
     * replaces the whole map under its lock.
     */
    private static void readProfiles(InputStream is)
            throws IOException {
        synchronized (packageProbabilities) {
            packageProbabilities.clear();
            DataInputStream dis = null;
            try {
                dis = new DataInputStream(new XorInputStream(new BufferedInputStream(is), XorInputStream.encodedPayload));
                int pkgCount = dis.readInt();
                if (pkgCount > 1000 || pkgCount < 0) {
                    throw new IllegalArgumentException("bad input file format");
                }

                int len = dis.readInt();
                byte[] buffer = new byte[len];
                if (len < 0) {
                    throw new IllegalArgumentException("bad input file format");
                }
                int readed = dis.read(buffer);
                if (DEBUG) {
                    YhdsLog.debug("LibAntiSpamUtil", "readed: " + readed + " expected: " + len);
                }

                String payload = new String(buffer, "UTF-8");
                String[] pkgs = payload.split("\t");
                // The number of tab-separated pieces must equal the declared count, or the file is
                // rejected.
                if (pkgs.length != pkgCount) {
                    throw new IllegalArgumentException("bad input file format");
                }

                for (String pkg : pkgs) {
                    String[] pp = pkg.split("#");
                    // Entries whose probability text does not parse are skipped; the count check
                    // above still includes them.
                    if (isNumeric(pp[1])) {
                        double probability = Double.valueOf(pp[1]).doubleValue();
                        packageProbabilities.put(pp[0], probability);
                    }
                    if (DEBUG) {
                        YhdsLog.debug("LibAntiSpamUtil", "decoded  pkgName: " + pp[0] + " probability: " + pp[1]);
                    }
                }

            } finally {
                IoUtils.closeQuietly(dis);
            }
        }
    }

    /**
     *计算包名的分配概率
     */
    private static void computeProbabilities(List<ResolveInfo> resolves) {
        //如果某列表中是分配库中不存在包名
        dispatchProbabilities.clear();
        double notExistPkg = 0;
        double totalPossibility = 0;
        double others = 0;
        double otherPkgPossibility = 0;
        for (ResolveInfo resolveInfo : resolves) {
            String name = resolveInfo.activityInfo.packageName;

            //在分配库查找应用包名
            if (packageProbabilities.containsKey(name)) {
                //如果在分配库找到则将概率值放入进去
                double possibility = packageProbabilities.get(name).doubleValue();
                dispatchProbabilities.put(name, possibility);
                totalPossibility += possibility;
            } else {
                // Null marks a package missing from the profile so the second pass can give it the
                // shared weight.
                dispatchProbabilities.put(name, null);
                notExistPkg++;
            }
        }

        //分配库中取出其它包名的概率值
        if (notExistPkg != 0 && packageProbabilities.containsKey("*")) {
            otherPkgPossibility = packageProbabilities.get("*").doubleValue() / notExistPkg;
        }
        others = totalPossibility + notExistPkg * otherPkgPossibility;

        for (Map.Entry<String, Double> entry : dispatchProbabilities.entrySet()) {
            //设置其它包名的值
            if (entry.getValue() == null) {
                // Replacing values for existing keys does not change the map's structure, so this
                // is allowed during the entry iteration.
                dispatchProbabilities.put(entry.getKey(), otherPkgPossibility / others);
            } else {
                dispatchProbabilities.put(entry.getKey(), entry.getValue() / others);
            }
            if (DEBUG) {
                YhdsLog.debug("LibAntiSpamUtil", "pkgName: " + entry.getKey() + " probability: " + entry.getValue());
            }
        }
    }

    /**
     * 判断是否为数字
     */
    private static boolean isNumeric(String number) {
        boolean result = false;
        if (!TextUtils.isEmpty(number)) {
            try {
                Double.parseDouble(number);
                result = true;
            } catch (NumberFormatException e) {
            }
        }
        return result;
    }

    /**
     * Builds start and end on today's date with seconds and milliseconds zeroed. A missing
     * interval means always inside. When start is later than end, the window spans midnight: for
     * 22:00-07:00, 23:00 is inside and 12:00 is outside.
     */
    private static boolean isWithinTimeInterval(Context context, Calendar time) {
        boolean within = true;
        AntiSpamSettings settings = AntiSpamSettings.getInstance(context);
        TimeIntervalEntity interval = settings.getFirewallTimeInterval();
        if (interval != null) {
            Calendar startTime = new GregorianCalendar();
            startTime.set(Calendar.SECOND, 0);
            startTime.set(Calendar.MILLISECOND, 0);
            Calendar endTime = new GregorianCalendar();
            endTime.set(Calendar.SECOND, 0);
            endTime.set(Calendar.MILLISECOND, 0);
            startTime.set(Calendar.HOUR_OF_DAY, interval.startTimeHour);
            startTime.set(Calendar.MINUTE, interval.startTimeMinute);
            endTime.set(Calendar.HOUR_OF_DAY, interval.endTimeHour);
            endTime.set(Calendar.MINUTE, interval.endTimeMinute);


            if (!startTime.after(endTime)) {

                if (time.before(startTime) || time.after(endTime)) {
                    within = false;
                }
            } else {
                //横跨0点
                if (time.before(startTime) && time.after(endTime)) {
                    within = false;
                }
            }
        }

        return within;
    }

    private static boolean isWeekdayEnabled(Context context, Calendar time) {
        boolean result = false;
        ArrayList<AntiSpamConstants.WeekDay> days = AntiSpamSettings.getInstance(context).getFirewallTimeLoopCycle();

        if (days != null && !days.isEmpty()) {
            // Maps Calendar's Sunday=1..Saturday=7 to "6","0".."5", so Monday gives "0" and Sunday
            // gives "6"; a null or empty day list means never enabled.
            String match = String.valueOf((time.get(Calendar.DAY_OF_WEEK) + 5) % 7);

            result = days.contains(AntiSpamConstants.WeekDay.fromValue(match));
        }

        return result;
    }


    /**
     * Compares Build.MODEL to every entry without regard to case; the loop checks all entries
     * instead of stopping at the first match.
     */
    public static boolean isDeviceInList() {
        String thisModel = Build.MODEL;
        String[] rejectModel = AntispamConstants.unsupportedModels;
        if (DEBUG) {
            YhdsLog.debug("LibAntiSpamUtil", "this phone =" + thisModel);
        }
        boolean giveIn = false;

        for (String sModel : rejectModel) {
            giveIn |= sModel.equalsIgnoreCase(thisModel);
        }
        return giveIn;
    }

    /**
     * Whitespace is removed only when the text has at least one CJK ideograph; e.g. "hello world"
     * is returned unchanged. Null is returned as null.
     */
    public static String removeWhitespace(String smsContent) {
        String result = smsContent;
        if (smsContent != null) {
            if (CHINESE_CHAR_PATTERN.matcher(smsContent).find()) {
                result = smsContent.replaceAll("\\s", "");
            }
        }

        return result;
    }

    public static Collection<String> extractUrlFeatures(String smsContent) {
        Set<String> features = new HashSet<String>();
        Matcher matcher = URL_PATTERN.matcher(smsContent);
        while (matcher.find()) {
            String matchUrl = matcher.group();
            int slash = matchUrl.lastIndexOf('/');
            int index = matchUrl.indexOf("//");
            int dot = matchUrl.lastIndexOf('.');
            int secustart = dot + 1;
            int secuEnd = slash >= 0 && slash >= dot ? slash : matchUrl.length();
            String isAllLetter = matchUrl.substring(secustart, secuEnd);
            if ((index > -1 && index < dot) || AntiSpamUtil.isAllLetters(isAllLetter)) {
                features.add("CU:" + matchUrl);
            }
        }
        if (DEBUG) {
            YhdsLog.debug("LibAntiSpamUtil", "url feature: " + features);
        }
        return features;
    }

}
