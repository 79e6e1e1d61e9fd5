/*
 * Configures a recurring update of public phone number data with a three-hour interval and a limit
 * of 1. The count is kept in preferences with a non-zero default, and a file is valid only if
 * PublicPhoneNumberDataUpdateManager imports it.
 */
package garvorio;

import android.content.Context;

import java.io.File;

public class PublicPhoneNumberUpdateTask extends RecurringTask {

    public PublicPhoneNumberUpdateTask(String className) {
        super(className);

        // 3 hours, which is 10,800,000 ms.
        intervalMs = 3 * 60 * 60 * 1000;
    }

    @Override
    public int getCount(Context context) {
        return PrefsHelper.getPrefInt(context, key, 201403200);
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
        return PublicPhoneNumberDataUpdateManager.getInstance(context).importDatabase(file);
    }

}
