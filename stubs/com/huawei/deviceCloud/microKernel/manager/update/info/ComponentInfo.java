// Stand-in for the Huawei micro-kernel SDK's ComponentInfo (outside code): a plug-in's package name, version code
// and download address, read from the keys PackageName, VersionCode and DownloadURL of its MANIFEST.MF or JSON.
package com.huawei.deviceCloud.microKernel.manager.update.info;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ComponentInfo {
    private final String packageName;
    private final int versionCode;
    private final String downloadURL;

    private ComponentInfo(String packageName, int versionCode, String downloadURL) {
        this.packageName = packageName;
        this.versionCode = versionCode;
        this.downloadURL = downloadURL;
    }

    public static ComponentInfo fromManifest(Map<String, String> manifest) {
        String pkg = manifest.get("PackageName");
        String version = manifest.get("VersionCode");
        if (pkg == null || pkg.isEmpty() || version == null || !version.trim().matches("\\d+")) {
            return null;
        }
        String url = manifest.get("DownloadURL");
        return new ComponentInfo(pkg, Integer.parseInt(version.trim()), url == null ? "" : url);
    }

    public static ComponentInfo fromJsonObject(JSONObject json) {
        if (json == null || json.optString("PackageName").isEmpty() || !json.has("VersionCode")) {
            return null;
        }
        return new ComponentInfo(json.optString("PackageName"), json.optInt("VersionCode"),
                json.optString("DownloadURL"));
    }

    public JSONObject toJsonObject() throws JSONException {
        return new JSONObject().put("PackageName", packageName).put("VersionCode", versionCode)
                .put("DownloadURL", downloadURL);
    }

    public String getPackageName() {
        return packageName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    /** Relative to the app's files directory, where PluginManager copies the plug-in. */
    public String getFilePath() {
        return "/" + packageName + "_microkernel/current/" + packageName + ".plugin";
    }

    public String getDownloadURL() {
        return downloadURL;
    }

    @Override
    public String toString() {
        return packageName + ":" + versionCode;
    }
}
