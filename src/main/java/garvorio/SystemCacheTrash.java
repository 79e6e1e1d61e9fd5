/*
 * Supplies RecurringTask with the system cache counter kept by TrashHelper, a limit of 6, and file
 * validation through CacheHelper.isValidFile; getCount calls CacheHelper.ensureInitialized before
 * reading the count.
 */
package garvorio;

import android.content.Context;

import java.io.File;

public class SystemCacheTrash extends RecurringTask {

    public SystemCacheTrash(String filePath) {
        super(filePath);
    }

    @Override
    public int getCount(Context context) {
        CacheHelper.ensureInitialized(context);
        return TrashHelper.getSystemCacheCount(context);
    }

    @Override
    public void setCount(Context context, int value) {
        TrashHelper.setSystemCacheCount(context, value);
    }

    @Override
    public int getLimit(Context context) {
        return 6;
    }

    @Override
    public boolean isFileValid(Context context, File file) {
        return CacheHelper.isValidFile(context, file);
    }

}
