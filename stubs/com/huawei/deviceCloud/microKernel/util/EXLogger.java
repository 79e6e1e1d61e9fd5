// Stand-in for the Huawei micro-kernel SDK's EXLogger (outside code): joins its arguments into one line for
// android.util.Log; a trailing Throwable is logged as the cause.
package com.huawei.deviceCloud.microKernel.util;

import android.util.Log;

public class EXLogger {
    private static final String TAG = "MicroKernel";
    private static final EXLogger INSTANCE = new EXLogger();

    public static EXLogger getInstance() {
        return INSTANCE;
    }

    public void d(Object... args) {
        log(Log.DEBUG, args);
    }

    public void i(Object... args) {
        log(Log.INFO, args);
    }

    public void w(Object... args) {
        log(Log.WARN, args);
    }

    public void e(Object... args) {
        log(Log.ERROR, args);
    }

    private static void log(int priority, Object... args) {
        StringBuilder sb = new StringBuilder();
        int n = args.length;
        Throwable cause = n > 0 && args[n - 1] instanceof Throwable ? (Throwable) args[--n] : null;
        for (int i = 0; i < n; i++) {
            sb.append(args[i]);
        }
        if (cause != null) {
            sb.append('\n').append(Log.getStackTraceString(cause));
        }
        Log.println(priority, TAG, sb.toString());
    }
}
