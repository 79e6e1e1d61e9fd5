package garvorio;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

/**
 * Root folders of the mounted shared storages (internal SD card and removable ones).
 */
public class SdCardUtils {

    /** The primary shared storage only. */
    public static String[] getSdCardDirs() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return new String[0];
        }
        return new String[] {Environment.getExternalStorageDirectory().getAbsolutePath()};
    }

    /** All mounted shared storages, found from the app's folder on each ("root/Android/data/pkg/files"). */
    public static String[] getSdCardDirs(Context context) {
        ArrayList<String> roots = new ArrayList<String>();
        for (String root : getSdCardDirs()) {
            roots.add(root);
        }
        File[] appDirs = context.getExternalFilesDirs(null);
        for (int i = 0; appDirs != null && i < appDirs.length; i++) {
            if (appDirs[i] == null) {
                continue;
            }
            String path = appDirs[i].getAbsolutePath();
            int end = path.indexOf("/Android/data/");
            String root = end > 0 ? path.substring(0, end) : null;
            if (root != null && !roots.contains(root)) {
                roots.add(root);
            }
        }
        return roots.toArray(new String[roots.size()]);
    }
}
