package garvorio;

import android.content.Context;

/**
 * 安排应用缓存与缩略图的定时自动清理；时间到时 EngineIntentService 调用 CacheCleaner。
 */
public class AutoCleanScheduler {
    static final String ACTION_APP_CACHE_CLEAN = "com.daldato.optimizer.action.ALARM_EVENT_APP_CACHE_CLEAN";
    static final String ACTION_THUMBNAIL_CLEAN = "com.daldato.optimizer.action.ALARM_EVENT_THUMBNAIL_CLEAN";
    private static final long DAY = 24L * 60 * 60 * 1000;

    public static void scheduleAppCacheClean(Context context, boolean now) {
        long next = nextTrigger(TrashHelper.getAppCacheNextTrigger(context),
                TrashHelper.getAppCacheAutoCleanDays(context), now);
        TrashHelper.setAppCacheNextTrigger(context, next);
        schedule(context, ACTION_APP_CACHE_CLEAN, next);
    }

    public static void cancelAppCacheClean(Context context) {
        AlarmEventManager.cancelEvent(context, ACTION_APP_CACHE_CLEAN);
    }

    /**
     * @param afterClean 刚清理过：从现在起重新计算间隔
     */
    public static void scheduleThumbnailClean(Context context, boolean now, boolean afterClean) {
        long stored = afterClean ? 0 : TrashHelper.getThumbnailNextTrigger(context);
        long next = nextTrigger(stored, TrashHelper.getThumbnailAutoCleanDays(context), now);
        TrashHelper.setThumbnailNextTrigger(context, next);
        schedule(context, ACTION_THUMBNAIL_CLEAN, next);
    }

    public static void cancelThumbnailClean(Context context) {
        AlarmEventManager.cancelEvent(context, ACTION_THUMBNAIL_CLEAN);
    }

    // 已有的触发时间保留；错过的立即触发；没有时为现在加上间隔天数
    private static long nextTrigger(long stored, int days, boolean now) {
        long current = System.currentTimeMillis();
        if (now) {
            return current;
        }
        if (stored == 0) {
            return current + days * DAY;
        }
        return Math.max(stored, current);
    }

    private static void schedule(Context context, String action, long triggerTime) {
        AlarmEventManager.cancelEvent(context, action);
        AlarmEventManager.scheduleEvent(context, action, triggerTime);
    }
}
