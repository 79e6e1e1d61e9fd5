/*
 * Keeps the on-disk detection data file usable and swaps in updates. initRes clears the engine
 * helper's cache, replaces a stale data file with the bundled asset, and copies the asset again if
 * the current file fails verification, recording the outcome in resReady. applyUpdate runs under
 * the engine's check lock and drives ResUpdater, which calls back into check and install on this
 * object. After that the data is reloaded, and the cached app records, the last-post time and the
 * etag are reset. A file passes verification when the engine helper reports a behavior count of
 * zero or more for it.
 */
package garvorio;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

/**
 * 资源初始化，升级等管理
 */
public class AdResManager implements ResUpdater.ResCheckListener, ResUpdater.ResInstallListener {
    /**
     * Static and replaceable through setContext, while filesDir and dataPath are fixed when the
     * single instance is built.
     */
    private static Context appContext;
    private final ResUpdater resUpdater;

    private static AdResManager instance = null;

    final String filesDir;
    final String dataPath;

    final boolean debug = AdUtils.debug;

    /**
     * 标志是否init成功
     */
    private boolean resReady = false;

    private AdResManager(Context context) {
        setContext(context);
        filesDir = appContext.getFilesDir().getAbsolutePath();
        resUpdater = ResUpdater.getInstance(appContext);
        // This is the location copyAsset writes to, since openFileOutput creates its files under
        // getFilesDir.
        dataPath = filesDir + "/ye_origin_data";
        // ResUpdater.updateRes calls both listeners without null checks, so it relies on this
        // registration.
        resUpdater.setCheckListener(this);
        resUpdater.setInstallListener(this);
    }

    public static void setContext(Context c) {
        appContext = c;
    }

    /**
     * 唯一实例的获取
     */
    public static AdResManager getInstance(Context c) {
        // Shares the detector lock with ResUpdater.getInstance. The constructor calls that method
        // while holding this lock, which works because Java monitors are reentrant.
        synchronized (AdDetectorEngineHelper.getDetectorLock()) {
            if (instance == null) {
                instance = new AdResManager(c);
            }
            return instance;
        }

    }

    /**
     * 初始化的方法
     */
    public boolean initRes() {
        AdUtils.logMessage("AdResManager", "initResManager&&&&&&&&&");
        // 第一步，先把java层缓存的检测结果清空，不然后面可能会出现bug，有些数据数据已经被删除了，但是平台id还是被缓存着
        AdDetectorEngineHelper.clearCache();
        // 第二步，准备原始检测数据，检查数据完整性，如果不完整就删除，并复制最新的数据，保证原始数据完整
        prepareInitData();
        // 第三步，检测原始检测数据是否可用
        boolean result = false;
        // The order matters: prepareInitData may already have replaced the file, so this check
        // sees the newest copy. extractAndCheck then copies the asset once more and verifies it
        // again before giving up.
        if (!verifyData(dataPath)) {
            // 第四步，如果原始数据不可用，执行copy操作
            if (!extractAndCheck()) {
                // 执行到第四步，copy数据都失败了，说明资源出异常了
                resReady = false;
                AdUtils.logMessage("AdResManager",
                        "OMG !!!!!!!!!!-______________________________________-");
            } else {
                // copy数据成功
                resReady = true;
                result = true;
            }
        } else {
            // 默认数据可用
            resReady = true;
            result = true;
        }
        return result;
    }

    /**
     * 重新初始化资源
     */
    public boolean reInit() {
        if (debug) {
            AdUtils.logMessage("AdResManager", "reInitRes");
        }
        return initRes();

    }

    // 此方法是初始化时做一个检测数据完整性的保证
    public void prepareInitData() {
        // versions[0] is compared as the data's version and versions[1] as the SDK count it
        // supports. A null reply is treated as {-1, -1}, which always counts as invalid.
        int[] versions = AdDetectorEngineHelper.getAdTypes(appContext, dataPath);
        if (versions == null) {
            versions = new int[]{-1, -1};
        }
        int assertVersion = AdDetectorEngineHelper.getBehaviorCount(appContext);
        int assertSdkCountSupported = AdDetectorEngineHelper.getSdkCount(appContext);

        AdUtils.logMessage("AdResManager", "doThePrepareForInitData: current data version:" + versions[0] + "; dataSupportVersion:" + versions[1]
                + "; assertDataVersion:" + assertVersion);
        // Worked case: {5, 3} with assertVersion 7 is invalid because 5 <= 7. {9, 3} with
        // assertVersion 7 and SDK count 4 is invalid because 3 != 4. Only {9, 4} keeps the file.
        if (versions[0] == -1 || (versions[0] <= assertVersion || versions[1] != assertSdkCountSupported)) {
            // 无效数据
            boolean deleteSuccess = deleteFile(dataPath);
            // deleteFile returns true only when the file existed, so a missing data file is not
            // copied here; initRes then copies it through extractAndCheck.
            if (deleteSuccess) {
                // 复制最新数据
                copyAssetData();
            }
        }
    }

    /**
     * 用于执行update操作的入口，调用时持有全局更新锁
     * 
     * @param file 升级数据路径
     * @return 升级是否成功
     */
    public boolean applyUpdate(String file) {
        // Holding checkLock makes the install, reload and cache reset one step for anything else
        // that takes the same lock.
        synchronized (AdDetectorEngineHelper.checkLock) {
            boolean success = resUpdater.updateRes(file);
            // After an install, the result becomes that of reInit, so an installed file that then
            // fails verification reports false.
            if (success) {
                // 更新成功重新加载
                success = reInit();

                AppDataCacheManager.getInstance(appContext).clearAll();

                // 重置etag信息;
                AdPrefs.setLastPost(appContext, 0);
                // With last-post at 0 and the etag cleared, the next type-1 report goes out with
                // an empty etag.
                AdPrefs.setEtag(appContext, "");
            }
            return success;
        }
    }

    /**
     * 提取data操作，拷贝asset目录
     * 
     * @return true 成功
     */
    private boolean extractAndCheck() {
        boolean ret = true;
        // 从asset目录复制data文件到指定目录
        ret = copyAssetData();

        // 如果复制操作成功，则对复制后的数据进行校验
        if (ret) {
            ret = verifyData(dataPath);
        }
        return ret;
    }

    /**
     * 校验数据完整性
     * 
     * @param path 被校验的数据路径
     * @return true校验成功
     */
    private boolean verifyData(String path) {
        return checkVersion(path);
    }

    @Override
    public boolean check(String newDatapath) {
        // Called by ResUpdater before install; only the check of the new file decides the result.
        boolean result = verifyData(newDatapath);
        verifyData(dataPath);
        return result;
    }

    @Override
    public boolean install(String newData) {
        // Overwrites the live data file by deleting it and renaming the new one into place, and
        // always reports success.
        AdUtils.renameFile(newData, dataPath);
        return true;
    }

    /**
     * 复制Assets下面的检测数据
     * 
     * @return 复制是否成功
     */
    private boolean copyAssetData() {
        boolean ret = false;
        try {
            AdUtils.copyAsset(appContext, "ye_origin_data", "ye_origin_data");
            ret = true;
        } catch (NoSuchAlgorithmException e) {
            if (debug) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            if (debug) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * 删除文件
     * 
     * @param filepath 被删除文件的路径
     * @return 是否删除成功
     */
    private boolean deleteFile(String filepath) {
        File file = new File(filepath);
        boolean ret = false;
        // Returns true whenever the file existed, whatever delete itself returned.
        if (file.exists()) {
            file.delete();
            ret = true;
        }
        return ret;
    }

    /**
     * 检查釜鸣版本 不小于0说明可用
     */
    private boolean checkVersion(String dataPath) {
        // Any negative count marks the file unusable; zero passes.
        int version = AdDetectorEngineHelper.getBehaviorCountForPkg(appContext, dataPath);
        return version >= 0;
    }

}
