/*
 * Finds user-installed apps that broadcasts can start, and switches that ability on or off.
 * scanBootItems walks the app list; for each unprotected package, checkBootStart looks for
 * BOOT_COMPLETED receivers and checkBootAuto looks for receivers of a fixed list of other
 * broadcasts. Packages with either kind come back as BootItem objects carrying their whitelist
 * state. changeBootItem flips one item: boot receivers are toggled as components when the engine
 * config is enabled, and otherwise the choice is written to the startup_items or boot_auto table.
 * It then reruns both checks. The static whitelist set is shared by all instances and touched
 * inside synchronized blocks.
 */
package garvorio;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.daldato.optimizer.engine.bootmgr.BootItem;
import com.daldato.optimizer.engine.bootmgr.IBootItemChangedListener;
import com.daldato.optimizer.engine.bootmgr.IBootItemScanListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class BootItemManager {

    private static final boolean DEBUG = EngineConfig.debugEnabled;

    private Context context = null;

    private PackageManager packageManager = null;

    // default whitelist includes our own, and some important applications
    private static final String[] builtinWhiteList = new String[] {
            "cn.opda.a.phonoalbumshoushou",
            "com.daldato.optimizer.play",
            "com.daldato.clock",
    };

    /**
     * Package names or patterns loaded from boot_white_list.txt. Being static, it is seen by every
     * instance and by the static checks, and each load replaces it as a whole.
     */
    private static HashSet<String> whiteList = new HashSet<String>();

    /**
     * May be null; every callback below checks for that first.
     */
    private IBootItemScanListener scanListener = null;

    /**
     * Broadcasts other than BOOT_COMPLETED that can also start a package; a receiver for any one
     * of them marks the item hasBootAuto.
     */
    private static final String[] bootActions = new String[] {
        WifiManager.WIFI_STATE_CHANGED_ACTION,
        ConnectivityManager.CONNECTIVITY_ACTION,
        WifiManager.NETWORK_STATE_CHANGED_ACTION,
        Intent.ACTION_MEDIA_EJECT,
        Intent.ACTION_USER_PRESENT,
        TelephonyManager.ACTION_PHONE_STATE_CHANGED,
        Intent.ACTION_PACKAGE_ADDED,
        Intent.ACTION_MEDIA_UNMOUNTED,
        Intent.ACTION_MEDIA_REMOVED,
        Intent.ACTION_MEDIA_CHECKING,
        Intent.ACTION_PACKAGE_REPLACED,
        Intent.ACTION_NEW_OUTGOING_CALL,
        BluetoothAdapter.ACTION_STATE_CHANGED
    };

    public BootItemManager(Context ctx, IBootItemScanListener l) {
        // Keeps the application context rather than ctx, so a long-lived manager does not hold on
        // to a shorter-lived caller such as an activity.
        context = ctx.getApplicationContext();
        packageManager = context.getPackageManager();
        scanListener = l;
    }

    /**
     * Refreshes the copied asset when the stored format or version stamp differs. It then loads
     * the set only if the set is still empty, so repeated calls after a successful load do not
     * reread the file.
     */
    public static void initWhiteList(Context context) {
        synchronized (whiteList) {
            int curFmt = PrefsHelper.getFormatVersion(context, "boot_whitelist", -1);
            int curVer = PrefsHelper.getPrefInt(context, "boot_whitelist", 0);
            // copy a fresh boot_white_list.txt when the stored format or version is outdated
            if (curFmt != 2 ||
                    curVer < 3) {
                AssetCopier.copyAsset(context, "boot_white_list.txt");

                PrefsHelper.setFormatVersion(context, "boot_whitelist",
                                2);
                PrefsHelper.setPrefInt(context, "boot_whitelist",
                                        3);
            }

            if (whiteList == null || whiteList.size() <= 0) {
                // If reading throws, the empty set stays in place and only the pattern added below
                // ends up in it.
                try {
                    whiteList = WhiteListReader.readList(context, "boot_white_list.txt");
                } catch (IOException e) {
                    if (DEBUG) {
                        YhdsLog.warnWithException("BootItemManager",
                            "failed to load boot_white_list.txt", e);
                    }
                }

                // our own packages are always whitelisted
                whiteList.add("com.daldato.*");
            }
        }
    }

    /**
     * Unlike initWhiteList, this rereads the file every time and skips the asset copy, so it picks
     * up a file that importWhiteList has just moved into place.
     */
    public static void reloadWhiteList(Context context) {
        synchronized (whiteList) {
            try {
                whiteList = WhiteListReader.readList(context, "boot_white_list.txt");
            } catch (IOException e) {
                if (DEBUG) {
                    YhdsLog.warnWithException("BootItemManager",
                        "failed to reload boot_white_list.txt", e);
                }
            }

            // our own packages are always whitelisted
            whiteList.add("com.daldato.*");
        }
    }

    /**
     * scanBootItems skips protected packages entirely, so they never appear in scan results; a
     * null name is not protected.
     */
    public boolean isProtected(String name) {
        // itself is protected, also those built-in apps
        if (name != null) {
            if (name.equals(context.getPackageName())) {
                return true;
            }
            else {
                for (String pkg : builtinWhiteList) {
                    if (name.equals(pkg)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean isWhiteListed(String name) {
        synchronized (whiteList) {
            // A null name returns false without consulting the set.
            return name != null && WhiteListReader.matches(name, whiteList);
        }
    }

    // a stored user choice wins over the whitelist file
    public static boolean isAllowed(Context context, String name) {
        // A stored row decides on its own. For example, a row with inlist 0 makes a package not
        // allowed even if the whitelist file matches it.
        if (WhiteListDao.hasWhiteListEntry(context, name)) {
            return WhiteListDao.isWhiteListed(context, name);
        }
        return isWhiteListed(name);
    }

    /**
     * Sets hasBootStart when the package declares any BOOT_COMPLETED receiver, counting disabled
     * ones. isEnabled is true only if none of those receivers is disabled. A null pkgName leaves
     * the item untouched.
     */
    private void checkBootStart(BootItem bootItem) {
        Intent intent = new Intent();

        if (bootItem.pkgName != null) {
            intent.setPackage(bootItem.pkgName);
            intent.setAction("android.intent.action.BOOT_COMPLETED");
            // GET_DISABLED_COMPONENTS makes receivers that are already turned off still show up;
            // without it, a package disabled here would seem to have no boot receiver and would
            // drop out of the scan.
            List<ResolveInfo> resolves = packageManager.queryBroadcastReceivers(intent,
                            PackageManager.GET_DISABLED_COMPONENTS);

            EngineConfig config = EngineConfig.getInstance(context);

            if (resolves != null && resolves.size() > 0) {
                bootItem.isEnabled = true;

                // Only an explicit DISABLED state counts, and one is enough. For example, two
                // receivers with the second one disabled give isEnabled false.
                for (int i=0; i<resolves.size(); i++) {
                    if (PackageManager.COMPONENT_ENABLED_STATE_DISABLED ==
                            packageManager.getComponentEnabledSetting(
                                new ComponentName(bootItem.pkgName, resolves.get(i).activityInfo.name))) {
                        bootItem.isEnabled = false;
                        break;
                    }
                }

                // When component toggling is off, changes live only in startup_items, so the
                // stored flag decides. A package with no row reads as 1 and stays enabled.
                if (bootItem.isEnabled && !config.isEnabled()) {
                    bootItem.isEnabled = StartupItemDao.getStartupEnabled(bootItem.pkgName, context) != 0;
                }

                bootItem.hasBootStart = true;
            }
            else {
                bootItem.isEnabled = false;
                bootItem.hasBootStart = false;
            }
        }
    }

    /**
     * Stops at the first broadcast that has a receiver. isEnabled is taken from boot_auto only
     * when the item has no BOOT_COMPLETED receiver, so for items with both kinds the state set by
     * checkBootStart stands; this is why it must run after checkBootStart.
     */
    private void checkBootAuto(BootItem bootItem) {
        boolean hasBootAuto = false;

        for (int i=0; i<bootActions.length; i++) {
            Intent intent = new Intent();
            intent.setPackage(bootItem.pkgName);
            intent.setAction(bootActions[i]);
            List<ResolveInfo> resolves = packageManager.queryBroadcastReceivers(intent,
                            PackageManager.GET_DISABLED_COMPONENTS);
            if (resolves != null && resolves.size() > 0) {
                hasBootAuto = true;

                if (!bootItem.hasBootStart) {
                    bootItem.isEnabled = BootAutoDao.isBootAuto(context, bootItem.pkgName);
                }
                break;
            }
        }
        bootItem.hasBootAuto = hasBootAuto;
    }

    /**
     * Runs on the calling thread. The listener gets onScanStart, then one onProgressUpdate per
     * item added, then onScanFinish with the same list this method returns. With icons false,
     * appName and appIcon are left unset.
     */
    public ArrayList<BootItem> scanBootItems(boolean icons) {
        if (scanListener != null) {
            scanListener.onScanStart();
        }

        ArrayList<BootItem> itemInfos = new ArrayList<BootItem>();

        List<AppInfo2> appInfos = AppInfoManager.getInstance(context).getAppInfos();
        if (appInfos != null) {
            int count = appInfos.size();
            BootItem bootItem = null;
            AppInfo2 appInfo = null;
            for (int i=0; i<count; i++) {
                appInfo = appInfos.get(i);
                String apkPath = appInfo.getApkPath();
                // System apps, apps reported as not installed, and apps without an APK path are
                // all skipped.
                boolean isSysApp = appInfo.isSystemApp() || !appInfo.isInstalled();
                if (!isSysApp && apkPath != null) {
                    String pkgName = appInfo.getPackageName();
                    if (!isProtected(pkgName)) {
                        bootItem = new BootItem();
                        bootItem.pkgName = pkgName;

                        checkBootStart(bootItem);
                        checkBootAuto(bootItem);

                        // Packages with neither kind of receiver are dropped, so the result lists
                        // only apps that broadcasts can start.
                        if (bootItem.hasBootAuto || bootItem.hasBootStart) {
                            boolean isInWhiteList = isAllowed(context, bootItem.pkgName);

                            bootItem.isInWhiteList = isInWhiteList;

                            if (icons) {
                                bootItem.appName = appInfo.getAppName();
                                bootItem.appIcon = appInfo.getIcon(null);
                                if (bootItem.appIcon == null) {
                                    bootItem.appIcon =
                                            AppInfoManager.getInstance(context).getDefaultIcon();
                                }
                            }
                            itemInfos.add(bootItem);
                            if (scanListener != null) {
                                // Progress is the index over the whole app list, not over items
                                // found. With 200 apps, the item at index 50 reports 25, and since
                                // i stays below count it never reaches 100 here.
                                int progress = i * 100 / count;
                                scanListener.onProgressUpdate(bootItem, progress);
                            }
                        }
                    }
                }
            }
        }

        if (scanListener != null) {
            scanListener.onScanFinish(itemInfos);
        }

        return itemInfos;
    }

    /**
     * Calls changeBootItem for each item in list order with the same listener; a null or empty
     * list does nothing.
     */
    public void changeBootItems(final ArrayList<BootItem> bootItems, IBootItemChangedListener listener) {
        if (bootItems != null && bootItems.size() > 0) {
            for (BootItem bootItem : bootItems) {
                changeBootItem(bootItem, listener);
            }
        }
    }

    /**
     * The new state is the opposite of isEnabled as read on entry. After writing it, the item is
     * rechecked and handed to the listener. A null item or package name does nothing at all.
     */
    public void changeBootItem(BootItem bootItem, IBootItemChangedListener listener) {
        EngineConfig config = EngineConfig.getInstance(context);

        if (bootItem != null && bootItem.pkgName != null) {

            if (bootItem.hasBootStart) {
                if (config.isEnabled()) {
                    Intent intent = new Intent();
                    intent.setPackage(bootItem.pkgName);
                    intent.setAction("android.intent.action.BOOT_COMPLETED");
                    List<ResolveInfo> resolves = packageManager.queryBroadcastReceivers(intent,
                                    PackageManager.GET_DISABLED_COMPONENTS);
                    if (resolves != null && resolves.size() > 0) {
                        // Every BOOT_COMPLETED receiver is set to the opposite of isEnabled; a
                        // failure is logged and the remaining receivers are still processed.
                        for (int i=0; i<resolves.size(); i++) {
                            boolean success =
                                AppCacheCleaner.setComponentEnabled(context,
                                        bootItem.pkgName, resolves.get(i).activityInfo.name,
                                        !bootItem.isEnabled);
                            if (!success) {
                                YhdsLog.error("PackageUtil",
                                        "error set startChangingBootItems " + bootItem.pkgName);
                            }
                        }
                    }
                    else if (DEBUG) {
                        YhdsLog.warn("BootItemManager",
                                "Pakcage:"+bootItem.pkgName+" has no related recievers");
                    }
                }
                else {
                    StartupItemDao.StartupItemEntry item = new StartupItemDao.StartupItemEntry();
                    item.packageName = bootItem.pkgName;
                    // Stores 0 when the item was enabled and is being turned off, and 1 otherwise,
                    // which is the flag checkBootStart reads back.
                    item.enabled = bootItem.isEnabled ? 0 : 1;
                    StartupItemDao.setStartupItem(item, context);
                }
            }
            else if (bootItem.hasBootAuto) {
                // Reached only for items without a BOOT_COMPLETED receiver, which matches
                // checkBootAuto reading boot_auto only for those items; this path does not depend
                // on the engine config.
                BootAutoDao.BootAutoEntry entry = new BootAutoDao.BootAutoEntry();

                entry.packageName = bootItem.pkgName;
                entry.enabled = bootItem.isEnabled ? 0 : 1;

                BootAutoDao.setBootAuto(context, entry);
            }

            // stop a package whose auto start was just turned off
            if (bootItem.isEnabled && bootItem.hasBootAuto) {
                ApkInfoReader.forceStop(context, bootItem.pkgName);
                YhdsLog.info("BootItemManager", "forestop package:" + bootItem.pkgName);
            }

            // Rechecking after the write makes isEnabled, hasBootStart and hasBootAuto show the
            // new stored or component state before the listener sees the item.
            checkBootStart(bootItem);
            checkBootAuto(bootItem);

            if (listener != null) {
                listener.onBootItemChanged(bootItem);
            }
        }
    }

    public void disableNonWhiteListed(ArrayList<BootItem> bootItems,
            IBootItemChangedListener listener) {
        // Because changeBootItem toggles, only enabled items outside the whitelist are passed to
        // it, which turns them off; isInWhiteList comes from the scan that built these items.
        for (BootItem item : bootItems) {
            if (!item.isInWhiteList && item.isEnabled) {
                changeBootItem(item, listener);
            }
        }
    }

    public static boolean importWhiteList(Context context, File file) {
        // Moves the given file over the app-private boot_white_list.txt and reloads the set only
        // when the rename succeeds; the return value is the rename result.
        File whiteList = context.getFileStreamPath("boot_white_list.txt");
        boolean status = file.renameTo(whiteList);
        if (status) {
            reloadWhiteList(context);
        }
        return status;
    }
}
