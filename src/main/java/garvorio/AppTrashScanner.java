/*
 * Finds per-app trash by taking rule groups from AppTrashRuleSet and matching the directory layout
 * under every configured search path against each rule's cachePath. scan and scanUninstalledApps
 * both go through scanGroups, which splits the progress range over the paths; scanPath then feeds
 * each group through scanGroup, scanRule and matchFile. Matched items collect in groupMap by group
 * id, and a group moves into the results once one of its packages is installed. In any mode other
 * than 1, the groups still held there are handed to UninstalledAppScanner, which gets the last
 * fifth of the progress range. scanPath stores the result list and current root in fields that the
 * matching methods read, so those methods only work inside a scanPath call.
 */
package garvorio;

import android.content.Context;
import android.util.SparseArray;

import com.daldato.optimizer.engine.trash.AppTrashItem;
import com.daldato.optimizer.engine.trash.AppTrashItemGroup;
import com.daldato.optimizer.engine.trash.ITrashScanListener;
import com.daldato.optimizer.engine.trash.TrashCleanGuard;
import com.daldato.optimizer.engine.trash.TrashItem;
import com.daldato.optimizer.engine.trash.UninstalledAppItem;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public class AppTrashScanner extends TrashScanner {
    /**
     * Built from the search paths in the constructor. Its groups and their rule lists are reused
     * for every search path, which is why scanRule restores each rule list after matching.
     */
    private AppTrashRuleSet ruleSet;
    private String[] scanPaths;
    /**
     * Mode 1 skips the uninstalled-app pass and gives the paths the whole progress range; mode 2
     * skips measuring file sizes and skips the installed-package check in scanGroup.
     */
    private int scanMode = 1;
    /**
     * Collected groups keyed by groupId. An entry stays here until scanGroup reports it, and
     * whatever remains is passed to UninstalledAppScanner.
     */
    private SparseArray<AppTrashItemGroup> groupMap = new SparseArray<AppTrashItemGroup>();
    /**
     * Holds the last UninstalledAppScanner created, so that cancel can forward to it.
     */
    private TrashScanner uninstalledScanner = null;
    private FileFilter dirFilter = new FileFilter() {
        public boolean accept(File file) {
            return file.isDirectory();
        }
    };

    /**
     * Set by scanPath and read by scanGroup and matchFile: the caller's result list, the current
     * search root and the progress value last reported for a group.
     */
    private List<TrashItem> trashItems;
    private String rootPath;
    private int currentProgress;
    private static final boolean debug = EngineConfig.debugEnabled;

    public AppTrashScanner(Context context, String[] searchPaths,
            ITrashScanListener listener, int scanMode) {
        super(context, listener);
        this.ruleSet = new AppTrashRuleSet(context, searchPaths);
        this.scanPaths = searchPaths;
        this.scanMode = scanMode;
    }

    /**
     * 扫描已卸载的垃圾
     */
    public List<UninstalledAppItem> scanUninstalledApps(String rootPath) {
        // The root only selects which groups to search; scanGroups still walks every entry of
        // scanPaths over a fixed progress range of 1 to 100. Only UninstalledAppItem results end
        // up in the returned list; other found items are left out of it.
        List<AppTrashRuleSet.AppTrashGroup> groups = ruleSet.searchGroups(rootPath);
        List<TrashItem> targetList = new ArrayList<TrashItem>();
        List<UninstalledAppItem> results = new ArrayList<UninstalledAppItem>();
        scanGroups(targetList, 1, 100, groups);
        for (TrashItem target : targetList) {
            if (target instanceof UninstalledAppItem) {
                results.add((UninstalledAppItem) target);
            }
        }
        return results;
    }

    @Override
    public void scan(List<TrashItem> resultSet, int start, int end) {
        if (cancelled)
            return;

        scanGroups(resultSet, start, end, ruleSet.getAllGroups());

        // The stats event is sent only outside mode 1, and only when the trash module is allowed.
        if ((scanMode != 1) && ModuleRegistry.getInstance(context).isAllowed(ModuleRegistry.ModuleId.MODULE_ID_TRASH)) {
            StatsReporter.getInstance(context).reportEvent("ye_trash",
                    "tr_saua", Integer.valueOf(1));
        }
    }

    public void scanGroups(List<TrashItem> resultSet, int start, int end,
            List<AppTrashRuleSet.AppTrashGroup> groups) {
        int progressStart;
        int progressEnd;

        int pathNumber = scanPaths.length;
        // Outside mode 1 the paths get the first 80% of the range and the rest is left for the
        // uninstalled pass. For example, start 0 and end 100 give the paths 0 to 80 and the
        // uninstalled pass 80 to 100.
        if (scanMode != 1) {
            progressEnd = start + (int) ((end - start) * 0.8);
        } else {
            progressEnd = end;
        }
        progressStart = start;
        // Each path gets an equal float slice, truncated to int at the edges. With two paths over
        // 0 to 80, path 0 spans 0 to 40 and path 1 spans 40 to 80.
        float stepPerPath = (float) (progressEnd - progressStart) / pathNumber;
        for (int i = 0; i < pathNumber; i++) {
            if (cancelled)
                return;
            String rootPath = scanPaths[i];
            int pathStart = (int) (progressStart + i * stepPerPath);
            scanPath(resultSet,
                    pathStart,
                    (int) (pathStart + stepPerPath), rootPath, groups);

        }
        if (scanMode != 1) {
            if (debug) {
                YhdsLog.debug("AppTrashScanner", "start scan UninstalledApp Trash");
            }
            // Runs after all paths, so groupMap holds every collected group whose packages were
            // not found installed.
            UninstalledAppScanner uninstalledAppScanner = new UninstalledAppScanner(context, listener);
            uninstalledScanner = uninstalledAppScanner;
            uninstalledAppScanner.scanUninstalled(resultSet, groupMap, scanMode, progressEnd, end);
        }

    }

    public void scanPath(List<TrashItem> resultSet, int startProgress, int endProgress,
            String rootPath, List<AppTrashRuleSet.AppTrashGroup> groups) {
        if (cancelled) {
            return;
        }
        this.trashItems = resultSet;
        this.rootPath = rootPath;

        long beginTime = System.currentTimeMillis();

        float stepPerGroup = (float) (endProgress - startProgress) / groups.size();

        int currentIdx = 0;
        for (AppTrashRuleSet.AppTrashGroup group : groups) {
            if (cancelled) {
                return;
            }
            // update progress
            if (listener != null) {
                // The index is incremented before use. With a range of 0 to 40 and four groups,
                // the reported values are 10, 20, 30 and 40.
                currentProgress = (int) (startProgress + (++currentIdx) * stepPerGroup);
                listener.onProgressUpdate(currentProgress, group.rootPath);
            }
            // perform group
            scanGroup(group);
        }
        long endTime = System.currentTimeMillis();
        if (debug) {
            YhdsLog.debug("AppTrashScanner", "AppTrash scan finished, ResultSet's size= "
                    + this.trashItems.size() + "  use time=" + (endTime - beginTime));
        }
    }

    private void scanGroup(AppTrashRuleSet.AppTrashGroup group) {
        int matchType = group.kind;
        if (debug) {
            YhdsLog.debug("AppTrashScanner", "scanAppTrashItemGroup, groupId= " + group.groupId
                    + ", appName= " + group.appName);
        }

        // search rules
        if (matchType == 1) {
            // Only kind 1 groups are matched. Their items are expected to be nested AppTrashGroup
            // subgroups; an item of another class is logged and skipped.
            AppTrashRuleSet.AppTrashGroup subitem = null;
            for (AppTrashRuleSet.AppTrashRule rule : group.getItems()) {
                if (cancelled)
                    return;
                try {
                    subitem = (AppTrashRuleSet.AppTrashGroup) rule;
                } catch (ClassCastException ex) {
                    ex.printStackTrace();
                    continue;
                }
                scanRule(group, subitem);
            }
        }

        // report the collected group once one of its packages is installed
        if (scanMode != 2) {
            // A collected group is reported only when at least one of its packages is installed.
            // pkgName may join several packages with '+', so "a.b+c.d" checks both a.b and c.d.
            // Reported groups leave groupMap so they are not added twice.
            AppTrashItemGroup checkedTrashes = groupMap.get(group.groupId);
            if (checkedTrashes != null) {
                String[] pkgNames = checkedTrashes.pkgName.split("\\+");
                if (UninstalledAppScanner.isAnyInstalled(context, pkgNames)) {
                    trashItems.add(checkedTrashes);
                    groupMap.remove(group.groupId);
                    if (listener != null) {
                        listener.onTrashFound(checkedTrashes);
                    }
                }
            }
        }
    }

    private void scanRule(AppTrashRuleSet.AppTrashGroup groupItem, AppTrashRuleSet.AppTrashGroup subitem) {
        // An empty subgroup rootPath falls back to the outer group's rootPath, and the result is
        // resolved under the current search root.
        String path = subitem.rootPath.equals("") ? groupItem.rootPath : subitem.rootPath;
        String diskPath = new File(rootPath, path).getAbsolutePath();
        if (debug) {
            YhdsLog.debug("AppTrashScanner", "scan app item, rootPath=" + diskPath);
        }

        File dir1 = new File(diskPath);
        // Matching removes rules from the subgroup's own list, so a copy is taken first to restore
        // it afterwards.
        List<AppTrashRuleSet.AppTrashRule> savedRules = new ArrayList<AppTrashRuleSet.AppTrashRule>(subitem.getItems());
        // The search proceeds by depth: the directory itself (0), its children (1), then its
        // grandchildren (2). Matching ignores a rule's depth except for -1; depth only decides
        // when an unmatched rule is given up. The search stops as soon as no rules remain.
        if (dir1.exists()) {
            // check './'
            matchFile(subitem, diskPath, 0);
            // Drops the depth-0 rules that are still unmatched; true means nothing is left to look
            // for deeper.
            if (!removeRulesAtDepth(subitem, 0)) {
                if (debug) {
                    YhdsLog.debug("AppTrashScanner",
                            "search subdir[depth:1]=" + dir1.getAbsolutePath());
                }
                // check sub-directory 1st
                scanSubdirs(subitem, dir1, 1);
                if (!removeRulesAtDepth(subitem, 1)) {
                    // check sub-directory 2nd
                    File[] subdirs = dir1.listFiles(dirFilter);
                    if (subdirs != null) {
                        for (File subdir : subdirs) {
                            if (debug) {
                                YhdsLog.debug("AppTrashScanner",
                                        "search subdir[depth:2]=" + subdir.getAbsolutePath());
                            }
                            if (scanSubdirs(subitem, subdir, 2)) {
                                break;
                            }
                        }
                    }
                }
            }
        }
        // restore the rules so the next search path sees the full rule set
        subitem.getItems().clear();
        subitem.getItems().addAll(savedRules);
    }

    /**
     * Tries each child directory of dir against the rules. Returns true when cancelled or when
     * every rule has been matched, and false when the listing fails or rules remain.
     */
    private boolean scanSubdirs(AppTrashRuleSet.AppTrashGroup rule, File dir, int depth) {
        if (cancelled) {
            return true;
        }

        File[] subdirs = dir.listFiles(dirFilter);
        if (subdirs == null) {
            return false;
        }

        for (File f : subdirs) {
            if (matchFile(rule, f.getAbsolutePath(), depth)) {
                break;
            }
        }

        if (rule.getItems().size() == 0) {
            return true;
        }

        return false;
    }

    /**
     * Compares one directory against every remaining rule and returns true once none remain, or on
     * cancel.
     */
    private boolean matchFile(AppTrashRuleSet.AppTrashGroup rule, String fullPath, int depth) {
        if (cancelled) {
            return true;
        }

        // Removes the search-root text from fullPath; for example, root /sdcard and
        // /sdcard/a/cache give /a/cache. replace removes every occurrence of that text.
        String relativePath = fullPath.replace(rootPath, "");
        String path = normalizePath(relativePath);

        if (listener != null) {
            listener.onProgressUpdate(currentProgress, fullPath);
        }

        List<AppTrashRuleSet.AppTrashRule> rules = rule.getItems();
        // Iterates from the end so that removing a matched rule does not shift the indices still
        // to visit.
        for (int i = rules.size() - 1; i >= 0; --i) {
            AppTrashRuleSet.AppTrashRule rule1 = rules.get(i);
            String path1 = path; // get copy
            if ((rule1.depth == -1) && depth == 2) {
                // special case: the parent directory name is matched as '*'
                String parentName = new File(fullPath).getParentFile().getName();
                StringBuffer buffer = new StringBuffer(relativePath);
                int lastPathIdx = buffer.lastIndexOf(File.separator);
                // startIdx is the index of the last separator minus the length of the parent name;
                // in /a/foo/cache that is 6 - 3 = 3. If replace throws IndexOutOfBoundsException,
                // the method returns false without checking the remaining rules.
                int startIdx = lastPathIdx - parentName.length();
                try {
                    buffer.replace(startIdx, lastPathIdx, "*");
                    path1 = normalizePath(buffer.toString());
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                    return false;
                }

                if (debug) {
                    YhdsLog.warn("AppTrashScanner", "meet * path=" + buffer.toString());
                }
            }
            // The match ignores case. Each rule yields at most one item per scanRule call, because
            // it is removed from the list once it matches.
            if (rule1.cachePath.equalsIgnoreCase(path1)) {
                // create related appTrashItem
                AppTrashItem trashItem = rule1.toTrashItem();
                trashItem.filePath = fullPath;
                // In mode 2 the size is not measured and stays as toTrashItem set it.
                if (scanMode != 2) {
                    trashItem.size = TrashCleanGuard.getFileSize(new File(trashItem.filePath), trashItem);
                }
                // add item to group
                addItem(rule, trashItem);
                // remove rule
                rules.remove(rule1);
            }
        }

        // no rules remained
        return rules.size() <= 0;
    }

    /**
     * add item to the trashItemGroup
     */
    private void addItem(AppTrashRuleSet.AppTrashGroup rule, AppTrashItem item) {
        // Groups are created lazily, one per groupId, and add each item's size to their own, so a
        // group's size is the sum of its item sizes.
        int groupId = rule.groupId;
        AppTrashItemGroup trashItemGroup = groupMap.get(groupId);
        if (trashItemGroup == null) {
            // create new groupItem
            trashItemGroup = rule.toGroupItem();
            groupMap.put(groupId, trashItemGroup);
        }
        trashItemGroup.addAppTrashItem(item);
        trashItemGroup.size += item.size;

        if (debug) {
            YhdsLog.error("AppTrashScanner", "find match filePath=" + item.filePath + " size="
                    + item.size);
        }
    }

    /**
     * Gives up every remaining rule of the given depth, whether or not it could still match;
     * matched rules are already gone. Returns true when the list is empty or the scan is
     * cancelled.
     */
    private boolean removeRulesAtDepth(AppTrashRuleSet.AppTrashGroup rule, int depth) {
        if (cancelled) {
            return true;
        }

        List<AppTrashRuleSet.AppTrashRule> rules = rule.getItems();

        for (int i = rules.size() - 1; i >= 0; --i) {
            AppTrashRuleSet.AppTrashRule rule1 = rules.get(i);
            if (rule1.depth == depth) {
                rules.remove(rule1);
            }
        }

        return rules.size() == 0;
    }

    private static String normalizePath(String path) {
        return HashUtil.normalize(path);
    }

    @Override
    public void cancel() {
        super.cancel();
        // Only the scanner from the most recent scanGroups call in a mode other than 1 is
        // cancelled here.
        if (uninstalledScanner != null) {
            uninstalledScanner.cancel();
        }
    }
}
