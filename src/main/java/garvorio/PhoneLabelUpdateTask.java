/*
 * Configures a recurring update of phone label data: a three-hour interval, a count kept in
 * preferences under the task key, and a limit of 1. A file counts as valid only if
 * PhoneLabelDataUpdateManager imports it. isEnabled reports a stats event when the module is
 * allowed and always returns true, and onStateChanged stores whether label data was updated.
 */
package garvorio;

import android.content.Context;

import java.io.File;

public class PhoneLabelUpdateTask extends RecurringTask {

    public PhoneLabelUpdateTask(String className) {
        super(className);

        // Set after super so it replaces any base value; 3 hours is 10,800,000 ms.
        intervalMs = 3 * 60 * 60 * 1000;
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
        return 1;
    }

    @Override
    public boolean isFileValid(Context context, File file) {
        // Validation is the import itself, so a valid file has already been applied when this
        // returns true.
        return PhoneLabelDataUpdateManager.getInstance(context).importDatabase(file);
    }

    @Override
    public boolean isEnabled(Context context) {
        if (ModuleRegistry.getInstance(context).isAllowed(ModuleRegistry.parseModuleId(key))) {
            StatsReporter.getInstance(context).reportEvent("label_update",
                    "new_version_available", 1);
        }
        return true;
    }

    @Override
    public void onStateChanged(Context context, boolean updated) {
        AntispamSettings.getInstance(context).setHasDataLabelUpdate(updated);
    }

}
