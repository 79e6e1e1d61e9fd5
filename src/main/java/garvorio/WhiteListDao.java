/*
 * Keeps the user's per-package whitelist choices in the whitelist table, sharing one lazily opened
 * connection in the same way as BootAutoDao. hasWhiteListEntry tells whether any choice exists,
 * and isWhiteListed tells what that choice is. BootItemManager.isAllowed calls them in that order,
 * so a stored row overrides the whitelist file.
 */
package garvorio;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public class WhiteListDao {

    // Database handler
    private static SQLiteDatabase white_list_db = null;

    private static SQLiteDatabase getDatabase(Context context) {
        // Opened once and then reused; this class never closes it.
        if (white_list_db == null) {
            StartupDbHelper helper = new StartupDbHelper(context);
            white_list_db =  helper.getWritableDatabase();
        }
        return white_list_db;
    }

    public static class WhiteListEntry {
        public String packageName = "";
        public int inlist;
    }

    public static void setWhiteListEntry(Context context, WhiteListEntry entry) {

        SQLiteDatabase db = getDatabase(context);

        // packageName is the primary key, so this overwrites any earlier choice for the same
        // package.
        db.execSQL("replace into " + StartupDbHelper.WHILTLIST_TABLE_NAME +
                StartupDbHelper.WHILTLIST_COL_SQL, new Object[] {
                entry.packageName, entry.inlist
        });
    }

    public static boolean isWhiteListed(Context context, String pkg) {

        // Only an inlist value of exactly 1 counts; a missing row, any other value, or a query
        // that throws SQLiteException all give false.
        boolean isinwhitelist = false;
        Cursor c = null;
        try {

            SQLiteDatabase db = getDatabase(context);

            c = db.rawQuery("select inlist from whitelist where packageName=?", new String[] {
                pkg
            });
            if (c != null) {
                if (c.moveToFirst()) {
                    int enable = c.getInt(0);
                    if (enable == 1) {
                        isinwhitelist = true;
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

        return isinwhitelist;
    }

    public static boolean hasWhiteListEntry(Context context, String pkg) {

        // Any matching row counts, whatever its inlist value. For example, a row with inlist 0
        // still returns true, so that stored choice is the one applied.
        boolean isinwhitelist = false;
        Cursor c = null;
        try {

            SQLiteDatabase db = getDatabase(context);

            c = db.rawQuery("select * from "+StartupDbHelper.WHILTLIST_TABLE_NAME+" where packageName=?",
                    new String[] {
                            pkg
                    });

            if (c != null) {
                if (c.moveToFirst()) {
                    isinwhitelist = true;
                }
            }
        } catch (SQLiteException e) {

            e.printStackTrace();
        } finally {

            if (c != null) {
                c.close();
            }
        }

        return isinwhitelist;
    }

}
