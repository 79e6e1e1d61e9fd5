package com.main.apps.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Patterns;

import com.android.utils.ShellUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.main.apps.App;
import com.main.apps.download.DownloadService;
import com.main.apps.entity.AppInfo;
import com.main.apps.entity.DownloadTask;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Util {

    private static final String TMP_SUFFIX = ".tmp";

    private static Context getContext() {
        return App.getInstance().getApplicationContext();
    }

    private static PackageInfo getSelfPackageInfo() {
        try {
            return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return new PackageInfo();
        }
    }

    public static String getAppVersion() {
        String name = getSelfPackageInfo().versionName;
        return name == null ? "" : name;
    }

    public static int getAppVersionCode() {
        return getSelfPackageInfo().versionCode;
    }

    /** manifest 中 <meta-data> 的值 */
    private static String getMetaData(String key, String def) {
        try {
            Bundle meta = getContext().getPackageManager()
                    .getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (meta != null && meta.get(key) != null) {
                return String.valueOf(meta.get(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return def;
    }

    public static String getChannel() {
        return getMetaData("UMENG_CHANNEL", "0");
    }

    public static String getUmengKey() {
        return getMetaData("UMENG_APPKEY", "");
    }

    public static String getShopId() {
        return getMetaData("SHOP_ID", "0");
    }

    public static String getMarketId() {
        return getMetaData("MARKET_ID", "0");
    }

    private static TelephonyManager getTelephonyManager() {
        return (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static String getIMEI() {
        String imei = null;
        try {
            imei = getTelephonyManager().getDeviceId();
        } catch (Exception e) {
            // 无权限时读文件
        }
        return TextUtils.isEmpty(imei) ? PackageUtil.getIMEI() : imei;
    }

    public static String getDeviceName() {
        return Build.MODEL;
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static String getTMobileName() {
        String name = getTelephonyManager().getNetworkOperatorName();
        return name == null ? "" : name;
    }

    public static String getSelfSignature() {
        return PackageUtil.getApkSignatureWithPackageName(getContext(), getContext().getPackageName());
    }

    public static boolean isSimAvailable() {
        return getTelephonyManager().getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    public static boolean isSDCardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getSDPath(Context context) {
        return Environment.getExternalStorageDirectory().getPath();
    }

    /** 用户活跃时段 (7:00-23:00)，其余时间做自动更新 */
    public static boolean isActiveTime() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return hour >= 7 && hour < 23;
    }

    public static boolean checkRoot() {
        return ShellUtils.hasRooted();
    }

    public static boolean isUrl(String str) {
        return str != null && Patterns.WEB_URL.matcher(str).matches();
    }

    public static long getAvailMem(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        return info.availMem;
    }

    /** /proc/meminfo 中的 MemTotal，字节 */
    public static long getTotalMemory() {
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"));
            try {
                String line = reader.readLine();
                return Long.parseLong(line.replaceAll("\\D+", "")) * 1024;
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            return 0;
        }
    }

    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int w = Math.max(1, drawable.getIntrinsicWidth());
        int h = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    public static void startSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** 自定义协议的链接交给系统处理 */
    public static boolean openUrl(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void downloadApk(Context context, String url) {
        DownloadService.downloadUrl(context, DownloadTask.TYPE_WEB, url, 0, 0);
    }

    public static void installApk(File file, Context context) {
        PackageUtil.installAppNormal(file);
    }

    public static HttpHandler<File> addNewDownload(String url, String target, RequestCallBack<File> callback,
            Context context) {
        return new HttpUtils().download(url, target, true, true, callback);
    }

    public static boolean deleteFile(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child);
                }
            }
        }
        return file.delete();
    }

    public static boolean deleteFile(String path) {
        return !TextUtils.isEmpty(path) && deleteFile(new File(path));
    }

    public static boolean upZipFile(File zip, String dir) throws Exception {
        ZipFile zipFile = new ZipFile(zip);
        try {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            String root = new File(dir).getCanonicalPath() + File.separator;
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(dir, entry.getName());
                if (!target.getCanonicalPath().startsWith(root)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                InputStream in = zipFile.getInputStream(entry);
                OutputStream out = new FileOutputStream(target);
                try {
                    copy(in, out);
                } finally {
                    in.close();
                    out.close();
                }
            }
        } finally {
            zipFile.close();
        }
        return true;
    }

    private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }

    public static byte[] gzipCompress(byte[] data) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(data);
        gzip.close();
        return out.toByteArray();
    }

    /** imei 与时间串按位异或后 Base64，服务器用同一时间串还原 */
    public static String encryptString(String imei, String time) {
        byte[] data = (imei == null ? "" : imei).getBytes();
        byte[] key = time.getBytes();
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
        return new String(android.util.Base64.encode(data, android.util.Base64.NO_WRAP));
    }

    public static String readTextFromAssert(Context context, String name) {
        try {
            InputStream in = context.getAssets().open(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                copy(in, out);
            } finally {
                in.close();
            }
            return out.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static long formatDate(String date, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(date).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    public static String formatDate(long time, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(time));
    }

    public static <T> ArrayList<T> listToArrayList(List<T> list) {
        return new ArrayList<T>(list);
    }

    public static void cancelTask(AsyncTask<?, ?, ?> task, boolean mayInterrupt) {
        if (task != null) {
            task.cancel(mayInterrupt);
        }
    }

    /** 不参与更新检查的应用：自身、无安装包的、平台签名的系统应用 */
    public static boolean filterUpdateApp(Context context, PackageInfo pi, String sysSignature) {
        ApplicationInfo ai = pi.applicationInfo;
        if (ai == null || TextUtils.isEmpty(ai.sourceDir) || pi.packageName.equals(context.getPackageName())) {
            return true;
        }
        if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0 && sysSignature != null) {
            return sysSignature.equals(PackageUtil.getApkSignatureWithPackageName(context, pi.packageName));
        }
        return false;
    }

    public static int computeProgress(long current, long total) {
        if (total <= 0) {
            return 0;
        }
        return (int) Math.min(100, current * 100 / total);
    }

    public static int getDownloadProgress(DownloadTask task) {
        return computeProgress(getCurrDownloadSize(task), task.taskSize);
    }

    /** 已下载的字节数：临时文件，或已完成的文件 */
    public static long getCurrDownloadSize(DownloadTask task) {
        File tmp = new File(getDownloadingFilePath(task));
        if (tmp.exists()) {
            return tmp.length();
        }
        File done = new File(getDownloadedFilePath(task));
        return done.exists() ? done.length() : 0;
    }

    /** 下载文件名：<包名>_<类型>.apk */
    private static String getDownloadedFilePath(int type, String pkg) {
        return App.getInstance().getApkCacheDir() + File.separator + pkg + "_" + type + ".apk";
    }

    public static String getDownloadedFilePath(int type, AppInfo appInfo) {
        return getDownloadedFilePath(type, appInfo.packageName);
    }

    public static String getDownloadedFilePath(DownloadTask task) {
        return getDownloadedFilePath(task.type, task.pkg);
    }

    public static String getDownloadingFilePath(DownloadTask task) {
        return getDownloadedFilePath(task) + TMP_SUFFIX;
    }

    private static String getDownName(File file) {
        String name = file.getName();
        if (name.endsWith(TMP_SUFFIX)) {
            name = name.substring(0, name.length() - TMP_SUFFIX.length());
        }
        if (name.endsWith(".apk")) {
            name = name.substring(0, name.length() - 4);
        }
        return name;
    }

    public static String getPackageFromDownPath(File file) {
        String name = getDownName(file);
        int index = name.lastIndexOf('_');
        return index > 0 ? name.substring(0, index) : name;
    }

    public static int getTypeFromDownPath(File file) {
        String name = getDownName(file);
        try {
            return Integer.parseInt(name.substring(name.lastIndexOf('_') + 1));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String getFileNameFromUri(String url) {
        String path = Uri.parse(url).getLastPathSegment();
        return path == null ? url : path;
    }
}
