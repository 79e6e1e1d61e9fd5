package com.main.apps.log;

import com.main.apps.App;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日志：输出到 logcat，init() 之后也追加到日志目录下的 app.log
 */
public class Log {

    private static Log mInstance;
    private File mLogFile;

    public static synchronized Log getInstance() {
        if (mInstance == null) {
            mInstance = new Log();
        }
        return mInstance;
    }

    public void init() {
        mLogFile = new File(App.getInstance().getLogCacheDir(), "app.log");
    }

    private synchronized void write(String level, Class<?> cls, String msg, Throwable tr) {
        if (mLogFile == null) {
            return;
        }
        try {
            FileWriter writer = new FileWriter(mLogFile, true);
            try {
                String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                writer.write(time + " " + level + "/" + cls.getSimpleName() + ": " + msg + "\n");
                if (tr != null) {
                    writer.write(android.util.Log.getStackTraceString(tr) + "\n");
                }
            } finally {
                writer.close();
            }
        } catch (Exception e) {
            // 日志写入失败不影响程序
        }
    }

    public static void debug(Class<?> cls, String msg) {
        android.util.Log.d(cls.getSimpleName(), msg);
        getInstance().write("D", cls, msg, null);
    }

    public static void info(Class<?> cls, String msg) {
        android.util.Log.i(cls.getSimpleName(), msg);
        getInstance().write("I", cls, msg, null);
    }

    public static void error(Class<?> cls, String msg) {
        error(cls, msg, null);
    }

    public static void error(Class<?> cls, String msg, Throwable tr) {
        android.util.Log.e(cls.getSimpleName(), msg, tr);
        getInstance().write("E", cls, msg, tr);
    }
}
