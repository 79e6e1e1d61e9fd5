/*
 * Manages plugins for one Android app as a process-wide singleton. init copies bundled .plugin
 * assets into per-package directories under the app's files directory and records their
 * ComponentInfo in the update store's plugin list. When the configured interval has passed and the
 * network is up, init also asks the store to check for updates. loadPlugin builds a Plugin from
 * stored info, then installs and starts it in the framework. checkSinglePlugin compares a pending
 * JSON update description with the installed version and hands the notifier a DownloadTask2 when a
 * newer version exists; cancelUpdates stops the shared downloader.
 */
package com.huawei.deviceCloud.microKernel.manager;

import android.content.Context;
import android.content.res.AssetManager;

import com.huawei.deviceCloud.microKernel.PluginException;
import com.huawei.deviceCloud.microKernel.config.Configuration;
import com.huawei.deviceCloud.microKernel.core.MicroKernelFramework;
import com.huawei.deviceCloud.microKernel.core.Plugin;
import com.huawei.deviceCloud.microKernel.core.model.PluginPath;
import com.huawei.deviceCloud.microKernel.manager.update.IUpdateNotifier;
import com.huawei.deviceCloud.microKernel.manager.update.UpdateStore;
import com.huawei.deviceCloud.microKernel.manager.update.info.ComponentInfo;
import com.huawei.deviceCloud.microKernel.util.EXLogger;
import com.huawei.deviceCloud.microKernel.util.FileUtil;
import com.huawei.deviceCloud.microKernel.util.JsonUtil;
import com.huawei.deviceCloud.microKernel.util.PreferencesUtil;
import com.huawei.deviceCloud.microKernel.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * The plugin manager used to manage plugin downloading, installation, etc.
 */
public final class PluginManager {
    
    /**
     * Package-visible so UpdateDownloadCallback can log through the same instance.
     */
    static final EXLogger logger = EXLogger.getInstance();
    
    private static PluginManager instance = null;
    private static Object lock = new Object();
    
    /**
     * updateStore and downloader are package-visible because DownloadTask2 and
     * UpdateDownloadCallback reach them through the manager.
     */
    com.huawei.deviceCloud.microKernel.manager.update.UpdateStore updateStore = null;
    com.huawei.deviceCloud.microKernel.manager.update.Downloader downloader = null;
    private Context context = null;
    
    /**
     * The microkernel framework. 
     */
    private MicroKernelFramework framework = null;
    
    /** The plugin directory.
     * Here is its value: {AppBaseDirectory} / files.*/
    protected String pluginDir;
    
    /**
     * Constructor.
     */
    private PluginManager(Context context, MicroKernelFramework framework) {
        this.context = context;
        this.framework = framework;
        pluginDir = context.getFilesDir().getAbsolutePath();
        updateStore = com.huawei.deviceCloud.microKernel.manager.update.UpdateStore.getInstance(context);
        downloader = com.huawei.deviceCloud.microKernel.manager.update.Downloader.getInstance(context);
    }
    
    /**
     * Get the plugin manager instance.
     * @return the plugin manager instance
     */
    public static PluginManager getInstance(Context context, MicroKernelFramework framework) {
        // The lock guards creation only. Once the instance exists, the arguments of later calls
        // are ignored, so the first context and framework are kept.
        synchronized(lock) {
            if (instance == null) {
                instance = new PluginManager(context, framework);
            }
        }
        
        return instance;
    }
    
    /**
     * Has an empty body, so ERROR events routed here by FrameworkErrorListener have no further
     * effect.
     */
    public static void onFrameworkError() {
    }
    
    public final void init() throws PluginException {
        // copy plugins from assets folder
        AssetManager am = context.getAssets();
        String[] pluginNames;
        Map<String, ComponentInfo> cacheList;
        try {
            // Lists the top-level asset entries; each one is then checked for a ".plugin" suffix.
            pluginNames = am.list("");
            Map<String, ComponentInfo> assetsList = null;
            try {
                // Seeds the map from a bundled pluginList.json. If that file is missing or fails
                // to parse, the map starts empty and only the manifests of .plugin assets are
                // used. Each map key is later opened as an asset name when copying.
                assetsList = UpdateStore.parsePluginList(context.getAssets().open("pluginList.json"));
            } catch (Exception e) {
                //don't exists in assets
                logger.e("There are no ", "pluginList.json", " in assets");
                assetsList = new HashMap<String, ComponentInfo>();
            }
            
            for (String pluginName : pluginNames) {
                int index = pluginName.lastIndexOf(".plugin");
                // ".plugin" has 7 characters. "demo.plugin" (length 11) gives index 4 == 11 - 7
                // and is accepted; "demo.plugin.bak" gives 4 != 8 and is rejected.
                if (index >= 0 && index == pluginName.length() - 7) {
                    logger.d("Parse information from plugin:  ", pluginName);
                    InputStream inputStream = am.open(pluginName);
                    Map<String, String> manifestMap = Utils.getManifest(inputStream);
                    
                    // A null result means the manifest could not be turned into a ComponentInfo,
                    // so that asset is left out of assetsList.
                    ComponentInfo component = ComponentInfo.fromManifest(manifestMap);
                    if (component == null) {
                        logger.w("Invalid MANIFEST.MF file in plugin ", pluginName);
                    } else {
                        logger.d(manifestMap);
                        assetsList.put(pluginName, component);
                    }
                } else {
                    logger.w("File ", pluginName, " is not a plugin file");
                }
            }
            
            String listFile = updateStore.getInfoDir()
                    + "pluginList.json";
            logger.i("Load plugin list from ", listFile);
            File file = new File(listFile);
            // If the list file is absent, creates the info directory, one level only. If mkdir
            // fails, init returns before copying any plugin and before the update check.
            if (!file.exists()) {
                String pluginDir = updateStore.getInfoDir();
                file = new File(pluginDir);
                logger.d("Make directory ", pluginDir);
                if (!file.exists() && !file.mkdir()) {
                    logger.e("Fail to make directory ", pluginDir);
                    return;
                }
            }
            
            //Compare the assetsList and cacheList
            boolean needCopy = false;
            
            // cacheList holds the locally recorded component info keyed by package name, and is
            // compared against the asset versions below.
            cacheList = updateStore.loadPluginList();
            for (Iterator<Map.Entry<String, ComponentInfo>> iterator = assetsList.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, ComponentInfo> entry = iterator.next();
                ComponentInfo component = entry.getValue();
                
                // For package "com.a" this gives pluginDir/com.a_microkernel, with the plugin file
                // going into pluginDir/com.a_microkernel/current/com.a.plugin.
                String pluginBaseDir = pluginDir + File.separator + component.getPackageName()
                + "_microkernel";
                String pluginCurrentDir = pluginBaseDir + "/current/";
                
                logger.d("Init one plugin, name=", component.getPackageName()
                        , ",versionCode=", component.getVersionCode());
                file = new File(pluginCurrentDir);
                if (!file.exists())
                {
                    File pluginBaseDirFile = new File(pluginBaseDir);
                    if(!pluginBaseDirFile.exists())
                    {
                        if(pluginBaseDirFile.mkdir())
                        {
                            logger.d("pluginParent mkdir success!");
                        }
                        else
                        {
                            logger.e("Fail to make dir ", pluginBaseDirFile.getAbsolutePath());
                            // continue skips only this plugin; the remaining assets are still
                            // processed.
                            continue;
                        }
                    }
                    
                    if(file.mkdir())
                    {
                        logger.d("currentFile mkdir success!");
                    }
                    else
                    {
                        logger.e("Fail to make dir ", file.getAbsolutePath());
                        continue;
                    }
                }
                
                String tofilepath = pluginCurrentDir + component.getPackageName()
                + ".plugin";
                ComponentInfo local = cacheList.get(component
                        .getPackageName());
                String pluginName = entry.getKey();
                // Example: recorded version 3 and asset version 3 means no copy unless the target
                // file is missing. Asset version 4 replaces the record and copies the file. A
                // missing file is restored without setting needCopy, because the list itself is
                // unchanged.
                if (local != null
                        && local.getVersionCode() >= component.getVersionCode()) {
                    //if newer version exist, not need to copy
                    logger.i("Check whether ", tofilepath, " exists or not");
                    file = new File(tofilepath);
                    if (!file.exists()) {
                        logger.i(tofilepath, " not exists");
                        copyAssetPlugin(am, tofilepath, pluginName);
                    }
                    continue;
                }
                
                needCopy = true;
                logger.i("Copy plugin file ", pluginName,
                        ", new version = " , component.getVersionCode(),
                        ",old version=", local == null ? "null" : local.getVersionCode());
                cacheList.put(component.getPackageName(), component);
                copyAssetPlugin(am, tofilepath, pluginName);
            }
            
            // The list file is rewritten only when at least one record was added or replaced.
            if (needCopy) {
                //If there is new plugin version, updata cacheList file
                updateStore.savePluginList(cacheList);
            }
        } catch (IOException e) {
            // An IO failure ends init here: the update check is skipped and no exception reaches
            // the caller.
            logger.e("Fail to compare ", updateStore.getInfoDir()
                    , "pluginList.json", " and assets", e);
            return;
        }
        
        //Check the sdk list when starting apk
        //first check time
        PreferencesUtil prefs = new PreferencesUtil(context,
                "checkSdkTime", Context.MODE_PRIVATE);
        long curTime = new Date().getTime();
        long lastTime = prefs.getLong("checkSdkTime");
        // Example: a last check 1 hour ago with a 24 hour interval gives 1h < 24h, so no check is
        // made.
        long interval =  curTime - lastTime;
        long maxInterval = Configuration.getCheckInterval();
        logger.d("Manager.init:Check update, Interval = " , interval
                , ", check interval=" , maxInterval);
        if (interval < maxInterval) {
            logger.i("Interval " , interval , " < " , maxInterval
                    , ",needn't check");
            return ;
        }
        
        if(!Utils.isNetworkAvailable(context)) {
            logger.e("Network is not abailable");
            return;
        }
        
        try {
            // Only a return value of 0 stores the time. Any other result leaves the old time, so
            // the check is retried on the next init.
            int ret = updateStore.checkUpdate(cacheList);
            logger.d("checkUpdate returns ", ret);
            if (0 == ret) {
                prefs.putLong("checkSdkTime", curTime);
            }
        } catch (Exception e) {
            logger.e("Fail to check plugin update info", e);
            // The original exception is only logged; the thrown PluginException carries a message
            // but no cause.
            throw new PluginException("Fail to check plugin update info");
        }
    }
    
    /**
     * Copy plugin from assets folder to the specified path.
     * @param am the AssetManager for getting assets
     * @param toFileName the target file path
     * @param fileName the name of the file to be copied
     */
    private static boolean copyAssetPlugin(AssetManager am,
            String toFileName, String fileName) {
        InputStream inputStream = null;
        try {
            logger.d("copyPlugin, from ", fileName, " to ", toFileName);
            inputStream = am.open(fileName);
            FileUtil.copyFile(inputStream, toFileName);
            return true;
        } catch (IOException e) {
            logger.e("Fail to copy ", fileName, " to ", toFileName, e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    logger.e("Fail to close input stream of assets", e);
                }
            }
        }
        
        return false;
    }
    
    public final void loadPlugin(String pluginName) {
        ComponentInfo componentInfo = updateStore.getPluginInfo(pluginName);
        if (null != componentInfo) {
            // Each call adds another FrameworkErrorListener instance to the framework context.
            framework.getPluginContext().addFrameworkListener(new FrameworkErrorListener(PluginManager.this));
            // The jar path is the component's file path under pluginDir, with its extension
            // switched to jar by FileUtil.changeExtensionName. The base path is the package's
            // current directory created in init.
            String jarPath = pluginDir + componentInfo.getFilePath();
            jarPath = FileUtil.changeExtensionName(jarPath, "jar");
            logger.d(jarPath);
            String basePath = pluginDir + File.separator
            + componentInfo.getPackageName()
            + "_microkernel/current/";
            PluginPath path = new PluginPath(jarPath, basePath);
            try {
                Plugin plugin = new Plugin(this.framework, path);
                this.framework.installPlugin(plugin);
                framework.startPlugin(plugin);
            } catch (Exception e) {
                logger.e("Fail to load plugin ", pluginName, e);
            }
        } else {
            logger.e("Fail to load plugin information,", pluginName);
        }
    }
    
    /**
     * Check the version info of a single plugin.
     * @param pluginName the package name of the plugin
     * @param context the context of the application
     * @param notifier listener for update message
     */
    public final void checkSinglePlugin(String pluginName,
            Context context, IUpdateNotifier notifier) {
        String jsonName = updateStore.getInfoDir()
        + pluginName + ".json";
        ComponentInfo oldComponent = updateStore.getPluginInfo(pluginName);
        logger.i("Check plugin json file ", jsonName, ", local plugin info ", oldComponent);
        File file = new File(jsonName);
        // With no JSON file but known local info, execution falls through to the local-file check
        // below. Missing local info ends the method, whether or not the JSON exists.
        if(!file.exists() || null == oldComponent) {
            if (null == oldComponent) {
                logger.e("Fail to get plugin info for " , pluginName);
                return;
            }
        } else {
            JSONObject json = JsonUtil.getJsonFromFile(file);
            ComponentInfo newComponentInfo = ComponentInfo.fromJsonObject(json);
            
            //JSON file exists
            logger.i("checkSinglePlugin, json content=", json, ",local versonCode=",
                    oldComponent.getVersionCode());
            if (newComponentInfo == null) {
                logger.e("Wrong plugin information, remove it");
                // Unparsable JSON is deleted, then the installed plugin is checked as if no update
                // were pending.
                file.delete();
            } else if(newComponentInfo.getVersionCode() > oldComponent.getVersionCode()) {
                String fullPath = pluginDir
                + newComponentInfo.getFilePath();
                boolean cached = FileUtil.checkFileExist(fullPath);
                
                notifier.thereAreNewVersion(newComponentInfo, new DownloadTask2(this,
                        context, newComponentInfo, file, notifier), cached);
                return;
            } else {
                // An equal or lower version makes the JSON file stale, so it is removed.
                logger.i("Remove json file " , file.getAbsoluteFile());
                file.delete();
            }
        }
        
        String fullPath = pluginDir + oldComponent.getFilePath();
        // localIsRecent is sent only when the installed plugin file exists; otherwise the notifier
        // hears nothing.
        if (FileUtil.checkFileExist(fullPath)) {
            notifier.localIsRecent(oldComponent);
        } else {
            logger.e(fullPath + " not exists");
        }
    }
    
    /**
     * Cancels whatever download the shared downloader is running, whichever plugin it belongs to.
     */
    public final void cancelUpdates() {
        //stop current working loader
        downloader.cancel();
    }
}
