/*
 * One scan hit: the id of a detected ad platform and the behavior ids found for it.
 */
package com.daldato.optimizer.engine.addetect.nativeimpl;

public class AdScanResult {
    public int mAdPlatformId;
    public int[] mBehaviorList;

    public AdScanResult(int adPlatformId, int[] behaviorList) {
        mAdPlatformId = adPlatformId;
        mBehaviorList = behaviorList;
    }
}
