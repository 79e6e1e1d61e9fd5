/*
 * Keeps a static in-memory index of black and white list entries. load rebuilds it from
 * AntiSpamDatabase, and the lookups here answer calls from raw numbers by rebuilding the matching
 * key from each number. Every access locks on the map itself, so readers never see load half done.
 * Exact lookups are single map gets, while the segment checks scan every entry.
 */
package garvorio;

import android.content.Context;
import android.text.TextUtils;

import com.daldato.optimizer.engine.antispam.AntiSpamUtils;
import com.daldato.optimizer.engine.antispam.model.BlackWhiteNumber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 黑白名单号码的内存缓存。
 * 号码以"PN"为前缀，号段以"PS"为前缀，地区以备注为键。
 */
public class BlackWhiteNumberStore {

    /**
     * Holds all three kinds of keys in one map and also serves as the lock for every static
     * method.
     */
    private HashMap<String, BlackWhiteNumber> blackWhiteNumbers;

    private static boolean debug = EngineConfig.debugEnabled;

    /**
     * Created eagerly when the class loads, so the map exists before any call.
     */
    private static BlackWhiteNumberStore instance = new BlackWhiteNumberStore();

    private BlackWhiteNumberStore() {
        blackWhiteNumbers = new HashMap<String, BlackWhiteNumber>();
    }

    public static void load(final Context context) {
        // The lock is held across the database read, so lookups wait for the reload to finish.
        synchronized (instance.blackWhiteNumbers) {
            // Cleared first, so a null or empty database result leaves the store empty.
            instance.blackWhiteNumbers.clear();
            ArrayList<BlackWhiteNumber> list =
                    AntiSpamDatabase.getInstance(context).getKeywords(4);
            if (list != null && !list.isEmpty()) {
                for (BlackWhiteNumber bwn : list) {
                    // Area is tested before segment, so an entry flagged as both is keyed by its
                    // remark. A later row with the same key replaces an earlier one.
                    if (bwn.isBlackArea()) {
                        instance.blackWhiteNumbers.put(bwn.getRemark(), bwn);
                    } else if (bwn.isBlackNumberSegment()) {
                        instance.blackWhiteNumbers.put(segmentKey(bwn
                                .getNumber()), bwn);
                    } else {
                        instance.blackWhiteNumbers.put(uniqueKey(bwn.getNumber()),
                                bwn);
                    }
                }
                if (debug) {
                    YhdsLog.info("KeywordDataStore", "KeywordDataStore mData: " + instance.blackWhiteNumbers);
                }
            }
        }
    }

    public static boolean contains(String number) {
        synchronized (instance.blackWhiteNumbers) {
            // Tries the PN key first, then the string as given, which matches area entries keyed
            // by remark.
            return instance.blackWhiteNumbers.containsKey(uniqueKey(number)) ? true
                    : instance.blackWhiteNumbers.containsKey(number);
        }
    }

    public static boolean isBlack(String number) {
        String unique = uniqueKey(number);
        synchronized (instance.blackWhiteNumbers) {
            if (instance.blackWhiteNumbers.containsKey(unique)) {
                // Returns the entry's isBlack flag, so a white entry and an unknown number both
                // give false.
                return instance.blackWhiteNumbers.get(unique).isBlack();
            }
            return false;
        }
    }

    public static boolean isBlackNumber(String number) {
        String unique = uniqueKey(number);
        synchronized (instance.blackWhiteNumbers) {
            if (instance.blackWhiteNumbers.containsKey(unique)) {
                return instance.blackWhiteNumbers.get(unique).isBlackNumber();
            }
            return false;
        }
    }

    public static boolean isBlackByKey(String remark) {
        synchronized (instance.blackWhiteNumbers) {
            if (instance.blackWhiteNumbers.containsKey(remark)) {
                return instance.blackWhiteNumbers.get(remark).isBlack();
            }
            return false;
        }
    }

    /**
     * Exact match only: the number's PS key must equal a stored segment key, found by scanning
     * every entry.
     */
    public static boolean isBlackSegment(String number) {
        if (!TextUtils.isEmpty(number)) {
            String key = segmentKey(number);
            synchronized (instance.blackWhiteNumbers) {
                for (Map.Entry<String, BlackWhiteNumber> entry : instance.blackWhiteNumbers
                        .entrySet()) {
                    if (entry.getValue().isBlackNumberSegment()
                            && key.equals(entry.getKey())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean isBlackForCall(String number) {
        String unique = uniqueKey(number);
        synchronized (instance.blackWhiteNumbers) {
            if (instance.blackWhiteNumbers.containsKey(unique)) {
                return instance.blackWhiteNumbers.get(unique).isBlackForCall();
            }
            return false;
        }
    }

    public static boolean isBlackForSms(String number) {
        String unique = uniqueKey(number);
        synchronized (instance.blackWhiteNumbers) {
            if (instance.blackWhiteNumbers.containsKey(unique)) {
                return instance.blackWhiteNumbers.get(unique).isBlackForSms();
            }
            return false;
        }
    }

    public static boolean isBlackLocationForCall(String number) {
        String location = null;
        // The location string is used directly as the key, matching area entries stored under
        // their remark. An unmatched location gives false.
        location = LocationCodecFactory.getInstance().getLocation(number, false, false);

        synchronized (instance.blackWhiteNumbers) {
            if (instance.blackWhiteNumbers.containsKey(location)) {
                return instance.blackWhiteNumbers.get(location).isBlackForCall();
            }
            return false;
        }
    }

    public static boolean isBlackLocationForSms(String number) {
        String location = null;
        location = LocationCodecFactory.getInstance().getLocation(number, false, false);

        synchronized (instance.blackWhiteNumbers) {
            if (instance.blackWhiteNumbers.containsKey(location)) {
                return instance.blackWhiteNumbers.get(location).isBlackForSms();
            }
            return false;
        }
    }

    public static boolean isBlackSegmentPrefixForCall(String number) {
        if (!TextUtils.isEmpty(number)) {
            String key = segmentKey(number);
            synchronized (instance.blackWhiteNumbers) {
                for (Map.Entry<String, BlackWhiteNumber> entry : instance.blackWhiteNumbers
                        .entrySet()) {
                    if (entry.getValue().isBlackNumberSegment()
                            && key.startsWith(entry.getKey())) {
                        return entry.getValue().isBlackForCall();
                    }
                }
            }
        }
        return false;
    }

    /**
     * Runs the same prefix scan as the call variant but returns the first matching segment's SMS
     * flag, logging each segment entry in debug mode.
     */
    public static boolean isBlackSegmentPrefixForSms(String number) {
        if (!TextUtils.isEmpty(number)) {
            String key = segmentKey(number);
            synchronized (instance.blackWhiteNumbers) {
                for (Map.Entry<String, BlackWhiteNumber> entry : instance.blackWhiteNumbers
                        .entrySet()) {
                    if (entry.getValue().isBlackNumberSegment()) {

                        String segment = entry.getKey();
                        if (debug) {
                            YhdsLog.info("KeywordDataStore", "entry key=="
                                    + entry.getKey() + " entry value is black =="
                                    + entry.getValue().isBlack() + " entry value is area =="
                                    + entry.getValue().isBlackArea() + " entry value is segment =="
                                    + entry.getValue().isBlackNumberSegment());
                        }
                        if (key.startsWith(segment)) {
                            if (debug)
                                YhdsLog.info("KeywordDataStore", "return ===" + entry.getValue().isBlackForSms());

                            return entry.getValue().isBlackForSms();
                        }
                    } else {
                        continue;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the number as it was stored, or null when there is no PN entry for it.
     */
    public static String getNumber(String number) {
        String unique = uniqueKey(number);
        synchronized (instance.blackWhiteNumbers) {
            if (instance.blackWhiteNumbers.containsKey(unique)) {
                return instance.blackWhiteNumbers.get(unique).getNumber();
            }
            return null;
        }
    }

    public static boolean isWhite(String number) {
        String unique = uniqueKey(number);
        synchronized (instance.blackWhiteNumbers) {
            if (instance.blackWhiteNumbers.containsKey(unique)) {
                // White means present under a PN key and not black, so an unknown number is
                // neither black nor white.
                return !instance.blackWhiteNumbers.get(unique).isBlack();
            }
            return false;
        }
    }

    public static BlackWhiteNumber getEntry(String number) {
        String unique = uniqueKey(number);
        synchronized (instance.blackWhiteNumbers) {
            if (instance.blackWhiteNumbers.containsKey(unique)) {
                return instance.blackWhiteNumbers.get(unique);
            }
            return null;
        }
    }

    /**
     * Uses the key exactly as given, as with area remarks.
     */
    public static BlackWhiteNumber getEntryByKey(String key) {
        synchronized (instance.blackWhiteNumbers) {
            if (instance.blackWhiteNumbers.containsKey(key)) {
                return instance.blackWhiteNumbers.get(key);
            }
            return null;
        }
    }

    private static String uniqueKey(String number) {
        return "PN" + AntiSpamUtils.getUniqueNumber(number);
    }

    private static String segmentKey(String number) {
        // Segment keys come from AntiSpamUtil.stripCountryPrefix rather than getUniqueNumber, so a
        // number's PS and PN keys are built differently.
        return "PS" + AntiSpamUtil.stripCountryPrefix(number, null);
    }
}
