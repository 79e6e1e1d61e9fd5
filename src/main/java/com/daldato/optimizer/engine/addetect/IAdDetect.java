package com.daldato.optimizer.engine.addetect;

import android.content.Context;

import java.util.List;

/**
 * A detector used to detect the app's ad sdks from the app's APK file.
 *
 */
public interface IAdDetect {

    /**
     * check the data package has any update
     *
     * @return true if there is a new data package
     */
    public boolean checkUpdate(Context context);

    /**
     * apply the data package
     *
     * @return true if apply new data package is success
     */
    public boolean applyUpdate(Context context);


    /**
     * Returns whether the class name is a notification ad target class of an ad SDK.
     *
     * @param className The class name of the BroadcastReceiver or Service
     * @return true if the class name is an ad class name, otherwise false.
     */
    public boolean isNotificationAdTargetClass(String className);

    /**
     * Scans the given APK files.
     *
     * <p>The progress is reported to the progressListener.
     *
     * @param apkPaths A list of absolute file path of APK file that needed to be detected.
     * @param detecting The progress listener.
     *
     * @return A list of the detection-result.
     */
    public List<AdAppInfo> detectApps(List<String> apkPaths, IDetectorProgressListener detecting);

    /**
     * Scans a given APK file package to get the AD-SDKs inside the package.
     *
     * @param packageName A package's name.
     *
     * @return The detection result of the APK file, Null if failed.
     */
    @Deprecated
    public AdAppInfo detectPkg(String packageName);

    /**
     * Scans a given APK file package to get the AD-SDKs inside the package,
     * validating them with a cloud scan.
     *
     * @param packageName A package's name.
     *
     * @return The detection result of the APK file, Null if failed.
     * @see com.daldato.optimizer.engine.addetect.IAdDetect#cloudScan(java.util.List)
     */
    public AdAppInfo detectPkgWithCloudScan(String packageName);

    /**
     * Scans a given APK file to get the detectable AD-SDKs inside the APK file.
     *
     * @param filePath The absolute path of the APK file.
     *
     * @return The detection result of the APK file. Null if failed.
     * @see com.daldato.optimizer.engine.addetect.IAdDetect#cloudScan(java.util.List)
     */
    public AdAppInfo detectPath(String filePath);

    /**
     * Reports a APK file package to indicate that the AD-SDK seems to be have
     * inappropriate behaviors.
     *
     * @param packageName A package's name of the APK file that contains the AD-SDK has some
     *                    inappropriate behavior.
     */
    public void reportPkg(List<String> packageName);

    /**
     * The errorCode pairs with the AD_REPORT_ERROR_* constants in AdDetectConstants. For example,
     * AD_REPORT_ERROR_CODE_MISS_RESULT is used when a result is missing and
     * AD_REPORT_ERROR_CODE_ERROR_RESULT when it is wrong. cloudScan points here for its error
     * handling.
     */
    public void reportErrorPkg(String sign, int errorCode, String msg);

    /**
     * Scans a list of the apk for their ad-sdk.
     * @param apks A list of absolute path to the APK file.
     * @return A list of AD information of the apk file.
     * @see com.daldato.optimizer.engine.addetect.IAdDetect#reportErrorPkg(String, int, String) for
     * error handling.
     */
    public List<AdAppInfo> cloudScan(List<String> apks);
}
