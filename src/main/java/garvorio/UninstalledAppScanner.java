package garvorio;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import com.daldato.optimizer.engine.trash.AppTrashItem;
import com.daldato.optimizer.engine.trash.AppTrashItemGroup;
import com.daldato.optimizer.engine.trash.ITrashScanListener;
import com.daldato.optimizer.engine.trash.TrashCleanGuard;
import com.daldato.optimizer.engine.trash.TrashItem;
import com.daldato.optimizer.engine.trash.UninstalledAppItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns the app trash groups whose packages are all gone into residue items of uninstalled apps.
 */
public class UninstalledAppScanner extends TrashScanner {

    public UninstalledAppScanner(Context context, ITrashScanListener listener) {
        super(context, listener);
    }

    /** Residue of all uninstalled apps, by the app trash rules. */
    @Override
    public void scan(List<TrashItem> result, int progressStart, int progressEnd) {
        new AppTrashScanner(context, SdCardUtils.getSdCardDirs(context), listener, 2)
                .scan(result, progressStart, progressEnd);
    }

    public void scanUninstalled(List<TrashItem> result, SparseArray<AppTrashItemGroup> groupMap, int scanMode,
            int progressStart, int progressEnd) {
        int count = groupMap.size();
        for (int i = 0; i < count; i++) {
            if (cancelled) {
                return;
            }
            AppTrashItemGroup group = groupMap.valueAt(i);
            if (listener != null) {
                listener.onProgressUpdate(progressStart + (progressEnd - progressStart) * i / count, group.appName);
            }
            String[] pkgNames = group.pkgName.split("\\+");
            if (isAnyInstalled(context, pkgNames)) {
                continue;
            }
            Item item = new Item(group, pkgNames);
            result.add(item);
            if (listener != null) {
                listener.onTrashFound(item);
            }
        }
    }

    public static boolean isAnyInstalled(Context context, String[] pkgNames) {
        PackageManager pm = context.getPackageManager();
        for (String pkg : pkgNames) {
            try {
                pm.getPackageInfo(pkg, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return false;
    }

    /**
     * The residue of one uninstalled app: files the rules suggest to clean (trash) and the rest (keep).
     * Cleaning removes the trash files, and the keep files too when they are selected.
     */
    static class Item extends UninstalledAppItem {
        private final ArrayList<File> trashFiles = new ArrayList<File>();
        private final ArrayList<File> keepFiles = new ArrayList<File>();
        private boolean cleanTrash = true;
        private boolean cleanKeep = false;
        private boolean trashCleaned;
        private boolean keepCleaned;

        Item(AppTrashItemGroup group, String[] pkgNames) {
            uninstalledPkgNames = pkgNames;
            groupId = group.groupId;
            pkgName = group.pkgName;
            appName = group.appName;
            appTag = group.appName;
            for (AppTrashItem trash : group.getAppTrashItems()) {
                File file = new File(trash.filePath);
                long fileSize = trash.size > 0 ? trash.size : TrashCleanGuard.getFileSize(file, trash);
                if (trash.cleanSuggest == AppTrashItem.CLEAN_SUGGEST_CLEAN) {
                    trashFiles.add(file);
                    size += fileSize;
                } else {
                    keepFiles.add(file);
                    keepSize += fileSize;
                }
            }
            filePath = trashFiles.isEmpty() ? null : trashFiles.get(0).getAbsolutePath();
        }

        @Override
        public String getTrashDesc() {
            return appTag;
        }

        @Override
        public void clean(Context context) {
            if (cleanTrash) {
                cleanTrashFiles();
            }
            if (cleanKeep) {
                cleanKeepFiles();
            }
        }

        @Override
        public List<File> getTrashFiles() {
            return trashFiles;
        }

        @Override
        public List<File> getKeepFiles() {
            return keepFiles;
        }

        @Override
        public void setTrashFilesCleaned() {
            trashCleaned = true;
        }

        @Override
        public void setKeepFilesCleaned() {
            keepCleaned = true;
        }

        @Override
        public boolean isTrashFilesCleaned() {
            return trashCleaned;
        }

        @Override
        public boolean isKeepFilesCleaned() {
            return keepCleaned;
        }

        @Override
        public void setCleanTrashFiles(boolean isSelected) {
            cleanTrash = isSelected;
        }

        @Override
        public void setCleanKeepFiles(boolean isSelected) {
            cleanKeep = isSelected;
        }

        @Override
        public void cleanTrashFiles() {
            for (File file : trashFiles) {
                TrashCleanGuard.deleteFile(file);
            }
            setTrashFilesCleaned();
        }

        @Override
        public void cleanKeepFiles() {
            for (File file : keepFiles) {
                TrashCleanGuard.deleteFile(file);
            }
            setKeepFilesCleaned();
        }
    }
}
