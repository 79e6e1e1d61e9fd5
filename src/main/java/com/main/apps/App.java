/*
 * Process-wide setup that runs once at startup and then serves the rest of the app. onCreate
 * records the instance, initialises logging, the crash handler and the image loader, creates the
 * toast handler, registers a connectivity receiver, loads settings, starts CommonService and
 * listens for screen on/off. Counted WiFi and wake locks let several callers share one system
 * lock, which is freed only when the last holder releases it. Cache folders live under external
 * storage when it is available and under the app's internal cache otherwise. Toast requests become
 * messages to a handler built on the main thread, so the toast itself is always shown there.
 */
package com.main.apps;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.main.apps.entity.SettingInfo;
import com.main.apps.log.CrashExceptionHandler;
import com.main.apps.log.Log;
import com.main.apps.net.ConnectionMonitor;
import com.main.apps.receiver.SystemReceiver;
import com.main.apps.service.CommonService;
import com.main.apps.util.Const;
import com.main.apps.util.Util;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.main.apps.util.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;

public class App extends Application {
    /**
     * Assigned in onCreate; getInstance returns this recorded instance from then on.
     */
    private static App mInstance;
    
    private MyHandler mHandler;
    /**
     * WiFi锁
     */
    private WifiManager.WifiLock wifiLock = null;
    /**
     * 电源唤醒锁
     */
    private PowerManager.WakeLock mwakeLock = null;
    /**
     * Counts outstanding acquireWiFiLock calls; the system lock is taken when the count reaches 1
     * and released when it falls back to 0.
     */
    private int mWiFiFlag = 0;
    /**
     * Same counting scheme as mWiFiFlag, applied to the partial wake lock.
     */
    private int mPowerFlag = 0;
    
    private ConnectionMonitor mConnectionMonitor;
    
    /**
     * 记录卸载的应用包名
     */
    public String mUninstallingPkg;
    
    public static App getInstance() {
        if (mInstance == null) {
            mInstance = new App();
        }
        return mInstance;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;

        Log.getInstance().init();
        
        //设置全局异常处理类  
        CrashExceptionHandler crashHandler = CrashExceptionHandler.getInstance();
        crashHandler.init(getApplicationContext());
        
        initImageLoader();
        // onCreate runs on the main thread, so this handler is bound to the main looper and every
        // toast it posts is shown on the UI thread.
        mHandler = new MyHandler(this);

        registerConnectionMonitor();
        // Settings must be loaded before the app version is written into them and before anything
        // reads them.
        SettingInfo.getInstance().load();
        SettingInfo.getInstance().setAppVersion(Util.getAppVersion());

        CommonService.actionCommonService(getApplicationContext(), "g");

        registerListener();
    }

    /**
     * 注册各监听事件的接受器
     */
    private void registerListener() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        SystemReceiver receiver = new SystemReceiver();
        // Screen on/off broadcasts reach only receivers registered in code, so this receiver
        // cannot be declared in the manifest instead.
        registerReceiver(receiver, filter);
    }

    /**
     * 获取皮肤下载存放路径
     */
    public String getSkinCacheDir() {
        String dir = initCacheDir() + File.separator + ".skin";
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
        }
        return dir;
    }

    /**
     * 获取apk包下载存放路径
     */
    public String getApkCacheDir() {
        // A directory the user has set wins. Otherwise the default is written back and saved, so
        // later calls keep returning it. For example, an empty apkcachedir becomes "<root>/apk"
        // and is persisted. Every call also saves the settings.
        String defaultDir = initCacheDir() + File.separator + "apk";
        String usercutomdir = SettingInfo.getInstance().apkcachedir;
        SettingInfo.getInstance().apkcachedir = !TextUtils.isEmpty(usercutomdir) ? usercutomdir : defaultDir;
        SettingInfo.getInstance().save();
        String currentDir = SettingInfo.getInstance().apkcachedir;
        File file = new File(currentDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        return currentDir;
    }

    /**
     * 获取日志存放路径
     */
    public String getLogCacheDir() {
        String dir =initCacheDir() + File.separator + ".log";
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
        }
        return dir;
    }

    public String initCacheDir() {
        File dir;
        
        try {
            if (Util.isSDCardAvailable()) {
                String cacheDirName;
                // The package name picks the folder name under external storage, so two packages
                // built from this code keep separate caches.
                if (getPackageName().equals("com.mycheering.apps")) {
                	cacheDirName = "MyCheering";
                } else {
                	cacheDirName = "MainApps";
                }
                
                String cacheDir = Const.SDCARD + File.separator + cacheDirName;
                dir = new File(cacheDir);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
            } else {
                dir = getCacheDir();
                if (!dir.exists()) {
                    dir.mkdirs();
                }
            }
        } catch (Exception e) {
            String cacheDirName;
            if (getPackageName().equals("com.mycheering.apps")) {
            	cacheDirName = "MyCheering";
            } else {
            	cacheDirName = "MainApps";
            }
            
            String cacheDir = Const.SDCARD + File.separator + cacheDirName;
            dir = new File(cacheDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
        // The result of mkdirs is not checked, so the returned path may not exist.
        return dir.getAbsolutePath();
    }

    private void initImageLoader() {
        // RGB_565 stores 2 bytes per pixel instead of 4, which halves bitmap memory but drops
        // transparency.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
        .cacheInMemory(true)
        .cacheOnDisc(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build();

        ImageLoaderConfiguration sConfiguration
        = new ImageLoaderConfiguration.Builder(getApplicationContext())
        .defaultDisplayImageOptions(defaultOptions)
        .denyCacheImageMultipleSizesInMemory() // 同一URL在内存中只缓存一种尺寸的图像
        .discCacheFileNameGenerator(new Md5FileNameGenerator()) // 用于在磁盘上创建缓存文件名字
        .tasksProcessingOrder(QueueProcessingType.LIFO)
        .build();

        ImageLoader.getInstance().init(sConfiguration); // 设置全局配置
    }

    private void registerConnectionMonitor() {
        // The null check makes this idempotent, so the receiver is registered at most once.
        if (mConnectionMonitor == null) {
            mConnectionMonitor = new ConnectionMonitor();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(mConnectionMonitor, filter);
        }
    }
    
    public void acquireWiFiLock() {
        // Only the first caller creates and acquires the lock. The lock is made
        // non-reference-counted, so the app's own counter decides when it is freed. Trace:
        // acquire, acquire gives a count of 2 and one lock held; release gives 1 and the lock
        // stays; release gives 0 and the lock is freed.
        mWiFiFlag ++;
        if (mWiFiFlag <= 1) {
            if (wifiLock == null) {
                wifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "kanbox");
            }
            if (!wifiLock.isHeld()) {
                wifiLock.setReferenceCounted(false);
                wifiLock.acquire();
                Log.info(App.class, "wifi lock=" + wifiLock.toString());
            }
        }
    }

    public void releaseWiFiLock() {
        // Extra releases when the count is already 0 are ignored, so the counter never goes
        // negative.
        if (mWiFiFlag >= 1) {
            mWiFiFlag --;
            if (mWiFiFlag <= 0) {
                if (wifiLock != null && wifiLock.isHeld()) {
                    Log.info(App.class, "Releasing wifi lock");
                    wifiLock.release();
                }
            }
        }
    }
    
    public void acquireWakeLock() {
        mPowerFlag ++;
        if (mPowerFlag <= 1) {
            // The wake lock object is created only when it is null. Release clears it, so the next
            // first acquire builds and acquires a fresh one. A partial lock keeps the CPU running
            // while the screen may turn off.
            if (mwakeLock == null) {
                Log.info(App.class, "Acquiring wake lock");
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                mwakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getCanonicalName());
                mwakeLock.acquire();
            }
        }
    }
    
    public void releaseWakeLock() {
        if (mPowerFlag >= 1) {
            mPowerFlag --;
            if (mPowerFlag <= 0) {
                if (mwakeLock != null && mwakeLock.isHeld()) {
                    mwakeLock.release();
                    mwakeLock = null;
                }
            }
        }
    }
    
    public void showToast(int msg) {
        showToast(getResources().getString(msg));
    }
    
    public void showToast(String msg) {
        // Dropping a queued toast that has not been shown yet means only the latest text is shown
        // when requests pile up.
        mHandler.removeMessages(MyHandler.MSG_TOAST);
        Message sMessage = mHandler.obtainMessage(MyHandler.MSG_TOAST);
        sMessage.obj = msg;
        mHandler.sendMessage(sMessage);
    }
    
    public void showToast(Bitmap bitmap) {
        // Null bitmaps are ignored rather than queued.
        if (bitmap != null) {
            mHandler.showImageToast(bitmap);
        }
    }
    
    static class MyHandler extends Handler {
        public static final int MSG_TOAST = 1;
        public static final int MSG_IMAGE_TOAST = 2;
        private Context mAppContext;
        
        public MyHandler(Context context) {
            mAppContext = context;
        }
        
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TOAST:
                    // String.valueOf turns a null message into the text "null" instead of
                    // throwing.
                    String sToast_Msg = String.valueOf(msg.obj);
                    Toast.makeText(mAppContext, sToast_Msg, Toast.LENGTH_SHORT).show();
                    break;
                case MSG_IMAGE_TOAST:
                    Bitmap sBitmap = (Bitmap) msg.obj;
                    ImageView sImageView = new ImageView(mAppContext);
                    sImageView.setImageBitmap(sBitmap);
                    Toast sToast = new Toast(mAppContext);
                    sToast.setView(sImageView);
                    sToast.show();
            }
        }
        
        public void showImageToast(Bitmap bitmap) {
            removeMessages(MSG_IMAGE_TOAST);
            Message sMessage = obtainMessage(MSG_IMAGE_TOAST);
            sMessage.obj = bitmap;
            sendMessage(sMessage);
        }
    }
}
