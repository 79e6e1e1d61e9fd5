/*
 * Loads large-directory descriptions from ye_largedirs.db into a map keyed by directory path,
 * reading the most specific locale table that exists. loadAllDirs calls
 * ResidualHelper.initDatabase first, so the file is in place before the static handle is opened
 * lazily. closeDatabase drops that handle so the next load opens whatever file
 * ResidualHelper.replaceDatabase moved in.
 */
package garvorio;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Locale;

public class LargeDirRuleSet {
    private static final boolean debug = EngineConfig.debugEnabled;
    private static SQLiteDatabase database;

    public static class LargeDirRule {
        public String dirDesc;
        public String dirName;
        public String dirPath;
    }

    /**
     * Class-level synchronization keeps concurrent first calls from creating two helpers.
     */
    private static synchronized SQLiteDatabase getDatabase(Context context) {
        if (database == null) {
            database = new ResidualHelper(context).getWritableDatabase();
        }
        return database;
    }

    /**
     * Only clears the reference; the next getDatabase call builds a new ResidualHelper and handle.
     */
    public static synchronized void closeDatabase() {
        if (database != null) {
            database = null;
        }
    }

    // Picks the most specific localized table, falling back to the plain one.
    private static String resolveTableName(Context context, SQLiteDatabase userDatabase) {
        // For a locale with a variant such as de_DE_POSIX, the lookups are largedirs_de_DE_POSIX,
        // then largedirs_de_DE, then largedirs_de, then the plain largedirs.
        String tableName = "largedirs";
        Locale locale = EngineConfig.getInstance(context).getLocale();
        String localeName = tableName + "_" + locale.toString();
        if (!DbTableUtils.tableExists(userDatabase, localeName)) {
            String language = locale.getLanguage();
            localeName = tableName + "_" + language + "_" + locale.getCountry();
            if (!DbTableUtils.tableExists(userDatabase, localeName)) {
                localeName = tableName + "_" + language;
                if (!DbTableUtils.tableExists(userDatabase, localeName)) {
                    localeName = tableName;
                }
            }
        }
        return localeName;
    }

    public static HashMap<String, LargeDirRule> loadAllDirs(Context context) {
        ResidualHelper.initDatabase(context);
        HashMap<String, LargeDirRule> result = new HashMap<>();
        try {
            SQLiteDatabase userDatabase = getDatabase(context);
            String tableName = resolveTableName(context, userDatabase);
            if (debug) {
                YhdsLog.debug("LargeDirsDbTable", "table name: " + tableName);
            }
            Cursor cursor = userDatabase.query(tableName, new String[]{"dir_path", "dir_name", "dir_desc"}, null, null, null, null, null);
            while (cursor.moveToNext()) {
                LargeDirRule rule = new LargeDirRule();
                rule.dirPath = cursor.getString(cursor.getColumnIndex("dir_path"));
                rule.dirName = cursor.getString(cursor.getColumnIndex("dir_name"));
                rule.dirDesc = cursor.getString(cursor.getColumnIndex("dir_desc"));
                // Rows sharing a dir_path overwrite each other, so the last row read wins.
                result.put(rule.dirPath, rule);
            }
            cursor.close();
            return result;
        } catch (Exception e) {
            // Any failure is logged and the rows collected so far are returned, which may be an
            // empty map.
            YhdsLog.warnWithException("LargeDirsDbTable", "failed to load all records", e);
            return result;
        }
    }
}
