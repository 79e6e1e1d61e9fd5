/*
 * Configures a recurring update of anti-spam profiles with a 24-hour interval, a count kept in
 * preferences defaulting to 0, and a limit of 1. Validating a file installs it through
 * AntiSpamProfilesManager, which also deletes the archive on success.
 */
package garvorio;

import android.content.Context;

import java.io.File;

public class ProfilesUpdateTask extends RecurringTask {

    public ProfilesUpdateTask(String className) {
        super(className);

        intervalMs = 24 * 60 * 60 * 1000;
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
        return AntiSpamProfilesManager.getInstance(context).installFile(file);
    }
}
