/*
 * Configures a RecurringTask with a three-hour interval whose counter is kept in a preference
 * under the task key, defaulting to 201406080. Each downloaded file is handed to
 * KeywordsDataManager for installation. The task is always enabled, and state changes are mirrored
 * into the keyword-update setting.
 */
package garvorio;

import android.content.Context;

import java.io.File;

public class LocationDbUpdateTask extends RecurringTask {

    public LocationDbUpdateTask(String mPrefName) {
        super(mPrefName);
        intervalMs = 3 * 60 * 60 * 1000L;
    }

    @Override
    public int getCount(Context context) {
        return PrefsHelper.getPrefInt(context, key, 201406080);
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
        return KeywordsDataManager.getInstance(context).installFile(file);
    }

    @Override
    public boolean isEnabled(Context context) {
        return true;
    }

    @Override
    public void onStateChanged(Context context, boolean enabled) {
        AntispamSettings.getInstance(context).setHasDataKeywordUpdate(enabled);
    }

}
