package garvorio;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class AssetCopier {

    /** Copies an asset to files/&lt;asset&gt;; false when the asset is missing or the copy fails. */
    public static boolean copyAsset(Context context, String asset) {
        return copyAsset(context, asset, asset);
    }

    /** Copies an asset to files/&lt;relPath&gt;, making its folders. */
    public static boolean copyAsset(Context context, String asset, String relPath) {
        File target = new File(context.getFilesDir(), relPath);
        target.getParentFile().mkdirs();
        try {
            FileSizeUtil.copyStreamToFile(context.getAssets().open(asset), target);
            return true;
        } catch (IOException e) {
            YhdsLog.warnWithException("AssetCopier", "failed to copy asset " + asset, e);
            return false;
        }
    }
}
