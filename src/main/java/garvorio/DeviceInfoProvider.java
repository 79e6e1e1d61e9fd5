package garvorio;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

public class DeviceInfoProvider {

    /** Base query string of the server requests: device, system, locale and host app. */
    public static String getBaseParams(Context context) {
        String versionName = "";
        int versionCode = 0;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // keep the blanks
        }
        return new Uri.Builder()
                .appendQueryParameter("model", Build.MODEL)
                .appendQueryParameter("os", String.valueOf(Build.VERSION.SDK_INT))
                .appendQueryParameter("locale", EngineConfig.getInstance(context).getLocale().toString())
                .appendQueryParameter("pkg", context.getPackageName())
                .appendQueryParameter("vn", versionName)
                .appendQueryParameter("vc", String.valueOf(versionCode))
                .build().getEncodedQuery();
    }
}
