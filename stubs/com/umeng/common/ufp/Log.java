// Stand-in for the umeng SDK's Log (outside code).
package com.umeng.common.ufp;

public class Log {
    public static boolean LOG = false;

    public static void info(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }
}
