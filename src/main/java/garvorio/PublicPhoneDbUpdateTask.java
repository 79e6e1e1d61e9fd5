/*
 * Configures a RecurringTask with a three-hour interval whose counter is kept in a preference
 * under the task key, defaulting to 201405290, with a limit of 2. Each downloaded file is handed
 * to NaiveBayesDataManager for installation. The task is always enabled, and state changes are
 * mirrored into the Nbc-update setting.
 */
package garvorio;

import android.content.Context;

import java.io.File;

public class PublicPhoneDbUpdateTask extends RecurringTask {

    public PublicPhoneDbUpdateTask(String mPrefName) {
        super(mPrefName);
        intervalMs = 3 * 60 * 60 * 1000L;
    }

    @Override
    public int getCount(Context context) {
        return PrefsHelper.getPrefInt(context, key, 201405290);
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
        return NaiveBayesDataManager.getInstance(context).installFile(file);
    }

    @Override
    public boolean isEnabled(Context context) {
        return true;
    }

    @Override
    public void onStateChanged(Context context, boolean enabled) {
        AntispamSettings.getInstance(context).setHasDataNbcUpdate(enabled);
    }

}
