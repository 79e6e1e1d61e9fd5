/*
 * Defines the startup.db schema and the SQL pieces shared by the three DAO classes. The whitelist
 * table holds a per-package inlist flag, while startup_items and boot_auto each hold a per-package
 * enabled flag. Every table is keyed by packageName, so replace statements built from the
 * *_COL_SQL fragments overwrite a package's row instead of adding a second one. onCreate builds
 * all three tables, and onUpgrade steps an existing database through versions 2 and 3.
 */
package garvorio;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class StartupDbHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "startup.db";

    private static final int DATABASE_VERSION = 3;

    public static final String WHILTLIST_TABLE_NAME = "whitelist";

    /**
     * Appended right after the table name, hence the leading space; for example it yields "replace
     * into whitelist (packageName,inlist) values(?,?)".
     */
    public static final String WHILTLIST_COL_SQL =
                " (packageName,inlist) values(?,?)";

    private static final String WHITELIST_COL_PKGNAME = "packageName";

    private static final String WHILTLIST_COL_INLIST = "inlist";

    public static final String STARTUP_ITEMS_TABLE_NAME = "startup_items";

    public static final String STARTUP_ITEMS_COL_SQL = " (packageName,enabled) values(?,?)";

    private static final String STARTUP_ITEMS_COL_PKGNAME = "packageName";

    private static final String STARTUP_ITEMS_COL_ENABLED = "enabled";

    /**
     * Selects only the enabled column, which callers read as column 0 of the first row.
     */
    public static final String STARTUP_ITEMS_GET_SQL = "select " + STARTUP_ITEMS_COL_ENABLED
            + " from " + STARTUP_ITEMS_TABLE_NAME + " where " + STARTUP_ITEMS_COL_PKGNAME + "=?";

    //for boot-auto apps
    public static final String BOOTAUTO_TABLE_NAME = "boot_auto";

    public static final String BOOTAUTO_COL_SQL =
            " (packageName,enabled) values(?,?)";

    private static final String BOOTAUTO_COL_PKGNAME = "packageName";

    private static final String BOOTAUTO_COL_ENABLED = "enabled";

    public static final String BOOTAUTO_GET_SQL = "select " + BOOTAUTO_COL_ENABLED
            + " from " + BOOTAUTO_TABLE_NAME + " where " + BOOTAUTO_COL_PKGNAME + "=?";

    public StartupDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * IF NOT EXISTS lets this run on a database that already has some of the tables. enabled
     * defaults to 1, so a row inserted without it counts as enabled.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + WHILTLIST_TABLE_NAME
                    + " (" + WHITELIST_COL_PKGNAME + " TEXT primary key,"
                    + WHILTLIST_COL_INLIST + " INTEGER DEFAULT 0)");

            db.execSQL("CREATE TABLE IF NOT EXISTS " + STARTUP_ITEMS_TABLE_NAME
                    + " (" + STARTUP_ITEMS_COL_PKGNAME + " TEXT primary key,"
                    + STARTUP_ITEMS_COL_ENABLED + " INTEGER DEFAULT 1)");

            db.execSQL("CREATE TABLE IF NOT EXISTS " + BOOTAUTO_TABLE_NAME
                    + " (" + BOOTAUTO_COL_PKGNAME + " TEXT primary key,"
                    + BOOTAUTO_COL_ENABLED + " INTEGER DEFAULT 1)");
        }
        catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Steps run in order, each only while the version is below its target. For example, oldVersion
     * 1 runs the step to 2 and then the step to 3, while oldVersion 2 runs only the second.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        int curVersion = oldVersion;

        if (curVersion < 2) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + WHILTLIST_TABLE_NAME
                    + " (" + WHITELIST_COL_PKGNAME + " TEXT primary key,"
                    + WHILTLIST_COL_INLIST + " INTEGER DEFAULT 0)");

            db.execSQL("CREATE TABLE IF NOT EXISTS " + STARTUP_ITEMS_TABLE_NAME
                    + " (" + STARTUP_ITEMS_COL_PKGNAME + " TEXT primary key,"
                    + STARTUP_ITEMS_COL_ENABLED + " INTEGER DEFAULT 1)");

            try {
                // Carries over rows from the older deny table whose status is 0, storing that 0 as
                // the enabled flag. The try lets the upgrade go on when deny is absent or lacks
                // those columns.
                db.execSQL("INSERT INTO startup_items select DISTINCT packageName,status from deny where status = 0");
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // Dropped only after the copy above, so its rows are read before the table goes away.
            db.execSQL("DROP TABLE IF EXISTS deny");
            curVersion = 2;
        }

        if (curVersion < 3) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + BOOTAUTO_TABLE_NAME
                    + " (" + BOOTAUTO_COL_PKGNAME + " TEXT primary key,"
                    + BOOTAUTO_COL_ENABLED + " INTEGER DEFAULT 1)");

            curVersion = 3;
        }

        // unexpected version: drop the old tables and recreate the schema
        if (curVersion != DATABASE_VERSION) {
            db.execSQL("DROP TABLE IF EXISTS deny");
            db.execSQL("DROP TABLE IF EXISTS whitelist");
            onCreate(db);
        }
    }
}
