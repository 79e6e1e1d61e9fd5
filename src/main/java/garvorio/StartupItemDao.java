/*
 * Reads and writes the per-package enabled flag in startup_items, which BootItemManager consults
 * when component toggling is off. Unlike the other DAOs, each call builds a new helper and opens
 * its own connection instead of sharing one.
 */
package garvorio;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class StartupItemDao {

    private static final boolean DEBUG = EngineConfig.debugEnabled;

    private static StartupDbHelper dbHelper;

    public static class StartupItemEntry {

        public String packageName;

        public int enabled;
    }

    /**
     * Replaces any existing row for the package, so the latest call wins; the connection is closed
     * before returning.
     */
    public static void setStartupItem(StartupItemEntry entry, Context context) {
        dbHelper = new StartupDbHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("replace into " + StartupDbHelper.STARTUP_ITEMS_TABLE_NAME
                + StartupDbHelper.STARTUP_ITEMS_COL_SQL,
                new Object[] {
                        entry.packageName, entry.enabled
                });

        db.close();
    }

    /**
     * @return the stored enabled flag, or 1 if the package isn't in the table
     */
    public static int getStartupEnabled(String pkg, Context context) {
        // The default of 1 also covers a query that throws, since the exception is caught and only
        // printed.
        int enabled = 1;

        Cursor c = null;
        SQLiteDatabase db = null;
        try {
            dbHelper = new StartupDbHelper(context);
            db = dbHelper.getWritableDatabase();
            c = db.rawQuery(StartupDbHelper.STARTUP_ITEMS_GET_SQL,
                            new String[] {
                                pkg
                            });
            if (c != null && c.moveToFirst()) {
                enabled = c.getInt(0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            try {
                if (c != null) {
                    c.close();
                    db.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return enabled;
    }

}
