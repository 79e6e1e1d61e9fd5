package garvorio;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.IOException;

/**
 * The app trash rule database (databases/ye_apptrash.db, first copied from the asset of that name):
 * table apptrash(_id, app_name, app_type, package, root_path, app_cache), read by AppTrashRuleSet.
 */
public class CacheHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "ye_apptrash.db";
    private static final int ASSET_DB_VERSION = 1;

    public CacheHelper(Context context) {
        super(context, DB_NAME, null, getDbVersion(context));
    }

    /** Version of the installed rules: the asset's, or that of the last downloaded package. */
    public static int getDbVersion(Context context) {
        int version = TrashHelper.getSystemCacheCount(context);
        return version <= 0 ? ASSET_DB_VERSION : version;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Copies the asset database when none is installed yet. */
    public static synchronized void ensureInitialized(Context context) {
        File databaseFile = context.getDatabasePath(DB_NAME);
        if (PrefsHelper.getFormatVersion(context, "apptrash", -1) == 1 && databaseFile.exists()) {
            return;
        }
        try {
            databaseFile.getParentFile().mkdirs();
            FileSizeUtil.copyStreamToFile(context.getAssets().open(DB_NAME), databaseFile);
            PrefsHelper.setFormatVersion(context, "apptrash", 1);
            TrashHelper.setSystemCacheCount(context, ASSET_DB_VERSION);
            AppTrashRuleSet.invalidate();
        } catch (IOException e) {
            YhdsLog.warnWithException("CacheHelper", "failed to copy db file", e);
        }
    }

    /** Installs a downloaded rule database in place of the current one. */
    public static boolean isValidFile(Context context, File file) {
        boolean replaced = file.renameTo(context.getDatabasePath(DB_NAME));
        if (replaced) {
            PrefsHelper.setFormatVersion(context, "apptrash", 1);
            AppTrashRuleSet.invalidate();
        }
        return replaced;
    }
}
