/*
 * Shared constants and static helpers for the file browser. The constants are codes for where a
 * list was opened from, which storage root to use, list row kinds and file categories, plus a
 * suffix table per category. getSDPath maps a path code to a directory and isSDAvailable tests
 * that directory. The APK directory helpers read the cache location from SettingInfo. mRootPath
 * and mBackPath are public mutable statics that any caller can change.
 */
package com.main.apps.fileexplorer;

import android.annotation.SuppressLint;
import android.os.Environment;

import com.main.apps.App;
import com.main.apps.entity.SettingInfo;

import java.io.File;

public class FileUtil {

	public static final int MENU_ITEM_ONLYFOLDER = 10;
	public static final int MENU_ITEM_NEWFILE = 11;
	public static final int MENU_ITEM_CACHEPATH= 12;
	
	/**
	 * 从文件加载列表打开
	 */
	public final static int VIEW_FROM_LOADLIST = 8;
	/**
	 * 从分类列表打开
	 */
	public final static int VIEW_FROM_CLASSIFY = 9;

	/**
	 * 路径类型：sdcard
	 */
	public final static int VIEW_PATH_SDCARD = 13;
	/**
	 * 路径类型：外置sdcard
	 */
	public final static int VIEW_PATH_EXT_SDCARD = 14;
	/**
	 * 路径类型：根目录
	 */
	public final static int VIEW_PATH_ROOT = 15;
	
	/**
	 * 列表项类型：文件
	 */
	public final static int VIEW_TYPE_FILE = 0;
	/**
	 * 列表项类型：文件夹
	 */
	public final static int VIEW_TYPE_FOLDER = 1;
	/**
	 * 列表项类型：返回父目录
	 */
	public final static int VIEW_TYPE_GOBACK = 2;
	
	/**
	 * 文件类型：视频
	 */
	public final static int FILE_TYPE_VIDEO = 3;
	/**
	 * 文件类型：文档
	 */
	public final static int FILE_TYPE_TEXT = 4;
	/**
	 * 文件类型：图片
	 */
	public final static int FILE_TYPE_IMAGE = 5;
	/**
	 * 文件类型：安装包
	 */
	public final static int FILE_TYPE_APK = 6;
	/**
	 * 文件类型：其它类型
	 */
	public final static int FILE_TYPE_OTHERS = 7;

	/**
	 * SDCARD根路径
	 */
	public final static String SDCARD = Environment
			.getExternalStorageDirectory().toString();
	/**
	 * ROOT根路径
	 */
	public final static String ROOT_NAME = "/";
	public final static String SDCARD_NAME = "sdcard";

	public static final String[] FILE_SUFFIX_VIDEO = { ".avi", ".mp4", ".rmvb",".rm", ".mkv",".wmv" };
	public static final String[] FILE_SUFFIX_TEXT = { ".txt", ".ini", ".log",".sh", ".html", ".xml" };
	public static final String[] FILE_SUFFIX_IMAGE = { ".jpg", ".jpeg", ".jpe",".jfif", ".gif", ".tif", ".tiff", ".png" };
	public static final String[] FILE_SUFFIX_APK = { ".apk" };
	/**
	 * Joins the four category tables in the same order: video, text, image, APK.
	 */
	public static final String[] FILE_SUFFIX = { ".avi", ".mp4", ".rmvb",".rm", ".mkv",".wmv",
											".txt", ".ini", ".log",".sh", ".html", ".xml",
											".jpg", ".jpeg", ".jpe",".jfif", ".gif", ".tif",
											".tiff", ".png", ".apk" };

	/**
	 * Candidate mount points for an external card, probed in order by getSDPath.
	 */
	@SuppressLint("SdCardPath")
	public static final String[] EXT_SDCARD_PATH = { "/mnt/sdcard2",
			"/mnt/sdcard-ext", "/mnt/ext_sdcard", "/mnt/sdcard/SD_CARD",
			"/mnt/sdcard/extra_sd", "/mnt/extrasd_bind", "/mnt/sdcard/ext_sd",
			"/mnt/sdcard/external_SD", "/storage/sdcard1", "/storage/extSdCard" };

	public static String mRootPath = "/";
	public static String mBackPath = "";
	
	public static final boolean provinceTraffic = true;

	
	/**
	 * True if the resolved directory is readable or writable. A path that does not exist fails
	 * both checks.
	 */
	public static boolean isSDAvailable(int mPathType) {
		String path=getSDPath(mPathType);
		File file = new File(path);
		return file.canRead() || file.canWrite();
	}
	
	public static String getSDPath(int pathType) {
		String path = null;
		switch (pathType) {
		case VIEW_PATH_EXT_SDCARD:
			// The loop never breaks, so the last existing candidate wins. If both /mnt/sdcard2 and
			// /storage/sdcard1 exist, the result is /storage/sdcard1. If none exists, the root "/"
			// is used.
			for (String ext : EXT_SDCARD_PATH) {
				if (new File(ext).exists())
					path = ext;
			}
			if (path == null) {
				path = ROOT_NAME;
			}
			break;
		case VIEW_PATH_ROOT:
			path = ROOT_NAME;
			break;
		// Covers VIEW_PATH_SDCARD and any unknown code.
		default:
			path = SDCARD;
			if (path == null)
				path = ROOT_NAME;
			break;
		}
		return path;
	}

	public static int getFileType(String[] suffix) {
		if (suffix == null)
			return FILE_TYPE_OTHERS;
		// Array equals compares references, so only the FILE_SUFFIX_* constants themselves match.
		// A copy with the same contents yields FILE_TYPE_OTHERS.
		if (suffix.equals(FILE_SUFFIX_VIDEO)) {
			return FILE_TYPE_VIDEO;
		}
		if (suffix.equals(FILE_SUFFIX_TEXT)) {
			return FILE_TYPE_TEXT;
		}
		if (suffix.equals(FILE_SUFFIX_IMAGE)) {
			return FILE_TYPE_IMAGE;
		}
		if (suffix.equals(FILE_SUFFIX_APK)) {
			return FILE_TYPE_APK;
		}
		return FILE_TYPE_OTHERS;
	}
	
	public static void initDefaultApkDir() {
		String defaultpath = SettingInfo.getInstance().apkcachedir;
		File defaultFile = new File(defaultpath);
		if (!defaultFile.exists()) {
			// mkdir creates only the last path segment, so the parent directory must already
			// exist.
			defaultFile.mkdir();
		}
	}
	
	public static boolean isDefaultApkDir(String path) {
		boolean isTag = false;
		String defaultpath = SettingInfo.getInstance().apkcachedir;
		// Matches in either direction and on any substring overlap. For example, path "/sdcard"
		// against cache dir "/sdcard/apk" matches, and so does any path inside the cache dir. A
		// match also shows a toast.
		if (defaultpath.contains(path)||path.contains(defaultpath)) {
			App.getInstance().showToast("默认存储路径是受保护的文件！");
			isTag = true;
		}
		return isTag;
	}

}
