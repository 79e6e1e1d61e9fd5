/*
 * Converts between scan results and a JSON object keyed by ad platform name, each value holding a
 * behavior array. parseScanResults resolves every name through AdDetectorEngineHelper to build
 * AdScanResult objects, and toJsonString writes them back using each platform's engName. Both
 * depend on the engine helper's platform tables, so names it does not know are skipped when
 * parsing.
 */
package garvorio;

import android.content.Context;
import android.text.TextUtils;

import com.daldato.optimizer.engine.addetect.nativeimpl.AdPlatform;
import com.daldato.optimizer.engine.addetect.nativeimpl.AdScanResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ad检测结果与JSON互相转换
 */
public class AdScanResultParser {

    private static final boolean debug = EngineConfig.debugEnabled;

    /**
     * Returns an empty list for null or empty input, and null when any JSONException occurs, which
     * drops results already parsed.
     */
    public static List<AdScanResult> parseScanResults(Context context, String result) {
        List<AdScanResult> arr = new ArrayList<AdScanResult>();
        try {
            if (!TextUtils.isEmpty(result)) {
                JSONObject jsonObj = new JSONObject(result);
                JSONArray adTypeArray = jsonObj.names();
                if (adTypeArray != null) {
                    int adTypeTotal = adTypeArray.length();
                    for (int i = 0; i < adTypeTotal; ++i) {

                        String adTypeName = adTypeArray.getString(i);
                        if (!TextUtils.isEmpty(adTypeName)) {
                            // The "apkself" key is skipped before any platform lookup.
                            if ("apkself".equals(adTypeName))
                                continue;
                            AdPlatform platform = AdDetectorEngineHelper.getPlatformByName(adTypeName);
                            if (platform != null) {
                                // A known platform whose value has no behavior array throws below,
                                // and the whole parse returns null.
                                int adPlatformId = platform.id;
                                // 广告类型对象
                                JSONArray behaviorArray = jsonObj.getJSONObject(adTypeName).getJSONArray("behavior");
                                int behaviorTotal = behaviorArray.length();
                                int behaviorList[] = new int[behaviorTotal];
                                // 命中行为
                                for (int cnt = 0; cnt < behaviorTotal; cnt++) {
                                    // String entries are looked up as names and Integer entries
                                    // are kept as they are; any other type, such as Long or
                                    // Double, leaves 0 in that slot. For example, [3, "n"] gives
                                    // {3, the id returned for "n"}.
                                    Object o = behaviorArray.get(cnt);
                                    if (o instanceof String) {
                                        behaviorList[cnt] = AdDetectorEngineHelper.getPlatformIdByName((String) o);
                                    } else if (o instanceof Integer) {
                                        behaviorList[cnt] = (Integer) o;
                                    }
                                }
                                AdScanResult scanResult = new AdScanResult(adPlatformId, behaviorList);
                                arr.add(scanResult);
                            }
                        }
                    }
                }
            }

            return arr;
        } catch (JSONException e) {
            if (debug) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Null input gives null and an empty list gives "{}". Two results for the same platform share
     * one key, so the later one replaces the earlier.
     */
    public static String toJsonString(List<AdScanResult> results) {
        String info = null;
        if (results != null) {
            JSONObject resultObj = new JSONObject();
            try {
                for (AdScanResult curResult : results) {
                    JSONObject curObj = new JSONObject();
                    JSONArray curBv = new JSONArray();
                    AdPlatform platform = AdDetectorEngineHelper.getPlatform(curResult.mAdPlatformId);
                    // A null behavior list is written as an empty array, not left out.
                    if (curResult.mBehaviorList != null) {
                        for (int bv : curResult.mBehaviorList) {
                            curBv.put(bv);
                        }
                    }
                    curObj.put("behavior", curBv);
                    resultObj.put(platform.engName, curObj);
                }
                info = resultObj.toString();
            } catch (JSONException e) {
                if (debug) {
                    e.printStackTrace();
                }
            }
        }
        return info;
    }
}
