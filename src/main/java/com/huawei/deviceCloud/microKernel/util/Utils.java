/*
 * Gathers device, network, locale and plugin-package facts. getDeviceId builds a 16-character
 * identifier from the telephony device ID, or from getUUID when there is none, and saves it in the
 * device_info preferences so a later call can reuse it. The two getManifest overloads read the
 * main attributes of assets/MANIFEST.MF from a plugin archive, one from a stream and one from a
 * file path, and both wrap any failure in a PluginException with code 3. The remaining methods are
 * thin wrappers over Build, ConnectivityManager, TelephonyManager, PackageManager and Locale.
 */
package com.huawei.deviceCloud.microKernel.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.huawei.deviceCloud.microKernel.PluginException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class Utils
{
    private static final EXLogger logger = EXLogger.getInstance();
    
    /**
     * Entry name of the manifest inside a plugin archive; both getManifest overloads match it
     * exactly, including case and the forward slash.
     */
    private static String manifestPath = "assets/MANIFEST.MF";
    
    /**
     * Name of the preferences store that holds the cached device ID.
     */
    public static final String DEVICE_INFO = "device_info";
    
    /**
     *  获取网络的状态.
     * 
     * @param context 上下文
     * @return 网络的状态
     */
    public static int getAvailableNetwork(Context context)
    {
        ConnectivityManager manager =
            (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null)
        {
            return -1;
        }
        
        // Returns the type constant of the first connected network in the list, for example
        // ConnectivityManager.TYPE_WIFI; -1 means no manager, no list or nothing connected.
        NetworkInfo[] infoArray = manager.getAllNetworkInfo();
        if (infoArray != null)
        {
            for (int i = 0; i < infoArray.length; i++)
            {
                if (infoArray[i].getState() == NetworkInfo.State.CONNECTED)
                {
                    return infoArray[i].getType();
                }
            }
            return -1;
        }
        else
        {
            return -1;
        }
    }
    
    /**
     *  获取手机用户的IMSI.
     * @param context 上下文
     * @return IMSI
     */
    public static String getDeviceIMSI(Context context)
    {
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // Returns whatever the telephony service reports, which can be null, for example when no
        // SIM is present.
        return tm.getSubscriberId();
    }
    
    /**
     *  获取设备的ID.
     * @param context 上下文
     * @return 设备的ID
     */
    public static String getDeviceId(Context context)
    {
        String deviceId = "";
        String regId = "deviceId";
        PreferencesUtil pu = new PreferencesUtil(context, DEVICE_INFO, Context.MODE_PRIVATE);
        if (pu.containsKey(regId))
        {
            deviceId = pu.getString(regId);
            // A cached value is trusted only when it is exactly 16 characters; anything else falls
            // through, and a new ID is generated and saved over it.
            if (!TextUtils.isEmpty(deviceId) && deviceId.length() == 16)
            {
                return deviceId;
            }
        }
        else
        {
            logger.d("no deviceId in ", DEVICE_INFO, ", will new it");
        }
        
        // Reached whenever no valid cached ID exists: a file named pclient_info.xml in the app's
        // shared_prefs folder is deleted before a new ID is made.
        File sharePreferDir = new File(context.getFilesDir().getParent(), "shared_prefs");
        if (sharePreferDir.exists() && sharePreferDir.isDirectory())
        {
            File pclientFile = new File(sharePreferDir, "pclient_info.xml");
            if (pclientFile.exists() && pclientFile.delete())
            {
                logger.d("have no device id, so delete the pclient_info.xml,success!");
            }
            else
            {
                logger.d("the file maybe not exists or delete failed.");
            }
        }
        
        // The preferences helper is opened again after the file cleanup, and this instance is the
        // one that saves the new ID.
        pu = new PreferencesUtil(context, DEVICE_INFO, Context.MODE_PRIVATE);
        
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            deviceId = tm.getDeviceId();
            // An empty ID or the literal "0" from telephony counts as no ID and is left for the
            // UUID fallback below.
            if (!TextUtils.isEmpty(deviceId) && !"0".equals(deviceId))
            {
                if (deviceId.length() > 16)
                {
                    // Longer IDs keep their last 16 characters, so a 17-digit value drops its
                    // first digit.
                    deviceId = deviceId.substring(deviceId.length() - 16);
                }
                else
                {
                    StringBuffer zeroStr = new StringBuffer();
                    int deviceIdLen = deviceId.length();
                    
                    // For a length L up to 14 this appends 15 - L zeros, bringing the ID to 15
                    // characters; for length 15 or 16 nothing is appended.
                    for (int i = 0; i <= 14 - deviceIdLen; i++)
                    {
                        zeroStr.append("0");
                    }
                    if (zeroStr.length() > 0)
                    {
                        deviceId += zeroStr.toString();
                        zeroStr.delete(0, zeroStr.length());
                    }
                    deviceIdLen = deviceId.length();
                    // Zeros are then prepended up to 16 characters. Example: "1234567890" (10)
                    // gets five trailing zeros to "123456789000000" (15), then one leading zero to
                    // "0123456789000000" (16); a 15-character ID gets only the leading zero.
                    for (int i = 0; i < 16 - deviceIdLen; i++)
                    {
                        zeroStr.append("0");
                    }
                    if (zeroStr.length() > 0)
                    {
                        deviceId = zeroStr.toString() + deviceId;
                        zeroStr.delete(0, zeroStr.length());
                    }
                    
                }
            }
        }
        
        if (TextUtils.isEmpty(deviceId) || "0".equals(deviceId))
        {
            // getUUID also returns 16 characters, so the stored value passes the length check on
            // the next call.
            deviceId = getUUID();
        }
        
        // A failed save is only logged; the new ID is still returned, so a later call may generate
        // a different one.
        if (!pu.putString(regId, deviceId))
        {
            logger.d("save deviceId failed ");
        }
        logger.d("get the device Id:" + deviceId);
        return deviceId;
    }
    
    /**
     *  获取设备的型号.
     * @return 设备的型号
     */
    public static String getDeviceMode()
    {
        return Build.MODEL;
    }
    
    /**
     *  获取设备的SDK的版本号.
     * @return 设备的SDK的版本号
     */
    public static int getDeviceSDKVersion()
    {
        return Build.VERSION.SDK_INT;
    }
    
    /**
     *  获取设备的DISPLAY.
     * @return 设备的DISPLAY
     */
    public static String getFirmWare()
    {
        return Build.DISPLAY;
    }
    
    /**
     * 读取Inputstream中的manifest信息.
     * @param pluginPackageInputStream 输入流
     * @return Map
     * @throws PluginException 异常
     */
    public static Map getManifest(InputStream pluginPackageInputStream)
        throws PluginException
    {
        logger.d("getManifest from input stream");
        Map targetManifest = new HashMap();
        ZipInputStream zipInputStream = null;
        
        try
        {
            zipInputStream = new ZipInputStream(pluginPackageInputStream);
            ZipEntry ze = null;
            
            // Entries are read in archive order and the loop stops at the first exact match; if
            // none matches, the method returns an empty map without throwing.
            while ((ze = zipInputStream.getNextEntry()) != null)
            {
                
                if (ze.isDirectory())
                {
                    continue;
                }
                logger.d("ZipEntry name = ", ze.getName());
                if (ze.getName().equals(manifestPath))
                {
                    
                    // Building the Manifest from the ZipInputStream reads only the current entry's
                    // data.
                    Manifest manifest = new Manifest(zipInputStream);
                    Attributes attr = manifest.getMainAttributes();
                    if (attr == null)
                    {
                        throw new Exception("Can't get manifest");
                    }
                    logger.d("manifest in file:", manifest);
                    
                    Iterator it = attr.entrySet().iterator();
                    while (it.hasNext())
                    {
                        Entry entry = (Entry)it.next();
                        // Keys are the attribute names as text, and values are the attribute value
                        // strings.
                        targetManifest.put(entry.getKey().toString(), entry.getValue());
                    }
                    break;
                }
            }
        }
        catch (Exception e)
        {
            // Any failure, such as a corrupt archive or manifest, is rethrown as PluginException
            // with code 3 and the cause attached.
            throw new PluginException("No " + manifestPath + " or bad " + manifestPath
                + " from input stream, may be it is a bad package, please rePackage!",
                3,
                e);
        }
        finally
        {
            // Once the zip stream was created, closing it here also closes the caller's input
            // stream.
            if (zipInputStream != null)
            {
                try
                {
                    zipInputStream.close();
                }
                catch (IOException e)
                {
                    logger.e("Fail to close input stream", e);
                }
            }
        }
        return targetManifest;
    }
    
    /**
     *读取插件包中的manifest信息.
     * @param pluginPackagePath 插件包路径
     * @return 插件包中的manifest信息
     * @throws PluginException 插件包信息异常
     */
    public static Map getManifest(String pluginPackagePath)
        throws PluginException
    {
        logger.d("getManifest ", pluginPackagePath);
        Map targetManifest = new HashMap();
        ZipFile zf = null;
        InputStream zipInputStream = null;
        try
        {
            zf = new ZipFile(pluginPackagePath);
            
            // The manifest is looked up directly by name; if the entry is absent, the method
            // returns an empty map without throwing.
            ZipEntry zipEntry = zf.getEntry(manifestPath);
            if (zipEntry != null)
            {
                zipInputStream = zf.getInputStream(zipEntry);
                if (zipInputStream != null)
                {
                    Manifest manifest = new Manifest(zipInputStream);
                    Attributes attr = manifest.getMainAttributes();
                    if (attr == null)
                    {
                        throw new Exception("Can't get manifest");
                    }
                    
                    Iterator it = attr.entrySet().iterator();
                    while (it.hasNext())
                    {
                        Entry entry = (Entry)it.next();
                        targetManifest.put(entry.getKey().toString(), entry.getValue());
                    }
                }
            }
        }
        catch (Exception e)
        {
            // The message includes the package path; as in the stream overload, the error code is
            // 3.
            throw new PluginException("No " + manifestPath + " or bad " + manifestPath + " in "
                + pluginPackagePath + ", may be it is a bad package, please rePackage!",
                3,
                e);
        }
        finally
        {
            // The entry stream is closed before the ZipFile that owns it.
            if (zipInputStream != null)
            {
                try
                {
                    zipInputStream.close();
                }
                catch (IOException e)
                {
                    logger.e("Fail to close input stream", e);
                }
            }
            if (null != zf)
            {
                try
                {
                    zf.close();
                }
                catch (IOException e)
                {
                    logger.e("Fail to close zf", e);
                }
            }
        }
        
        return targetManifest;
        
    }
    
    /**
     * 获取指定包情况.
     * @param context 上下文
     * @param pkgName 包名
     * @return 包信息
     */
    public static PackageInfo getPkgInfo(Context context, String pkgName)
    {
        logger.d("getPkgVersion(pkgName:", pkgName, " context:", context);
        
        PackageInfo pkgInfo = null;
        
        try
        {
            // Flags 0 requests only the basic package fields.
            pkgInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // 包未安装时返回null
        }
        
        return pkgInfo;
    }
    
    /**
     *  获取语言设置.
     * @return 语言设置
     */
    public static String getTelephoneLanguage()
    {
        String lauguageString = Locale.getDefault().getLanguage();
        String lauguageCountryString = Locale.getDefault().getCountry();
        // Only language zh with country CN maps to "cn"; every other locale, such as zh-TW or
        // fr-FR, maps to "en".
        if (lauguageString.equals("zh") && lauguageCountryString.equals("CN"))
        {
            return "cn";
        }
        else if (lauguageString.equals("en"))
        {
            return "en";
        }
        else
        {
            return "en";
        }
    }
    
    /**
     * 随机生成ID.
     * @return 以"_"开头的随机ID
     */
    public static String getUUID()
    {
        // A random UUID without dashes is 32 hex characters, so the result is an underscore plus
        // its first 15, 16 characters in total.
        String uuid = UUID.randomUUID().toString().replace("-", "");
        if (uuid.length() > 15)
        {
            return "_" + uuid.substring(0, 15);
        }
        else
        {
            return "_" + "000000000000000".substring(15 - uuid.length()) + uuid;
        }
    }
    
    /**
     * 判断网络是否可用.
     * @param context 上下文
     * @return 网络是否可用
     */
    public static final boolean isNetworkAvailable(Context context)
    {
        ConnectivityManager mgr =
            (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // False when there is no active network; otherwise the active network's isAvailable flag
        // decides.
        NetworkInfo activeInfo = mgr.getActiveNetworkInfo();
        return activeInfo != null ? activeInfo.isAvailable() : false;
    }
    
}
