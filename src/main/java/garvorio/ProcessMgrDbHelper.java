/*
 * Opens app_control.db at schema version 2, which holds one apprunning table of process names with
 * a type. An upgrade from version 1 to 2 rebuilds the table from scratch and carries the existing
 * rows across.
 */
package garvorio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

public class ProcessMgrDbHelper extends SQLiteOpenHelper {
    
    public ProcessMgrDbHelper(Context context) {
        super(context, "app_control.db", null, 2);
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        // p_name is the primary key, so there is at most one row per process name.
        db.execSQL("CREATE TABLE apprunning (p_name TEXT PRIMARY KEY,p_type INTEGER);");
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        YhdsLog.info("ProcessMgrDBOpenHelper", "Upgrading the DB, old: " + oldVersion + ", new: "
                + newVersion);
        // Only the 1 to 2 step is handled; any other version pair leaves the schema as it is.
        if (oldVersion == 1 && newVersion == 2) {
            // A failed query leaves cursor null, and the table is still dropped and recreated, so
            // the upgrade then ends with an empty table.
            Cursor cursor = null;
            try {
                cursor = db.query("apprunning", null, null, null, null, null, null);
            } catch (Exception e) {
                YhdsLog.error("ProcessMgrDBOpenHelper", "Unknow exception:" + e.getMessage());
            }
            
            // Rows are copied into memory before the drop, since they can't be read back once the
            // table is gone.
            HashMap<String, Integer> tempPkgInfo = new HashMap<String, Integer>();
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    int p_nameIndex = cursor.getColumnIndex("p_name");
                    int p_typeIndex = cursor.getColumnIndex("p_type");
                    while (cursor.moveToNext()) {
                        tempPkgInfo.put(cursor.getString(p_nameIndex), cursor.getInt(p_typeIndex));
                    }
                }
                cursor.close();
            }
            
            db.execSQL("DROP TABLE IF EXISTS apprunning");
            onCreate(db);
            
            for (String pkgName : tempPkgInfo.keySet()) {
                ContentValues cv = new ContentValues();
                cv.put("p_name", pkgName);
                cv.put("p_type", tempPkgInfo.get(pkgName));
                // replace inserts or overwrites by primary key, so putting the copied rows back
                // can't conflict.
                db.replace("apprunning", null, cv);
            }
        }
    }
}
