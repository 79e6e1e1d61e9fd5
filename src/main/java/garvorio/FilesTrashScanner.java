/*
 * Walks each scan root up to four directory levels and turns files and folders into trash items
 * for whichever of the log, temp, empty-folder, APK and large-file types were enabled at
 * construction. scan splits the progress range across roots, and scanDir recurses, handing each
 * file to checkFile and each empty top-level folder to checkEmptyDir. Matching entries are
 * appended to the result list and sent to the listener as they are found. Directories named in the
 * large-dir rules are measured as a whole instead of being descended. APK items are grouped by
 * package in apkGroups for the life of the scanner, so duplicates are flagged across roots and
 * across scans.
 */
package garvorio;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.daldato.optimizer.engine.trash.ApkFileItem;
import com.daldato.optimizer.engine.trash.ITrashScanListener;
import com.daldato.optimizer.engine.trash.LargeFileItem;
import com.daldato.optimizer.engine.trash.TrashFileType;
import com.daldato.optimizer.engine.trash.TrashItem;
import com.daldato.optimizer.engine.trash.TrashType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * LOG文件
 * 临时文件
 * 空文件夹
 * APK文件
 * 大文件
 */
public class FilesTrashScanner extends TrashScanner {
    /**
     * Matched by exact equality against the path relative to the scan root. Such directories are
     * not descended and count as content, so their parent is never reported empty.
     */
    private static final String[] excludedDirs = {
            "/LOST.DIR", "/.android_secure",
            "/Android", "/DCIM", "/Camera",
            "/tencent/QQ", "/tencent/MicroMsg", "/tencent/Qzone",
            "/tencent/Tencentnews", "/autonavi/mini_mapv3/vmap",
            "/com.taobao.taobao/persist_images",
            "/com.taobao.taobao/mru_images",
            "/wuba/imagescache", "/tieba/image",
            "/jingdong/image", "/mapbar/cacheV6ni",
            "/vancl/cache", "/QIYIVideo/image_cache", "/Tencent/QQ",
            "/Tencent/MicroMsg", "/Tencent/Qzone", "/Tencent/Tencentnews",
            "/sina/weibo/.pre", "/sina/weibo/.portrait", "/sina/weibo/.weibo_pic"
    };

    // 不能删除的空文件夹，包括需要保留的空文件夹
    private static final String[] emptyFolderSkipList = {
            "bluetooth", "usbStorage", "Music", "Ringtones",
            "Alarms", "Notifications", "Pictures", "Movies", "Download",
            "Podcasts", "DCIM"
    };

    /**
     * Each pattern must match the whole lowercased, space-stripped name. "a.tmp" matches the first
     * pattern, but ".tmp" does not, since \S+ needs at least one character before it.
     */
    private static final String[] tempPatterns = new String[] {
            "\\S+\\.tmp"
            , // tmp文件
            "thumbs\\.db" // windows缓存文件
    };

    /**
     * Temp files under these directories beneath the scan root are not reported.
     */
    private static final String[] kuwoDirs = new String[] {
            "KuwoMusic"
    };

    /**
     * APK files whose path begins with one of these directories under the scan root are not
     * reported.
     */
    private static final String[] backupDirs = new String[] {
            ".android_secure", "OpenRecovery", "TitaniumBackup", "TitaniumBackup",
            "AndroidOptimizer/systembackup/"
    };

    private String[] scanRoots;

    /**
     * Maps a package name to the APK items seen so far. scan does not clear it, so it spans every
     * scan made with this instance.
     */
    private HashMap<String, ArrayList<ApkFileItem>> apkGroups;

    private static final boolean debug = EngineConfig.debugEnabled;

    private boolean logEnabled = false;
    private boolean tempEnabled = false;
    private boolean emptyFolderEnabled = false;
    private boolean apkEnabled = false;
    private boolean largeEnabled = false;

    /**
     * Large-directory rules keyed by path relative to the scan root; the constructor replaces this
     * initial map with the loaded one.
     */
    private HashMap<String, LargeDirRuleSet.LargeDirRule> largeDirMap = new HashMap<String, LargeDirRuleSet.LargeDirRule>();

    /**
     * The enabled types are fixed here; types other than the five handled ones are ignored.
     */
    public FilesTrashScanner(Context context, String[] scanRoots, TrashType[] types,
            ITrashScanListener listener) {
        super(context, listener);
        this.scanRoots = scanRoots;
        this.apkGroups = new HashMap<String, ArrayList<ApkFileItem>>();
        setEnabledTypes(types);
        largeDirMap = LargeDirRuleSet.loadAllDirs(context);
    }

    /**
     * True when at least one given type is handled here; an empty array gives false.
     */
    public static boolean isSupported(TrashType[] types) {
        boolean supported = false;
        for (TrashType t : types) {
            if (isSupportedType(t)) {
                supported = true;
                break;
            }
        }
        return supported;
    }

    private static boolean isSupportedType(TrashType type) {
        switch (type) {
            case LOG_FILE:
            case TEMP_FILE:
            case EMPTY_FOLDER:
            case APK_FILE:
            case LARGE_FILE:
                return true;
            default:
                return false;
        }
    }

    private void setEnabledTypes(TrashType[] types) {
        for (TrashType type : types) {
            switch (type) {
                case LOG_FILE:
                    logEnabled = true;
                    break;
                case TEMP_FILE:
                    tempEnabled = true;
                    break;
                case EMPTY_FOLDER:
                    emptyFolderEnabled = true;
                    break;
                case APK_FILE:
                    apkEnabled = true;
                    break;
                case LARGE_FILE:
                    largeEnabled = true;
                default:
                    break;
            }
        }
    }

    /**
     * Sends one stats event per enabled type, and only when the trash module is allowed.
     */
    private void reportStats() {
        if (ModuleRegistry.getInstance(context).isAllowed(ModuleRegistry.ModuleId.MODULE_ID_TRASH)) {
            if (logEnabled) {
                StatsReporter.getInstance(context).reportEvent("ye_trash",
                        "tr_slog",
                        Integer.valueOf(1));
            }
            if (tempEnabled) {
                StatsReporter.getInstance(context).reportEvent("ye_trash",
                        "tr_stmp",
                        Integer.valueOf(1));
            }
            if (emptyFolderEnabled) {
                StatsReporter.getInstance(context).reportEvent("ye_trash",
                        "tr_semp",
                        Integer.valueOf(1));
            }
            if (apkEnabled) {
                StatsReporter.getInstance(context).reportEvent("ye_trash",
                        "tr_sapk",
                        Integer.valueOf(1));
            }
            if (largeEnabled) {
                StatsReporter.getInstance(context).reportEvent("ye_trash",
                        "tr_slar",
                        Integer.valueOf(1));
            }
        }
    }

    @Override
    public void scan(List<TrashItem> resultSet, int start, int end) {
        reportStats();
        // The range is inclusive and split with integer math: start 0, end 99 and two roots give 0
        // to 49 and 50 to 99. The roots themselves are never reported as empty.
        int totalProgress = end - start + 1;
        int rootNum = scanRoots.length;
        for (int i = 0; i < rootNum; i++) {
            String rootPath = scanRoots[i];
            File rootDir = new File(rootPath);
            int startProgress = start + totalProgress * i / rootNum;
            int endProgress = start + totalProgress * (i + 1) / rootNum - 1;
            scanDir(resultSet, rootPath, rootDir, 1, startProgress, endProgress);
        }
    }

    private boolean scanDir(List<TrashItem> result, String rootPath, File dir, int level,
            int startProgress, int endProgress) {
        // Roots are level 1. A call at level 5 lists nothing and returns false, so that directory
        // counts as non-empty in its parent.
        if (level > 4) {
            return false;
        }

        // True when the directory holds no files and every child directory is itself empty. An
        // unreadable or empty listing leaves it true.
        boolean empty = true;
        File[] subdirs = dir.listFiles();
        if (subdirs != null && subdirs.length > 0) {
            int totalProgress = endProgress - startProgress + 1;
            int count = subdirs.length;
            for (int i = 0; i < count; i++) {
                if (cancelled) {
                    break;
                }

                File file = subdirs[i];
                // Each entry gets an equal, inclusive sub-range of this directory's range.
                int start = startProgress + totalProgress * i / count;
                int end = startProgress + totalProgress * (i + 1) / count - 1;
                if (file.isFile()) {
                    empty = false;
                    checkFile(result, rootPath, file, start);
                } else {
                    if (file.isDirectory()) {
                        // For example, root /sdcard and /sdcard/DCIM give /DCIM. excludedDirs
                        // entries start with a separator, so they only match when rootPath has no
                        // trailing one.
                        String relativePath = file.getPath().substring(rootPath.length());
                        if (!isExcludedDir(relativePath)) {
                            // check if this directory is a specific large dir
                            if (largeEnabled) {
                                // A matching large directory is reported as one item, counts as
                                // content and is not descended.
                                LargeDirRuleSet.LargeDirRule rule = largeDirMap.get(relativePath);
                                if (rule != null) {
                                    empty = false;
                                    addLargeDir(result, rule, file, start);
                                    continue;
                                }
                            }

                            if (scanDir(result, rootPath, file, level + 1, start, end)) {
                                // Only direct children of a root are reported as empty. A nested
                                // empty folder only makes its ancestors count as empty, so the
                                // whole top-level folder is reported once.
                                if (level == 1) {
                                    checkEmptyDir(result, rootPath, file);
                                }
                            } else {
                                empty = false;
                            }
                        } else {
                            empty = false;
                        }
                    }
                }
            }
        }
        return empty;
    }

    private boolean isExcludedDir(String path) {
        boolean excluded = false;
        for (String dir : excludedDirs) {
            if (dir.equals(path)) {
                excluded = true;
                break;
            }
        }
        return excluded;
    }

    private void addLargeDir(List<TrashItem> result, LargeDirRuleSet.LargeDirRule rule,
            File file, int progress) {
        String path = file.getAbsolutePath();
        long fileSize = FileSizeUtil.getDirectorySize(file);
        if (listener != null) {
            listener.onProgressUpdate(progress, path);
        }
        // Reported only when the directory totals at least 10485760 bytes (10 MiB); progress is
        // updated either way.
        if (fileSize >= 10485760L) {
            LargeFileItem largeFile = new LargeFileItem();
            largeFile.largeDirName = rule.dirName;
            largeFile.largeDirDesc = rule.dirDesc;
            largeFile.filePath = path;
            largeFile.size = fileSize;
            largeFile.largeFileType = TrashFileType.TYPE_DIRECTORY;
            largeFile.isFolder = true;
            result.add(largeFile);
            if (listener != null) {
                listener.onTrashFound(largeFile);
            }
        }
    }

    /**
     * dirPath is the scan root. One file can yield several items: a 20 MiB name.apk outside the
     * backup folders gives both an APK item and a large-file item.
     */
    private void checkFile(List<TrashItem> resultSet, String dirPath, File file, int progress) {
        String path = file.getAbsolutePath();
        String lowerName = file.getName().toLowerCase().replace(" ", "");
        long size = file.length();
        if (listener != null) {
            listener.onProgressUpdate(progress, path);
        }

        if (apkEnabled) {
            if (lowerName.endsWith(".apk")) {
                if (!isBackupPath(dirPath, path)) {
                    ApkFileItem item = buildApkItem(file);
                    resultSet.add(item);
                    if (listener != null) {
                        listener.onTrashFound(item);
                    }
                }
            }
        }

        if (logEnabled) {
            if (lowerName.endsWith(".log")) {
                TrashItem item = new TrashItem();
                item.trashType = TrashType.LOG_FILE;
                item.filePath = path;
                item.size = file.length();
                resultSet.add(item);
                if (listener != null) {
                    listener.onTrashFound(item);
                }
            }
        }

        if (tempEnabled) {
            if (isTempFileName(lowerName) && !isInKuwoDir(dirPath, path)) {
                TrashItem item = new TrashItem();
                item.trashType = TrashType.TEMP_FILE;
                item.filePath = path;
                item.size = file.length();
                resultSet.add(item);
                if (listener != null) {
                    listener.onTrashFound(item);
                }
            }
        }

        // Large files use the same 10 MiB threshold as large directories.
        if (largeEnabled) {
            if (size >= 10485760L) {
                LargeFileItem item = FileTypeHelper.createLargeFileItem(file, lowerName);
                resultSet.add(item);
                if (listener != null) {
                    listener.onTrashFound(item);
                }
            }
        }
    }

    private void checkEmptyDir(List<TrashItem> resultSet, String dirPath, File file) {
        if (emptyFolderEnabled) {
            // Reported only when canDeleteEmptyFolder returns false, that is, when the folder is
            // writable and not on the skip list. The size is always 0.
            if (!canDeleteEmptyFolder(dirPath, file)) {
                TrashItem item = new TrashItem();
                item.trashType = TrashType.EMPTY_FOLDER;
                item.filePath = file.getAbsolutePath();
                item.size = 0;
                resultSet.add(item);
                if (listener != null) {
                    listener.onTrashFound(item);
                }
            }
        }
    }

    /**
     * Returns true for a folder that is not writable, or whose absolute path equals an entry of
     * emptyFolderSkipList resolved under the root; the comparison is exact and case-sensitive.
     */
    private static boolean canDeleteEmptyFolder(String rootPath, File file) {
        if (!file.canWrite()) {
            // don't delete the folder the scanner can not write
            if (debug) {
                YhdsLog.debug("FilesTrashScanner", "no permission to delete: "
                        + file.getAbsolutePath());
            }
            return true;
        }
        String path = file.getAbsolutePath();
        for (String dir : emptyFolderSkipList) {
            String skipPath = new File(rootPath, dir).getAbsolutePath();
            if (path.equals(skipPath)) {
                if (debug) {
                    YhdsLog.debug("FilesTrashScanner", "found in empty folder skipped list: " + path);
                }
                return true;
            }
        }
        return false;
    }

    private static boolean isTempFileName(String name) {
        boolean temp = false;
        for (String pattern : tempPatterns) {
            if (name.matches(pattern)) {
                temp = true;
                break;
            }
        }
        return temp;
    }

    /**
     * A plain prefix test of the absolute path string against each directory resolved under the
     * root.
     */
    private static boolean isInKuwoDir(String rootPath, String path) {
        boolean inKuwoDir = false;
        for (String dir : kuwoDirs) {
            String kuwoDirPath = new File(rootPath, dir).getAbsolutePath();
            if (path.startsWith(kuwoDirPath)) {
                inKuwoDir = true;
                break;
            }
        }
        return inKuwoDir;
    }

    private static boolean isBackupPath(String rootPath, String path) {
        boolean isBackupPath = false;
        for (String dir : backupDirs) {
            String backupDirPath = new File(rootPath, dir).getAbsolutePath();
            if (path.startsWith(backupDirPath)) {
                isBackupPath = true;
                break;
            }
        }
        return isBackupPath;
    }

    /**
     * flag is 1 when ApkInfoReader returns null, and such items skip the version and duplicate
     * checks.
     */
    private ApkFileItem buildApkItem(File file) {
        ApkInfoReader.ApkInfo info = ApkInfoReader.readApkInfo(context, file.getAbsolutePath());
        ApkFileItem item = new ApkFileItem();
        item.filePath = file.getAbsolutePath();
        item.size = file.length();
        if (info == null) {
            item.flag = 1;
        } else {
            item.pkgName = info.pkgName;
            item.appName = info.appName;
            item.versionCode = info.versionCode;
            item.versionName = info.versionName;
            if (info.icon != null) {
                item.setAppIcon(info.icon);
            }

            try {
                PackageManager pkgManager = context.getPackageManager();
                PackageInfo packageInfo = pkgManager.getPackageInfo(info.pkgName, 0);
                if (packageInfo != null) {
                    // Compared with the installed package: 2 when the file's versionCode is lower,
                    // 4 when equal, 8 when higher. A package that is not installed throws
                    // NameNotFoundException, which is caught below, and flag keeps its prior
                    // value.
                    if (info.versionCode < packageInfo.versionCode) {
                        item.flag = 2;
                    } else if (info.versionCode == packageInfo.versionCode) {
                        item.flag = 4;
                    } else {
                        item.flag = 8;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
            }

            // Duplicates are looked up only among earlier APKs of the same package.
            ArrayList<ApkFileItem> list = apkGroups.get(item.pkgName);
            if (list == null) {
                list = new ArrayList<ApkFileItem>();
                apkGroups.put(item.pkgName, list);
            } else {
                // The first earlier item with the same versionCode and size gets 0x10 and 0x20,
                // and the new one gets 0x10. These are ORed onto the version flag, so 4 becomes
                // 0x14.
                for (ApkFileItem another : list) {
                    if (isSameApk(another, item)) {
                        another.flag |= 0x10;
                        another.flag |= 0x20;
                        item.flag |= 0x10;
                        break;
                    }
                }
            }
            list.add(item);
        }
        return item;
    }

    /**
     * The package is not compared here because callers only pass items taken from the same package
     * list.
     */
    private static boolean isSameApk(ApkFileItem item1, ApkFileItem item2) {
        return item1.versionCode == item2.versionCode && item1.size == item2.size;
    }
}
