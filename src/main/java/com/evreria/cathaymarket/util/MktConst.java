/*
 * Holds the app's fixed strings and numbers, plus a lazily built singleton that lays out the
 * on-disk cache tree and runs background work. The first call to instance() runs the constructor.
 * The constructor picks external storage when it is mounted and the application cache directory
 * otherwise, appends a cathaymarket folder, and creates the image, apk, video, crash, update and
 * usb subfolders. The File fields are null until then. Two single-thread executors, shared by
 * every caller, each run their tasks in submission order. Helpers convert bitmaps to drawables,
 * decode Base64 names and compute the wait until 6 o'clock.
 */
package com.evreria.cathaymarket.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Base64;

import com.evreria.cathaymarket.MktApp;

import java.io.File;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 定义在真个项目中可能用到的而又必须不能修改的常量
 * 
 */
public final class MktConst {
	/**
	 * Static, so it can be read without creating the singleton; every other string constant here
	 * is an instance field and needs instance().
	 */
	public static final String ACTION_TIME_UPLOAD = "com.evreria.cathaymarket.activce";
	public final String HX_PAGE = "http://update.market.example/page/hx";

	public final String SELECT_COLOR = "#65B656";
	public final String DEFAULT_COLOR = "#838383";
	public final String ACTION_PKG_ADDED = "market.action.pkg.added";
	public final String KEY_PKG_NAME = "market.key.pkg.name";
	public final String KEY_PKG_VER_CODE = "market.key.pkg.vercode";
	public final String ACTION_INDEX_READY = "market.action.smb.index.ready";
	public final String ACTION_ONLINE_MODE = "com.evreria.cathay.market.action.ONLINE_ENTER";
	public final String ACTION_ONLINE_MODE_SPEED = "market.action.onlinemode.detected";
	public final String ACTION_CHECKBOX_STATED_CHANGE = "com.evreria.cathaymarket.ui.checkbox";
	public final String ACTION_SAFETY_RESTART = "com.evreria.cathaymarket.action.safety.restart";
	/**
	 * 版本号
	 */
	public final String VERSION = "版本号 : " + "1.7.0";

	/**
	 * 线程池
	 */
	public static final int BUFFE_SIZE = 2048;
	/**
	 * One thread per pool: file tasks never run at the same time as each other, and a slow image
	 * task cannot hold up a file task.
	 */
	private static ExecutorService file_executor = Executors.newFixedThreadPool(1);
	private static ExecutorService img_executor = Executors.newFixedThreadPool(1);

	/**
	 * 文件路径的常量
	 */
	public File CACHE_DIR = null;
	public File CACHE_IMG_DIR = null;
	public File CACHE_APK_DIR = null;
	public File CACHE_CRASH_DIR = null;
	public File CACHE_MEDIA_DIR = null;
	public File UPDATE_APP = null;
	public File USB_INDEX_DIR = null;

	/**
	 * Each sub-directory name already ends in a separator, and the constructor adds another on
	 * each side. File collapses the repeated separators, so images resolves to
	 * root/cathaymarket/images.
	 */
	public String SUB_DIR_IMGS = "images" + File.separator;// 保存图片的文件夹
	public String SUB_DIR_APKS = "apks" + File.separator;
	public String SUB_DIR_CRASH = "crash" + File.separator;
	public String SUB_DIR_UPDATE = "update" + File.separator;
	public String SUB_DIR_INDEX = "usb" + File.separator;
	public String SUB_DIR_FILE = "file" + File.separator;
	public String SUB_DIR_UPLOAD_CACHE = "uploadcache" + File.separator;
	public String SUB_DIR_MEDIA = "video" + File.separator;

	/**
	 * 触发上传log的时间
	 */
	public long LOG_UPLOAD_TRIGGER_MILLIS = 5 * 60 * 1000;
	/**
	 * 上传log的间隔
	 */
	public long LOG_UPLOAD_INTERVAL_MILLIS = 15 * 60 * 1000;

	public int LOCAL_HTTP_PORT = 8018;

	private static MktConst mInstance = null;

	/**
	 * The first call builds the whole directory tree, so every File field is set once this
	 * returns.
	 */
	public static MktConst instance() {
		if (mInstance == null)
			mInstance = new MktConst();
		return mInstance;
	}

	public final int NUMBER_USER = 10000;
	public final int ALPHA_IMAGE = 200;
	public final int PROGRESS_PERCENT_VALUE = 100;
	public final int PROGRESS_MAX = 100;
	public final int ALPHA_IMAGE_MAX = 40;
	public final int luckyCount = 8;
	public final String operateName = "create";
	/******************************* 保存图片 *********************************************************************/
	// 保存分享APP的图片名
	public final String SHARE_ABOUT_US_IMAGE = "share_image.png";

	/**
	 * The fallback to the application's cache directory relies on MktApp.instance(). mkdirs
	 * results are ignored, so a directory that could not be created only shows up when later code
	 * writes to it.
	 */
	private MktConst() {
		String root = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			root = Environment.getExternalStorageDirectory().toString();
		else {
			root = MktApp.instance().getCacheDir().toString();
		}
		// Example: with external storage at /storage/emulated/0, the root becomes
		// /storage/emulated/0/cathaymarket.
		root += File.separator + "cathaymarket";

		CACHE_DIR = new File(root);
		CACHE_DIR.mkdirs();
		CACHE_IMG_DIR = new File(root + File.separator + SUB_DIR_IMGS + File.separator);
		CACHE_IMG_DIR.mkdirs();
		CACHE_APK_DIR = new File(root + File.separator + SUB_DIR_APKS + File.separator);
		CACHE_APK_DIR.mkdirs();

		CACHE_MEDIA_DIR = new File(root + File.separator + SUB_DIR_MEDIA + File.separator);
		CACHE_MEDIA_DIR.mkdirs();

		CACHE_CRASH_DIR = new File(root + File.separator + SUB_DIR_CRASH + File.separator);
		CACHE_CRASH_DIR.mkdirs();

		UPDATE_APP = new File(root + File.separator + SUB_DIR_UPDATE + File.separator);
		UPDATE_APP.mkdirs();

		USB_INDEX_DIR = new File(root + File.separator + SUB_DIR_INDEX + File.separator);
		USB_INDEX_DIR.mkdirs();
	}

	/**
	 * Built with the application's resources, so the drawable's density follows the app's display.
	 */
	public Drawable getDrawableFromBitmap(Bitmap bitmap) {

		Drawable drawable = new BitmapDrawable(MktApp.instance().getResources(), bitmap);
		return drawable;
	}

	/**
	 * 解碼base64
	 * 
	 * @param name
	 * @return
	 */
	public String getNameFB64(String name) {
		// Returns null both for null input and for text Base64 cannot decode, because the
		// exception is swallowed; callers cannot tell the two apart.
		if (name != null)
			try {
				byte[] bak = Base64.decode(name, Base64.DEFAULT);
				return new String(bak, "UTF-8");
			} catch (Exception ec) {
			}
		return null;
	}

	private static final int HOUR_SIX = 6;
	private static final int HOUR_MAX = 24;

	/**
	 * 以整点计算，到隔天6点还需睡眠的毫秒数
	 * 
	 * @return
	 */
	public long getSleepMillisecond() {
		long millis = 0;
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// Only the hour is used; minutes and seconds are dropped. Example: at 22:40 this is (24 -
		// 22 + 6) = 8 hours = 28,800,000 ms. At 03:15 it gives 27 hours, so before 6 o'clock the
		// target is 6 o'clock of the following day.
		millis = (HOUR_MAX - hour + HOUR_SIX) * 60 * 60 * 1000L;
		return millis;
	}

	public Future<?> submitFileAsynMission(Runnable task) {
		// The returned Future lets the caller wait for or cancel the task, and an exception thrown
		// by the task is held in it rather than reported.
		return file_executor.submit(task);

	}

	public Future<?> submitImgAsynMission(Runnable task) {
		return img_executor.submit(task);
	}

}
