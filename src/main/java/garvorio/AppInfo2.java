package garvorio;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.security.MessageDigest;

/**
 * One app known to the package manager, as the engine reads it.
 */
public class AppInfo2 {
    private final Context context;
    private final PackageInfo info;

    AppInfo2(Context context, PackageInfo info) {
        this.context = context;
        this.info = info;
    }

    public String getPackageName() {
        return info.packageName;
    }

    public boolean isSystemApp() {
        return (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /** False for an app that was removed but whose data was kept. */
    public boolean isInstalled() {
        return (info.applicationInfo.flags & ApplicationInfo.FLAG_INSTALLED) != 0;
    }

    public int getUid() {
        return info.applicationInfo.uid;
    }

    public String getLabel() {
        return LabelFormatter.format(info.applicationInfo.loadLabel(context.getPackageManager()).toString());
    }

    public String getAppName() {
        return getLabel();
    }

    public Drawable getIcon() {
        return getIcon(context);
    }

    /** The app's icon; a null context means the engine's own. */
    public Drawable getIcon(Context ctx) {
        PackageManager pm = (ctx != null ? ctx : context).getPackageManager();
        return info.applicationInfo.loadIcon(pm);
    }

    public int getVersionCode() {
        return info.versionCode;
    }

    public int getVersion() {
        return getVersionCode();
    }

    public String getVersionName() {
        return info.versionName;
    }

    public String getApkPath() {
        return info.applicationInfo.sourceDir;
    }

    public long getInstallTime() {
        return info.lastUpdateTime;
    }

    /** md5 of the APK file. */
    public String getApkMd5() throws Exception {
        return SignatureUtils.getInstance(context).computeMd5(info);
    }

    public String getSha1(Context ctx) {
        return signatureDigest(ctx, "SHA-1");
    }

    public String getSignatureMd5(Context ctx) {
        return signatureDigest(ctx, "MD5");
    }

    private String signatureDigest(Context ctx, String algorithm) {
        try {
            PackageInfo signed = (ctx != null ? ctx : context).getPackageManager()
                    .getPackageInfo(info.packageName, PackageManager.GET_SIGNATURES);
            if (signed.signatures == null || signed.signatures.length == 0) {
                return null;
            }
            return HashUtil.hex(MessageDigest.getInstance(algorithm).digest(signed.signatures[0].toByteArray()));
        } catch (Exception e) {
            return null;
        }
    }
}
