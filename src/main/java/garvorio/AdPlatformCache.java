/*
 * Memoizes lookups against the AdDetectorEngine singleton in process-wide static maps: platforms
 * and behaviors by id, platform ids by name, and the notification target class names declared by
 * each cached platform's SDKs. Entries are filled on the first miss and kept until clearCache
 * runs. isNotificationTargetClass knows only the classes of platforms that getPlatform has already
 * loaded.
 */
package garvorio;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.daldato.optimizer.engine.addetect.engine.AdDetectorEngine;
import com.daldato.optimizer.engine.addetect.nativeimpl.AdPlatform;
import com.daldato.optimizer.engine.addetect.nativeimpl.AdSDKInfo;
import com.daldato.optimizer.engine.addetect.nativeimpl.BehaviorAction;

import java.util.concurrent.ConcurrentHashMap;

/**
 * This class wraps AdDetectorEngine and caches the ad platforms and behaviors it returns.
 */
class AdPlatformCache {

    /**
     * Keyed by platform id; filled only by cachePlatform.
     */
    private static SparseArray<AdPlatform> platformsById = new SparseArray<>();

    private static SparseArray<BehaviorAction> behaviorsById = new SparseArray<>();

    private static ConcurrentHashMap<String, Integer> platformIdByName =
            new ConcurrentHashMap<>();

    private static ConcurrentHashMap<String, Integer> notificationClassToPlatform =
            new ConcurrentHashMap<>();

    /**
     * A null answer from the engine is not cached, so an unknown id queries the engine on every
     * call.
     */
    public static AdPlatform getPlatform(Context context, int id) {
        AdPlatform adPlatform = platformsById.get(id);
        if (adPlatform == null) {
            adPlatform = AdDetectorEngine.getInstance(context).getAdPlatform(id);
            if (adPlatform != null) {
                cachePlatform(adPlatform);
            }
        }
        return adPlatform;
    }

    /**
     * Not cached; each call goes straight to the engine's getAdPlatformById with the name.
     */
    public static AdPlatform getPlatformByName(Context context, String name) {
        return AdDetectorEngine.getInstance(context).getAdPlatformById(name);
    }

    /**
     * Besides storing the platform, this maps every SDK notification target class name to the
     * platform id. A class name listed by two platforms keeps the id of the platform cached later.
     */
    private static void cachePlatform(AdPlatform adPlatform) {
        platformsById.put(adPlatform.id, adPlatform);
        for (AdSDKInfo sdkInfo : adPlatform.adSdkArray) {
            String[] targetClassNames = sdkInfo.notificationAdTargetClassNameArray;
            for (String clsName : targetClassNames) {
                notificationClassToPlatform.put(clsName, adPlatform.id);
            }
        }
    }

    public static BehaviorAction getBehavior(Context context, int id) {
        BehaviorAction behaviorAction = behaviorsById.get(id);
        if (behaviorAction == null) {
            behaviorAction = AdDetectorEngine.getInstance(context).getBehavior(id);
            if (behaviorAction != null) {
                behaviorsById.put(id, behaviorAction);
            }
        }
        return behaviorAction;
    }

    /**
     * A null or empty name returns 0 without asking the engine. Whatever id the engine returns is
     * cached, so later calls for the same name skip the engine.
     */
    public static int getPlatformIdByName(Context context, String platformName) {
        if (TextUtils.isEmpty(platformName)) {
            return 0;
        }
        Integer platformId = platformIdByName.get(platformName);
        if (platformId == null) {
            platformId = AdDetectorEngine.getInstance(context).getSenseId(platformName);
            platformIdByName.put(platformName, platformId);
        }
        return platformId;
    }

    public static void clearCache() {
        platformsById.clear();
        behaviorsById.clear();
        platformIdByName.clear();
        notificationClassToPlatform.clear();
    }

    public static boolean isNotificationTargetClass(String clsName) {
        // The null check is needed because ConcurrentHashMap.get throws NullPointerException for a
        // null key.
        return clsName != null ? notificationClassToPlatform.get(clsName) != null : false;
    }
}
