/*
 * Catches any uncaught exception in the process once init has installed this singleton as the
 * default handler, which MktApp.onCreate does. On a crash it merges package details, every Build
 * field and the stack trace chain into one JSON object, then writes it to a log file in the cache
 * crash directory. It then shows a toast from a helper thread and ends the app through
 * MktApp.exitAppException. Crashes within a second of the last handled one are dropped.
 */
package com.evreria.cathaymarket;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.evreria.cathaymarket.util.MktConst;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <strong><code>Exception异常捕获类</code></strong>
 * 
 */
public final class MktCrashHandler implements Thread.UncaughtExceptionHandler {
	/**
	 * 类的标识
	 */
	private static final String TAG = "CrashHandler";

	/**
	 * 类的实例对象
	 */
	private static MktCrashHandler instance = new MktCrashHandler();

	/**
	 * 默认的Exception处理器
	 */
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	/**
	 * 取得对象
	 * 
	 * @return
	 */
	public static MktCrashHandler instance() {
		return instance;
	}

	/**
	 * 保存错误日志的间隔，防止出现无限循环
	 */
	private long mInterval = 0;

	/**
	 * 保存错误日志的JSON对象
	 */
	private final JSONObject mJsonInfo = new JSONObject();

	/**
	 * 保存到文件名时，时间格式标准
	 */
	private final DateFormat formatter = new SimpleDateFormat(
			"(yyyy-MM-dd HH.mm.ss)", Locale.getDefault());

	/**
	 * 统计错误日志，为JSON格式
	 * 
	 * @param context
	 */
	private void collectDeviceInfo(Context context, Throwable ex) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_ACTIVITIES);
			if (null != pi) {
				mJsonInfo.put("versionName", pi.versionName);
				mJsonInfo.put("versionCode", pi.versionCode);
				mJsonInfo.put("inner version", "版本号 : 1.7.0");
			}
		} catch (Exception e) {
			Log.e(TAG, "collect package info error!", e);
		}
		// Each Build field is read reflectively in its own try block, so an unreadable field is
		// logged and the rest are still collected under their own field names.
		Field[] fields = Build.class.getDeclaredFields();
		for (Field field : fields) {
			try {
				field.setAccessible(true);
				mJsonInfo.put(field.getName(), field.get(null).toString());
				Log.d(TAG, field.getName() + " : " + field.get(null));
			} catch (Exception e) {
				Log.e(TAG, "collect crash info error!", e);
			}
		}

		StringBuffer sb = new StringBuffer();
		Writer writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		ex.printStackTrace(printWriter);

		// After the main trace, each cause along the getCause chain is printed to the same writer
		// until the chain ends.
		Throwable cause = ex.getCause();
		while (null != cause) {
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		}
		printWriter.close();
		sb.append(writer.toString());
		try {
			// mJsonInfo is a single object reused across crashes, so a later crash overwrites
			// these keys rather than starting from an empty object.
			mJsonInfo.put("error", sb.toString());
		} catch (JSONException e) {
			Log.e(TAG, "collect Throwable info error!", e);
		}
	}

	/**
	 * 自定义异常处理:收集错误信息，发送错误报告等操作均在此完成
	 * 
	 * @param ex
	 * @return true:如果处理了该异常信息;否则返回false
	 */
	private boolean handleException(Throwable ex) {
		Log.d("ex", "--------------ex=" + ex.toString());
		/* 保存设备与APP环境详情 */
		collectDeviceInfo(MktApp.instance(), ex);

		/* 将崩溃日志存入文件 */
		writeToFile();

		// A Toast needs a Looper on its thread, so a new thread prepares one and loops, while the
		// crashing thread goes on to exitAppException.
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				Toast.makeText(MktApp.instance(), "程序出现异常，即将退出", Toast.LENGTH_LONG)
						.show();
				Looper.loop();
			}
		}.start();
		// Always returns true, so uncaughtException never hands the error to the previous default
		// handler and always exits the app.
		return true;
	}

	/**
	 * 初始化
	 */
	public void init() {
		// The previous default handler is saved before this object replaces it.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	private void saveDumpHprof(Throwable ex) {
		try {
			Debug.dumpHprofData(MktConst.instance().CACHE_CRASH_DIR
					+ formatter.format(new Date()) + "dump.hprof");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(TAG + "file", "uncaughtException " + thread);
		// Throttle example: a crash at 5000 ms is handled and stored in mInterval, one at 5600 ms
		// is ignored entirely, and one at 6100 ms is handled again.
		if (System.currentTimeMillis() - mInterval > 1000) {
			mInterval = System.currentTimeMillis();
			if (!handleException(ex) && mDefaultHandler != null) {
				/* 如果用户没有处理则让系统默认的异常处理器来处理 */
				mDefaultHandler.uncaughtException(thread, ex);
			} else {
				/* 都要退出app */
				MktApp.instance().exitAppException();
			}
		}
	}

	/**
	 * 本地进行崩溃日志保存
	 */
	private void writeToFile() {
		try {
			// The file name is "crash", then the time in the formatter's bracketed pattern with
			// dots instead of colons, then ".log".
			String time = formatter.format(new Date());
			/* 错误日志文件名 */
			String fileName = "crash" + time + ".log";

			Log.e(TAG + "file", "write file " + fileName);
			/* 写入崩溃日志目录 */
			FileOutputStream fos = new FileOutputStream(new File(
					MktConst.instance().CACHE_CRASH_DIR, fileName));
			// The bytes use the platform default charset; if the write fails, the error is only
			// logged together with the JSON text.
			fos.write(mJsonInfo.toString().getBytes());
			fos.close();
		} catch (Exception e) {
			Log.e(TAG, "write file failed...." + e + "error:" + mJsonInfo);
			e.printStackTrace();
		}
	}
}
