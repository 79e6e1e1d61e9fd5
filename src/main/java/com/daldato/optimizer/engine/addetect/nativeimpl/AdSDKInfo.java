/*
 * Describes one ad SDK by name, with the class names of its banner views and of its
 * notification-ad targets; both arrays are kept as passed.
 */
package com.daldato.optimizer.engine.addetect.nativeimpl;

public class AdSDKInfo {
    public final String sdkName;
    public final String[] bannerAdViewClassNameArray;
    public final String[] notificationAdTargetClassNameArray;
    public AdSDKInfo(String sdkName, String[] bannerAdViewClassNameArray, String[] notificationAdTargetClassNameArray) {
        this.sdkName = sdkName;
        this.bannerAdViewClassNameArray = bannerAdViewClassNameArray;
        this.notificationAdTargetClassNameArray = notificationAdTargetClassNameArray;
    }
}
