/*
 * Static wrappers over android.util.Log that send every message under the single tag CommonTools
 * and put the caller's tag in brackets at the front of the text.
 */
package garvorio;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LogTools {


	/*日志工具类*/

	//输出debug类型日志
	public static void debug(String TAG, String Message) {
		Log.d("CommonTools", formatMessage(TAG, Message));

	}

	//输出info类型日志
	public static void info(String TAG, String Message) {
		Log.i("CommonTools", formatMessage(TAG, Message));
	}

	//输出warn类型日志
	public static void warn(String TAG, String Message) {
		Log.w("CommonTools", formatMessage(TAG, Message));
	}

	//输出warn类型日志带异常栈
	public static void warnWithException(String TAG, String Message, Throwable ex) {
		// The full stack trace is appended to the message: warnWithException("Scan", "failed", ex)
		// logs "[Scan] failed Exception: " followed by the trace.
		Log.w("CommonTools", formatMessage(TAG, Message + " Exception: " + stackTraceToString(ex)));
	}

	//输出对应error类型日志
	public static void error(String TAG, String Message) {
		Log.e("CommonTools", formatMessage(TAG, Message));
	}

	//输出对应error类型日志带异常栈
	public static void errorWithException(String TAG, String Message, Throwable ex) {
		Log.e("CommonTools", formatMessage(TAG, Message + " Exception: " + stackTraceToString(ex)));
	}


	private static String formatMessage(String tag, String message) {
		return "[" + tag + "] " + message;
	}


	/**
	 * Prints the throwable into an in-memory writer and returns that text; a null throwable throws
	 * NullPointerException here.
	 */
	private static String stackTraceToString(Throwable throwable) {
		StringWriter sw = new StringWriter(1024);
		final PrintWriter pw = new PrintWriter(sw);
		throwable.printStackTrace(pw);
		pw.close();
		return sw.toString();
	}

}
