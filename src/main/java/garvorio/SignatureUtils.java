/*
 * Computes identity data for installed packages: an MD5 of the APK file, the version code, and an
 * ApkMd5Cache record built from AppInfoManager. The package manager and application context are
 * static and are set by the first getInstance call, so every later caller shares them. getAppInfo
 * and scheduleAppInfo build a record for a package, synchronously or on TaskExecutor, and pass it
 * to AppDataCacheManager.removeRecord.
 */
package garvorio;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

/**
 * Signature
 */
public class SignatureUtils {

    private static SignatureUtils instance;
    private static Context appContext;
    private static boolean debug = EngineConfig.debugEnabled;

    /**
     * Keeps the application context rather than the context passed in.
     */
    private SignatureUtils(Context c) {
        appContext = c.getApplicationContext();
        packageManager = appContext.getPackageManager();
    }

    public static SignatureUtils getInstance(Context c) {
        synchronized (SignatureUtils.class) {
            if (instance == null) {
                instance = new SignatureUtils(c);
            }
            return instance;
        }

    }

    /**
     * 计算md5
     * 
     * @param packageName
     */
    public String getPackageMd5(String packageName) {
        // Returns "" when the package is missing or hashing throws, but null when computeMd5 finds
        // no package info or source path.
        PackageInfo pkgInfo = null;
        String result = "";
        try {
            pkgInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            result = computeMd5(pkgInfo);
        } catch (Exception e) {
            if (debug) {
                Log.e("SignatureUtils", "Hash failed! Pkg not found", e);
            }
        }
        return result;
    }

    /**
     * 计算MD5
     * 
     * @param pkgInfo 应用安装信息
     * @return String 返回结果
     */
    public String computeMd5(PackageInfo pkgInfo) throws Exception {

        if (pkgInfo != null) {
            // sourceDir is the installed base APK. Its whole content is hashed, so the cost grows
            // with APK size.
            String sourceDir = pkgInfo.applicationInfo.sourceDir;
            if (sourceDir != null) {
                File file = new File(sourceDir);
                FileInputStream fis = new FileInputStream(file);
                try {
                    MessageDigest digest = MessageDigest.getInstance("MD5");
                    // Reads in 32 KB chunks; the 16-byte digest becomes 32 lowercase hex
                    // characters.
                    byte[] buffer = new byte[32768];
                    int read = 0;
                    while ((read = fis.read(buffer)) != -1) {
                        digest.update(buffer, 0, read);
                    }
                    byte[] hash = digest.digest();

                    return toHex(hash).toString();
                } finally {
                    IoUtils.closeQuietly(fis);
                }
            }

        }
        return null;
    }

    public int getVersionCode(String packageName) {
        // 0 stands for a package that could not be found.
        int versionCode = 0;
        PackageInfo pkgInfo;
        try {
            pkgInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            versionCode = getVersionCode(pkgInfo);
        } catch (PackageManager.NameNotFoundException e) {
            if (debug) {
                Log.e("SignatureUtils", "get Apk VersionCode failed");
            }
        }
        return versionCode;
    }

    public int getVersionCode(PackageInfo pkgInfo) {
        int versionCode = 0;
        if (pkgInfo != null) {
            versionCode = pkgInfo.versionCode;
        }
        return versionCode;
    }

    /**
     * Each byte becomes two characters, high nibble first: 0xA3 gives "a3", and -1 masks to 0xFF
     * and gives "ff".
     */
    private StringBuilder toHex(byte[] value) {
        StringBuilder result = new StringBuilder(value.length * 2);
        for (int i = 0; i < value.length; i++) {
            result.append(HEX_CHARS[(value[i] & 0xf0) >>> 4]);
            result.append(HEX_CHARS[value[i] & 0xf]);
        }
        return result;
    }

    private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

    public void release() {
    }

    /**
     * Static, yet assigned in the constructor, so it is null until getInstance has run once.
     */
    private static PackageManager packageManager;

    private static final int INTERESTED_FLAGS = PackageManager.GET_SIGNATURES;

    /**
     * 构建应用信息并交给缓存管理
     */
    public ApkMd5Cache getAppInfo(String pkgName) {
        // Returns null if the package is missing or no record can be built. When buildAppInfo
        // returns null, removeRecord is still called, with null.
        ApkMd5Cache result = null;
        try {
            result = buildAppInfo(packageManager.getPackageInfo(pkgName, INTERESTED_FLAGS));
            // 找到之前缓存的APK信息，删除
            AppDataCacheManager.getInstance(appContext).removeRecord(result);
        } catch (Exception e) {
            if (debug) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public void scheduleAppInfo(final String pkgName) {
        // Does the same work as getAppInfo but off the calling thread and returns nothing; only
        // NameNotFoundException is caught here.
        TaskExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                try {
                    PackageInfo pi = packageManager.getPackageInfo(pkgName, INTERESTED_FLAGS);
                    ApkMd5Cache record = buildAppInfo(pi);
                    // 找到之前缓存的APK信息，删除
                    AppDataCacheManager.getInstance(appContext).removeRecord(record);
                } catch (PackageManager.NameNotFoundException e) {
                    if (debug) {
                        e.printStackTrace();
                    }
                }
            }
        }, 5);
    }

    public ApkMd5Cache buildAppInfo(PackageInfo papp) {
        if (papp == null) {
            return null;
        }
        try {
            // Any exception while reading the details, including one from a null appDetail,
            // returns null instead of a partial record.
            AppInfo2 appDetail = AppInfoManager.getInstance(appContext).getAppInfo(papp.packageName);
            String tSha1 = appDetail.getSha1(appContext);
            // String.valueOf turns whatever getSignatureMd5 returns into text.
            String tSignatureMd5 = String.valueOf(appDetail.getSignatureMd5(appContext));
            String tApkMD5 = appDetail.getApkMd5();
            long tInstallAt = appDetail.getInstallTime();
            int tVersionCode = appDetail.getVersion();
            String tVersionName = appDetail.getVersionName();

            return new ApkMd5Cache(papp.packageName, tApkMD5, tSignatureMd5, tSha1, tInstallAt, tVersionCode,
                    tVersionName);

        } catch (Exception e) {
            if (debug) {
                Log.e("SignatureUtils", "packageName: " + papp.packageName + " get signature failed!!!");
            }
            return null;
        }

    }

}
