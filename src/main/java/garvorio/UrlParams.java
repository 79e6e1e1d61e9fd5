/*
 * Builds the query string for server requests. It takes the device base parameters from
 * DeviceInfoProvider and appends the SDK version code under sdk_api, then the version name, each
 * pair joined with "&" and "=".
 */
package garvorio;

import android.content.Context;

public class UrlParams {
    private static volatile String cachedParams = null;
    
    /**
     * Builds a fresh string on each call; with version code 5, the result contains "&sdk_api=5".
     */
    public static String buildQueryParams(Context context) {
        String baseParams = DeviceInfoProvider.getBaseParams(context);
        StringBuilder builder = new StringBuilder();
        builder.append(baseParams);
        
        builder.append("&").append("sdk_api");
        builder.append("=").append(SdkVersion.getVersionCode());
        builder.append("&").append("");
        builder.append("=").append(SdkVersion.getVersionName());
        
        return builder.toString();
    }
}
