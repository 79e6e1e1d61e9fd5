/*
 * Plugs the detection data into RecurringTask with a three-day interval, takes its count and limit
 * from AdDetectorEngineHelper, and accepts a downloaded file only if AdResManager installs it.
 */
package garvorio;

import android.content.Context;

import java.io.File;

/**
 * Ad 检测数据缓存控制
 */
public class AdResCache extends RecurringTask {

    public AdResCache(String path) {
        super(path);
        // 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms.
        this.intervalMs = 3 * 24 * 60 * 60 * 1000L;
    }

    @Override
    public int getCount(Context context) {
        return AdDetectorEngineHelper.getPlatformCount(context);
    }

    /**
     * The count comes from the engine helper, so the setter stores nothing.
     */
    @Override
    public void setCount(Context context, int count) {
    }

    @Override
    public int getLimit(Context context) {
        return AdDetectorEngineHelper.getSdkCount(context);
    }

    @Override
    public boolean isFileValid(Context context, File file) {
        // Validating installs the file as a side effect: true means the file was checked, moved
        // into place and loaded.
        boolean file_ok = AdResManager.getInstance(context).applyUpdate(file.getAbsolutePath());
        return file_ok;
    }

}
