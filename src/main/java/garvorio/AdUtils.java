/*
 * Holds the shared debug and verbose flags and small file helpers: copying a bundled asset into
 * private app storage, replacing one file with another, and verbose logging that runs only when
 * debug is set.
 */
package garvorio;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

/**
 * 工具类
 */
public class AdUtils {

    // 是否输出log开关
    public static boolean debug = false;
    public static boolean verbose = true;

    /**
     * Classes that copy debug into their own fields when built see only the value set before they
     * were created.
     */
    public static void setFlags(boolean debug_, boolean verbose_) {
        debug = debug_;
        verbose = verbose_;
    }

    /**
     * 复制文件
     * 
     * @param asset data路径
     * @param oword 复制到本地路径
     * @throws NoSuchAlgorithmException
     * @throws IOException
     */
    public static void copyAsset(Context context, String asset, String oword)
            throws NoSuchAlgorithmException, IOException {
        AssetManager am = context.getAssets();
        InputStream in = am.open(asset);
        // MODE_PRIVATE truncates any existing file of that name in the app's files directory.
        FileOutputStream out = context.openFileOutput(oword, Context.MODE_PRIVATE);

        int read = -1;
        byte[] buf = new byte[1024];
        // Copies in 1 KB chunks until read returns -1.
        while ((read = in.read(buf)) != -1) {
            out.write(buf, 0, read);
        }

        in.close();
        out.close();
    }

    /**
     * from文件移动，to会被覆写;
     */
    public static void renameFile(String from, String to) {
        File target = new File(to);
        // Any existing target is removed first. The method returns nothing, so callers cannot tell
        // whether the move happened.
        if (target.exists()) {
            target.delete();
        }
        File source = new File(from);
        source.renameTo(new File(to));
    }

    public static void logMessage(String tag, String msg) {
        // Logs at verbose level only when debug is set; the verbose flag itself is not read here.
        if (debug)
            Log.v(tag, msg);
    }
}
