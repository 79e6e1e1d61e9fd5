/*
 * Pairs a resolved AdPlatform with a risk grade that starts as ADPLATFORM_RISK and can be changed
 * only from this package, as AdAppInfo does. Names come straight from the platform;
 * getAdPlatformId returns its English name, not its numeric id.
 */
package com.daldato.optimizer.engine.addetect;

import com.daldato.optimizer.engine.addetect.nativeimpl.AdPlatform;

public class AdPlatformInfo {
    public static final int ADPLATFORM_HIGH_RISK = 2;
    public static final int ADPLATFORM_RISK = 4;
    public static final int ADPLATFORM_NORMAL = 6;

    private AdPlatform adPlatform;
    private int adPlatformType;

    protected AdPlatformInfo(AdPlatform adPlatform) {
        this.adPlatform = adPlatform;
        this.adPlatformType = ADPLATFORM_RISK;
    }

    protected void setAdPlatformType(int adPlatformType) {
        this.adPlatformType = adPlatformType;
    }

    public String getAdPlatformName() {
        return adPlatform.name;
    }

    public String getAdPlatformId() {
        return adPlatform.engName;
    }

    public int getAdPlatformType() {
        return adPlatformType;
    }
}
