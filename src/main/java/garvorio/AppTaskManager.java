/*
 * Decides which running apps to suggest killing. It combines per-package choices stored in the
 * apprunning SQLite table with two whitelist files, the home and launcher packages, and foreground
 * state. A lazily created singleton loads the stored choices into appTypes once; setAppType writes
 * through to the table and removeRunningApp deletes from both. Until initProcessWhiteList and
 * initSystemWhiteList (or the reload methods) run, the whitelist sets are empty, so only home and
 * top packages count as whitelisted. scanProcesses walks running processes and then started
 * services, merges them by package into ProcessItem objects, marks each through
 * markKillSuggestion, reports progress to an optional listener and returns the items marked for
 * killing.
 */
package garvorio;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Process;
import android.os.SystemClock;

import com.daldato.optimizer.engine.processmgr.IProcessScanListener;
import com.daldato.optimizer.engine.processmgr.ProcessItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class AppTaskManager {
    /**
     * Gates all debug and warning logging in this class; read once when the class loads.
     */
    private static final boolean debug = EngineConfig.debugEnabled;

    /**
     * Lazily created singleton; set by getInstance and cleared by resetInstance after a whitelist
     * import, so the next getInstance rebuilds it from the database.
     */
    private static AppTaskManager instance;

    private final ProcessMgrDbHelper dbHelper;

    /**
     * In-memory copy of the apprunning table, from package name to stored type: 1 keeps the app,
     * -1 suggests killing it, and an absent entry reads as 0 so the whitelists decide.
     */
    private final HashMap<String, Integer> appTypes = new HashMap<String, Integer>();

    /**
     * Entries ending in a dot are package-name prefixes; the rest must match exactly (see
     * isSystemPackage).
     */
    private static final String[] systemProtectedPackages = new String[]{
        "com.android.providers.", "system", "com.android.phone", "android",
        "com.android.systemui"
    };

    /**
     * Wildcard entries read from process_white_list.txt; com.daldato.* is added after every load.
     */
    private static HashSet<String> processWhiteList = new HashSet<String>();

    /**
     * Entries from system_white_list.txt, consulted only for system apps.
     */
    private static HashSet<String> systemWhiteList = new HashSet<String>();

    /**
     * Package reported as top by ProcessUtils; cachedHomeTime holds the elapsedRealtime of its
     * last refresh.
     */
    private static String cachedHomePackage = null;

    private static long cachedHomeTime = 0;

    /**
     * Default HOME package, refreshed at most every 300 seconds by getHomePackage, with homeTime
     * as its refresh time.
     */
    private static String homePackage = null;

    private static long homeTime = 0;

    /**
     * Packages with a HOME activity, filled once and sorted; callers receive this same list
     * object.
     */
    private static ArrayList<String> launcherPackages = new ArrayList<String>();

    private AppTaskManager(Context context) {
        // Uses the application context so the long-lived singleton does not keep the caller's
        // Context.
        dbHelper = new ProcessMgrDbHelper(context.getApplicationContext());

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Loads every stored choice once per instance; later changes go through setAppType or
        // removeRunningApp, which keep this map in step.
        Cursor c = db.query("apprunning", new String[] {
                "p_name", "p_type"
        }, null, null, null, null, null);
        while (c.moveToNext()) {
            appTypes.put(c.getString(0), c.getInt(1));
        }
        c.close();
        db.close();
    }

    public static void initProcessWhiteList(Context context) {
        synchronized (processWhiteList) {
            // Two stored numbers gate copying the bundled asset again: a format version that must
            // be 2 and a list version that must be at least 5. If either check fails,
            // process_white_list.txt is copied afresh and both values are recorded.
            int phDir = PrefsHelper.getFormatVersion(context, "process_whitelist", -1);
            int oldVer = PrefsHelper.getPrefInt(context, "process_whitelist", 0);
            if (phDir != 2 || oldVer < 5) {
                AssetCopier.copyAsset(context, "process_white_list.txt");
                PrefsHelper.setFormatVersion(context, "process_whitelist", 2);
                PrefsHelper.setPrefInt(context, "process_whitelist", 5);
            }

            // Loads only when the set is empty, so repeated calls reuse the set in memory; if
            // reading fails, the set keeps its previous contents and still gets the built-in
            // entry.
            if (processWhiteList == null || processWhiteList.size() <= 0) {
                try {
                    processWhiteList = WhiteListReader.readList(context, "process_white_list.txt");
                } catch (IOException e) {
                    if (debug) {
                        YhdsLog.warnWithException("AppTaskUtils",
                                "failed to load process_white_list.txt", e);
                    }
                }

                // Added after loading so packages matching com.daldato.* count as whitelisted even
                // when the file cannot be read.
                processWhiteList.add("com.daldato.*");
            }
        }
    }

    /**
     * Unlike initProcessWhiteList, rereads the file unconditionally; importProcessWhiteList calls
     * it after replacing the file.
     */
    public static void reloadProcessWhiteList(Context context) {
        synchronized (processWhiteList) {
            try {
                processWhiteList = WhiteListReader.readList(context, "process_white_list.txt");
            } catch (IOException e) {
                if (debug) {
                    YhdsLog.warnWithException("AppTaskUtils",
                            "failed to reload process_white_list.txt", e);
                }
            }

            processWhiteList.add("com.daldato.*");
        }
    }

    public static void initSystemWhiteList(Context context) {
        synchronized (systemWhiteList) {
            // Only a list version gates the copy here: a stored value below 4 copies
            // system_white_list.txt again and stores 4.
            int oldVer = PrefsHelper.getPrefInt(context, "system_whitelist", 0);
            if (oldVer < 4) {
                AssetCopier.copyAsset(context, "system_white_list.txt");
                PrefsHelper.setPrefInt(context, "system_whitelist", 4);
            }

            if (systemWhiteList == null || systemWhiteList.size() <= 0) {
                try {
                    systemWhiteList = WhiteListReader.readList(context, "system_white_list.txt");
                } catch (IOException e) {
                    if (debug) {
                        YhdsLog.warnWithException("AppTaskUtils",
                                "failed to load system_white_list.txt", e);
                    }
                }

                systemWhiteList.add("com.daldato.*");
            }
        }
    }

    /**
     * Rereads the file unconditionally, then re-adds the built-in entry.
     */
    public static void reloadSystemWhiteList(Context context) {

        synchronized (systemWhiteList) {
            try {
                systemWhiteList = WhiteListReader.readList(context, "system_white_list.txt");
            } catch (IOException e) {
                if (debug) {
                    YhdsLog.warnWithException("AppTaskUtils",
                            "failed to load system_white_list.txt", e);
                }
            }

            systemWhiteList.add("com.daldato.*");
        }
    }

    /**
     * Deletes the stored choice for pkg so it falls back to whitelist rules. Delete errors are
     * ignored and the connection is closed either way; the cache is cleared only if a singleton
     * exists, since a new one would load from the table.
     */
    public static void removeRunningApp(Context context, String pkg) {
        ProcessMgrDbHelper db = new ProcessMgrDbHelper(context);
        SQLiteDatabase helper = db.getWritableDatabase();
        if(helper != null){
            try{
                helper.delete("apprunning", "p_name=?", new String[] {pkg});
            }
            catch(Exception e){
                
            }
            finally{
                helper.close();
            }
        }

        if (instance != null) {
            instance.removeCachedApp(pkg);
        }
    }

    private void removeCachedApp(String pkg) {
        synchronized (appTypes) {
            appTypes.remove(pkg);
        }
    }

    /**
     * A nonzero stored type wins. Otherwise the type is 1 if pkg is whitelisted (the system list
     * counts for system apps) or equals the home or top package, and -1 if not. The result is not
     * stored. Example: a user app with no row and no whitelist match gets -1.
     */
    private int resolveAppType(Context context, AppInfo2 app) {
        String pkg = app.getPackageName();

        int type = getAppType(pkg);
        if (type == 0) {
            if (!isWhitelisted(context, pkg, app.isSystemApp()) && !pkg.equals(getHomePackage(context))
                    && !pkg.equals(getCachedHomePackage(context))) {
                type = -1;
            } else {
                type = 1;
            }
        }

        return type;
    }

    /**
     * Synchronized on the class so concurrent first calls build only one instance, and with it
     * only one read of the whole table.
     */
    public synchronized static AppTaskManager getInstance(Context context) {
        if (instance == null) {
            instance = new AppTaskManager(context);
        }

        return instance;
    }

    /**
     * Callers still holding the old instance keep using its cache; only the next getInstance
     * reloads from the database.
     */
    private synchronized static void resetInstance() {
        if (instance != null) {
            instance = null;
        }
    }

    /**
     * Queries only while the list is empty, so a device with no HOME activity re-queries on every
     * call. Sorting gives a stable order.
     */
    public synchronized static ArrayList<String> getLauncherPackages(Context context) {
        if (launcherPackages.isEmpty()) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> results = pm.queryIntentActivities(intent, 0);

            for (int i = 0; results != null && i < results.size(); i++) {
                String packageName = results.get(i).activityInfo.packageName;
                launcherPackages.add(packageName);
            }
            Collections.sort(launcherPackages);
        }
        return launcherPackages;
    }

    /**
     * Updates the cache, and writes to the table only when the package is new or its type changed.
     * Example: setting 1 twice for one package writes once.
     */
    public void setAppType(String pkg, int type) {
        Integer oldType = 0;
        synchronized (appTypes) {
            oldType = appTypes.put(pkg, type);
        }

        if (oldType == null || type != oldType) {
            ContentValues v = new ContentValues();
            v.put("p_name", pkg);
            v.put("p_type", type);

            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.replace("apprunning", null, v);
            db.close();
        }
    }

    /**
     * Returns 0 for packages with no stored type, which resolveAppType and markKillSuggestion
     * treat as a decision left to the whitelists.
     */
    public int getAppType(String pkg) {
        synchronized (appTypes) {
            return appTypes.containsKey(pkg) ? appTypes.get(pkg) : 0;
        }
    }

    /**
     * Covers every app AppInfoManager knows. A package with a stored type is included as stored,
     * even a system one. Other packages are included only if isUserApp accepts them, with a type
     * from resolveAppType that is computed but not saved.
     */
    public HashMap<String, Integer> getAppTypes(Context context) {
        HashMap<String, Integer> result = new HashMap<String, Integer>();

        for (AppInfo2 app : AppInfoManager.getInstance(context).getAllApps()) {
            String pkg = app.getPackageName();
            if (!appTypes.containsKey(pkg)) {
                if (isUserApp(context, pkg, app.getUid())) {
                    int type = resolveAppType(context, app);
                    result.put(pkg, type);

                }
            } else {
                result.put(pkg, appTypes.get(pkg));
            }
        }

        return result;
    }

    /**
     * Caches the package ProcessUtils reports as top and refreshes it once more than 30000 ms have
     * passed since the last refresh. Because cachedHomeTime starts at 0, calls within the first 30
     * seconds of elapsedRealtime return null without querying.
     */
    public static String getCachedHomePackage(Context context) {
        long now = SystemClock.elapsedRealtime();
        if (cachedHomeTime + 30 * 1000 < now) {
            cachedHomePackage = ProcessUtils.getTopPackage(context);
            cachedHomeTime = SystemClock.elapsedRealtime();
        }

        return cachedHomePackage;
    }

    /**
     * Resolves the default HOME activity; a SecurityException leaves it unresolved. Without a
     * resolution, the single installed launcher is taken; with zero or several launchers, the
     * previous value (null at first) is kept.
     */
    public static String getHomePackage(Context context) {
        long now = SystemClock.elapsedRealtime();
        if (homeTime + 300 * 1000 < now) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            PackageManager pm = context.getPackageManager();
            ResolveInfo r = null;
            try {
                r = pm.resolveActivity(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
            } catch (SecurityException e) {
            }
            if (r != null && r.activityInfo != null) {
                homePackage = r.activityInfo.packageName;
            } else {
                ArrayList<String> launchers = getLauncherPackages(context);
                if (launchers.size() == 1) {
                    homePackage = launchers.get(0);
                }
            }

            // The timestamp is updated even when nothing resolved, so a failed lookup is not
            // retried for another 300 seconds.
            homeTime = SystemClock.elapsedRealtime();
        }

        return homePackage;
    }

    /**
     * Example: com.android.providers.media matches the com.android.providers. prefix. android.test
     * does not match android, which has no trailing dot and so needs an exact match.
     */
    public static boolean isSystemPackage(String pkg) {
        boolean isSystem = false;
        for (String pref : systemProtectedPackages) {
            if (pkg.equals(pref) || (pref.endsWith(".") && pkg.startsWith(pref))) {
                isSystem = true;
                break;
            }
        }

        return isSystem;
    }

    /**
     * Prefers a package whose name equals the process name, otherwise the last entry in pkgList;
     * with no package list, returns the process name itself. Example: process com.a:remote with
     * pkgList [com.a] yields com.a.
     */
    public static String getProcessPackage(RunningAppProcessInfo info) {
        String processName = info.processName;
        String pick = null;

        if (info.pkgList != null) {
            for (String pkg : info.pkgList) {
                pick = pkg;

                if (pick.equals(processName)) {
                    return processName;
                } else {
                    continue;
                }
            }
        }

        return pick != null ? pick : processName;
    }

    /**
     * Rejects uids below Process.FIRST_APPLICATION_UID, names matched by systemProtectedPackages,
     * and this app's own package.
     */
    public static boolean isUserApp(Context context, String pkgName, int uid) {
        if (uid < Process.FIRST_APPLICATION_UID) {
            return false;
        }
        return !isSystemPackage(pkgName) &&
                !context.getPackageName().equals(pkgName);
    }

    /**
     * Protects the top package, the default home package, foreground items and any launcher.
     * scanProcesses uses it with needReTest to undo a kill suggestion, even one that came from a
     * stored -1.
     */
    public static boolean isProtectedItem(Context context, ProcessItem item) {
        return item.pkgName.equals(getCachedHomePackage(context))
                || item.pkgName.equals(getHomePackage(context)) || item.isForeground
                || getLauncherPackages(context).contains(item.pkgName);
    }

    /**
     * Home and top packages always count; the process whitelist applies to every package, and the
     * system whitelist only when isSystem is true.
     */
    public static boolean isWhitelisted(Context context, String pkg, boolean isSystem) {
        boolean isWhite = false;

        isWhite = pkg.equals(getCachedHomePackage(context))
                || pkg.equals(getHomePackage(context))
                || WhiteListReader.matches(pkg, processWhiteList);

        if (!isWhite && isSystem) {
            isWhite = WhiteListReader.matches(pkg, systemWhiteList);
        }

        return isWhite;
    }

    /**
     * Returns only items marked for killing, while onScanFinish receives every collected item.
     * Entries are merged by package, so several processes or services of one app become one item
     * whose pids accumulate. With no running processes, it returns an empty list before reading
     * services.
     */
    public List<ProcessItem> scanProcesses(Context context,
            boolean needFullInfo, boolean needMemory, boolean needReTest,
            IProcessScanListener listener) {
        if (listener != null) {
            listener.onScanStart();
        }

        // map merges entries by package, appList collects every item for the listener, and
        // killList holds kill suggestions in the order they first appear.
        HashMap<String, ProcessItem> map = new HashMap<String, ProcessItem>();
        List<ProcessItem> appList = new ArrayList<ProcessItem>();
        List<ProcessItem> killList = new ArrayList<ProcessItem>();

        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> l = am.getRunningAppProcesses();

        if (l == null || l.size() == 0) {
            if (listener != null) {
                listener.onScanFinish(appList);
            }
            return killList;
        }

        // At most 100 services are read. total counts processes plus services so progress spans
        // both loops; e.g. with 20 processes and 30 services, the 10th process reports 10*100/50 =
        // 20.
        List<RunningServiceInfo> s = am.getRunningServices(100);
        String myPkg = context.getPackageName();

        int num = 0;
        int total = l.size() + s.size();
        for (RunningAppProcessInfo pi : l) {
            ++num;
            String pkgName = getProcessPackage(pi);

            if (myPkg.equals(pkgName)) {
                continue;
            }

            ProcessItem item = map.get(pkgName);
            if (item == null) {
                if (debug) {
                    YhdsLog.debug("AppTaskUtils",
                            "checking package " + pkgName + " : " + pi.uid);
                }

                // Rejected packages produce no item, so each later entry of the same package is
                // checked again.
                if (!isUserApp(context, pkgName, pi.uid)) {
                    continue;
                }

                // Packages unknown to AppInfoManager are skipped, since the name, icon and system
                // flag come from it.
                AppInfo2 appInfo = AppInfoManager.getInstance(context).getApp(pkgName);
                if (appInfo == null) {
                    if (debug) {
                        YhdsLog.warn("AppTaskUtils", "app not found: " + pkgName);
                    }

                    continue;
                }

                item = new ProcessItem();
                // Full info adds the label and icon; both branches set the foreground and system
                // flags that markKillSuggestion and isProtectedItem read.
                if (needFullInfo) {
                    item.pkgName = appInfo.getPackageName();
                    item.isForeground = isForegroundImportance(pi);
                    item.appName = appInfo.getAppName();
                    item.appIcon = appInfo.getIcon();
                    item.isSys = appInfo.isSystemApp();
                } else {
                    item.pkgName = pkgName;
                    item.isForeground = isForegroundImportance(pi);
                    item.isSys = appInfo.isSystemApp();
                }

                // Must run after isSys is set, because the whitelist check depends on it.
                markKillSuggestion(context, item);

                if (myPkg.equals(pkgName)) {
                    item.isKillSuggested = false;
                    item.isSelf = true;
                    item.isProtectSuggested = true;
                }

                // Only with needReTest does the protected check override the type-based decision.
                if (needReTest && item.isKillSuggested
                        && isProtectedItem(context, item)) {
                    item.isKillSuggested = false;
                }

                if (debug) {
                    YhdsLog.debug("AppTaskUtils",
                            "package " + pkgName + ":" + item.isForeground
                                    + " mark? " + item.isKillSuggested + " : "
                                    + launcherPackages.contains(pkgName));
                }
            }

            // Each pid is recorded once per package, even if several entries report it.
            if (!item.pids.contains(pi.pid)) {
                item.pids.add(pi.pid);
            }

            // 统计内存
            if (needMemory) {
                // Sums memory over all pids collected so far, so the value is replaced, not added
                // to, each time the package reappears.
                item.memory = sumProcessMemory(am, item.pids);
            }

            // Kill flags are fixed when the item is created, so this check cannot add the same
            // item twice.
            addIfKillSuggested(item, killList);

            map.put(pkgName, item);

            if (!appList.contains(item)) {
                appList.add(item);
            }

            if (listener != null) {
                // Progress is the share of all entries handled so far, in whole percent.
                listener.onProgressUpdate(item, (num * 100) / total);
            }
        }

        if (s != null) {
            for (RunningServiceInfo si : s) {
                ++num;

                // Only started services count, and those with restarting > 0 are skipped; skipped
                // services still advance num without reporting progress.
                if (si.started) {
                    if (si.restarting > 0) {
                        continue;
                    } else {
                        String pkgName = si.service.getPackageName();

                        if (myPkg.equals(pkgName)) {
                            continue;
                        }

                        // A package already found in the process loop reuses that item, so its
                        // services attach to it and its flags are not recomputed.
                        ProcessItem item = map.get(pkgName);
                        if (item == null) {
                            if (debug) {
                                YhdsLog.debug("AppTaskUtils",
                                        "checking package " + pkgName + " : " + si.uid);
                            }

                            if (!isUserApp(context, pkgName, si.uid)) {
                                continue;
                            }

                            AppInfo2 appInfo = AppInfoManager.getInstance(context)
                                    .getApp(pkgName);
                            if (appInfo == null) {
                                if (debug) {
                                    YhdsLog.warn("AppTaskUtils", "app not found: "
                                            + pkgName);
                                }

                                continue;
                            }

                            item = new ProcessItem();
                            if (needFullInfo) {
                                item.pkgName = appInfo.getPackageName();
                                // For service-only packages, foreground comes from the service's
                                // own flag rather than process importance.
                                item.isForeground = si.foreground;
                                item.appName = appInfo.getAppName();
                                item.appIcon = appInfo.getIcon();
                                item.isSys = appInfo.isSystemApp();
                            } else {
                                item.pkgName = pkgName;
                                item.isForeground = si.foreground;
                                item.isSys = appInfo.isSystemApp();
                            }

                            markKillSuggestion(context, item);

                            if (needReTest && item.isKillSuggested
                                    && isProtectedItem(context, item)) {
                                item.isKillSuggested = false;
                            }

                            if (debug) {
                                YhdsLog.debug("AppTaskUtils", "package " + pkgName
                                        + " mark? " + item.isKillSuggested);
                            }
                        }

                        // Every started service is appended, so a package with several services
                        // lists each of them.
                        item.services.add(si.service);

                        if (!item.pids.contains(si.pid)) {
                            item.pids.add(si.pid);
                        }

                        // 统计内存
                        if (needMemory) {
                            item.memory = sumProcessMemory(am, item.pids);
                        }

                        addIfKillSuggested(item, killList);

                        map.put(pkgName, item);

                        if (!appList.contains(item)) {
                            appList.add(item);
                        }

                        if (listener != null) {
                            listener.onProgressUpdate(item, (num * 100) / total);
                        }
                    }
                }
            }
        }

        if (listener != null) {
            listener.onScanFinish(appList);
        }
        return killList;
    }

    /**
     * The stored type decides first: 1 never suggests killing, and -1 always does, even when
     * whitelisted. With no stored type, home and top packages become 1; otherwise the whitelist
     * decides. Example: a whitelisted user app stored as -1 ends with isProtectSuggested true and
     * isKillSuggested true.
     */
    private void markKillSuggestion(Context context, ProcessItem item) {
        int appType = getAppType(item.pkgName);

        if (appType == 0) {
            if (item.pkgName.equals(getHomePackage(context))
                    || item.pkgName.equals(getCachedHomePackage(context))) {
                appType = 1;
            }
        }

        item.isProtectSuggested = isWhitelisted(context, item.pkgName, item.isSys);

        if (appType == 1) {
            item.isKillSuggested = false;
        } else if (appType == -1) {
            item.isKillSuggested = true;
        } else {
            item.isKillSuggested = !item.isProtectSuggested;
        }
    }

    /**
     * scanProcesses passes its kill list here as appList.
     */
    private void addIfKillSuggested(ProcessItem item, List<ProcessItem> appList) {
        if (item.isKillSuggested && !appList.contains(item)) {
            appList.add(item);
        }
    }

    /**
     * Counts importance values from IMPORTANCE_FOREGROUND through IMPORTANCE_VISIBLE inclusive;
     * anything less important, such as a service or cached process, counts as background.
     */
    private boolean isForegroundImportance(RunningAppProcessInfo pi) {
        return pi.importance >= RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                && pi.importance <= RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }

    /**
     * Copies pids into an array for ProcessUtils.getProcessMemory and sums the per-pid values it
     * returns; null pids yield 0.
     */
    private int sumProcessMemory(ActivityManager am, List<Integer> pids) {
        int totalMemory = 0;
        if (pids != null) {
            final int pidCount = pids.size();
            int[] pidsArray = new int[pids.size()];
            for (int i = 0; i < pidCount; i++) {
                pidsArray[i] = pids.get(i);
            }

            int[] memorys = ProcessUtils.getProcessMemory(am, pidsArray);
            for (int i = 0; i < memorys.length; i++) {
                totalMemory += memorys[i];
            }
        }

        return totalMemory;
    }

    /**
     * Moves the file into the app's private files directory under the list's name. If renameTo
     * returns false, nothing is reloaded; on success, the list is reread and the singleton
     * dropped.
     */
    public static boolean importProcessWhiteList(Context context, File file) {
        boolean status = file.renameTo(context.getFileStreamPath("process_white_list.txt"));
        if (status) {
            reloadProcessWhiteList(context);
            resetInstance();
        }

        return status;
    }

    /**
     * Follows the same sequence as importProcessWhiteList, for the system list.
     */
    public static boolean importSystemWhiteList(Context context, File file) {
        boolean status = file.renameTo(context.getFileStreamPath("system_white_list.txt"));
        if (status) {
            reloadSystemWhiteList(context);
            resetInstance();
        }

        return status;
    }
}
