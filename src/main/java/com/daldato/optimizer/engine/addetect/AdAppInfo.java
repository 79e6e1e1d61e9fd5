/*
 * Holds the ad-detection result for one app: basic package data looked up once at construction,
 * ad-type bit flags that only accumulate, and the ad platforms found together with their sensitive
 * behaviors. Callers feed it through addAdPlatformId, which resolves platform and behavior ids via
 * AdDetectorEngineHelper. Each platform is recorded as an AdPlatformInfo, and each behavior is
 * sorted into a common set or a risk set. The read methods derive counts, risk status and
 * localized descriptions from those collections, while the MD5 values are read fresh from the app
 * data cache on each getApkMd5 call.
 */
package com.daldato.optimizer.engine.addetect;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.daldato.optimizer.engine.addetect.nativeimpl.AdPlatform;
import com.daldato.optimizer.engine.addetect.nativeimpl.BehaviorAction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

import garvorio.AppInfo2;
import garvorio.AppInfoManager;
import garvorio.ApkMd5Cache;
import garvorio.AppDataCacheManager;
import garvorio.AdDetectorEngineHelper;

public class AdAppInfo {
    public static final int AD_TYPE_NONE = 0x0000;
    public static final int AD_TYPE_NOTIFICATION = 0x0001;
    public static final int AD_TYPE_BANNER = 0x0002;
    public static final int AD_TYPE_INTEGRAL_WALL = 0x0004;
    public static final long AD_ACTIONS_MASK_ALL = 0xFFFFFFFFFFFFFFFFL;

    private String packageName;
    private int adStatus;
    private int appUid;
    private int appVersionCode;
    /**
     * Bitwise OR of AD_TYPE_* values; setAdType only adds bits, so a flag once set stays set.
     */
    private int adTypeFlags;
    private String appLabel;

    private Drawable icon;

    /**
     * Both sets order and deduplicate by BehaviorAction.compareTo, that is by action id, so an
     * action reported by several platforms is stored once.
     */
    private TreeSet<BehaviorAction> commonActions;
    private TreeSet<BehaviorAction> riskActions;

    private ArrayList<AdPlatformInfo> adPlatformInfos;

    public AdAppInfo(String packageName, Context context) {
        // -1 marks uid and version as unknown; they stay -1, and label and icon stay null, when
        // AppInfoManager has no record for the package.
        appUid = -1;
        appVersionCode = -1;
        commonActions = new TreeSet<BehaviorAction>();
        riskActions = new TreeSet<BehaviorAction>();
        adPlatformInfos = new ArrayList<AdPlatformInfo>();

        this.packageName = packageName;
        AppInfo2 ai = AppInfoManager.getInstance(context).getAppInfo(packageName);
        if (ai != null) {
            appUid = ai.getUid();
            appVersionCode = ai.getVersionCode();

            appLabel = ai.getLabel();
            icon = ai.getIcon();
        }
    }

    public void setAdStatus(int adStatus) {
        this.adStatus = adStatus;
    }

    public int getAdStatus() {
        return this.adStatus;
    }

    public void setAdType(int adType) {
        adTypeFlags |= adType;
    }

    public int getAdType() {
        return adTypeFlags;
    }

    /**
     * Counts only the banner and notification bits: flags 0x3 give 2, while 0x4 (integral wall)
     * alone gives 0.
     */
    public int getAdTypeSize() {
        int typeSize = 0;
        if (isOwnBannerAd()) {
            typeSize++;
        }
        if (isOwnNotificationAd()) {
            typeSize++;
        }
        return typeSize;
    }

    /**
     * Unknown platform ids are dropped silently. A platform with no sensitive actions is graded
     * ADPLATFORM_NORMAL; otherwise it keeps the constructor's ADPLATFORM_RISK unless a resolved
     * action has risk level, which raises it to ADPLATFORM_HIGH_RISK.
     */
    public void addAdPlatformId(int adPlatformId, int[] sensitiveActions) {
        AdPlatform adPlatform = AdDetectorEngineHelper.getPlatform(adPlatformId);
        if (adPlatform != null) {
            AdPlatformInfo adPlatformInfo = new AdPlatformInfo(adPlatform);
            if (sensitiveActions == null || sensitiveActions.length == 0) {
                adPlatformInfo.setAdPlatformType(AdPlatformInfo.ADPLATFORM_NORMAL);
            } else {
                for (int i = 0; i < sensitiveActions.length; i++) {
                    BehaviorAction openedAction = AdDetectorEngineHelper.getBehavior(sensitiveActions[i]);
                    if (openedAction == null) {
                        continue;
                    }
                    // Unresolved ids and levels other than common or risk are neither stored nor
                    // allowed to change the grade.
                    if (openedAction.mActionLevel == BehaviorAction.ACTION_LEVEL_COMMON) {
                        commonActions.add(openedAction);
                    } else if (openedAction.mActionLevel == BehaviorAction.ACTION_LEVEL_RISK) {
                        riskActions.add(openedAction);
                        adPlatformInfo.setAdPlatformType(AdPlatformInfo.ADPLATFORM_HIGH_RISK);
                    }
                }
            }
            adPlatformInfos.add(adPlatformInfo);
        }
    }

    public void mergeAdPlatformId(AdAppInfo other) {
    }

    public boolean isOwnNotificationAd() {
        return (adTypeFlags & AD_TYPE_NOTIFICATION) != AD_TYPE_NONE;
    }

    public boolean isOwnBannerAd() {
        return (adTypeFlags & AD_TYPE_BANNER) != AD_TYPE_NONE;
    }

    public int getAdPlatformSize() {
        return adPlatformInfos.size();
    }

    public ArrayList<String> getCommonActionsDescription() {
        ArrayList<String> descriptions = new ArrayList<String>();
        Iterator<BehaviorAction> commonIter = commonActions.iterator();
        while (commonIter.hasNext()) {
            BehaviorAction action = commonIter.next();
            descriptions.add(action.getDescription());
        }
        return descriptions;
    }

    public ArrayList<String> getRiskActionsDescription() {
        ArrayList<String> descriptions = new ArrayList<String>();
        Iterator<BehaviorAction> commonIter = riskActions.iterator();
        while (commonIter.hasNext()) {
            BehaviorAction action = commonIter.next();
            descriptions.add(action.getDescription());
        }
        return descriptions;
    }

    /**
     * Returns the live list, so changes made by the caller alter this object.
     */
    public ArrayList<AdPlatformInfo> getAdPlatformInfoList() {
        return adPlatformInfos;
    }

    public int getActionsSize() {
        return commonActions.size() + riskActions.size();
    }

    /**
     * True as soon as any platform added a risk-level action, whatever the per-platform grades
     * are.
     */
    public boolean isHighRisk() {
        return (riskActions.size() > 0);
    }

    /**
     * get apk md5 string and signature md5 string
     *
     * @return apkMd5Array, or null if there is no cached record
     */
    public String[] getApkMd5(Context context) {
        // Looked up on every call; the result is [apk MD5, signature MD5].
        ApkMd5Cache apkCache = AppDataCacheManager.getInstance(context).getRecord(packageName);
        String[] apkMd5Array = null;
        if (apkCache != null) {
            apkMd5Array = new String[] {apkCache.apkMD5, apkCache.signatureMD5};
        }
        return apkMd5Array;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getAppLabel() {
        return appLabel;
    }

    public String getAppVersionCode() {
        // Version 42 gives "42"; the -1 left when no app record was found gives null.
        return appVersionCode != -1 ? String.valueOf(appVersionCode) : null;
    }

    public Drawable getIcon() {
        return icon;
    }


    public int getAppUid() {
        return appUid;
    }
}
