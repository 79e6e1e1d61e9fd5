/*
 * Static helpers that ask the package manager about installed apps and APK files, and that
 * install, uninstall, launch and inspect apps, compare signing certificates and read a device
 * identifier, most of them through the App singleton's context. Installs take one of two paths.
 * installApkSilent runs the pm command when this app holds the install permission as a system app.
 * installApkNormal checks whether the package is already present; if it is, checkSignInfo compares
 * MD5 digests of the first signature of the archive and of the installed app on a background
 * thread before handing the file to the system installer. Readers of uninstalled APKs use
 * reflection into hidden framework classes and fall back to this app's resources or null. Many
 * methods swallow exceptions and return false, null or an empty string.
 */
package com.main.apps.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.android.utils.ShellUtils;
import com.main.apps.App;
import com.main.apps.dialog.SignaDelDialog;
import com.main.apps.download.DownloadService;
import com.main.apps.entity.AppInfo;
import com.main.apps.entity.DownloadTask;
import com.main.apps.log.Log;
import com.main.apps.log.StatisticsUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.regex.Pattern;

public class PackageUtil {
	// 未安装
	public static final int STATE_UNINSTALL = 0;
	// 已安装
	public static final int STATE_INSTALLED = 1;
	// 已安装旧版
	public static final int STATE_INSTALLED_OLD_VERSION = 2;
	// 已安装新版
	public static final int STATE_INSTALLED_NEW_VERSION = 3;


	/**
	 * @return 检测app是否已安装
	 */
	public static boolean isInstalledApk(String pkg) {
		boolean isInstalled = false;
		try {
			// getPackageInfo throws when the package is absent, and the catch turns that into
			// false, so an empty name and a missing package give the same result.
			if (!TextUtils.isEmpty(pkg)) {
				Context sContext = App.getInstance().getApplicationContext();
				PackageInfo sPackageInfo = sContext.getPackageManager().getPackageInfo(pkg, 0);
				if (sPackageInfo != null) {
					isInstalled = true;
				}
			}
		} catch (Exception e) {
			Log.debug(PackageUtil.class, e.toString());
		}
		return isInstalled;
	}

	public static boolean isInstalledApk(String pkg, int versionCode) {
		boolean isInstalled = false;
		try {
			if (!TextUtils.isEmpty(pkg)) {
				Context sContext = App.getInstance().getApplicationContext();
				PackageInfo sPackageInfo = sContext.getPackageManager().getPackageInfo(pkg, 0);
				// versionCode is a minimum: asking for 10 returns true when 12 is installed and
				// false when 9 is installed.
				if (sPackageInfo != null && sPackageInfo.versionCode >= versionCode
						) {
					isInstalled = true;
				}
			}
		} catch (Exception e) {
			Log.debug(PackageUtil.class, e.toString());
		}
		return isInstalled;
	}
	/**
	 * @return 获取已安装app的info
	 */
	public static PackageInfo getInstalledApkInfo(String pkg) {
		PackageInfo sPackageInfo = null;
		try {
			if (!TextUtils.isEmpty(pkg)) {
				Context sContext = App.getInstance().getApplicationContext();
				// Stays null for an empty name or an uninstalled package, because the lookup
				// exception is logged and swallowed; checkAppVersion relies on that null.
				sPackageInfo = sContext.getPackageManager().getPackageInfo(pkg, 0);
			}
		} catch (Exception e) {
			Log.debug(PackageUtil.class, e.toString());
		}
		return sPackageInfo;
	}

	/**
	 * @return 静默安装apk
	 */
	public static boolean installApkSilent(String path) {
		boolean success = false;
		try {
			// A silent install is tried only when hasInstallPermission passes; otherwise false
			// returns without running any command.
			if (hasInstallPermission()) {
				String result = installApkForSilent(path);
				Log.info(PackageUtil.class, "installApk result = " + result);
				if (!TextUtils.isEmpty(result)) {
					// Success is judged by searching the combined stderr and stdout of pm for the
					// word success, ignoring case, so output reading Success gives true and any
					// text without that word gives false.
					success = result.toLowerCase().contains("success");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}

	@SuppressLint("NewApi")
	public static boolean hasInstallPermission() {
		try {
			String pkg = App.getInstance().getPackageName();
			PackageManager sPackageManager = App.getInstance()
					.getPackageManager();
			PackageInfo sPackageInfo = sPackageManager.getPackageInfo(pkg,
					PackageManager.GET_PERMISSIONS);
			// The permission is considered only when this app is a system app or an updated system
			// app; a normal install falls through to false.
			if ((sPackageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0
					|| (sPackageInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) > 0) {
				// From Jelly Bean on, requestedPermissionsFlags holds one grant bit per requested
				// permission, and the index of INSTALL_PACKAGES in requestedPermissions selects
				// its flag.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					String[] permissions = sPackageInfo.requestedPermissions;
					for (int i = 0; i < permissions.length; i++) {
						if (Manifest.permission.INSTALL_PACKAGES
								.equals(permissions[i])) {
							return (sPackageInfo.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) > 0;
						}
					}
				} else {
					// Older releases lack those flags, so the APKs under /system/app are scanned
					// for the one whose package name matches this app, and merely requesting
					// INSTALL_PACKAGES there counts as holding it.
					File dirFile = new File("/system/app");
					if (dirFile != null && dirFile.exists()) {
						File[] files = dirFile.listFiles();
						for (File file : files) {
							if (file != null && file.length() > 0
									&& file.getName().endsWith(".apk")) {
								try {
									sPackageInfo = sPackageManager
											.getPackageArchiveInfo(
													file.getAbsolutePath(),
													PackageManager.GET_PERMISSIONS);
									if (sPackageInfo != null
											&& pkg.equals(sPackageInfo.packageName)) {
										for (int i = 0; i < sPackageInfo.requestedPermissions.length; i++) {
											if (Manifest.permission.INSTALL_PACKAGES
													.equals(sPackageInfo.requestedPermissions[i])) {
												return true;
											}
										}
									}
								} catch (Exception e) {
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private static String installApkForSilent(String path) {
		String result = "";
		Process process = null;
		InputStream errIs = null;
		InputStream inIs = null;
		try {
			// The -r option of pm install replaces an existing install of the same package.
			String[] args = new String[] { "pm", "install", "-r", path };
			ProcessBuilder processBuilder = new ProcessBuilder(args);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			process = processBuilder.start();
			errIs = process.getErrorStream();
			int read = 0;
			// stderr is read to end-of-stream before stdout, so the returned text holds the error
			// output first and then the normal output.
			while ((read = errIs.read()) != -1) {
				baos.write(read);
			}

			baos.write(("/n").getBytes());
			inIs = process.getInputStream();
			while ((read = inIs.read()) != -1) {
				baos.write(read);
			}

			byte[] data = baos.toByteArray();
			result = new String(data);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (errIs != null) {
					errIs.close();
				}
				if (inIs != null) {
					inIs.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The pm process is destroyed even when reading failed; an exception leaves result
			// empty, which installApkSilent treats as failure.
			if (process != null) {
				process.destroy();
			}
		}
		return result;
	}

	/**
	 * 普通方式安装apk
	 */
	public static void installApkNormal(AppInfo appInfo, int type) {
		// Wraps the catalogue entry in a download task tagged with type, so files already
		// downloaded and files still to fetch share one path.
		DownloadTask downloadTask = DownloadTask.convert(appInfo);
		downloadTask.type = type;
		installApkNormal(downloadTask);
	}

	public static void installApkNormal(DownloadTask downloadTask) {
		try {
			String filePath = Util.getDownloadedFilePath(downloadTask);
			File file = new File(filePath);
			// A missing or zero-length file counts as not downloaded and resumes the download
			// through DownloadService instead of installing.
			if (file.exists() && file.length() > 0) {
				String pkg = Util.getPackageFromDownPath(file);
				// An installed package goes through the signature check first, because a
				// replacement signed differently cannot update it; a new package goes straight to
				// the system installer.
				if(isInstalledApk(pkg)){//覆盖安装
					App.getInstance().showToast("正在校验签名....");
					checkSignInfo(file);
				}else{
					installAppNormal(file);
				}
			} else {//下载
				Context sContext = App.getInstance().getApplicationContext();
				DownloadService.goOnDownloadTask(sContext,downloadTask.type,downloadTask);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same routing as the task overload, but it does not check that the file exists or is
	 * non-empty.
	 */
	public static void installApkNormal(String filePath){
		try {
			File file = new File(filePath);
			String pkg = Util.getPackageFromDownPath(file);
			if(isInstalledApk(pkg)){//覆盖安装
				App.getInstance().showToast("正在校验签名....");
				checkSignInfo(file);
			}else{
				installAppNormal(file);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void installAppNormal(File file){
		try {
			Context sContext = App.getInstance().getApplicationContext();
			Intent intent = new Intent();
			// NEW_TASK is needed because the application context, not an activity, starts the
			// installer.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file),
					"application/vnd.android.package-archive");
			sContext.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void checkSignInfo(final File mFile){
		final String pkg = Util.getPackageFromDownPath(mFile);
		final Context mContext=App.getInstance().getApplicationContext();
		// The signature and version work parses APK archives, so it runs on a new thread, and the
		// installer or dialog is started from that thread.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					String newAppsignal = PackageUtil.getApkSignatureWithPath(mContext,
							mFile.getPath());
					String oldAppsignal = PackageUtil
							.getApkSignatureWithPackageName(mContext, pkg);
					// Equal digests allow the install only when checkAppVersion reports a higher
					// version; an equal or lower version is dropped with no message. A null or
					// different archive digest opens SignaDelDialog for the package.
					if(newAppsignal != null && newAppsignal.equals(oldAppsignal)  ){
						if(PackageUtil.checkAppVersion(mFile.getPath())){
							installAppNormal(mFile);
						}
					}else {
						SignaDelDialog.actionSignaDelDialog(mContext, pkg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		Thread t=new Thread(runnable);
		t.start();
	}
	
	public static boolean checkAppVersion(String path){
		// Starts true so that a package that is not installed counts as newer.
		boolean isLatest=true;
		Context mContext = App.getInstance().getApplicationContext();
		AppSnippet newAppInfo = getAppSnippet(mContext, Uri.parse(path));
		PackageInfo oldAppInfo = getInstalledApkInfo(newAppInfo.packageName);
		if(oldAppInfo!=null){
			int newversion = newAppInfo.versionCode;
			int oldversion = oldAppInfo.versionCode;
			// Example: archive version 21 against installed 20 gives 1, so true; 20 against 20
			// gives 0, so false.
			if (newversion - oldversion <= 0) {
				isLatest= false;
			}
		}
		return isLatest;
	}

	public static void uninstallApp(Context context, String pkg) {
		try {
			if (isInstalledApk(pkg)) {
				// The package being removed is stored on the App instance before the system
				// uninstall screen opens; nothing happens for packages that are not installed.
				App.getInstance().mUninstallingPkg=pkg;
				Uri packageUri = Uri.parse("package:" + pkg);
				Intent intent = new Intent(Intent.ACTION_DELETE, packageUri);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void openAppDetailInfo(Context context, String pkg) {
		try {
			if (isInstalledApk(pkg)) {
				// The package: URI selects this app's page in the system application details
				// settings.
				Uri packageUri = Uri.parse("package:" + pkg);
				Intent intent = new Intent(
						android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
						packageUri);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return 根据包名打开app即启动此app
	 */
	public static boolean startApp(int type, int action, String packageName, long pageId) {
		boolean rlt=false;
		// The open is logged to StatisticsUtil only after a successful launch.
		if(startApp(packageName)){
			rlt=true;
			StatisticsUtil.addOpenAppLog(type, action, packageName, pageId);
		}
		return rlt;
	}
	
	public static boolean startApp(String pkg) {
		boolean rlt=false;
		try {
			Context sContext = App.getInstance().getApplicationContext();
			if (isInstalledApk(pkg)) {
				PackageManager packageManager = sContext.getPackageManager();
				// getLaunchIntentForPackage gives null for a package without a launcher activity,
				// which leaves the result false.
				Intent intent = packageManager.getLaunchIntentForPackage(pkg);
				if (intent != null) {
					sContext.startActivity(intent);
					rlt=true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rlt;
	}

	public static boolean isUserApp(Context context, String pkg) {
		boolean isUserApp = false;
		try {
			PackageInfo sPackageInfo = context.getPackageManager()
					.getPackageInfo(pkg, 0);
			if (sPackageInfo != null) {
				// A user app lacks FLAG_SYSTEM or is a system app that has been updated; a package
				// that is not installed gives false.
				if ((sPackageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0
						|| (sPackageInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) > 0) {
					isUserApp = true;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return isUserApp;

	}

	public static String getSystemSignature(Context context) {
		try {
			// Takes the first APK under /system/framework that yields a signature and returns the
			// MD5 of its first certificate; listing order decides which APK is used, and null
			// returns when none qualifies.
			File dirFile = new File("/system/framework");
			if (dirFile != null && dirFile.isDirectory()) {
				File[] files = dirFile.listFiles();
				for (File file : files) {
					if (file.getName().endsWith(".apk")) {
						Signature[] signs = getSignature(context, file.getAbsolutePath());
						if(signs!=null&&signs.length>0){
							return getSignatureMD5(signs[0].toByteArray());
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}



	public static boolean AppisRunningInFront(String packageName) {
		boolean isRunningInFront = false;
		ActivityManager am = (ActivityManager) App.getInstance().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> infos = am.getRunningAppProcesses();
		if (infos.size() == 0) {
			return false;
		}
		for (ActivityManager.RunningAppProcessInfo rapi:infos) {
			// Matching is by process name, and a process of service importance also counts as
			// running in front here.
			if (rapi.processName.equals(packageName)) {
				if (rapi.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND||rapi.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE) {
					isRunningInFront = true;
					break;
				}
			}
		}
		return isRunningInFront;
	}



	public static String getTopActivity(int type) {
		String runningActivity;
		ActivityManager activityManager = (ActivityManager) App.getInstance().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		// Only the top task is read; type 1 returns its top activity's package name, any other
		// value its class name, and an empty string comes back when no task is reported.
		List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
		if (runningTaskInfos != null && !runningTaskInfos.isEmpty()) {
			switch (type) {
				case 1:
					runningActivity = runningTaskInfos.get(0).topActivity.getPackageName();
					break;
				default:
					runningActivity = runningTaskInfos.get(0).topActivity.getClassName();
					break;
			}
			return runningActivity;
		}
		return "";
	}

/**
 * 根据相关信息获取相应的APP应用签名 	                           
 */

	public static String getApkSignatureWithPath(Context context,String apkPath) {
		try {
			// Digest of the first signature in the archive at apkPath, or null when there is none
			// or reading fails.
			Signature[] signatures=getSignature(context, apkPath);
			if(signatures!=null&&signatures.length>0){
				return getSignatureMD5(signatures[0].toByteArray());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static String getApkSignatureWithPackageName(Context context,String pkg) {
		try{
			// GET_SIGNATURES fills signatures for the installed package; a missing package ends in
			// the catch and null.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkg,  PackageManager.GET_SIGNATURES);
			if(packageInfo.signatures!=null&&packageInfo.signatures.length>0){
				return getSignatureMD5(packageInfo.signatures[0].toByteArray());
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	} 
	
	private static Signature[] getSignature(Context context,String apkPath) {
		// getPackageArchiveInfo gives null for an archive it cannot parse; the exception that
		// follows reaches the callers' catch blocks, which return null.
		PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(apkPath,PackageManager.GET_SIGNATURES);
		return packageInfo.signatures;
	}
	
	private static String getSignatureMD5(byte[] sign){
		String signatureMD5 = "";
		try {
			// A failed digest leaves the empty string as the result.
			signatureMD5 = MD5.getMD5(sign);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return signatureMD5;
	}

/**
 *  未安装的apk信息，包括名称 图标 版本号等
 */
	public static class AppSnippet {
		/**
		 * Filled by getAppSnippet from an APK file that need not be installed.
		 */
		public CharSequence label;
		public Drawable icon;
		public String packageName;
		public String versionName;
		public int versionCode;
	}

	public static AppSnippet getAppSnippet(Context context, Uri packageURI) {
		AppSnippet as = null;
		try {
			String apkPath = packageURI.getPath();
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageArchiveInfo(apkPath, 1);
			// Resources built from the archive itself let the icon and label ids resolve against
			// the APK rather than against this app.
			Resources pRes = getUninstalledApkResources(context, apkPath);
			if (pi == null) {
				// Null returns when the archive cannot be parsed.
				return as;
			}
			as = new AppSnippet();
			as.icon = pRes.getDrawable(pi.applicationInfo.icon);
			as.packageName = pi.packageName;
			as.versionName = pi.versionName;
			as.versionCode = pi.versionCode;
			boolean fail = true;
			try {
				// The label comes from the archive's resources first; if that throws, the package
				// manager derives one from the ApplicationInfo.
				as.label = (String) pRes.getText(pi.applicationInfo.labelRes);
				fail = false;
			} catch (Exception e) {

			}
			if (fail) {
				as.label = pm.getApplicationLabel(pi.applicationInfo);
			}
		} catch (Exception e) {

		}
		// A later failure, such as a missing icon resource, returns the snippet as built so far,
		// with its other fields at their defaults.
		return as;
	}

	public static Resources getUninstalledApkResources(Context context,
			String apkPath) {
		Resources pRes;
		// An empty path or a file that does not exist gives this app's own Resources instead of
		// failing.
		if (TextUtils.isEmpty(apkPath)) {
			pRes = context.getResources();
		} else {
			File apkFile = new File(apkPath);
			if (!apkFile.exists()) {
				pRes = context.getResources();
			} else {
				String PATH_AssetManager = "android.content.res.AssetManager";
				try {
					Class<?>[] typeArgs = new Class[1];
					typeArgs[0] = String.class;
					Object[] valueArgs = new Object[1];
					valueArgs[0] = apkPath;
					Class<?> assetMagCls = Class.forName(PATH_AssetManager);
					// A new AssetManager from its no-argument constructor gets the APK added
					// through the hidden addAssetPath method, so its resources can be read without
					// installing it.
					Object assetMag = assetMagCls.newInstance();
					Method assetMag_addAssetPathMtd = assetMagCls
							.getDeclaredMethod("addAssetPath", typeArgs);
					assetMag_addAssetPathMtd.invoke(assetMag, valueArgs);
					Class<Resources> c = Resources.class;

					Resources res = context.getResources();
					typeArgs = new Class[3];
					typeArgs[0] = assetMag.getClass();
					typeArgs[1] = res.getDisplayMetrics().getClass();
					typeArgs[2] = res.getConfiguration().getClass();
					// The Resources constructor taking AssetManager, DisplayMetrics and
					// Configuration gives the new object this app's current screen metrics and
					// configuration.
					Constructor<Resources> resCt = c.getConstructor(typeArgs);
					valueArgs = new Object[3];
					valueArgs[0] = assetMag;
					valueArgs[1] = res.getDisplayMetrics();
					valueArgs[2] = res.getConfiguration();
					pRes = resCt.newInstance(valueArgs);
				} catch (Exception e) {
					e.printStackTrace();
					// When reflection fails, this app's Resources are returned, so lookups with
					// the archive's ids go against this app's own table.
					pRes = context.getResources();
				}
			}
		}
		return pRes;
	}

	
	public static ApplicationInfo getUninstalledApkInfo(Context context, String apkPath) {
		ApplicationInfo info=null;
		try {
			// Uses the hidden PackageParser by reflection: build it with the path, call
			// parsePackage with the file, path, default metrics and flags 0, then read the
			// applicationInfo field of the parsed package; any missing member or parse error gives
			// null.
			String pkgParserName = "android.content.pm.PackageParser";
			Class<?> pkgParserCls = Class.forName(pkgParserName);
			Class<?>[] typeArgs = new Class[1];
			typeArgs[0] = String.class;
			Constructor<?> pkgParserCt = pkgParserCls.getConstructor(typeArgs);
			Object[] valueArgs = new Object[1];
			valueArgs[0] = apkPath;
			Object pkgParser = pkgParserCt.newInstance(valueArgs);
			DisplayMetrics metrics = new DisplayMetrics();
			metrics.setToDefaults();
			typeArgs = new Class[4];
			typeArgs[0] = File.class;
			typeArgs[1] = String.class;
			typeArgs[2] = DisplayMetrics.class;
			typeArgs[3] = Integer.TYPE;
			Method pkgParser_parsePackageMtd = pkgParserCls.getDeclaredMethod("parsePackage", typeArgs);
			valueArgs = new Object[4];
			valueArgs[0] = new File(apkPath);
			valueArgs[1] = apkPath;
			valueArgs[2] = metrics;
			valueArgs[3] = 0;
			Object pkgParserPkg = pkgParser_parsePackageMtd.invoke(pkgParser, valueArgs);
			Field appInfoFld = pkgParserPkg.getClass().getDeclaredField("applicationInfo");
			info = (ApplicationInfo) appInfoFld.get(pkgParserPkg);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return info;
	}
	
	public static String getShellIMEI(){
		String imei = "000000000000000";
		String command = "dumpsys iphonesubinfo";
		// The dumpsys output is read only on a rooted device; otherwise the default value returns
		// unchanged.
		if(ShellUtils.hasRooted()){
			String result="";
			result=ShellUtils.runCmd(command);
			// All whitespace is removed, and substring(index + 9) skips the nine characters of
			// DeviceID= and keeps everything after it.
			result=Pattern.compile("\\s*|\t|\r|\n").matcher(result).replaceAll("");
			if(!TextUtils.isEmpty(result)){
				int index=result.indexOf("DeviceID=");
				if(index!=-1){
					imei=result.substring(index+9);
					// A value of three characters or fewer counts as absent and restores the
					// default.
					if(TextUtils.isEmpty(imei)||imei.length()<=3){
						imei = "000000000000000";
					}
				}
			}
		}
		return imei;
	}

	public static final int TYPE_MOVE_TO_ROM=1;
	public static final int TYPE_MOVE_TO_SDCARD=2;
	public static final int TYPE_CANNOT_MOVE=3;

	public static String getIMEI() {
		String imei = null;
		String imei1 = null;
		String imei2 = null;
		File imeifile = new File("/etc/EngineX/Phonelog");
		// A missing or unreadable file falls back to the root shell path; otherwise lines holding
		// IMEI1: or IMEI2: are parsed.
		if(!imeifile.exists() || !imeifile.canRead()){
			imei = getShellIMEI();
		}else{
			BufferedReader bufferedreader = null;
			try {
				InputStreamReader read = new InputStreamReader(new FileInputStream(imeifile));
				bufferedreader = new BufferedReader(read);
				String s;
				while ((s = bufferedreader.readLine()) != null) {
					if (s.contains("IMEI1:")) {
						// substring(6) drops the first six characters, the length of the tag,
						// which assumes the tag starts the line; a later matching line overwrites
						// an earlier one.
						imei1 = s.substring(6);
					} else if (s.contains("IMEI2:")) {
						imei2 = s.substring(6);
					}
				}
				bufferedreader.close();
				// Nulling the reader after closing it keeps the finally block from closing it a
				// second time.
				bufferedreader = null;
				// Values of three characters or fewer are ignored; when both are valid they are
				// joined with a comma, so first and second become first,second.
				if (!TextUtils.isEmpty(imei1) && imei1.length() > 3) {
					imei = imei1;
				}
				if (!TextUtils.isEmpty(imei2) && imei2.length() > 3) {
					if (!TextUtils.isEmpty(imei)) {
						imei = imei + "," + imei2;
					} else {
						imei = imei2;
					}
				}
				if (TextUtils.isEmpty(imei) || imei.length() <= 3) {
					imei = "000000000000000";
				}
			} catch (Exception e) {
				// Any read error gives the default value.
				imei = "000000000000000";
			}finally {
				if (bufferedreader != null) {
					try {
						bufferedreader.close();
					} catch (Exception ex) {
					}
				}
			}
		}
		return imei;
	}
}
