/*
 * A RecurringTask whose count is kept in preferences under the inherited key, with a fixed limit
 * of 2. A fetched file counts as valid only when importing it as the system whitelist succeeds.
 */
package garvorio;

import android.content.Context;

import java.io.File;

public class SystemListPolicy extends RecurringTask {
    public SystemListPolicy(String serviceName) {
        super(serviceName);
    }

    @Override
    public int getCount(Context context) {
        int status = 0;

        status = PrefsHelper.getPrefInt(context, key, status);

        return status;
    }

    @Override
    public void setCount(Context context, int status) {
        PrefsHelper.setPrefInt(context, key, status);
    }

    @Override
    public int getLimit(Context context) {
        return 2;
    }

    @Override
    public boolean isFileValid(Context context, File cacheFile) {
        return AppTaskManager.importSystemWhiteList(context, cacheFile);
    }
}
