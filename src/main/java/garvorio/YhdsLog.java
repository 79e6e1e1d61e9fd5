package garvorio;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Log wrapper for SDK purpose.
 */
public class YhdsLog {
    private static final String TAG = "GarvoRio";
    
    /**
     * Print debug level logs.
     */
    public static void debug(String module, String message) {
        Log.d(TAG, formatMessage(module, message));
    }
    
    /**
     * Print basic info level logs.
     */
    public static void info(String module, String message) {
        Log.i(TAG, formatMessage(module, message));
    }
    
    /**
     * Print warning level logs.
     */
    public static void warn(String module, String message) {
        Log.w(TAG, formatMessage(module, message));
    }
    
    /**
     * Print warning level logs with exception stack.
     */
    public static void warnWithException(String module, String message, Throwable e) {
        String logStr = message + " " + "Exception: " + stackTraceToString(e);
        Log.w(TAG, formatMessage(module, logStr));
    }
    
    /**
     * Print error level logs.
     */
    public static void error(String module, String message) {
        Log.e(TAG, formatMessage(module, message));
    }
    
    /**
     * Print error level logs with exception stack.
     */
    public static void errorWithException(String module, String message, Throwable e) {
        String logStr = message + " " + "Exception: " + stackTraceToString(e);
        Log.e(TAG, formatMessage(module, logStr));
    }
    
    /**
     * Format module name with message.
     */
    private static String formatMessage(String module, String message) {
        return "[" + module + "] " + message;
    }
    
    private static String stackTraceToString(Throwable e) {
        StringWriter buffer = new StringWriter(1024);
        PrintWriter pw = new PrintWriter(buffer);
        e.printStackTrace(pw);
        pw.close();
        return buffer.toString();
    }
}
