/*
 * Supplies RecurringTask with the residual counter kept by TrashHelper, a limit of 1, and file
 * validation through ResidualHelper.replaceDatabase; getCount calls ResidualHelper.initDatabase
 * before reading the count.
 */
package garvorio;

import android.content.Context;

import java.io.File;

public class ResidualFileTrash extends RecurringTask {

    public ResidualFileTrash(String filePath) {
        super(filePath);
    }

    @Override
    public int getCount(Context context) {
        ResidualHelper.initDatabase(context);
        return TrashHelper.getResidualCount(context);
    }

    @Override
    public void setCount(Context context, int value) {
        TrashHelper.setResidualCount(context, value);
    }

    @Override
    public int getLimit(Context context) {
        return 1;
    }

    @Override
    public boolean isFileValid(Context context, File file) {
        return ResidualHelper.replaceDatabase(context, file);
    }
}
