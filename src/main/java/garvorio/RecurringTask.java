/*
 * Base for periodic tasks identified by a key. Subclasses supply how the count and limit are
 * stored and how a fetched file is validated. The base stores the last check time and reads the
 * interval through PrefsHelper under the same key. The enablement and state-change hooks default
 * to always enabled and to doing nothing.
 */
package garvorio;

import android.content.Context;

import java.io.File;

public abstract class RecurringTask {
    public String key;
    public String label;
    public String group;
    public long intervalMs;
    public long lastTimeMs;
    public int count;
    
    public RecurringTask(String key) {
        this.key = key;
        // Default interval of one week: 1000 × 3600 × 24 × 7 = 604,800,000 ms.
        this.intervalMs = 1000L * 3600 * 24 * 7;
    }
    
    public abstract int getLimit(Context context);
    
    /**
     * Checks whether the given file is valid.
     * 
     * @param file the file to check
     * @return true if the contents are valid; false otherwise
     */
    public abstract boolean isFileValid(Context context, File file);
    
    public abstract int getCount(Context context);
    
    public abstract void setCount(Context context, int count);
    
    /**
     * Uses the interval stored for this key, falling back to intervalMs, which is a week unless
     * changed.
     */
    public long getStoredInterval(Context context) {
        return PrefsHelper.getUpdateInterval(context, key, intervalMs);
    }
    
    /**
     * Returns 0 when no time has been stored for this key.
     */
    public long getStoredTime(Context context) {
        return PrefsHelper.getCheckTime(context, key, 0L);
    }
    
    public void setStoredTime(Context context, long time) {
        PrefsHelper.setCheckTime(context, key, time);
    }
    
    public boolean isEnabled(Context context) {
        return true;
    }
    
    public void onEnabledChanged(Context context, boolean enabled) {
    }
    
    public void onStateChanged(Context context, boolean downloading) {
    }
}
