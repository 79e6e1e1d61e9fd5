package com.main.apps.log;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.main.apps.App;

import java.io.File;
import java.io.FileWriter;

/**
 * 全局异常处理：把异常和设备信息写到日志目录下的 crash<time>.log，再交给系统默认的处理器
 */
public class CrashExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final CrashExceptionHandler INSTANCE = new CrashExceptionHandler();

    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private Context mContext;

    public static CrashExceptionHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        mContext = context;
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            File file = new File(App.getInstance().getLogCacheDir(), "crash" + System.currentTimeMillis() + ".log");
            FileWriter writer = new FileWriter(file);
            try {
                PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                writer.write("versionName=" + pi.versionName + "\nversionCode=" + pi.versionCode + "\n");
                writer.write("model=" + Build.MODEL + "\nsdk=" + Build.VERSION.SDK_INT + "\n");
                writer.write(android.util.Log.getStackTraceString(ex));
            } finally {
                writer.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
