/*
 * Creates the al_events.db database with a single events table, where each row holds an action
 * string and a trigger time under an integer _id.
 */
package garvorio;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class EventDbHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "al_events.db"; // database name

    static final int DATABASE_VERSION = 1;

    public static final String TABLE_NAME = "events"; // table name

    public EventDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Declaring _id as INTEGER PRIMARY KEY lets SQLite assign the id when an insert leaves it
        // out.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY," +
                "action TEXT," +
                "trigger_time INTEGER" +
                ");");
    }

    /**
     * Only logs the old and new version numbers; the events table is left as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        YhdsLog.info("AEDBOpenHelper", "Upgrading the DB, old: " + oldVersion + ", new: " + newVersion);
    }
}
