/*
 * Keeps two per-package stores in step: ApkMd5CacheDao holds the APK fingerprint record, and
 * AdAppInfoDao holds the stored scan result with its cloudScanType. Before handing out data, it
 * compares the record's install time with ApkInfoReader and rebuilds the record from the installed
 * APK when they differ. When isApkModified then reports a change, it stamps the current modify
 * time and treats the stored scan result as stale. Every public instance method is synchronized on
 * the single instance, so calls from the local and cloud scan paths are serialized.
 */
package garvorio;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 管理除广告SDK信息以外的其他数据信息，目前包括APK的MD5及签名信息
 * <p>
 * 扫描类型：0 未扫描，1 本地扫描，2 云端无结果，3 云端结果为空，4 云端有结果
 */
public class AppDataCacheManager {

    /**
     * Read once, when the class is loaded.
     */
    public static final boolean debug = AdUtils.debug;

    private static final String TAG = "AppDataCacheManager";

    private static AppDataCacheManager instance;

    /**
     * scanStore holds scan results with their cloudScanType; cacheStore holds the MD5 and
     * signature records.
     */
    private AdAppInfoDao scanStore;
    private ApkMd5CacheDao cacheStore;

    private Context context;

    /**
     * 获取{@link AppDataCacheManager}实例
     *
     * @param context 上下文
     * @return 返回{@link AppDataCacheManager}实例
     */
    public static AppDataCacheManager getInstance(Context context) {
        // The instance is built from the first context passed in; contexts passed in later calls
        // are ignored.
        synchronized (AppDataCacheManager.class) {
            if (instance == null) {
                instance = new AppDataCacheManager(context);
            }
        }
        return instance;
    }

    private AppDataCacheManager(Context context) {
        // The application context is kept so that the singleton never holds on to a shorter-lived
        // context.
        this.context = context.getApplicationContext();
        cacheStore = new ApkMd5CacheDao(this.context);
        scanStore = new AdAppInfoDao(this.context);
    }

    /**
     * 根据包名获取APK数据记录
     *
     * @param pkgName APK包名
     * @return 返回APK对应数据记录{@link ApkMd5Cache}，若pkgName为空或不存在返回null
     */
    public synchronized ApkMd5Cache getRecord(String pkgName) {
        if (TextUtils.isEmpty(pkgName)) {
            return null;
        }
        return refreshRecord(cacheStore.queryByPkg(pkgName), pkgName);
    }

    /**
     * 保存APK数据记录，成功后删除该包名对应的扫描结果
     *
     * @param apkCache APK数据记录对象{@link ApkMd5Cache}
     */
    public synchronized void removeRecord(ApkMd5Cache apkCache) {
        // The stored scan result is deleted only after the record is saved successfully, so a
        // newly saved fingerprint is never paired with an old verdict.
        if (apkCache != null && cacheStore.save(apkCache)) {
            scanStore.deleteByPkg(apkCache.pkgName);
        }
    }

    /**
     * 根据包名获取APK扫描结果
     *
     * @param pkgName APK包名
     * @return 返回APK扫描结果{@link ApkScanResultCache}
     */
    public synchronized ApkScanResultCache getScanResult(String pkgName) {
        // Returns null for an empty name or when no fingerprint record can be built; otherwise it
        // returns an entry. Example: if the APK has changed, the stored scan is not read at all
        // and a fresh entry with cloudScanType 0 comes back, which sends scanPackage to the local
        // engine.
        ApkScanResultCache entry = null;
        if (!TextUtils.isEmpty(pkgName)) {
            ApkMd5Cache cache = recreateRecord(cacheStore.queryByPkg(pkgName),
                    pkgName);
            if (cache != null) {
                boolean isModify = cache.isApkModified();
                if (isModify) {
                    // 记录最新修改的时间
                    cache.setCurrentModifyTime(cache.apkInstallTime);
                    if (debug) {
                        Log.i(TAG, "pkg : " + pkgName + "  reCreateMD5" + " isModify : " + isModify);
                    }
                } else {
                    entry = scanStore.queryByPkg(pkgName);
                }
                // 仅缓存md5记录的场景
                if (entry == null) {
                    entry = new ApkScanResultCache(pkgName);
                    entry.cloudScanType = 0;
                }
                // The fingerprint is attached so that callers such as
                // CloudScanManager.buildAppJson can send its MD5 and signature fields.
                entry.apkMD5Cache = cache;
            }
        }
        return entry;
    }

    /**
     * 删除该包名对应的记录
     *
     * @param pkgName APK包名
     */
    public synchronized void removePackage(String pkgName) {
        if (!TextUtils.isEmpty(pkgName)) {
            scanStore.deleteByPkg(pkgName);
            cacheStore.deleteByPkg(pkgName);
            if (debug) {
                Log.i(TAG, "Success Remove Cache and md5 PkgName : " + pkgName);
            }
        }
    }

    /**
     * 删除所有的记录
     */
    public synchronized void clearAll() {
        // Only scan results are deleted; the fingerprint records in cacheStore are kept.
        scanStore.deleteAll();
        if (debug) {
            Log.i(TAG, "Success Remove all Cache ");
        }
    }

    /**
     * 保存云端下发的扫描结果
     *
     * @param entryList 包名与扫描结果列表
     */
    public synchronized void updateScanResults(List<ApkScanResultCache> entryList) {
        if (entryList != null && entryList.size() != 0) {
            // filterChangedResults may drop entries, but the loop below still refreshes the
            // fingerprint of every entry in the original list.
            List<ApkScanResultCache> apkAppList = filterChangedResults(entryList);
            scanStore.saveAll(apkAppList);
            // 刷新每个包的MD5记录
            for (ApkScanResultCache scanResult : entryList) {
                refreshRecord(scanResult.apkMD5Cache, scanResult.pkgName);
            }
        }
    }

    /**
     * 保存本地扫描结果
     *
     * @param pkgName 包名
     * @param scanResult 扫描结果数据
     */
    public synchronized void saveLocalScanResult(String pkgName, String scanResult) {
        // Example: a stored entry of type 2 is overwritten and becomes type 1, while an existing
        // entry of type 1, 3 or 4 makes the method return without saving.
        if (!TextUtils.isEmpty(pkgName)) {
            ApkScanResultCache entry = scanStore.queryByPkg(pkgName);
            // 无记录、未扫描或云端无结果时才更新
            boolean hasEntry = (entry != null);
            if (hasEntry) {
                int cloudScanType = entry.cloudScanType;
                if (cloudScanType != 0
                        && cloudScanType != 2) {
                    return;
                }
            } else {
                entry = new ApkScanResultCache();
            }
            entry.pkgName = pkgName;
            entry.scanResult = scanResult;
            entry.cloudScanType = 1;

            // The returned record is discarded; the call only brings the fingerprint record up to
            // date with the installed APK.
            refreshRecord(cacheStore.queryByPkg(pkgName), pkgName);
            scanStore.save(entry);
            if (debug) {
                Log.i(TAG, "Success update Local Scan Result PackageName : " + entry.pkgName
                        + " Type : " + entry.cloudScanType + " result : " + scanResult);
            }
        }
    }

    /**
     * 加载扫描结果
     *
     * @param pkgList 包名列表
     * @return APK已变化并被重置的扫描结果
     */
    public synchronized List<ApkScanResultCache> loadScanResults(List<String> pkgList) {
        // Entries whose APK is unchanged are not returned. Returned entries are reset to type 0
        // with a null result in memory only; this method does not write them back to scanStore.
        List<ApkScanResultCache> rst = null;
        if (pkgList == null || pkgList.size() == 0) {
            return rst;
        }
        rst = scanStore.queryByPkgList(pkgList);
        return refreshScanResults(rst);
    }

    /**
     * 筛选出变化的扫描结果数据
     *
     * @param entryList 扫描结果数据
     * @return 变化的扫描结果数据
     */
    private List<ApkScanResultCache> filterChangedResults(List<ApkScanResultCache> entryList) {
        List<ApkScanResultCache> apkAppList = new ArrayList<ApkScanResultCache>();
        for (ApkScanResultCache scanResult : entryList) {
            if (needsUpdate(scanResult)) {
                apkAppList.add(scanResult);
                if (debug) {
                    Log.i(TAG, "Success update scan packageName: " + scanResult.pkgName
                            + " type : " + scanResult.cloudScanType + " result : "
                            + scanResult.scanResult);
                }
            }
        }
        return apkAppList;
    }

    /**
     * Only a cloud "no result" entry (type 2) can be skipped. Example: the store already holds a
     * local result (type 1) and the cloud returns nothing, so the local verdict is kept.
     */
    private boolean needsUpdate(ApkScanResultCache entry) {
        boolean needsUpdate = true;
        if (entry.cloudScanType != 2) {
            return needsUpdate;
        }

        ApkScanResultCache cachedEntry = scanStore.queryByPkg(entry.pkgName);
        // 本地已经扫描过了，就没必要更新了
        needsUpdate = cachedEntry == null
                || cachedEntry.cloudScanType != 1;
        return needsUpdate;
    }

    /**
     * Applies the same modify-time stamp as getScanResult but never touches scan results.
     */
    private ApkMd5Cache refreshRecord(ApkMd5Cache cache, String pkgName) {
        ApkMd5Cache md5Cache = recreateRecord(cache, pkgName);
        if (md5Cache != null && md5Cache.isApkModified()) {
            // 记录最新修改的时间
            md5Cache.setCurrentModifyTime(md5Cache.apkInstallTime);
        }
        return md5Cache;
    }

    /**
     * The record is rebuilt when it is missing or its stored install time no longer matches the
     * installed package; otherwise the given record is returned unchanged.
     */
    private ApkMd5Cache recreateRecord(ApkMd5Cache cache, String pkgName) {
        if (cache == null
                || cache.apkInstallTime != ApkInfoReader.getInstallTime(context, cache.pkgName)) {
            cache = ApkMd5Cache.loadByPkgName(context, pkgName);

            if (debug) {
                Log.i(TAG, "pkg : " + pkgName + "  reCreateMD5");
            }
        }
        return cache;
    }

    /**
     * A null list gives null; otherwise the list holds only the entries that were reset because
     * their APK changed.
     */
    private List<ApkScanResultCache> refreshScanResults(List<ApkScanResultCache> srcList) {
        List<ApkScanResultCache> invalidList = null;
        if (srcList == null) {
            return invalidList;
        }
        invalidList = new ArrayList<ApkScanResultCache>();
        for (ApkScanResultCache item : srcList) {
            ApkMd5Cache cache = recreateRecord(item.apkMD5Cache, item.pkgName);
            item.apkMD5Cache = cache;
            if (cache != null && cache.isApkModified()) {
                // 记录最新修改的时间
                cache.setCurrentModifyTime(cache.apkInstallTime);
                item.cloudScanType = 0;
                item.scanResult = null;
                invalidList.add(item);
            }
        }
        return invalidList;
    }
}
