/*
 * Stores the anti-spam data in a private SQLite file and also reads and writes the platform SMS,
 * call-log and contact providers through a ContentResolver. getInstance hands out one process-wide
 * instance, which opens the writable database lazily through DatabaseHelper. On first creation the
 * helper builds ten tables and queues a background copy of rows from three older database files;
 * on later version bumps onUpgrade migrates the schema. Each public method builds ContentValues or
 * a selection, runs one insert, query, update or delete, and turns cursor rows into model objects
 * through their create or fromCursor factories. Most methods catch failures and return a sentinel
 * such as -1, 0, null or an empty list. Changes to report numbers and to the keyword table also
 * start the engine service with a reload action.
 */
package garvorio;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.daldato.optimizer.engine.antispam.model.AchieveInfo;
import com.daldato.optimizer.engine.antispam.model.BlackWhiteNumber;
import com.daldato.optimizer.engine.antispam.model.CallLog;
import com.daldato.optimizer.engine.antispam.model.Contact;
import com.daldato.optimizer.engine.antispam.model.FirewallSms;
import com.daldato.optimizer.engine.antispam.model.SmsInMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class AntiSpamDatabase {
    /**
     * Read once when the class loads. When false, every caught exception is dropped without a
     * stack trace, and the YhdsLog calls in this class are skipped.
     */
    private static final boolean debug = EngineConfig.debugEnabled;
    /**
     * Lazily created singleton. It is only assigned inside the synchronized getInstance, so two
     * threads making the first call at the same time still share one object.
     */
    private static AntiSpamDatabase instance = null;

    private Context context;
    /**
     * Cached connection shared by every table method. openDatabase replaces it whenever it is null
     * or has been closed.
     */
    private SQLiteDatabase database;
    /**
     * Fetched on first use by getResolver and reused for all provider queries, inserts and
     * deletes.
     */
    private ContentResolver resolver;

    private AntiSpamDatabase(Context context) {
        // The application context is kept rather than the caller's context. The static singleton
        // lives for the whole process, so holding a shorter-lived context such as an Activity
        // would keep it alive.
        this.context = context.getApplicationContext();
    }

    /**
     * Only the first call's context matters; later calls return the existing instance and ignore
     * their argument.
     */
    public synchronized static AntiSpamDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new AntiSpamDatabase(context);
        }

        return instance;
    }

    /**
     * Reuses the cached handle while it is open; otherwise it builds a new DatabaseHelper and asks
     * it for a writable database. That first open is what runs onCreate or onUpgrade. Any failure
     * reaches the caller, and each public method decides whether to swallow it or pass it on.
     */
    private SQLiteDatabase openDatabase() throws Exception {
        if (database == null || !database.isOpen()) {
            try {
                database = new DatabaseHelper(context).getWritableDatabase();
            } catch (Exception e) {
                // The exception is passed up unchanged, so callers see the original type and
                // message.
                throw e; // rethrow
            }
        }

        return database;
    }

    /**
     * Used by the read paths. It behaves exactly like openDatabase, including the lazy reopen.
     */
    private SQLiteDatabase getDatabaseOrThrow() throws Exception {
        return openDatabase();
    }

    private ContentResolver getResolver() {
        if (resolver == null) {
            resolver = context.getContentResolver();
        }

        return resolver;
    }

    /**
     * Owns the schema of antispam.db. The private constructor means only the outer class creates
     * helpers, once per reopen in openDatabase.
     */
    static class DatabaseHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "antispam.db";
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version on the
         * next open. The CREATE statements below must always describe the newest schema, because
         * fresh installs never run onUpgrade.
         */
        private static final int DATABASE_VERSION = 5;

        private Context context;

        private DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.context = context.getApplicationContext();
        }

        /**
         * The tables are created before importLegacyDatabases is called because the import copies
         * into sms, keyword, stranger_call_logs, blocklogs, report_number and upload_report, and
         * each of those must already exist.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            createSmsTable(db);
            createPhoneLabelTable(db);
            createSmsReportTable(db);
            createReportNumberTable(db);
            createUploadReportTable(db);

            createBlockLogsTable(db);
            createStrangerCallLogsTable(db);

            createKeywordTable(db);

            createPublicLabelTable(db);

            createUserKeywordsTable(db);

            // The import is only queued on another thread, so onCreate returns at once and the
            // first callers may see these tables empty until the copy has run.
            importLegacyDatabases();
        }

        private void createSmsTable(SQLiteDatabase db) {
            // 1. sms
            db.execSQL("CREATE TABLE sms ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "thread_id INTEGER,"
                    + "address TEXT,"
                    + "date LONG,"
                    + "read INTEGER DEFAULT 0,"
                    + "body TEXT,"
                    + "tag INTEGER DEFAULT 0,"
                    + "desc TEXT,"
                    + "interceptDate LONG,"
                    + "interceptRead INTEGER DEFAULT 0,"
                    + "isReport INTEGER DEFAULT 0,"
                    + "contact TEXT,"
                    + "categoryId TEXT,"
                    + "cellId INTEGER,"
                    + "serviceCenter TEXT"
                    + ");");

            // The index serves countUnreadFirewallSms and markFirewallSmsRead, which both filter
            // on interceptRead.
            db.execSQL("CREATE INDEX sms_intercept_read_index ON sms (interceptRead);");
        }

        /**
         * Because number is UNIQUE ON CONFLICT REPLACE, inserting a number that already exists
         * deletes the old row and adds a new one with a fresh _id. That makes insertPhoneLabel and
         * insertPhoneLabels act as upserts keyed by number.
         */
        private void createPhoneLabelTable(SQLiteDatabase db) {
            // 2. phone_label
            String sql = "CREATE TABLE " + PhoneLabelTable.TABLE + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "number TEXT UNIQUE ON CONFLICT REPLACE,"
                    + "label INTEGER NOT NULL,"
                    + "count INTEGER NOT NULL"
                    + ");";
            db.execSQL(sql);
        }

        /**
         * number is unique with REPLACE, so insertReportNumber overwrites any earlier report for
         * the same number. labelindex falls back to -1 when an insert omits it.
         */
        private void createReportNumberTable(SQLiteDatabase db) {
            String sql = "CREATE TABLE " + ReportNumberTable.TABLE + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "number TEXT UNIQUE ON CONFLICT REPLACE,"
                    + "label TEXT NOT NULL,"
                    + "date LONG NOT NULL,"
                    + "labelindex INTEGER DEFAULT -1"
                    + ");";
            db.execSQL(sql);
        }

        /**
         * Rows are keyed by hash with REPLACE, so inserting the same message hash twice keeps only
         * the newest row. useDbVersion is NOT NULL, so an insert with a null version is rejected
         * and SQLiteDatabase.insert returns -1.
         */
        private void createSmsReportTable(SQLiteDatabase db) {
            String sql = "CREATE TABLE " + SmsReportTable.TABLE + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "hash TEXT NOT NULL UNIQUE ON CONFLICT REPLACE,"
                    + "address TEXT NOT NULL,"
                    + "body TEXT NOT NULL,"
                    + "date LONG NOT NULL,"
                    + "type INTEGER NOT NULL,"
                    + "categoryId TEXT,"
                    + "useDbVersion TEXT NOT NULL,"
                    + "cellId INTEGER,"
                    + "reason INTEGER,"
                    + "service_center TEXT,"
                    + "isp INTEGER"
                    + ");";
            db.execSQL(sql);
        }

        /**
         * One row per number; a second insertUploadReport for the same number replaces the first.
         */
        private void createUploadReportTable(SQLiteDatabase db) {
            String sql = "CREATE TABLE " + UploadReportTable.TABLE + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "number TEXT NOT NULL UNIQUE ON CONFLICT REPLACE,"
                    + "label TEXT NOT NULL,"
                    + "idx INTEGER NOT NULL,"
                    + "type INTEGER NOT NULL"
                    + ");";
            db.execSQL(sql);
        }

        /**
         * This table has no unique constraint, so every call to insertBlockLog appends a new row,
         * even for a repeated number.
         */
        private void createBlockLogsTable(SQLiteDatabase db) {
            String sql = "CREATE TABLE " + BlockLogsTable.TABLE + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "number TEXT NOT NULL,"
                    + "date LONG NOT NULL,"
                    + "type INTEGER NOT NULL,"
                    + "location TEXT"
                    + ");";
            db.execSQL(sql);
        }

        /**
         * One row per number. A later insert for the same number replaces the row, so the stored
         * date is that of the latest insert. p_location_type defaults to -1 on fresh installs.
         */
        private void createStrangerCallLogsTable(SQLiteDatabase db) {
            String sql = "CREATE TABLE " + StrangerCallLogsTable.TABLE + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "number TEXT UNIQUE ON CONFLICT REPLACE,"
                    + "date LONG NOT NULL,"
                    + "location TEXT,"
                    + "p_location TEXT,"
                    + "call_type INTEGER,"
                    + "p_location_type INTEGER DEFAULT -1"
                    + ");";
            db.execSQL(sql);
        }

        /**
         * word has no unique constraint, so the same word can be stored several times. That is why
         * updateKeyword and updateKeywordByWord, which match by word and type, may change more
         * than one row.
         */
        private void createKeywordTable(SQLiteDatabase db) {
            String sql = "CREATE TABLE " + KeywordTable.TABLE + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "word TEXT NOT NULL,"
                    + "date LONG NOT NULL,"
                    + "remark TEXT,"
                    + "type INTEGER NOT NULL,"
                    + "style INTEGER DEFAULT 0"
                    + ");";
            db.execSQL(sql);
        }

        /**
         * Keyed by number with REPLACE; type defaults to -1 when an insert omits it.
         */
        private void createPublicLabelTable(SQLiteDatabase db) {
            String sql = "CREATE TABLE " + PublicLabelTable.TABLE + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "number TEXT NOT NULL UNIQUE ON CONFLICT REPLACE,"
                    + "label TEXT,"
                    + "type INTEGER DEFAULT -1"
                    + ");";
            db.execSQL(sql);
        }

        /**
         * keywords is unique with REPLACE. The column clause also applies to UPDATE, so renaming a
         * keyword to one that already exists removes the other row.
         */
        private void createUserKeywordsTable(SQLiteDatabase db) {
            String sql = "CREATE TABLE " + UserKeywordsTable.TABLE + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "keywords TEXT NOT NULL UNIQUE ON CONFLICT REPLACE,"
                    + "date LONG NOT NULL"
                    + ");";
            db.execSQL(sql);
        }

        /**
         * Each of the three blocks below runs only when its old file exists and is non-empty. Each
         * catches its own SQLException, so a failure in one block leaves that old file on disk and
         * does not stop the next block.
         */
        private void importLegacyDatabases() {
            // copies rows from the old separate databases into this one, then deletes the old files
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // 1. sms
                    File dbFile = findDatabase("sms.db");
                    if (dbFile != null) {
                        // The helper's own getWritableDatabase is used here, not the outer class's
                        // cached field.
                        SQLiteDatabase db = getWritableDatabase();
                        Cursor cursor = null;
                        try {
                            // Attaches the old file under the alias olddb so that a single
                            // statement can read olddb.sms and write the main sms table.
                            db.execSQL("ATTACH DATABASE '" + dbFile.getAbsolutePath() + "' AS olddb");
                            // SELECT * copies by column position. The old sms table must therefore
                            // have the same number and order of columns as the new one, and old
                            // _id values are carried over.
                            db.execSQL("INSERT INTO sms SELECT * FROM olddb.sms");
                            // The row count is only read for the log when debug is on, so normal
                            // runs skip the extra query.
                            if (debug) {
                                cursor = db.query(SmsTable.TABLE, null, null, null, null, null, null);
                                YhdsLog.warn("AntiSpamDB", "import to sms " + cursor.getCount() + " records.");
                                cursor.close();
                            }
                            // The old file is detached before deletion, so the connection no
                            // longer holds it open when deleteDatabase removes it.
                            db.execSQL("DETACH DATABASE olddb");
                            // The file is deleted only when every statement above has succeeded.
                            // If any of them throws, the catch skips this line and the old file
                            // stays.
                            deleteDatabase(dbFile);
                        } catch (SQLException e) {
                            if (debug) {
                                e.printStackTrace();
                            }
                        } finally {
                            // Closes the cursor if the debug query threw before its own close. On
                            // the normal path the cursor is already closed, and closeQuietly
                            // ignores a second close.
                            AntiSpamDatabase.closeQuietly(cursor);
                        }
                    }

                    // 2. firewall
                    dbFile = findDatabase("firewall.db");
                    if (dbFile != null) {
                        SQLiteDatabase db = getWritableDatabase();
                        Cursor cursor = null;
                        try {
                            db.execSQL("ATTACH DATABASE '" + dbFile.getAbsolutePath() + "' AS olddb");
                            // One attach serves three copies: keyword, stranger_call_logs and
                            // blocklogs all come from the same old file and all copy by column
                            // position.
                            db.execSQL("INSERT INTO keyword SELECT * FROM olddb.keyword");
                            db.execSQL("INSERT INTO stranger_call_logs SELECT * FROM olddb.stranger_call_logs");
                            db.execSQL("INSERT INTO blocklogs SELECT * FROM olddb.blocklogs");

                            // Here the alias is detached before the debug count. The count reads
                            // the main keyword table, so the order does not change the number that
                            // is logged.
                            db.execSQL("DETACH DATABASE olddb");
                            if (debug) {
                                cursor = db.query(KeywordTable.TABLE, null, null, null, null, null, null);
                                YhdsLog.warn("AntiSpamDB", "import to keyword " + cursor.getCount() + " records.");
                                cursor.close();
                            }
                            deleteDatabase(dbFile);
                        } catch (SQLException e) {
                            if (debug) {
                                e.printStackTrace();
                            }
                        } finally {
                            AntiSpamDatabase.closeQuietly(cursor);
                        }
                    }

                    dbFile = findDatabase("spamreport.db");
                    if (dbFile != null) {
                        SQLiteDatabase db = getWritableDatabase();
                        Cursor cursor = null;
                        try {
                            db.execSQL("ATTACH DATABASE '" + dbFile.getAbsolutePath() + "' AS olddb");
                            // report_number and upload_report are copied from the same old file.
                            // report_number copies by position, so the old table needs the
                            // labelindex column in the same place.
                            db.execSQL("INSERT INTO report_number SELECT * FROM olddb.report_number");

                            db.execSQL("INSERT INTO upload_report SELECT * FROM olddb.upload_report");

                            db.execSQL("DETACH DATABASE olddb");
                            if (debug) {
                                cursor = db.query(ReportNumberTable.TABLE, null, null, null, null, null, null);
                                YhdsLog.warn("AntiSpamDB", "import to report_number " + cursor.getCount() + " records.");
                                cursor.close();
                            }
                            deleteDatabase(dbFile);
                        } catch (SQLException e) {
                            if (debug) {
                                e.printStackTrace();
                            }
                        } finally {
                            AntiSpamDatabase.closeQuietly(cursor);
                        }
                    }
                }
            };

            // The import runs on TaskExecutor instead of the thread that opened the database, so
            // onCreate is not held up by the copy.
            TaskExecutor.getInstance().execute(runnable, 4);
        }

        /**
         * The rollback journal is named by appending -journal to the database path. It is removed
         * only when the main file itself was deleted.
         */
        private void deleteDatabase(File file) {
            if (file.delete()) {
                new File(file.getAbsolutePath() + "-journal").delete();
            }
        }

        /**
         * Looks in the app's database directory. A file of zero length counts as absent, so an
         * empty file is never attached and null is returned.
         */
        private File findDatabase(String dbName) {
            File dbFile = context.getDatabasePath(dbName);
            if (dbFile.exists() && dbFile.length() > 0) {
                return dbFile;
            }

            return null;
        }

        /**
         * The version checks are separate ifs, not else-ifs, so each step runs for every older
         * version it covers. From version 2, for example, the <3, <4 and !=5 blocks all run in
         * that order; from version 4 only the last block runs.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (debug) {
                YhdsLog.debug("AntiSpamDB", "onUpgrade from oldVersion " + oldVersion + " to newVersion " + newVersion);
            }

            if (oldVersion == 1) {
                // Upgrading from version 1 drops userkeywords together with all of its rows, then
                // rebuilds it with the current definition.
                db.execSQL("drop table if exists userkeywords");
                createUserKeywordsTable(db);
                // Rows that existed before the upgrade get call_type 1, while a fresh install
                // declares the column with no default.
                db.execSQL("ALTER TABLE stranger_call_logs ADD COLUMN call_type INTEGER DEFAULT 1");
            }
            if (oldVersion < 3) {
                // useDbVersion is added without NOT NULL here because ALTER TABLE ADD COLUMN
                // cannot add a NOT NULL column without a default. Upgraded databases therefore
                // accept a null version that fresh installs reject.
                db.execSQL("ALTER TABLE smsreport ADD COLUMN categoryId TEXT");
                db.execSQL("ALTER TABLE smsreport ADD COLUMN useDbVersion TEXT");
                db.execSQL("ALTER TABLE sms ADD COLUMN categoryId TEXT");
            }
            if (oldVersion < 4) {
                db.execSQL("ALTER TABLE smsreport ADD COLUMN cellId INTEGER");
                db.execSQL("ALTER TABLE smsreport ADD COLUMN reason INTEGER");
                db.execSQL("ALTER TABLE smsreport ADD COLUMN service_center TEXT");
                db.execSQL("ALTER TABLE smsreport ADD COLUMN isp INTEGER");
                // Existing report rows get labelindex -1, which is the same default a fresh
                // install declares.
                db.execSQL("ALTER TABLE report_number ADD COLUMN " + ReportNumberColumns.LABEL_INDEX + " INTEGER DEFAULT -1");
            }
            // SQLiteOpenHelper calls onUpgrade only when the stored version is below 5, so this
            // block runs on every upgrade path. Existing rows get p_location_type 3 and
            // public_label type 3, while fresh installs default both to -1.
            if(oldVersion != 5) {
                db.execSQL("ALTER TABLE sms ADD COLUMN cellId INTEGER");
                db.execSQL("ALTER TABLE sms ADD COLUMN serviceCenter TEXT");
                db.execSQL("ALTER TABLE stranger_call_logs ADD COLUMN p_location_type  INTEGER DEFAULT 3");
                db.execSQL("ALTER TABLE public_label ADD COLUMN type  INTEGER DEFAULT 3");
            }
        }
    }

    //
    // SMS
    //

    public long insertSms(String address, String body, long date, int tag,
                          String desc, long interceptDate, String contact, boolean isReport, boolean interceptRead) {
        // Starts at -1, the same value SQLiteDatabase.insert returns when it rejects a row, so
        // callers cannot tell a thrown exception from a rejected insert. On success the new row id
        // is returned.
        long result = -1;
        try {
            ContentValues values = new ContentValues();
            values.put(SmsColumns.ADDRESS, address);
            values.put(SmsColumns.BODY, body);
            values.put(SmsColumns.DATE, date);
            values.put(SmsColumns.TAG, tag);
            // An empty or null desc is left out, so the column stays NULL rather than holding an
            // empty string. contact is handled the same way below.
            if (!TextUtils.isEmpty(desc)) {
                values.put(SmsColumns.DESC, desc);
            }
            values.put(SmsColumns.INTERCEPT_DATE, interceptDate);
            if (!TextUtils.isEmpty(contact)) {
                values.put(SmsColumns.CONTACT, contact);
            }
            // The flags are stored as 0 or 1 to match the INTEGER DEFAULT 0 columns.
            // countUnreadFirewallSms and markFirewallSmsRead test interceptRead against 0.
            values.put(SmsColumns.IS_REPORT, isReport ? 1 : 0);
            values.put(SmsColumns.INTERCEPT_READ, interceptRead ? 1 : 0);
            result = openDatabase().insert(SmsTable.TABLE, null, values);
        } catch (Exception e) {
            if (debug) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Builds the same row as insertSms plus cellId and serviceCenter. serviceCenter is written
     * even when it is null.
     */
    public long insertSmsWithCell(String address, String body, long date, int tag, String desc, long interceptDate, String contact, boolean isReport, boolean interceptRead, int cellId, String serviceCenter) {
        long result = -1;
        try {
            ContentValues values = new ContentValues();
            values.put(SmsColumns.ADDRESS, address);
            values.put(SmsColumns.BODY, body);
            values.put(SmsColumns.DATE, date);
            values.put(SmsColumns.TAG, tag);
            if (!TextUtils.isEmpty(desc)) {
                values.put(SmsColumns.DESC, desc);
            }
            values.put(SmsColumns.INTERCEPT_DATE, interceptDate);
            if (!TextUtils.isEmpty(contact)) {
                values.put(SmsColumns.CONTACT, contact);
            }
            values.put(SmsColumns.IS_REPORT, isReport ? 1 : 0);
            values.put(SmsColumns.INTERCEPT_READ, interceptRead ? 1 : 0);
            values.put(SmsColumns.CELL_ID, cellId);
            values.put(SmsColumns.SERVICE_CENTER, serviceCenter);
            result = openDatabase().insert(SmsTable.TABLE, null, values);
        } catch (Exception e) {
            if (debug) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Adds categoryId to the insertSmsWithCell row. Unlike desc and contact, categoryId is put
     * even when it is null or empty, so the row matches only category queries for that exact
     * value.
     */
    public long insertSmsWithCategory(String address, String body, long date, int tag,
                             String desc, long interceptDate, String contact, boolean isReport, boolean interceptRead, String categoryId, int cellId, String serviceCenter) {
        long result = -1;
        try {
            ContentValues values = new ContentValues();
            values.put(SmsColumns.ADDRESS, address);
            values.put(SmsColumns.BODY, body);
            values.put(SmsColumns.DATE, date);
            values.put(SmsColumns.TAG, tag);
            if (!TextUtils.isEmpty(desc)) {
                values.put(SmsColumns.DESC, desc);
            }
            values.put(SmsColumns.INTERCEPT_DATE, interceptDate);
            if (!TextUtils.isEmpty(contact)) {
                values.put(SmsColumns.CONTACT, contact);
            }
            values.put(SmsColumns.IS_REPORT, isReport ? 1 : 0);
            values.put(SmsColumns.INTERCEPT_READ, interceptRead ? 1 : 0);
            values.put(SmsColumns.CATEGORY_ID, categoryId);
            values.put(SmsColumns.CELL_ID, cellId);
            values.put(SmsColumns.SERVICE_CENTER, serviceCenter);
            result = openDatabase().insert(SmsTable.TABLE, null, values);
        } catch (Exception e) {
            if (debug) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Returns every row whose tag is not 59, newest first by date. The bound string "59" is
     * compared as a number because tag has INTEGER affinity. A failure yields whatever rows were
     * read before it, or an empty list.
     */
    public ArrayList<FirewallSms> getFirewallSmsList() {
        ArrayList<FirewallSms> list = new ArrayList<FirewallSms>();
        Cursor cursor = null;
        try {
            String selection = SmsColumns.TAG + " != ?";
            String[] selectionArgs = new String[]{String.valueOf(59)};
            String sortOrder = SmsColumns.DATE + " DESC";
            // SmsColumns.COLUMNS fixes the column order that FirewallSms.create reads from.
            cursor = getDatabaseOrThrow().query(SmsTable.TABLE, SmsColumns.COLUMNS, selection, selectionArgs, null, null, sortOrder);
            while (cursor != null && cursor.moveToNext()) {
                FirewallSms sms = FirewallSms.create(cursor);
                list.add(sms);
            }
        } catch (Exception e) {
            if (debug) {
                e.printStackTrace();
            }
        } finally {
            closeQuietly(cursor);
        }
        return list;
    }

    public ArrayList<FirewallSms> getFirewallSmsByCategory(String categoryid) {
        ArrayList<FirewallSms> list = new ArrayList<FirewallSms>();
        Cursor cursor = null;
        try {
            String selection;
            String[] selectionArgs;
            // The special value "findordelall" switches from a category match to all rows tagged
            // 59. This is the complement of getFirewallSmsList. Any other value must equal
            // categoryId exactly; a null value fails when it is bound as an argument, and the
            // catch then returns an empty list.
            if (TextUtils.equals(categoryid, "findordelall")) {
                selection = SmsColumns.TAG + " = ?";
                selectionArgs = new String[]{String.valueOf(59)};
            } else {
                selection = SmsColumns.CATEGORY_ID + " = ?";
                selectionArgs = new String[]{categoryid};
            }
            String sortOrder = SmsColumns.DATE + " DESC";
            cursor = getDatabaseOrThrow().query(SmsTable.TABLE, SmsColumns.COLUMNS, selection, selectionArgs, null, null, sortOrder);
            while (cursor != null && cursor.moveToNext()) {
                FirewallSms sms = FirewallSms.create(cursor);
                list.add(sms);
            }
        } catch (Exception e) {
            if (debug) {
                e.printStackTrace();
            }
        } finally {
            closeQuietly(cursor);
        }
        return list;
    }

    /**
     * Looks up a single row by primary key. It returns null both when no row has that id and when
     * the query fails.
     */
    public FirewallSms getFirewallSms(long id) {
        Cursor cursor = null;
        try {
            String selection = "_id" + " = ?";
            String[] selectionArgs = new String[]{String.valueOf(id)};
            cursor = getDatabaseOrThrow().query(SmsTable.TABLE, SmsColumns.COLUMNS, selection, selectionArgs, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                FirewallSms sms = FirewallSms.create(cursor);
                return sms;
            }

        } catch (Exception e) {
            if (debug) {
                e.printStackTrace();
            }
        } finally {
            closeQuietly(cursor);
        }
        return null;
    }

    public int deleteFirewallSms(long id) {
        int result = 0;
        // An id of 0 or less returns -1 without touching the database, so bad input can be told
        // apart from a delete that matched 0 rows. A thrown exception returns 0.
        if (id > 0) {
            try {
                String whereClause = "_id" + " = ?";
                String[] whereArgs = new String[]{String.valueOf(id)};
                result = openDatabase().delete(SmsTable.TABLE, whereClause, whereArgs);
            } catch (Exception e) {
                if (debug) {
                    e.printStackTrace();
                }
            }
        } else {
            result = -1;
        }
        return result;
    }

    /**
     * Removes only rows whose tag is not 59. Rows tagged 59 survive and are removed through
     * deleteFirewallSmsByCategory("findordelall").
     */
    public int deleteAllFirewallSms() {
        int result = 0;
        try {
            String whereClause = SmsColumns.TAG + " != ?";
            String[] whereArgs = new String[]{String.valueOf(59)};
            result = openDatabase().delete(SmsTable.TABLE, whereClause, whereArgs);
        } catch (Exception e) {
            if (debug) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Uses the same "findordelall" switch as getFirewallSmsByCategory, so the rows deleted are
     * exactly the rows that method lists.
     */
    public int deleteFirewallSmsByCategory(String categoryid) {
        int result = 0;
        try {
            String whereClause;
            String[] whereArgs;
            if (TextUtils.equals(categoryid, "findordelall")) {
                whereClause = SmsColumns.TAG + " = ?";
                whereArgs = new String[]{String.valueOf(59)};
            } else {
                whereClause = SmsColumns.CATEGORY_ID + " = ?";
                whereArgs = new String[]{categoryid};
            }
            result = openDatabase().delete(SmsTable.TABLE, whereClause, whereArgs);
        } catch (Exception e) {
            if (debug) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * The count(*) projection makes the query return a single row whose first column is the number
     * of unread rows (interceptRead = 0) in the chosen group. With three unread and two read rows
     * in a category, the result is 3. Any failure gives 0.
     */
    public int countUnreadFirewallSms(String categoryid) {
        int count = 0;
        String[] projection = new String[]{"count(*)"};
        Cursor cursor = null;
        try {
            String selection;
            String[] selectionArgs;
            if (TextUtils.equals(categoryid, "findordelall")) {
                selection = SmsColumns.TAG + " = ? and " + SmsColumns.INTERCEPT_READ + "=?";
                selectionArgs = new String[]{String.valueOf(59), String.valueOf(0)};
            } else {
                selection = SmsColumns.CATEGORY_ID + " = ? and " + SmsColumns.INTERCEPT_READ + "=?";
                selectionArgs = new String[]{categoryid, String.valueOf(0)};
            }
            cursor = getDatabaseOrThrow().query(SmsTable.TABLE, projection, selection, selectionArgs, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            if (debug) {
                e.printStackTrace();
            }
        } finally {
            closeQuietly(cursor);
        }
        return count;
    }

    /**
     * synchronized on the instance, so two mark calls cannot run at the same time. Only rows that
     * are still unread match, so the returned number is how many rows changed from 0 to 1; a
     * second call right after returns 0.
     */
    public synchronized int markFirewallSmsRead(String categoryId) {
        int result = 0;
        try {
            ContentValues values = new ContentValues();
            values.put(SmsColumns.INTERCEPT_READ, 1);
            String selection;
            String[] selectionArgs;
            if (TextUtils.equals(categoryId, "findordelall")) {
                selection = SmsColumns.TAG + " = ? and " + SmsColumns.INTERCEPT_READ + "=?";
                selectionArgs = new String[]{String.valueOf(59), String.valueOf(0)};
            } else {
                selection = SmsColumns.CATEGORY_ID + " = ? and " + SmsColumns.INTERCEPT_READ + "=?";
                selectionArgs = new String[]{categoryId, String.valueOf(0)};
            }
            result = openDatabase().update(SmsTable.TABLE, values, selection, selectionArgs);
        } catch (Exception e) {
            if (debug) {
                e.printStackTrace();
            }
        }
        return result;
    }

    //
    // phone label
    //

    public void insertPhoneLabel(AchieveInfo.PhoneLabel phoneLabel) {
        // A null label is ignored. Because number is unique with REPLACE, an existing row for the
        // same number is replaced rather than duplicated.
        if (phoneLabel != null) {
            try {
                SQLiteDatabase db = openDatabase();
                ContentValues values = new ContentValues();

                values.put(PhoneLabelColumns.NUMBER, phoneLabel.getNumber());
                values.put(PhoneLabelColumns.LABEL, phoneLabel.getLabelIndex());
                values.put(PhoneLabelColumns.COUNT, phoneLabel.getCount());
                db.insert(PhoneLabelTable.TABLE, null, values);
            } catch (Exception e) {
                if (debug) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A null or empty list does nothing. Otherwise every string is parsed with
     * AchieveInfo.PhoneLabel.fromString, and strings that parse to null are skipped. All inserts
     * share one transaction, so any exception rolls back every row from this call and is rethrown
     * as a new Exception. A failure in openDatabase reaches the caller before the transaction
     * begins.
     */
    public void insertPhoneLabels(List<String> labels) throws Exception {
        if (labels != null && !labels.isEmpty()) {
            SQLiteDatabase db = openDatabase();

            try {
                db.beginTransaction();

                for (String label : labels) {
                    AchieveInfo.PhoneLabel phoneLabel = AchieveInfo.PhoneLabel.fromString(label);

                    if (phoneLabel != null) {
                        ContentValues values = new ContentValues();

                        values.put(PhoneLabelColumns.NUMBER, phoneLabel.getNumber());
                        values.put(PhoneLabelColumns.LABEL, phoneLabel.getLabelIndex());
                        values.put(PhoneLabelColumns.COUNT, phoneLabel.getCount());

                        db.insert(PhoneLabelTable.TABLE, null, values);
                    }
                }

                // Marking the transaction successful is the last step, so endTransaction commits
                // only when the loop finished without throwing.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                if (debug) {
                    e.printStackTrace();
                }
                throw new Exception("insert label data exception:" + e.getMessage());
            } finally {
                try {
                    // endTransaction must run on both paths: it commits after
                    // setTransactionSuccessful and rolls back otherwise. Any error it raises is
                    // ignored.
                    db.endTransaction();
                } catch (Exception e) {
                }
            }

        }
    }

    /**
     * An empty or null number returns null without a query. Since number is unique, the first row
     * is the only possible match.
     */
    public AchieveInfo.PhoneLabel getPhoneLabel(String number) {
        Cursor cursor = null;
        try {
            if (!TextUtils.isEmpty(number)) {
                String selection = PhoneLabelColumns.NUMBER + " = ?";
                String[] selectionArgs = new String[]{number};
                cursor = getDatabaseOrThrow().query(PhoneLabelTable.TABLE, PhoneLabelColumns.PROJECTION, selection, selectionArgs, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    AchieveInfo.PhoneLabel phoneLabel = AchieveInfo.PhoneLabel.create(context, cursor);
                    return phoneLabel;
                }
            }

        } catch (Exception e) {
            if (debug) {
                e.printStackTrace();
            }
        } finally {
            closeQuietly(cursor);
        }
        return null;
    }

    /**
     * An empty or null number deletes nothing and returns 0. Otherwise it returns the number of
     * rows removed, either 0 or 1.
     */
    public int deletePhoneLabel(String number) {
        int result = 0;
        try {
            if (!TextUtils.isEmpty(number)) {
                String whereClause = PhoneLabelColumns.NUMBER + " = ?";
                String[] whereArgs = new String[]{number};
                result = openDatabase().delete(PhoneLabelTable.TABLE, whereClause, whereArgs);
            }
        } catch (Exception e) {
            if (debug) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * A null where clause removes every row. Unlike most methods here, failures are rethrown, both
     * from openDatabase directly and from the delete wrapped in a new Exception.
     */
    public void clearPhoneLabels() throws Exception {
        SQLiteDatabase db = openDatabase();

        try {
            db.delete(PhoneLabelTable.TABLE, null, null);
        } catch (Exception e) {
            if (debug) {
                e.printStackTrace();
            }
            throw new Exception("delete phone label data exception:" + e.getMessage());
        }
    }

    /**
     * Returns the new row id, -1 when the insert is rejected (for example by the NOT NULL on
     * useDbVersion), or 0 when an exception is thrown. The md5 fills the unique hash, so reporting
     * the same message again replaces the earlier row. reason is written only when it is positive;
     * otherwise the column stays NULL.
     */
    public long insertSmsReport(SmsModels.SmsMessage2 smsMessage) {
        long result = 0;
        try {
            SQLiteDatabase db = openDatabase();
            ContentValues values = new ContentValues();

            values.put(SmsReportColumns.ADDRESS, smsMessage.address);
            values.put(SmsReportColumns.BODY, smsMessage.body);
            values.put(SmsReportColumns.DATE, smsMessage.date);
            values.put(SmsReportColumns.TYPE, smsMessage.type);
            values.put(SmsReportColumns.HASH, smsMessage.getMd5());
            if (!TextUtils.isEmpty(smsMessage.categoryId)) {
                values.put(SmsReportColumns.CATEGORY_ID, smsMessage.categoryId);
            }
            values.put(SmsReportColumns.USE_DB_VERSION, smsMessage.dbVersion);
            values.put(SmsReportColumns.CELL_ID, smsMessage.cellId);
            values.put(SmsReportColumns.SERVICE_CENTER, smsMessage.serviceCenter);
            values.put(SmsReportColumns.ISP, smsMessage.isp);
            if (smsMessage.reason > 0) {
                values.put(SmsReportColumns.REPORT_REASON, smsMessage.reason);
            }
            result = db.insert(SmsReportTable.TABLE, null, values);
        } catch (Exception e) {
            if (debug) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * The positional getters 0 to 11 follow the order of SmsReportColumns.PROJECTION, where _id is
     * at index 5. Reordering that array without changing these calls would put values into the
     * wrong fields.
     */
    public ArrayList<SmsModels.SmsMessage2> getSmsReports() {
        Cursor cursor = null;
        ArrayList<SmsModels.SmsMessage2> list = new ArrayList<SmsModels.SmsMessage2>();

        try {
            cursor = getDatabaseOrThrow().query(SmsReportTable.TABLE, SmsReportColumns.PROJECTION, null, null, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                SmsModels.SmsMessage2 sms = new SmsModels.SmsMessage2();
                sms.address = cursor.getString(0);
                sms.body = cursor.getString(1);
                sms.date = cursor.getLong(2);
                sms.type = cursor.getInt(3);
                sms.setMd5(cursor.getString(4));
                sms.id = cursor.getInt(5);
                sms.categoryId = cursor.getString(6);
                sms.dbVersion = cursor.getString(7);
                sms.cellId = cursor.getInt(8);
                sms.reason = cursor.getInt(9);
                sms.serviceCenter = cursor.getString(10);
                sms.isp = cursor.getInt(11);
                list.add(sms);
            }
        } catch (Exception e) {
            if (debug) {
                e.printStackTrace();
            }
        } finally {
            closeQuietly(cursor);
        }
        return list;
    }

    /**
     * A null or empty list does nothing. The clause is built as literal text seeded with 0: ids 5
     * and 9 give "_id in (0,5,9)". The leading 0 avoids a stray comma, and AUTOINCREMENT ids start
     * at 1, so 0 matches no row.
     */
    public void deleteSmsReports(ArrayList<SmsModels.SmsMessage2> list){
        if(list != null && list.size() != 0){
            try{
                SQLiteDatabase db = openDatabase();

                StringBuilder sb = new StringBuilder(SmsReportColumns._ID + " in (0");
                for(SmsModels.SmsMessage2 message : list){
                    sb.append(",").append(message.id);
                }
                sb.append(")");

                db.delete(SmsReportTable.TABLE,sb.toString(),null);
            }catch (Exception e) {
                if(debug){
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * number is unique with REPLACE, so a second record for the same phone replaces the first one.
     */
    public long insertUploadReport(SmsModels.PhoneTagRecord record) {
        long result = 0;
        try {
            SQLiteDatabase db = openDatabase();
            ContentValues values = new ContentValues();

            values.put(UploadReportColumns.IDX, record.getTagId());
            values.put(UploadReportColumns.NUMBER, record.getPhone());
            values.put(UploadReportColumns.LABEL, record.getTag());
            values.put(UploadReportColumns.TYPE, record.getStatus());

            result = db.insert(UploadReportTable.TABLE, null, values);
        } catch (Exception e) {
            if (debug) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * An empty or null number leaves the selection null, so every upload report is returned.
     */
    public ArrayList<SmsModels.PhoneTagRecord> getUploadReports(String number) {
        Cursor cursor = null;
        ArrayList<SmsModels.PhoneTagRecord> list = new ArrayList<SmsModels.PhoneTagRecord>();
        try {
            String selection = null;
            String[] selectionArgs = null;

            if (!TextUtils.isEmpty(number)) {
                selection = UploadReportColumns.NUMBER + " = ?";
                selectionArgs = new String[]{number};
            }

            cursor = getDatabaseOrThrow().query(UploadReportTable.TABLE, UploadReportColumns.PROJECTION, selection, selectionArgs, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                SmsModels.PhoneTagRecord record = SmsModels.PhoneTagRecord.fromCursor(cursor);
                list.add(record);
            }

        } catch (Exception e) {
            if (debug) {
                e.printStackTrace();
            }
        } finally {
            closeQuietly(cursor);
        }
        return list;
    }

    /**
     * An empty or null number leaves the where clause null, which deletes every upload report, not
     * just one.
     */
    public int deleteUploadReport(String number) {
        int result = 0;
        try {
            String whereClause = null;
            String[] whereArgs = null;

            if (!TextUtils.isEmpty(number)) {
                whereClause = UploadReportColumns.NUMBER + " = ?";
                whereArgs = new String[]{number};
            }
            result = openDatabase().delete(UploadReportTable.TABLE, whereClause, whereArgs);
        } catch (Exception e) {
            if (debug) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * The insert time is stored as the date, and labelindex is derived from the label by
     * PhoneLabelUtils.getTagId. The engine is told to reload only when the insert produced a row
     * id; a rejected insert returns -1 and a thrown exception returns 0, and neither triggers the
     * reload.
     */
    public long insertReportNumber(String number, String label) {
        long result = 0;
        try {
            SQLiteDatabase db = openDatabase();
            ContentValues values = new ContentValues();

            values.put(ReportNumberColumns.NUMBER, number);
            values.put(ReportNumberColumns.LABEL, label);
            values.put(ReportNumberColumns.DATE, System.currentTimeMillis());
            values.put(ReportNumberColumns.LABEL_INDEX, PhoneLabelUtils.getTagId(label));
            result = db.insert(ReportNumberTable.TABLE, null, values);

            // ask the engine to reload the marked numbers
            if (result > 0) {
                AntiSpamUtil.startEngineService(context, "com.daldato.optimizer.engine.action.ANTISPAM_MARKED_REPORTNUMBER_RELOAD");
            }
        } catch (Exception e) {
            if (debug) {
                e.printStackTrace();
            }
            result = 0;
        }

        return result;
    }

    /**
     * Only label is rewritten; date and labelindex keep their stored values. The reload is
     * requested only when at least one row with that number changed.
     */
    public long updateReportNumber(String number, String label) {
        long result = 0;
        try {
            if (debug) {
    			YhdsLog.debug("AntiSpamDB", "updateReportNumber number : " + number +
    					" label: " + label);
    		}
            SQLiteDatabase db = openDatabase();
            ContentValues values = new ContentValues();

            values.put(ReportNumberColumns.LABEL, label);

            String selection = ReportNumberColumns.NUMBER + " = ?";
            String[] selectionArgs = new String[]{number};
            result = db.update(ReportNumberTable.TABLE, values, selection, selectionArgs);

            if (result > 0) {
                AntiSpamUtil.startEngineService(context, "com.daldato.optimizer.engine.action.ANTISPAM_MARKED_REPORTNUMBER_RELOAD");
            }

        } catch (Exception e) {
            if (debug) {
                e.printStackTrace();
            }
            result = 0;
        }
        return result;
    }

    /**
     * An empty or null number returns every reported number; otherwise the result holds at most
     * one record, because number is unique.
     */
    public ArrayList<SmsModels.CategoryRecord> getReportNumbers(String number) {
        Cursor cursor = null;
        ArrayList<SmsModels.CategoryRecord> list = new ArrayList<SmsModels.CategoryRecord>();
        try {
            String selection = null;
            String[] selectionArgs = null;

            if (!TextUtils.isEmpty(number)) {
                selection = ReportNumberColumns.NUMBER + " = ?";
                selectionArgs = new String[]{number};
            }

            cursor= getDatabaseOrThrow().query(ReportNumberTable.TABLE, ReportNumberColumns.PROJECTION, selection, selectionArgs, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                SmsModels.CategoryRecord record = SmsModels.CategoryRecord.fromCursor(cursor);
                list.add(record);
            }

        } catch (Exception e) {
            if (debug) {
                e.printStackTrace();
            }
        } finally {
            closeQuietly(cursor);
        }
        return list;
    }

    /**
     * An empty or null number deletes every reported number and then triggers the reload. A
     * failure returns 0 and sends no reload.
     */
    public int deleteReportNumber(String number) {
        int result = 0;
        try {
            String whereClause = null;
            String[] whereArgs = null;

            if (!TextUtils.isEmpty(number)) {
                whereClause = ReportNumberColumns.NUMBER + " = ?";
                whereArgs = new String[]{number};
            }
            result = openDatabase().delete(ReportNumberTable.TABLE, whereClause, whereArgs);

            if (result > 0) {
                AntiSpamUtil.startEngineService(context, "com.daldato.optimizer.engine.action.ANTISPAM_MARKED_REPORTNUMBER_RELOAD");
            }

        } catch (Exception e) {
            if (debug) {
                e.printStackTrace();
            }
            result = 0;
        }
        return result;
    }

    //
    // firewall

    public long insertKeyword(int type, String word, String remark, int style) {
        // Each call adds a new row stamped with the current time, because word is not unique. The
        // blacklist reload is requested only when the insert returned a positive row id.
        long result = 0;
        try {
            SQLiteDatabase db = openDatabase();
            ContentValues values = new ContentValues();

            values.put(KeywordColumns.WORD, word);
            values.put(KeywordColumns.TYPE, type);
            values.put(KeywordColumns.REMARK, remark);
            values.put(KeywordColumns.STYLE, style);
            values.put(KeywordColumns.DATE, System.currentTimeMillis());

            result = db.insert(KeywordTable.TABLE, null, values);
            // notify engine blacklist data has been changed!
            if (result > 0) {
                AntiSpamUtil.startEngineService(context, "com.daldato.optimizer.engine.action.ANTISPAM_BLACKLIST_RELOAD");
            }
        } catch (Exception e) {
            if (debug) {
                e.printStackTrace();
            }
            result = 0;
        }

        return result;
    }

    /**
     * A null or empty list returns -1 without opening the database. Each array must hold at least
     * the word at index 0 and the remark at index 1; a shorter array throws, which rolls back the
     * whole batch and returns -1. Every row in the batch gets the same date.
     */
    public int insertKeywords(ArrayList<String[]> keywords, int type, int style) {
        int result = -1;
        SQLiteDatabase db = null;

        if (keywords != null && !keywords.isEmpty()) {
            try {
                db = openDatabase();
                db.beginTransaction();

                // insert keywords
                long date = System.currentTimeMillis();
                result = 0;
                for (int i = 0; i < keywords.size(); i++) {
                    String[] item = keywords.get(i);
                    ContentValues values = new ContentValues();

                    values.put(KeywordColumns.WORD, item[0]);
                    values.put(KeywordColumns.TYPE, type);
                    values.put(KeywordColumns.REMARK, item[1]);
                    values.put(KeywordColumns.STYLE, style);
                    values.put(KeywordColumns.DATE, date);

                    db.insert(KeywordTable.TABLE, null, values);

                    // Counts attempted inserts, not confirmed ones. SQLiteDatabase.insert reports
                    // a rejected row as -1 without throwing, so such a row is still counted.
                    result++;
                }

                db.setTransactionSuccessful();

                if (result > 0) {
                    AntiSpamUtil.startEngineService(context, "com.daldato.optimizer.engine.action.ANTISPAM_BLACKLIST_RELOAD");
                }
            } catch (Exception e) {
                if (debug) {
                    e.printStackTrace();
                }
                // if exception occurred, all datas will not be inserted to sqlite.
                result = -1;
            } finally {
                try {
                    // The empty catch also absorbs the NullPointerException raised when
                    // openDatabase failed and db is still null.
                    db.endTransaction();
                } catch (Exception e) {
                }
            }
        }

        return result;
    }

    public int updateKeyword(long id, String word, int type, String remark, int style) {
        int result = 0;
        try {
           if (debug) {
    			YhdsLog.debug("AntiSpamDB", "updateBlackList ==== number: " + word +
    					" type: " + type +
    					" remark: " + remark +
    					" style: " + style);
    		}
            SQLiteDatabase db = openDatabase();
            ContentValues values = new ContentValues();

            values.put(KeywordColumns.WORD, word);
            values.put(KeywordColumns.TYPE, type);
            values.put(KeywordColumns.REMARK, remark);
            values.put(KeywordColumns.STYLE, style);
            values.put(KeywordColumns.DATE, System.currentTimeMillis());

            String selection = null;
            String[] selectionArgs = null;
            // A positive id updates that single row. Otherwise the row is found by word and type,
            // which can change several duplicate rows at once. Either way the date is reset to
            // now.
            if (id > 0) {
                selection = KeywordColumns._ID + " = ?";
                selectionArgs = new String[]{String.valueOf(id)};
            } else {
                selection = KeywordColumns.WORD + " = ? and " + KeywordColumns.TYPE + " = ?";
                selectionArgs = new String[]{word, String.valueOf(type)};
            }
            result = db.update(KeywordTable.TABLE, values, selection, selectionArgs);
            if (result > 0) {
                AntiSpamUtil.startEngineService(context, "com.daldato.optimizer.engine.action.ANTISPAM_BLACKLIST_RELOAD");
            }

        } catch (Exception e) {
            if (debug) {
                e.printStackTrace();
            }
            result = 0;
        }
        return result;
    }

    /**
     * Renames rows from word to newWord. Unlike updateKeyword it leaves the date unchanged, and a
     * null newWord throws, which is caught and gives 0.
     */
    public int updateKeywordByWord(String word, String newWord, int type, String remark, int style) {
        int result = 0;
        try {
            SQLiteDatabase db = openDatabase();
            ContentValues values = new ContentValues();

            values.put(KeywordColumns.WORD, newWord);
            values.put(KeywordColumns.TYPE, type);
            values.put(KeywordColumns.REMARK, remark);
            values.put(KeywordColumns.STYLE, style);

            String selection = KeywordColumns.WORD + " = ? and " + KeywordColumns.TYPE + " = ?";
            // Both branches of the conditional yield the value of word. The type argument is the
            // opposite list: type 0 looks up rows stored with type 1, and any other type looks up
            // type 0. So ("a","b",0,...) turns rows word='a', type=1 into word='b', type=0.
            String[] selectionArgs = new String[] {
            		newWord.equals(word) ? newWord : word,
            		(type == 0 ? String.valueOf(1) : String.valueOf(0))
            };
            result = db.update(KeywordTable.TABLE, values, selection, selectionArgs);

            if (result > 0) {
                AntiSpamUtil.startEngineService(context, "com.daldato.optimizer.engine.action.ANTISPAM_BLACKLIST_RELOAD");
            }

        } catch (Exception e) {
            if (debug) {
                e.printStackTrace();
            }
            result = 0;
        }
        return result;
    }

    public ArrayList<BlackWhiteNumber> getKeywords(int type) {
        ArrayList<BlackWhiteNumber> list = new ArrayList<BlackWhiteNumber>();
        Cursor cursor = null;
        try {
            String selection = null;
            // Type 0 selects stored types 2, 0 and 3 together, and type 1 selects only type 1. Any
            // other value leaves the selection null and returns every keyword. Rows come newest
            // first by date.
            if (type == 0) {
                selection = KeywordColumns.TYPE + " in (2, 0,3)";
            } else if (type == 1) {
                selection = KeywordColumns.TYPE + " in (1)";
            }
            String sortOrder = KeywordColumns.DATE + " DESC";

            cursor = getDatabaseOrThrow().query(KeywordTable.TABLE, KeywordColumns.PROJECTION, selection, null, null, null, sortOrder);
            while (cursor != null && cursor.moveToNext()) {
                BlackWhiteNumber keyword = BlackWhiteNumber.create(cursor);
                list.add(keyword);
            }
        } catch (Exception e) {
            if (debug) {
                e.printStackTrace();
            }
        } finally {
            closeQuietly(cursor);
        }

        return list;
    }

    public int deleteKeyword(long id) {
        int result = 0;
        try {
            String whereClause = null;
            String[] whereArgs = null;

            // An id of 0 or less leaves the where clause null, which deletes the whole keyword
            // table and then triggers the blacklist reload.
            if (id > 0) {
                whereClause = KeywordColumns._ID + " = ?";
                whereArgs = new String[]{String.valueOf(id)};
            }
            result = openDatabase().delete(KeywordTable.TABLE, whereClause, whereArgs);
            if (result > 0) {
                AntiSpamUtil.startEngineService(context, "com.daldato.optimizer.engine.action.ANTISPAM_BLACKLIST_RELOAD");
            }
        } catch (Exception e) {
            if (debug) {
                e.printStackTrace();
            }
            result = 0;
        }
        return result;
    }

    /**
     * Appends a row with the current time. It returns the row id, -1 if the insert is rejected, or
     * 0 on an exception.
     */
    public long insertBlockLog(String number, String location, int type) {
        long result = 0;
        try {
            SQLiteDatabase db = openDatabase();
            ContentValues values = new ContentValues();

            values.put(BlockLogsColumns.NUMBER, number);
            values.put(BlockLogsColumns.TYPE, type);
            values.put(BlockLogsColumns.LOCATION, location);
            values.put(BlockLogsColumns.DATE, System.currentTimeMillis());

            result = db.insert(BlockLogsTable.TABLE, null, values);
        } catch (Exception e) {
            if (debug) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Returns every block log, newest first. No limit is applied, so the list grows with the
     * table.
     */
    public ArrayList<CallLog.BlockCallLog> getBlockLogs() {
        Cursor cursor = null;
        ArrayList<CallLog.BlockCallLog> list = new ArrayList<CallLog.BlockCallLog>();
        try {
            String sortOrder = BlockLogsColumns.DATE + " DESC";
            cursor = getDatabaseOrThrow().query(BlockLogsTable.TABLE, BlockLogsColumns.PROJECTION, null, null, null, null, sortOrder);
            while (cursor != null && cursor.moveToNext()) {
                CallLog.BlockCallLog record = CallLog.BlockCallLog.create(cursor);
                list.add(record);
            }
        } catch (Exception e) {
            if (debug) {
                e.printStackTrace();
            }
        } finally {
            closeQuietly(cursor);
        }
        return list;
    }

    public int deleteBlockLog(long id) {
        int result = 0;
        try {
            String whereClause = null;
            String[] whereArgs = null;

            // An id of 0 or less leaves the where clause null and clears all block logs.
            if (id > 0) {
                whereClause = BlockLogsColumns._ID + " = ?";
                whereArgs = new String[]{String.valueOf(id)};
            }
            result = openDatabase().delete(BlockLogsTable.TABLE, whereClause, whereArgs);
        } catch (Exception e) {
            if (debug) {
                e.printStackTrace();
            }
        }
        return result;
    }

    //
    // stranger call logs
    //

    public long insertStrangerCallLog(String number, String location, String pLocation, int callType, int isPublicLocationNumber) {
        // The date is always the time of this call. Because number is unique with REPLACE, logging
        // the same number again replaces its row, so only the latest call per number is kept.
        long result = 0;
        try {
            SQLiteDatabase db = openDatabase();
            ContentValues values = new ContentValues();

            values.put(StrangerCallLogsColumns.NUMBER, number);
            values.put(StrangerCallLogsColumns.LOCATION, location);
            values.put(StrangerCallLogsColumns.P_LOCATION, pLocation);
            values.put(StrangerCallLogsColumns.DATE, System.currentTimeMillis());
            values.put(StrangerCallLogsColumns.CALL_TYPE, callType);
            values.put(StrangerCallLogsColumns.P_LOCATION_TYPE, isPublicLocationNumber);

            result = db.insert(StrangerCallLogsTable.TABLE, null, values);
        } catch (Exception e) {
            if (debug) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Inserts the whole list in one transaction using each item's own date, not the current time.
     * A null list or any thrown exception rolls everything back and returns -1; otherwise the
     * result is the number of items attempted. Duplicate numbers within the list collapse to the
     * last one because of the unique constraint.
     */
    public int insertStrangerCallLogs(ArrayList<CallLog.StrangerCallLog> list) {
        int result = -1;
        SQLiteDatabase db = null;

        try {
            db = openDatabase();
            db.beginTransaction();

            // insert call logs
            result = 0;
            for (int i = 0; i < list.size(); i++) {
                CallLog.StrangerCallLog item = list.get(i);
                ContentValues values = new ContentValues();

                values.put(StrangerCallLogsColumns.NUMBER, item.getNumber());
                values.put(StrangerCallLogsColumns.LOCATION, item.getLocation());
                values.put(StrangerCallLogsColumns.P_LOCATION, item.getPublicLocation());
                values.put(StrangerCallLogsColumns.DATE, item.getDate());
                values.put(StrangerCallLogsColumns.CALL_TYPE, item.getCallType());
                values.put(StrangerCallLogsColumns.P_LOCATION_TYPE, item.getPublicLocationType());

                db.insert(StrangerCallLogsTable.TABLE, null, values);

                result++;
            }

            db.setTransactionSuccessful();

        } catch (Exception e) {
            if (debug) {
                e.printStackTrace();
            }
            // if exception occurred, all datas will not be inserted to sqlite.
            result = -1;
        } finally {
            try {
                db.endTransaction();
            } catch (Exception e) {
            }
        }

        return result;
    }

    public ArrayList<CallLog.StrangerCallLog> getStrangerCallLogs(boolean getSystemItemOnly) {
        Cursor cursor = null;
        ArrayList<CallLog.StrangerCallLog> list = new ArrayList<CallLog.StrangerCallLog>();
        try {
            String selection = null;
            // When true, only rows whose p_location is not NULL are returned; NOTNULL is SQLite's
            // postfix form of IS NOT NULL.
            if (getSystemItemOnly) {
                selection = StrangerCallLogsColumns.P_LOCATION + " NOTNULL";
            }

            String sortOrder = StrangerCallLogsColumns.DATE + " DESC";
            cursor = getDatabaseOrThrow().query(StrangerCallLogsTable.TABLE, StrangerCallLogsColumns.PROJECTION, selection, null, null, null, sortOrder);
            while (cursor != null && cursor.moveToNext()) {
                CallLog.StrangerCallLog record = CallLog.StrangerCallLog.create(cursor);
                list.add(record);
            }
        } catch (Exception e) {
            if (debug) {
                e.printStackTrace();
            }
        } finally {
            closeQuietly(cursor);
        }
        return list;
    }

    public int deleteStrangerCallLogs(long id, ArrayList<Long> idArray) {
        int result = 0;
        try {
            String whereClause = null;
            String[] whereArgs = null;

            // A positive id deletes one row. Otherwise a non-null idArray is joined into an IN
            // list, so [3, 7] gives "_id in (3,7)", and an empty array gives "in ()", which SQLite
            // treats as matching nothing. With neither given, the null where clause deletes every
            // row.
            if (id > 0) {
                whereClause = StrangerCallLogsColumns._ID + " = ?";
                whereArgs = new String[]{String.valueOf(id)};
            } else if (idArray != null) {
                whereClause = StrangerCallLogsColumns._ID + " in (" + TextUtils.join(",", idArray) + ")";
            }
            result = openDatabase().delete(StrangerCallLogsTable.TABLE, whereClause, whereArgs);
        } catch (Exception e) {
            if (debug) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Updates the public location and its type on every row for the number. Since number is
     * unique, that is at most one row; 0 means the number has no row.
     */
    public long updateStrangerCallLog(String plocation, String number, int isPublicLocationNumber) {
        long result = 0;
        try {
            if (debug) {
    			YhdsLog.debug("AntiSpamDB", "updateStrangerCallLog ");
    		}
            SQLiteDatabase db = openDatabase();
            ContentValues values = new ContentValues();
            values.put(StrangerCallLogsColumns.P_LOCATION, plocation);
            values.put(StrangerCallLogsColumns.P_LOCATION_TYPE, isPublicLocationNumber);
            String selection = StrangerCallLogsColumns.NUMBER + " = ?";
            String[] selectionArgs = new String[]{number};
            result = db.update(StrangerCallLogsTable.TABLE, values, selection, selectionArgs);

        } catch (Exception e) {
            if (debug) {
                e.printStackTrace();
            }
        }
        return result;
    }

    //
    // inbox sms
    //

    public boolean insertInboxSms(String address, String body, long date, boolean isRead) {
        // Writes into the platform SMS inbox provider rather than this database. protocol is set
        // to 0 so that getInboxMessages, which filters on protocol = 0, will find the message
        // again.
        boolean result = false;

        ContentValues values = new ContentValues();
        values.put(SmsInboxColumns.ADDRESS, address);
        values.put(SmsInboxColumns.DATE, date);
        values.put(SmsInboxColumns.READ, isRead ? 1 : 0);
        values.put(SmsInboxColumns.BODY, body);
        values.put("status", -1);
        values.put("protocol", 0);

        // add sms record to database, retry if failed.
        int retry = 0;
        // Makes at most two attempts. retry goes 0 to 1 before the first attempt and 1 to 2 before
        // the second, and then 2 < 2 stops the loop. An attempt counts as successful only when the
        // returned uri resolves to a row. An exception ends the loop at once with no retry.
        while (retry++ < 2 && !result) {
            try {
                Uri uri = getResolver().insert(SmsInboxColumns.INBOX_URI, values);
                if (uri != null && hasRows(uri)) {
                    result = true;
                    break;
                }
            } catch (Exception e) {
                if (debug) {
                    e.printStackTrace();
                }
                result = false;
                break;
            }
        }

        return result;
    }

    public final ArrayList<SmsInMessage> getInboxMessages(int days, long id, String mobile, int max, boolean isSortByDate) {
        ArrayList<SmsInMessage> list = new ArrayList<SmsInMessage>();
        Cursor cursor = null;
        try {
            // The base clause protocol = 0 lets each optional filter below be appended with a
            // leading " and ".
            StringBuilder selection = new StringBuilder("protocol = 0");
            String[] selectionArgs = null;

            String sortOrder;
            if (isSortByDate) {
                sortOrder = SmsInboxColumns.DATE + " DESC";
            } else {
                sortOrder = SmsInboxColumns._ID + " DESC";
            }
            if (days > 0) {
                // One day is 86400000 ms, so days = 7 keeps only messages dated after now −
                // 604800000.
                selection.append(" and ").append(SmsInboxColumns.DATE).append(" > ").append(System.currentTimeMillis() - 86400000L * days);
            }
            if (id > 0) {
                // The id is appended as a number literal, while mobile goes in as a bound
                // argument.
                selection.append(" and ").append(SmsInboxColumns._ID).append(" = ").append(id);
            }
            if (mobile != null) {
                selection.append(" and ").append(SmsInboxColumns.ADDRESS).append(" = ?");
                selectionArgs = new String[] {
                    mobile
                };
            }
            if (max > 0) {
                // The limit is appended to the sort text: with isSortByDate and max = 20 the
                // string becomes "date DESC LIMIT 20". A max of 0 or less adds no limit.
                sortOrder = sortOrder + " LIMIT " + max;
            }
            
            cursor = getResolver().query(SmsInboxColumns.INBOX_URI, SmsInboxColumns.PROJECTION, selection.toString(), selectionArgs, sortOrder);
            // moveToFirst followed by do-while reads every row from the first one; an empty cursor
            // adds nothing.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    SmsInMessage sms = SmsInMessage.fromCursor(cursor);
                    list.add(sms);
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            if (debug) {
                e.printStackTrace();
            }
        } finally {
            closeQuietly(cursor);
        }

        return list;
    }

    public final int deleteInboxMessages(long id, ArrayList<Long> list) {
        int result = 0;
        String selection = null;

        // content://sms/id
        Uri uri = SmsInboxColumns.CONTENT_URI_SMS;
        if (id > 0) {
            uri = Uri.withAppendedPath(SmsInboxColumns.CONTENT_URI_SMS, String.valueOf(id));
        } else {
            // "content://sms/"
            if (list != null && list.size() > 0) {
                selection = SmsInboxColumns._ID + " IN (" + TextUtils.join(",", list) + ")";
            } else {
                return 0;
            }
        }

        try {
            result = getResolver().delete(uri, selection, null);
        } catch (Exception e) {
            if (debug) {
                e.printStackTrace();
            }
        }

        return result;
    }

    //
    // system call logs
    //

    public ArrayList<CallLog.SystemCallLog> getSystemCallLogs(int days, int type, int exTcludeType, String number, int max, boolean isSortByDate) {
        Cursor cursor = null;
        ArrayList<CallLog.SystemCallLog> list = new ArrayList<CallLog.SystemCallLog>();
        try {
            // The always-true clause _id > 0 lets every optional filter be appended with " and ".
            StringBuilder selection = new StringBuilder(CallLogColumns._ID + " > 0");
            String[] selectionArgs = null;

            String sortOrder;
            if (isSortByDate) {
                sortOrder = CallLogColumns.DATE + " DESC";
            } else {
                sortOrder = CallLogColumns._ID + " DESC";
            }

            if (days > 0) {
                selection.append(" and ").append(CallLogColumns.DATE).append(" > ").append(System.currentTimeMillis() - 86400000L * days);
            }
            // A positive type overrides exTcludeType; the exclusion applies only when type is 0 or
            // less.
            if (type > 0) {
                selection.append(" and ").append(CallLogColumns.TYPE).append(" = ").append(type);
            } else if (exTcludeType > 0) {
                selection.append(" and ").append(CallLogColumns.TYPE).append(" != ").append(exTcludeType);
            }
            if (number != null) {
                selection.append(" and ").append(CallLogColumns.NUMBER).append(" = ?");
                selectionArgs = new String[] {
                    number
                };
            }
            if (max > 0) {
                sortOrder = sortOrder + " LIMIT " + max;
            }

            cursor = getResolver().query(CallLogColumns.CONTENT_URI, CallLogColumns.PROJECTION, selection.toString(), selectionArgs, sortOrder);
            while (cursor != null && cursor.moveToNext()) {
                CallLog.SystemCallLog sms = CallLog.SystemCallLog.create(cursor);
                list.add(sms);
            }
        } catch (Exception e) {
            if (debug) {
                e.printStackTrace();
            }
        } finally {
            closeQuietly(cursor);
        }

        return list;
    }

    /**
     * Lists calls with no cached contact name, one per number, in the chosen sort order. Numbers
     * containing * or # are skipped. The size check runs before each new number is added: with max
     * = 3 the loop stops once three distinct numbers are kept, a max of 0 returns an empty list,
     * and a negative max never stops early.
     */
    public ArrayList<CallLog.SystemCallLog> getUnknownSystemCallLogs(int type, int exTcludeType, int max, boolean isSortByDate) {
        Cursor cursor = null;
        ArrayList<CallLog.SystemCallLog> list = new ArrayList<CallLog.SystemCallLog>();
        // remove duplicate numbers
        HashSet<String> set = new HashSet<String>();

        try {
            StringBuilder selection = new StringBuilder(CallLogColumns._ID + " > 0");

            String sortOrder;
            if (isSortByDate) {
                sortOrder = CallLogColumns.DATE + " DESC";
            } else {
                sortOrder = CallLogColumns._ID + " DESC";
            }

            if (type > 0) {
                selection.append(" and ").append(CallLogColumns.TYPE).append(" = ").append(type);
            } else if (exTcludeType > 0) {
                selection.append(" and ").append(CallLogColumns.TYPE).append(" != ").append(exTcludeType);
            }

            // A NULL cached name is how the query picks out calls with no contact name attached.
            selection.append(" and ").append(CallLogColumns.NAME).append(" ISNULL");

            cursor = getResolver().query(CallLogColumns.CONTENT_URI, CallLogColumns.PROJECTION, selection.toString(), null, sortOrder);
            while (cursor != null && cursor.moveToNext()) {
                CallLog.SystemCallLog sms = CallLog.SystemCallLog.create(cursor);
                String number = sms.getNumber();
                if(set.size() == max)
                    break;
                if(!number.contains("*") && !number.contains("#")){
                    if(!set.contains(number)){
                        set.add(number);
                        list.add(sms);
                    }
                }
            }
        } catch (Exception e) {
            if (debug) {
                e.printStackTrace();
            }
        } finally {
            closeQuietly(cursor);
        }

        return list;
    }

    /**
     * Collects the ids of the given entries into one IN clause, so [12, 15] deletes "_id IN
     * (12,15)" in a single provider call. A null or empty list returns 0 without calling the
     * provider.
     */
    public int deleteSystemCallLogs(ArrayList<CallLog.SystemCallLog> list) {
        int result = 0;
        Uri uri = CallLogColumns.CONTENT_URI;
        String selection = null;

        if (list != null && list.size() > 0) {
            int size = list.size();
            Long[] ids = new Long[size];
            for (int i = 0; i < size; i++) {
                ids[i] = list.get(i).getId();
            }
            selection = CallLogColumns._ID + " IN (" + TextUtils.join(",", ids) + ")";
        } else {
            return 0;
        }

        try {
            result = getResolver().delete(uri, selection, null);
        } catch (Exception e) {
            if (debug) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public ArrayList<Contact.ContactNumber> getContactNumbers(String number) {
        ArrayList<Contact.ContactNumber> list = new ArrayList<Contact.ContactNumber>();
        Cursor cursor = null;
        try {
            // The number is URI-encoded before it is appended to the PhoneLookup filter URI, so
            // characters such as + or # cannot change the path.
            Uri uri = Uri.withAppendedPath(ContactColumns.PHONE_LOOKUP_URI, Uri.encode(number));
            cursor = getResolver().query(uri, ContactColumns.PROJECTION, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                Contact.ContactNumber contact = Contact.ContactNumber.create(cursor);
                list.add(contact);
            }
        } catch (Exception e) {
            if (debug) {
                e.printStackTrace();
            }
        } finally {
            closeQuietly(cursor);
        }

        return list;
    }

    public ArrayList<Contact.ContactNumber> getSimContactNumbers() {
        ArrayList<Contact.ContactNumber> list = new ArrayList<Contact.ContactNumber>();
        Cursor cursor = null;
        try {
            // SQL <> returns NULL when account_type is NULL, so the OR ISNULL clause is needed to
            // keep contacts that have no account type. Together the two tests keep every row
            // except those whose type equals the bound value.
            String selection = "account_type <> ?" + " OR " + ContactColumns.CONTACT_ACCOUNT_TYPE + " ISNULL";
            String[] selectionArgs = new String[] {
                    "vnd.sec.contact.sim"
            };
            // COLLATE LOCALIZED sorts display names by the device locale's rules instead of by raw
            // bytes.
            String sortOrder = ContactColumns.CONTACT_DISPLAY_NAME + " COLLATE LOCALIZED ASC";
            cursor = getResolver().query(ContactColumns.CONTENT_URI_PHONE, ContactColumns.SIM_PROJECTION, selection, selectionArgs, sortOrder);
            while (cursor != null && cursor.moveToNext()) {
                Contact.ContactNumber contact = Contact.ContactNumber.create(cursor);
                list.add(contact);
            }
        } catch (Exception e) {
            if (debug) {
                e.printStackTrace();
            }
        } finally {
            closeQuietly(cursor);
        }

        return list;
    }

    /**
     * The row is replaced by number because of the unique constraint, and PhoneLabelStore is
     * updated after the insert call. Since insert reports a rejected row as -1 without throwing,
     * the store is updated in that case too. Only an exception skips the store.
     */
    public void insertPublicLabel(AchieveInfo.PhoneLabelPublicModel publicLabel) {
        if (publicLabel != null) {
            try {
                SQLiteDatabase db = openDatabase();
                ContentValues values = new ContentValues();

                values.put(PublicLabelColumns.NUMBER, publicLabel.getNumber());
                values.put(PublicLabelColumns.LABEL, publicLabel.getName());
                values.put(PublicLabelColumns.TYPE, publicLabel.getType());
                db.insert(PublicLabelTable.TABLE, null, values);

                PhoneLabelStore.put(publicLabel);
            } catch (Exception e) {
                if (debug) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * An empty or null number deletes nothing and returns 0. Otherwise at most one row is removed,
     * since number is unique.
     */
    public int deletePublicLabel(String number) {
        int result = 0;
        try {
            if (!TextUtils.isEmpty(number)) {
                String whereClause = PublicLabelColumns.NUMBER + " = ?";
                String[] whereArgs = new String[]{number};
                result = openDatabase().delete(PublicLabelTable.TABLE, whereClause, whereArgs);
            }
        } catch (Exception e) {
            if (debug) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Returns every public label in table order, with no sort applied.
     */
    public ArrayList<AchieveInfo.PhoneLabelPublicModel> getPublicLabels() {
        ArrayList<AchieveInfo.PhoneLabelPublicModel> list = new ArrayList<AchieveInfo.PhoneLabelPublicModel>();
        Cursor cursor = null;
        try {
            cursor = getDatabaseOrThrow().query(PublicLabelTable.TABLE, PublicLabelColumns.PROJECTION, null, null, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                AchieveInfo.PhoneLabelPublicModel phoneLabel = AchieveInfo.PhoneLabelPublicModel.create(cursor);
                list.add(phoneLabel);
            }
        } catch (Exception e) {
            if (debug) {
                e.printStackTrace();
            }
        } finally {
            closeQuietly(cursor);
        }
        return list;
    }

    /**
     * KeywordStore is updated whenever the insert did not return -1. Because keywords is unique
     * with REPLACE, re-adding a keyword replaces its row with a new date and a new _id.
     */
    public long insertUserKeyword(String keyword) {
        long result = 0;
        try {
            SQLiteDatabase db = openDatabase();
            ContentValues values = new ContentValues();

            values.put(UserKeywordColumns.KEYWORDS, keyword);
            values.put(UserKeywordColumns.DATE, System.currentTimeMillis());
            result = db.insert(UserKeywordsTable.TABLE, null, values);

            if (result != -1) {
                KeywordStore.addKeyword(keyword);
            }
        } catch (Exception e) {
            if (debug) {
                e.printStackTrace();
            }
            result = 0;
        }

        return result;
    }

    /**
     * The in-memory KeywordStore entry is removed only when a row was actually deleted, which
     * keeps the store and the table in step.
     */
    public long deleteUserKeyword(String keyword) {
        long result = 0;
        try {
            String whereClause = UserKeywordColumns.KEYWORDS + " = ?";
            String[] whereArgs = new String[]{keyword};
            result = openDatabase().delete(UserKeywordsTable.TABLE, whereClause, whereArgs);

            if (result > 0) {
                KeywordStore.removeKeyword(keyword);
            }
        } catch (Exception e) {
            if (debug) {
                e.printStackTrace();
            }
            result = 0;
        }

        return result;
    }

    /**
     * Renames the keyword and refreshes its date. If newKeyword already exists, the REPLACE
     * conflict rule removes that other row during the update. KeywordStore.replaceKeyword runs
     * only when a row matched oldKeyword.
     */
    public long updateUserKeyword(String oldKeyword, String newKeyword) {
        long result = 0;
        try {
            SQLiteDatabase db = openDatabase();
            ContentValues values = new ContentValues();

            values.put(UserKeywordColumns.KEYWORDS, newKeyword);
            values.put(UserKeywordColumns.DATE, System.currentTimeMillis());

            String selection = UserKeywordColumns.KEYWORDS + " = ?";
            String[] selectionArgs = new String[]{oldKeyword};
            int count = db.update(UserKeywordsTable.TABLE, values, selection, selectionArgs);
            result = count;

            if (count > 0) {
                KeywordStore.replaceKeyword(oldKeyword, newKeyword);
            }

        } catch (Exception e) {
            if (debug) {
                e.printStackTrace();
            }
            result = 0;
        }

        return result;
    }

    public ArrayList<String> getUserKeywords() {
        ArrayList<String> list = new ArrayList<String>();
        Cursor cursor = null;
        try {
            String sortOrder = UserKeywordColumns.DATE + " DESC";
            cursor = getDatabaseOrThrow().query(UserKeywordsTable.TABLE, UserKeywordColumns.PROJECTION, null, null, null, null, sortOrder);
            while (cursor != null && cursor.moveToNext()) {
                // Index 1 is the keywords column in UserKeywordColumns.PROJECTION, and rows come
                // newest first.
                String keyword = cursor.getString(1);
                list.add(keyword);
            }
        } catch (Exception e) {
            if (debug) {
                e.printStackTrace();
            }
        } finally {
            closeQuietly(cursor);
        }
        return list;
    }

    /**
     * Used by insertInboxSms to confirm that the returned uri points at a row. A null cursor from
     * the provider makes moveToNext throw, which is caught and reported as false.
     */
    public boolean hasRows(Uri uri) {
        boolean result = false;

        Cursor cursor = null;
        try {
            cursor = getResolver().query(uri, null, null, null, null);
            if (cursor.moveToNext()) {
                result = true;
            }
        } catch (Exception e) {
            result = false;
        } finally {
            closeQuietly(cursor);
        }

        return result;
    }

    /**
     * Accepts null so that every finally block can call it, whether or not the query got as far as
     * creating a cursor; errors from close are ignored.
     */
    private static void closeQuietly(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
            }
        }
    }

    public static final class SmsInboxColumns implements BaseColumns {
        public static final Uri CONTENT_URI_SMS = Uri.parse("content://sms");
        public static final Uri INBOX_URI = Uri.withAppendedPath(CONTENT_URI_SMS, "inbox");

        public static final String ADDRESS = "address";
        public static final String DATE = "date";
        public static final String READ = "read";
        public static final String BODY = "body";

        private static final String[] PROJECTION = new String[] {
                SmsInboxColumns._ID,
                SmsInboxColumns.BODY,
                SmsInboxColumns.ADDRESS,
                SmsInboxColumns.DATE,
                SmsInboxColumns.READ,
                SmsInboxColumns.SERVICE_CENTER
        };

        /**
         * This is a compile-time constant, so its value is inlined into PROJECTION above even
         * though it is declared after the array.
         */
        private static final String SERVICE_CENTER = "service_center";
    }

    public static final class ContactColumns {
        public static Uri CONTENT_URI_PHONE = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        /**
         * getContactNumbers appends the encoded number to this filter URI. These two URIs are
         * static but not final, so they can be reassigned.
         */
        public static Uri PHONE_LOOKUP_URI = ContactsContract.PhoneLookup.CONTENT_FILTER_URI;

        public static final String CONTACT_ID = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
        public static final String CONTACT_DISPLAY_NAME = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
        public static final String CONTACT_NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER;

        /**
         * Plain column names requested from the PhoneLookup URI; Contact.ContactNumber.create
         * reads them in this order.
         */
        private static final String[] PROJECTION = new String[] {
                "_id",
                "display_name",
                "number"
        };

        private static final String CONTACT_ACCOUNT_TYPE = "account_type";
        /**
         * Used by getSimContactNumbers; this projection reads the contact id rather than the row
         * _id.
         */
        private static final String[] SIM_PROJECTION = new String[] {
                ContactColumns.CONTACT_ID,
                ContactColumns.CONTACT_DISPLAY_NAME,
                ContactColumns.CONTACT_NUMBER,
        };
    }

    public static final class CallLogColumns {
        public static Uri CONTENT_URI = android.provider.CallLog.Calls.CONTENT_URI;

        private static final String _ID = "_id";
        public static final String NAME = android.provider.CallLog.Calls.CACHED_NAME;
        public static final String NUMBER = android.provider.CallLog.Calls.NUMBER;
        public static final String DATE = android.provider.CallLog.Calls.DATE;
        public static final String DURATION = android.provider.CallLog.Calls.DURATION;
        public static final String TYPE = android.provider.CallLog.Calls.TYPE;

        /**
         * The order of this projection is the order CallLog.SystemCallLog.create receives the
         * columns in.
         */
        private static final String[] PROJECTION = new String[] {
                CallLogColumns._ID,
                CallLogColumns.NAME,
                CallLogColumns.NUMBER,
                CallLogColumns.DATE,
                CallLogColumns.DURATION,
                CallLogColumns.TYPE,
        };
    }

    public static final class SmsColumns implements BaseColumns {
        public static final String ADDRESS = "address";
        public static final String BODY = "body";
        public static final String DATE = "date";
        public static final String READ = "read";
        public static final String TAG = "tag";
        public static final String DESC = "desc";
        public static final String INTERCEPT_DATE = "interceptDate";
        public static final String INTERCEPT_READ = "interceptRead";
        public static final String IS_REPORT = "isReport";
        public static final String CONTACT = "contact";
        public static final String CATEGORY_ID = "categoryId";
        public static final String CELL_ID = "cellId";
        public static final String SERVICE_CENTER = "serviceCenter";

        /**
         * Covers every column of the private sms table except thread_id, in the order
         * FirewallSms.create receives them.
         */
        public static final String[] COLUMNS = new String[] {
                SmsColumns._ID,
                SmsColumns.BODY,
                SmsColumns.ADDRESS,
                SmsColumns.DATE,
                SmsColumns.READ,
                SmsColumns.TAG,
                SmsColumns.DESC,
                SmsColumns.INTERCEPT_DATE,
                SmsColumns.INTERCEPT_READ,
                SmsColumns.IS_REPORT,
                SmsColumns.CONTACT,
                SmsColumns.CATEGORY_ID,
                SmsColumns.CELL_ID,
                SmsColumns.SERVICE_CENTER
        };
    }

    public static final class SmsTable {
        /**
         * The table names are private, so only this outer class can build SQL against them.
         */
        private static final String TABLE = "sms";
    }

    public static final class StrangerCallLogsColumns implements BaseColumns {
        public static final String NUMBER = "number";
        public static final String DATE = "date";
        public static final String LOCATION = "location";
        public static final String P_LOCATION = "p_location";
        public static final String CALL_TYPE = "call_type";
        public static final String P_LOCATION_TYPE = "p_location_type";

        private static final String[] PROJECTION = new String[] {
                StrangerCallLogsColumns._ID,
                StrangerCallLogsColumns.NUMBER,
                StrangerCallLogsColumns.DATE,
                StrangerCallLogsColumns.LOCATION,
                StrangerCallLogsColumns.P_LOCATION,
                StrangerCallLogsColumns.CALL_TYPE,
                StrangerCallLogsColumns.P_LOCATION_TYPE
        };

        /**
         * These indexes match the positions in PROJECTION above, for example P_LOCATION_TYPE_INDEX
         * 6 is the seventh entry. They are public and not final, so they can be changed at
         * runtime.
         */
        public static int ID = 0;
        public static int NUMBER_INDEX = 1;
        public static int DATE_INDEX = 2;
        public static int LOCATION_INDEX = 3;
        public static int P_LOCATION_INDEX = 4;
        public static int CALL_TYPE_INDEX = 5;
        public static int P_LOCATION_TYPE_INDEX = 6;
    }

    public static final class StrangerCallLogsTable {
        private static final String TABLE = "stranger_call_logs";
    }

    public static final class BlockLogsColumns implements BaseColumns {
        public static final String NUMBER = "number";
        public static final String DATE = "date";
        public static final String TYPE = "type";
        public static final String LOCATION = "location";

        private static final String[] PROJECTION = new String[] {
                BlockLogsColumns._ID,
                BlockLogsColumns.NUMBER,
                BlockLogsColumns.DATE,
                BlockLogsColumns.TYPE,
                BlockLogsColumns.LOCATION
        };

        /**
         * These indexes match the five positions of BlockLogsColumns.PROJECTION, from _id at 0 to
         * location at 4.
         */
        public static int ID = 0;
        public static int NUMBER_INDEX = 1;
        public static int DATE_INDEX = 2;
        public static int TYPE_INDEX = 3;
        public static int LOCATION_INDEX = 4;
    }

    public static final class BlockLogsTable {
        private static final String TABLE = "blocklogs";
    }

    public static final class KeywordColumns implements BaseColumns {
        public static final String WORD = "word";
        public static final String DATE = "date";
        public static final String REMARK = "remark";
        public static final String TYPE = "type";
        public static final String STYLE = "style";

        /**
         * date is left out of this projection even though getKeywords sorts on it; the indexes
         * below cover only these five columns.
         */
        private static final String[] PROJECTION = new String[] {
                KeywordColumns._ID,
                KeywordColumns.WORD,
                KeywordColumns.TYPE,
                KeywordColumns.REMARK,
                KeywordColumns.STYLE
        };

        public static int ID = 0;
        public static int WORD_INDEX = 1;
        public static int TYPE_INDEX = 2;
        public static int REMARK_INDEX = 3;
        public static int STYLE_INDEX = 4;
    }

    public static final class KeywordTable {
        private static final String TABLE = "keyword";
    }

    public static final class PublicLabelColumns implements BaseColumns {
        public static final String NUMBER = "number";
        public static final String LABEL = "label";
        public static final String TYPE = "type";

        private static final String[] PROJECTION = new String[] {
                PublicLabelColumns._ID,
                PublicLabelColumns.NUMBER,
                PublicLabelColumns.LABEL,
                PublicLabelColumns.TYPE
        };
    }

    public static final class PublicLabelTable {
        private static final String TABLE = "public_label";
    }

    public static final class UserKeywordColumns implements BaseColumns {
        public static final String KEYWORDS = "keywords";
        public static final String DATE = "date";

        private static final String[] PROJECTION = new String[] {
                UserKeywordColumns._ID,
                UserKeywordColumns.KEYWORDS,
                UserKeywordColumns.DATE
        };
    }

    public static final class UserKeywordsTable {
        private static final String TABLE = "userkeywords";
    }

    public static final class PhoneLabelColumns implements BaseColumns {
        public static final String NUMBER = "number";
        public static final String LABEL = "label";
        public static final String COUNT = "count";

        private static final String[] PROJECTION = new String[] {
                PhoneLabelColumns._ID,
                PhoneLabelColumns.NUMBER,
                PhoneLabelColumns.LABEL,
                PhoneLabelColumns.COUNT
        };

        public static int LABEL_INDEX = 1;
    }

    public static final class PhoneLabelTable {
        private static final String TABLE = "phone_label";
    }

    public static final class SmsReportColumns implements BaseColumns {
        public static final String ADDRESS = "address";
        public static final String BODY = "body";
        public static final String DATE = "date";
        public static final String TYPE = "type";
        public static final String HASH = "hash";
        public static final String CATEGORY_ID = "categoryId";
        public static final String USE_DB_VERSION = "useDbVersion";
        public static final String CELL_ID = "cellId";
        public static final String REPORT_REASON = "reason";
        public static final String SERVICE_CENTER = "service_center";
        public static final String ISP = "isp";

        /**
         * The order differs from the table definition: _id is at position 5, and getSmsReports
         * reads every field by these positions.
         */
        private static final String[] PROJECTION = new String[]{
            SmsReportColumns.ADDRESS,
            SmsReportColumns.BODY,
            SmsReportColumns.DATE,
            SmsReportColumns.TYPE,
            SmsReportColumns.HASH,
            SmsReportColumns._ID,
            SmsReportColumns.CATEGORY_ID,
            SmsReportColumns.USE_DB_VERSION,
            SmsReportColumns.CELL_ID,
            SmsReportColumns.REPORT_REASON,
            SmsReportColumns.SERVICE_CENTER,
            SmsReportColumns.ISP
        };
    }
    
    public static final class SmsReportTable {
        private static final String TABLE = "smsreport";
    }

    public static final class UploadReportColumns implements BaseColumns {
        public static final String NUMBER = "number";
        public static final String LABEL = "label";
        public static final String IDX = "idx";
        public static final String TYPE = "type";

        /**
         * Public, unlike the other projections. SmsModels.PhoneTagRecord.fromCursor receives the
         * columns in this order, with idx second.
         */
        public static final String[] PROJECTION = new String[] {
                UploadReportColumns._ID,
                UploadReportColumns.IDX,
                UploadReportColumns.NUMBER,
                UploadReportColumns.LABEL,
                UploadReportColumns.TYPE
        };
    }

    public static final class UploadReportTable {
        private static final String TABLE = "upload_report";
    }

    public static final class ReportNumberColumns implements BaseColumns {
        public static final String NUMBER = "number";
        public static final String LABEL = "label";
        public static final String DATE = "date";
        public static final String LABEL_INDEX = "labelindex";

        /**
         * date is not included, so records built from getReportNumbers carry only the id, number,
         * label and label index.
         */
        private static final String[] PROJECTION = new String[]{
                ReportNumberColumns._ID,
                ReportNumberColumns.NUMBER,
                ReportNumberColumns.LABEL,
                ReportNumberColumns.LABEL_INDEX
        };
    }

    public static final class ReportNumberTable {
        private static final String TABLE = "report_number";
    }
}
