/*
 * Scans every installed application for cache data and turns each non-zero cache size into an
 * APP_CACHE trash item, which is both added to the caller's list and pushed to the listener as it
 * is found. The static helpers clear caches for one package or for all packages. Clearing goes
 * through AppCacheCleaner when EngineConfig reports the engine enabled, and through
 * SystemCacheCleaner or ApkInfoReader otherwise. scanTotalCacheSize reuses the same scan with no
 * list and no listener, so only the summed size comes back.
 */
package garvorio;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.daldato.optimizer.engine.trash.ITrashScanListener;
import com.daldato.optimizer.engine.trash.TrashItem;
import com.daldato.optimizer.engine.trash.TrashType;

import java.util.List;

public class AppCacheTrashScanner extends TrashScanner {

    public AppCacheTrashScanner(Context context, ITrashScanListener listener) {
        super(context, listener);
    }

    @Override
    public void scan(final List<TrashItem> caches, int start,
            int end) {
        collectAppCaches(caches, start, end);
    }

    private long collectAppCaches(final List<TrashItem> caches, int start,
            int end) {        
        // The usage event is reported once per scan, before any package is read, and also for
        // scans started by scanTotalCacheSize.
        if (ModuleRegistry.getInstance(context).isAllowed(ModuleRegistry.ModuleId.MODULE_ID_TRASH)) {
            StatsReporter.getInstance(context).reportEvent(
                    "ye_trash", "tr_sac", 1);
        }
        
        // The width of the progress range. Each package gets a position inside start..end in
        // proportion to its index.
        int step = end - start;
        
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> list = pm.getInstalledApplications(0);
        
        long total = 0;
        final int count = list.size();
        for (int i = 0; i < count; i++) {
            // Checks the inherited cancelled flag before each package, so a cancel stops the scan
            // between packages and the partial total is still returned.
            if (cancelled) {
                break;
            }

            ApplicationInfo info = list.get(i);
            if (listener != null) {
                // Integer math, multiplied before dividing so small steps are not lost. For
                // example, with start 0, end 100, 50 apps and i = 10, the position is 0 + 100 * 10
                // / 50 = 20. Progress is reported before that package is measured.
                int pos = start + step * i / count;
                String label = info.loadLabel(pm).toString();
                listener.onProgressUpdate(pos, label);
            }

            long size = AppCacheTrashScanner.getAppCacheSize(context,
                    info.packageName);
            // Packages with no cache produce no item and add nothing to the total.
            if (size != 0) {
                TrashItem item = new TrashItem();
                item.trashType = TrashType.APP_CACHE;
                item.pkgName = info.packageName;

                item.appName = LabelFormatter.format(info.loadLabel(pm).toString());
                item.filePath = info.sourceDir;
                item.size = size;
                
                // Both the list and the listener may be null, which is how scanTotalCacheSize runs
                // the scan only for its size.
                if (caches != null) {
                    caches.add(item);
                }
                
                total += size;

                if (listener != null) {
                    listener.onTrashFound(item);
                }
            }
        }
        
        return total;
    }

    private static void clearAllAppCaches(Context context) {
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> list = pm.getInstalledApplications(0);
        ApplicationInfo info;
        
        for (int i = 0, l = list.size(); i < l; i++) {
            info = list.get(i);
            AppCacheCleaner.clearCache(context, info.packageName);
        }
    }

    public static void cleanAllCaches(Context context) {
        if (EngineConfig.getInstance(context).isEnabled()) {
            clearAllAppCaches(context);
        } else {
            SystemCacheCleaner.clearAllCaches(context);
        }
    }

    /**
     * Because of the && short-circuit, AppCacheCleaner is only tried when the engine is enabled.
     * ApkInfoReader is the fallback both when the engine is disabled and when AppCacheCleaner
     * returns false.
     */
    public static void clearAppCache(Context context, String packageName) {
        boolean result = EngineConfig.getInstance(context).isEnabled()
                && AppCacheCleaner.clearCache(context, packageName);
        if (!result) {
            ApkInfoReader.clearCache(context, packageName);
        }
    }

    public static long getAppCacheSize(Context context, String packageName) {
        EngineConfig.getInstance(context);
        return SystemCacheCleaner.getCacheSize(context, packageName, false);
    }

    public static long scanTotalCacheSize(Context context) {
        AppCacheTrashScanner scanner = new AppCacheTrashScanner(context, null);
        // The range 0..100 only matters for progress positions, which are not reported because the
        // listener is null.
        return scanner.collectAppCaches(null, 0, 100);
    }
}
