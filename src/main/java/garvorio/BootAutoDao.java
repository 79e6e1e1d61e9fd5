/*
 * Stores and reads each package's on/off choice for being started by broadcasts other than
 * BOOT_COMPLETED, kept in the boot_auto table of the startup database. Both methods share one
 * writable connection, opened on first use and kept afterwards. Writes use replace, so a package
 * keeps at most one row.
 */
package garvorio;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public class BootAutoDao {

    // Database handler
    private static SQLiteDatabase boot_auto_db = null;

    /**
     * Opens the database only on the first call; later calls return the same handle, and nothing
     * in this class closes it.
     */
    private static SQLiteDatabase getDatabase(Context context) {
        if (boot_auto_db == null) {
            StartupDbHelper helper = new StartupDbHelper(context);
            boot_auto_db =  helper.getWritableDatabase();
        }
        return boot_auto_db;
    }

    public static class BootAutoEntry {
        public String packageName = "";
        public int enabled;
    }

    public static void setBootAuto(Context context, BootAutoEntry entry) {

        SQLiteDatabase db = getDatabase(context);

        db.execSQL("replace into " + StartupDbHelper.BOOTAUTO_TABLE_NAME +
                StartupDbHelper.BOOTAUTO_COL_SQL, new Object[] {
                entry.packageName, entry.enabled
        });
    }

    // packages without a stored entry count as enabled
    public static boolean isBootAuto(Context context, String pkg) {

        // Starts true, so a query that throws SQLiteException also reads as enabled; any stored
        // value other than 1, such as 0, turns it off.
        boolean isInBootAuto = true;
        Cursor c = null;
        try {

            SQLiteDatabase db = getDatabase(context);

            c = db.rawQuery(StartupDbHelper.BOOTAUTO_GET_SQL, new String[] {
                pkg
            });
            if (c != null) {
                if (c.moveToFirst()) {
                    int enable = c.getInt(0);
                    if (enable != 1) {
                        isInBootAuto = false;
                    }
                }
            }
        } catch (SQLiteException e) {

            e.printStackTrace();
        } finally {

            if (c != null) {
                c.close();
            }
        }

        return isInBootAuto;
    }
}
