/*
 * A RecurringTask that keeps its count in preferences under its key, allows a limit of two, and
 * treats a file as valid when importing it as the process whitelist returns true.
 */
package garvorio;

import android.content.Context;

import java.io.File;

public class DefaultRecurringTask extends RecurringTask {
    public DefaultRecurringTask(String filter) {
        super(filter);
    }
    
    @Override
    public int getCount(Context context) {
        return PrefsHelper.getPrefInt(context, key, 0);
    }
    
    @Override
    public void setCount(Context context, int count) {
        PrefsHelper.setPrefInt(context, key, count);
    }
    
    @Override
    public int getLimit(Context context) {
        return 2;
    }
    
    @Override
    public boolean isFileValid(Context context, File file) {
        // Validation and import are one step: the boolean result of the import decides validity.
        return AppTaskManager.importProcessWhiteList(context, file);
    }
}
