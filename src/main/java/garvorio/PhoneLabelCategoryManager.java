/*
 * Keeps phone label category data current. startUpdate schedules the category alarm event and then
 * refreshes and reloads the categories through PhoneLabelUtils. A single instance holding the
 * application context serves all callers.
 */
package garvorio;

import android.app.AlarmManager;
import android.content.Context;

/**
 * 手机号码标记分类管理
 */
public class PhoneLabelCategoryManager {
    public static final boolean DEBUG = EngineConfig.debugEnabled;
    private Context context;
    private static PhoneLabelCategoryManager instance;

    private PhoneLabelCategoryManager(Context context) {
        this.context = context;
    }

    /**
     * 获取该类的实例。
     * 
     * @param context
     * @return
     */
    public static synchronized PhoneLabelCategoryManager getInstance(Context context) {
        if (instance == null) {
            instance = new PhoneLabelCategoryManager(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * 启动分类信息自动更新
     */
    public void startUpdate() {
        // The interval comes from prefs under the category key and defaults to one day.
        long interval = PrefsHelper.getUpdateInterval(context, "antispam_phonelabel_category", AlarmManager.INTERVAL_DAY);
        scheduleAlarm(interval);

        /** 刷新缓存中的分类 */
        PhoneLabelUtils.refreshCategories(context);

        /** 重新加载分类数据 */
        PhoneLabelUtils.reload(context);
    }

    /**
     * 启动分类信息定时更新.
     * 
     * @param ms
     *            更新时间间隔，单位为毫秒
     */
    public void scheduleAlarm(long ms) {
        long expiredTime = PrefsHelper.getCheckTime(context, "antispam_phonelabel_category", 0L);
        long current = System.currentTimeMillis();
        // The alarm is rescheduled only when no check time is stored or when now is at least check
        // time plus interval. For example, with check time T and a one-day interval, a call at
        // T+2h leaves the existing alarm in place. This method reads the check time but writes
        // none.
        if (expiredTime == 0L || current >= expiredTime + ms) {
            /** 启动更新报警 */
            AlarmEventManager.cancelEvent(context, "com.daldato.optimizer.action.ALARM_EVENT_ANTISPAM_PHONELABEL_CATEGORY");
            long triggerTimestamp = System.currentTimeMillis() + ms;
            AlarmEventManager.scheduleEvent(context, "com.daldato.optimizer.action.ALARM_EVENT_ANTISPAM_PHONELABEL_CATEGORY", triggerTimestamp);
        }

    }
}
