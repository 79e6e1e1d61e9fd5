package garvorio;

import android.content.Context;

import com.daldato.optimizer.engine.trash.TrashItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 自动清理的执行：清理后计数加一，并按间隔天数安排下一次。
 */
public class CacheCleaner {

    public static void cleanAppCache(Context context) {
        if (!TrashHelper.isAppCacheAutoCleanEnabled(context)) {
            return;
        }
        AppCacheTrashScanner.cleanAllCaches(context);
        TrashHelper.increaseAppCacheAutoCleanCount(context);
        TrashHelper.resetAppCacheNextTrigger(context);
        AutoCleanScheduler.scheduleAppCacheClean(context, false);
    }

    public static void cleanThumbnails(Context context) {
        if (!TrashHelper.isThumbnailAutoCleanEnabled(context)) {
            return;
        }
        String[] dirs = TrashHelper.getThumbnailSdCardRootDirs(context);
        if (dirs == null) {
            dirs = SdCardUtils.getSdCardDirs(context);
        }
        List<TrashItem> items = new ArrayList<TrashItem>();
        new ThumbnailTrashScanner(context, dirs, null).scan(items, 0, 100);
        for (TrashItem item : items) {
            item.clean(context);
        }
        TrashHelper.increaseThumbnailAutoCleanCount(context);
        AutoCleanScheduler.scheduleThumbnailClean(context, false, true);
    }
}
