/*
 * SQLiteOpenHelper for ye_largedirs.db, a database shipped in assets and copied into the app's
 * database directory instead of being built by SQL; onCreate and onUpgrade only log, so the schema
 * comes entirely from the copied file. Two markers track the copy: the "largedirs" format version
 * in PrefsHelper, set to 1, and TrashHelper's large-dirs version, set to 2. replaceDatabase moves
 * a new file in and makes LargeDirRuleSet reopen it.
 */
package garvorio;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.IOException;

public class ResidualHelper extends SQLiteOpenHelper {
    private static final boolean debug = EngineConfig.debugEnabled;

    public ResidualHelper(Context context) {
        super(context, "ye_largedirs.db", null, getDbVersion(context));
    }

    /**
     * A stored value of zero or below maps to 2, so the helper opens with version 2 before any
     * version has been saved.
     */
    private static int getDbVersion(Context context) {
        int version = TrashHelper.getLargeDirsDbVersion(context);
        return version <= 0 ? 2 : version;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (debug) {
            YhdsLog.debug("LargeDirDbHelper", "onCreate");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (debug) {
            YhdsLog.debug("LargeDirDbHelper", "onUpgrade");
        }
    }

    // Copies the bundled database from assets when missing or older than version 2.
    public static void initDatabase(Context context) {
        boolean databaseExists;
        int formatVersion = PrefsHelper.getFormatVersion(context, "largedirs", -1);
        File databaseFile = context.getDatabasePath("ye_largedirs.db");
        boolean userDatabaseReady = formatVersion == 1;
        if (databaseFile.exists()) {
            databaseExists = true;
        } else {
            databaseExists = false;
        }
        // When the format marker is 1 and the file exists, the bundled copy is repeated only if
        // the stored version is below 2. Otherwise (first run, marker unset, or file deleted) the
        // parent directory is created, the file is copied, and both markers are set.
        if (userDatabaseReady && databaseExists) {
            try {
                if (TrashHelper.getLargeDirsDbVersion(context) < 2) {
                    copyAssetDb(context, databaseFile);
                    TrashHelper.setLargeDirsDbVersion(context, 2);
                }
            } catch (IOException e) {
                // The version marker is written only after a successful copy, so a failed copy
                // leaves it unchanged and the next call tries again.
                YhdsLog.warnWithException("LargeDirDbHelper", "failed to copy db file", e);
            }
        } else {
            try {
                File parentDir = new File(databaseFile.getParent());
                parentDir.mkdirs();
                copyAssetDb(context, databaseFile);
                // The markers are set after the copy returns; an IOException skips them, so the
                // next call repeats the copy.
                PrefsHelper.setFormatVersion(context, "largedirs", 1);
                TrashHelper.setLargeDirsDbVersion(context, 2);
            } catch (IOException e) {
                YhdsLog.warnWithException("LargeDirDbHelper", "failed to copy db file", e);
            }
        }
    }

    private static void copyAssetDb(Context context, File targetFile) throws IOException {
        FileSizeUtil.copyStreamToFile(context.getAssets().open("ye_largedirs.db"), targetFile);
    }

    /**
     * Moves the given file over the database path; on success the cached handle in LargeDirRuleSet
     * is dropped, so the next loadAllDirs opens the new file. A failed rename, for example across
     * filesystems, returns false and leaves the old handle in use.
     */
    public static boolean replaceDatabase(Context context, File sourceFile) {
        boolean replaced = sourceFile.renameTo(context.getDatabasePath("ye_largedirs.db"));
        if (replaced) {
            LargeDirRuleSet.closeDatabase();
        }
        return replaced;
    }
}
