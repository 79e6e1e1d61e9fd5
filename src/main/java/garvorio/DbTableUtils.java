package garvorio;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DbTableUtils {

    public static boolean tableExists(SQLiteDatabase db, String table) {
        Cursor cursor = db.rawQuery("select 1 from sqlite_master where type = 'table' and name = ?",
                new String[]{table});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }
}
