/*
 * Immutable description of one ad platform: ids and names, its SDKs, a bit set of ad types, the
 * behavior ids it performs, and a risk flag.
 */
package com.daldato.optimizer.engine.addetect.nativeimpl;

import android.annotation.SuppressLint;

@SuppressLint("UseSparseArrays")
public class AdPlatform {
    public final int id;

    public final String engName;

    public final String name;

    public final AdSDKInfo[] adSdkArray;

    public final int adTypes;
    public final int[] adActions;

    public final String adPlatformInfo;

    public final boolean isHightRisk;
    public AdPlatform(int id_, String eng_name_, String name_, String adplatform_info_, AdSDKInfo[] adSdkArray_, int ad_types_, int[] ad_actions_,
                      int ad_platform_risk_) {
        id = id_;
        engName = eng_name_;
        name = name_;
        adPlatformInfo = adplatform_info_;
        adSdkArray = adSdkArray_;
        adTypes = ad_types_;
        // Copies the action ids so later changes to the caller's array do not reach this object; a
        // null array throws here.
        adActions = new int[ad_actions_.length];
        for (int i = 0; i < ad_actions_.length; ++i) {
            adActions[i] = ad_actions_[i];
        }
        // Only exactly 1 means high risk; 0 or 2 both give false.
        isHightRisk = (ad_platform_risk_ == 1) ? true : false;
    }
}
