/*
 * Queries the ad-info server by APK fingerprint and records the verdicts in AppDataCacheManager.
 * Each scan first refills pendingEntries, a per-request map from package name to cache entry, and
 * builds request JSON from each entry's MD5 record. It then parses the reply into AdAppInfo
 * objects through AdDetectorEngineHelper.buildAppInfo, sets each entry's cloudScanType with
 * updateEntry, and hands the pending entries to updateScanResults. The batch scan posts only when
 * at least 86400000 ms (one day) have passed since the last non-null response stored in AdPrefs;
 * otherwise it answers from pendingEntries. Both scans return null until init has set the context.
 */
package garvorio;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.daldato.optimizer.engine.addetect.AdAppInfo;
import com.daldato.optimizer.engine.addetect.nativeimpl.AdScanResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudScanManager {
    public static final boolean debug = AdUtils.debug;

    private static final String TAG = "AdResCloudScan";
    private static CloudScanManager instance = null;

    /**
     * context and appCache are static and set only by init; the singleton from getInstance depends
     * on them.
     */
    private static Context context;

    private static AppDataCacheManager appCache;

    /**
     * Cleared at the start of each scan and then filled with that request's entries. buildAppJson
     * adds entries to it, the response parsers read it, and getCachedResults builds its answer
     * from it.
     */
    private HashMap<String, ApkScanResultCache> pendingEntries = new HashMap<String, ApkScanResultCache>();

    public static CloudScanManager getInstance() {
        synchronized (AdResReporter.class) {
            if (instance == null) {
                instance = new CloudScanManager();
            }
        }
        return instance;
    }

    public static void init(Context c) {
        context = c.getApplicationContext();
        appCache = AppDataCacheManager.getInstance(context);
    }

    /**
     * Returns null when there is no context, no network, or the request URL cannot be built.
     */
    public List<AdAppInfo> cloudScan(List<String> pkgList) {
        if (context == null || !NetworkUtils.isNetworkAvailable(context)) {
            if (debug) {
                Log.e(TAG, "Network error,cloud scan failed");
            }
            return null;
        }
        ModuleRegistry guard = ModuleRegistry.getInstance(context);
        if (guard.isAllowed(ModuleRegistry.ModuleId.MODULE_ID_AD)) {
            StatsReporter.getInstance(context).reportEvent("ye_ad", "ad_allc", 1);
        }
        // Loads the entries that loadScanResults returns, which are only packages whose APK
        // changed. Other packages are added to pendingEntries only when buildAppJson runs for the
        // request.
        prepareCache(pkgList);
        // 距上次请求不足一天时使用缓存结果
        if (System.currentTimeMillis() - AdPrefs.getLastPost(context) >= 86400000L) {
            String url = null;
            try {
                url = HttpClient.appendUrl(context, ServerUrls.adInfoUrl);
            } catch (IOException e) {
                if (debug) {
                    LogTools.warnWithException(TAG, "failed to append url", e);
                }
                return null;
            }
            JSONObject json = buildBatchRequest(pkgList);
            String result = AdHttpUtils.create().reportStrict(context, json, url, 1);
            // The response is parsed before the entries are saved, so updateEntry has already set
            // each entry's type and result by the time updateScanResults receives them.
            List<AdAppInfo> appInfos = parseCloudResponse(result);
            if (result != null) {
                // The time is stored only for non-null responses, so a failed request is retried
                // on the next call instead of waiting a day.
                AdPrefs.setLastPost(context, System.currentTimeMillis());
                // 304表示数据未变化，无需更新缓存
                if (!"304".equals(result)) {
                    appCache.updateScanResults(new ArrayList<ApkScanResultCache>(pendingEntries.values()));
                }
            }
            return appInfos;
        }
        // Within the one-day window no request is made. The answer is built from pendingEntries
        // and skips entries whose cloudScanType is 0.
        return getCachedResults();
    }

    /*
     * pkg scan with cloud detection
     */
    public AdAppInfo cloudScanPackage(String pkg) {
        if (context == null || !NetworkUtils.isNetworkAvailable(context)) {
            if (debug) {
                Log.e(TAG, "Network error,cloud scan failed");
            }
            return null;
        }
        ModuleRegistry guard = ModuleRegistry.getInstance(context);
        if (guard.isAllowed(ModuleRegistry.ModuleId.MODULE_ID_AD)) {
            StatsReporter.getInstance(context).reportEvent("ye_ad", "ad_allc", 1);
        }
        prepareSingle(pkg);
        JSONObject json = buildSingleRequest(pkg);
        String url = null;
        try {
            url = HttpClient.appendUrl(context, ServerUrls.adInfoUrl);
        } catch (IOException e) {
            if (debug) {
                LogTools.warnWithException(TAG, "failed to append url", e);
            }
            return null;
        }
        String result = AdHttpUtils.create().report(context, json, url, 2);
        AdAppInfo appInfo = parseResponseForPackage(result, pkg);
        // Runs whatever the result was; with a null response the entries loaded by prepareSingle
        // are saved unchanged.
        appCache.updateScanResults(new ArrayList<ApkScanResultCache>(pendingEntries.values()));
        return appInfo;
    }

    /**
     * A null response gives null, and "304" gives the cached results. Otherwise, every pending
     * entry without a non-empty adInfo in the reply is marked type 2, and packages in the reply
     * that are not pending are ignored. A JSON error midway returns the list filled so far.
     */
    private List<AdAppInfo> parseCloudResponse(String result) {
        List<AdAppInfo> appInfoList = null;
        if (result != null) {
            // 数据未变化，从缓存中获取数据
            if ("304".equals(result)) {
                appInfoList = getCachedResults();
            } else {
                try {
                    appInfoList = new ArrayList<AdAppInfo>();
                    JSONObject json = new JSONObject(result);
                    JSONArray arr = json.getJSONArray("response");
                    // 先建立包名索引
                    HashMap<String, JSONObject> respMap = new HashMap<String, JSONObject>();
                    int len = arr.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject elem = arr.getJSONObject(i);
                        // If the reply lists a package twice, the later element replaces the
                        // earlier one.
                        respMap.put(elem.optString("pkg"), elem);
                    }

                    for (ApkScanResultCache entry : pendingEntries.values()) {
                        JSONObject newElem = respMap.get(entry.pkgName);
                        if (newElem != null) {
                            String adInfo = newElem.optString("adInfo");
                            if (!TextUtils.isEmpty(adInfo)) {
                                List<AdScanResult> scanResults = AdScanResultParser.parseScanResults(context, adInfo);
                                AdAppInfo appInfo = AdDetectorEngineHelper.buildAppInfo(entry.pkgName, scanResults);
                                appInfoList.add(appInfo);
                                updateEntry(entry, scanResults);
                                continue;
                            }
                        }
                        // 无匹配结果
                        updateEntry(entry, null);
                    }
                } catch (JSONException e) {
                    if (debug) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return appInfoList;
    }

    /**
     * Only the element whose pkg equals the requested package counts. An empty adInfo marks the
     * entry as type 2 and leaves the result null.
     */
    private AdAppInfo parseResponseForPackage(String result, String pkg) {
        AdAppInfo appInfo = null;
        ApkScanResultCache entry = null;
        if (result != null) {
            try {
                JSONObject json = new JSONObject(result);
                JSONArray arr = json.getJSONArray("response");
                int len = arr.length();
                for (int i = 0; i < len; i++) {
                    JSONObject elem = arr.getJSONObject(i);
                    if (elem != null) {
                        String pkgName = elem.optString("pkg");
                        if (!TextUtils.isEmpty(pkgName) && pkgName.equals(pkg)) {
                            String adInfo = elem.optString("adInfo");
                            entry = pendingEntries.get(pkg);
                            if (TextUtils.isEmpty(adInfo)) {
                                updateEntry(entry, null);
                                continue;
                            }
                            List<AdScanResult> scanResults = AdScanResultParser.parseScanResults(context,
                                    adInfo);
                            appInfo = AdDetectorEngineHelper.buildAppInfo(pkg, scanResults);
                            updateEntry(entry, scanResults);
                        } else {
                            if (debug) {
                                // we have asked for only one pkg.
                                Log.i(TAG, "Cloud scan PkgName is not match!!");
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                if (debug) {
                    e.printStackTrace();
                }
            }
        }
        return appInfo;
    }

    /**
     * Packages without a usable MD5 are left out of the "apps" array, so the server is never asked
     * about them.
     */
    private JSONObject buildBatchRequest(List<String> pkgList) {
        JSONObject root = new JSONObject();
        try {
            JSONArray appsJson = new JSONArray();
            for (String pkg : pkgList) {
                JSONObject appJson = buildAppJson(pkg);
                if (appJson != null) {
                    appsJson.put(appJson);
                }
            }
            root.put("apps", appsJson);
        } catch (JSONException e) {
            if (debug) {
                e.printStackTrace();
            }
        }
        return root;
    }

    /**
     * Example: a list with 2 results becomes type 4, an empty list becomes type 3, and null
     * becomes type 2 with an empty result string. The entry is then stored back in pendingEntries
     * under its package name.
     */
    private void updateEntry(ApkScanResultCache entry, List<AdScanResult> scanResults) {
        if (scanResults == null) {
            entry.scanResult = "";
            entry.cloudScanType = 2;
        } else {
            entry.scanResult = AdScanResultParser.toJsonString(scanResults);
            if (scanResults.size() != 0) {
                entry.cloudScanType = 4;
            } else {
                entry.cloudScanType = 3;
            }
        }
        pendingEntries.put(entry.pkgName, entry);
    }

    private JSONObject buildSingleRequest(String pkg) {
        JSONObject root = new JSONObject();
        try {
            JSONArray appsJson = new JSONArray();
            JSONObject appJson = buildAppJson(pkg);
            if (appJson != null) {
                appsJson.put(appJson);
            }
            root.put("apps", appsJson);
        } catch (JSONException e) {
            if (debug) {
                e.printStackTrace();
            }
        }
        return root;
    }

    /**
     * Reuses the pending entry when there is one; otherwise it builds a new entry whose
     * fingerprint is read from the installed package. Returns null when there is no record or no
     * MD5.
     */
    private JSONObject buildAppJson(String pkg) throws JSONException {
        ApkScanResultCache entry = pendingEntries.get(pkg);
        if (entry == null) {
            entry = new ApkScanResultCache(pkg);
            entry.apkMD5Cache = ApkMd5Cache.loadByPkgName(context, pkg);
        }
        if (entry.apkMD5Cache == null || TextUtils.isEmpty(entry.apkMD5Cache.apkMD5)) {
            return null;
        }
        JSONObject appJson = new JSONObject();
        appJson.put("md5", entry.apkMD5Cache.apkMD5);
        appJson.put("pkg", pkg);
        appJson.put("signmd5", entry.apkMD5Cache.signatureMD5);
        appJson.put("sign", entry.apkMD5Cache.signatureSHA1);
        appJson.put("ver", entry.apkMD5Cache.ver);
        appJson.put("vername", entry.apkMD5Cache.verName);
        // Registering the entry here is what lets the response parsers find it by package name.
        pendingEntries.put(pkg, entry);
        return appJson;
    }

    /**
     * Returns null when nothing is pending, and skips entries that have never been scanned (type
     * 0).
     */
    public List<AdAppInfo> getCachedResults() {
        ArrayList<AdAppInfo> infoList = null;
        if (pendingEntries != null && pendingEntries.size() > 0) {
            Iterator<ApkScanResultCache> itr = pendingEntries.values().iterator();
            infoList = new ArrayList<AdAppInfo>();
            while (itr.hasNext()) {
                ApkScanResultCache entry = itr.next();
                if (entry.cloudScanType != 0) {
                    List<AdScanResult> scanResults = AdScanResultParser.parseScanResults(context,
                            entry.scanResult);
                    AdAppInfo appInfo = AdDetectorEngineHelper.buildAppInfo(entry.pkgName, scanResults);
                    infoList.add(appInfo);
                }
            }
        }
        return infoList;
    }

    private void prepareSingle(String pkg) {
        // Cleared so that entries from an earlier request are neither sent again nor saved with
        // this one.
        pendingEntries.clear();
        // May return null, in which case buildAppJson creates the entry instead.
        ApkScanResultCache entry = appCache.getScanResult(pkg);
        if (entry != null) {
            pendingEntries.put(entry.pkgName, entry);
        }
    }

    private void prepareCache(List<String> pkgList) {
        pendingEntries.clear();
        List<ApkScanResultCache> entryList = appCache.loadScanResults(pkgList);
        if (entryList != null) {
            for (ApkScanResultCache item : entryList) {
                pendingEntries.put(item.pkgName, item);
            }
        }
    }
}
