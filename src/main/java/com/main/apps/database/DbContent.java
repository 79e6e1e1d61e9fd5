/*
 * Maps rows of a content provider's tables to Java objects and wraps the ContentResolver calls
 * that read and write them. DbContent holds the shared row id and generic helpers for query,
 * update, delete, count, reflective construction and save. Each nested subclass pairs a table URI
 * and a fixed column projection with toContentValues for writes and restore, which reads one
 * cursor row in that same column order. Most subclasses add static helpers that take the
 * application context from App, run selection-based queries or upserts, close their cursors and
 * print rather than rethrow exceptions. AppInfo, UpdateAppInfo and OfflineMessage write lists
 * through batches of at most 100 ContentProviderOperations, and AppInfo also keeps a gap-free
 * position order per type and refreshes a widget class chosen by the type value.
 */
package com.main.apps.database;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.main.apps.App;
import com.main.apps.entity.SettingInfo;
import com.main.apps.log.StatisticsUtil;
import com.main.apps.util.Util;
import com.main.apps.widget.FunAppListWidget;
import com.main.apps.widget.HotAppsWidget;
import com.main.apps.widget.HotGamesWidget;
import com.main.apps.widget.ToolsAppListWidget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of every table model below. getContent builds subclasses through klass.newInstance(), so a
 * subclass used there needs an accessible no-argument constructor, and every subclass projection
 * puts RECORD_ID first because getContent and each restore read the row id from column 0.
 */
public abstract class DbContent {

    /**
     * Used both as the host of every URI built in this file and as the authority passed to
     * applyBatch, so the two must stay equal or batched operations would go to a different
     * provider than single inserts and queries.
     */
    public static final String AUTHORITY = "com.apple.gl.pao.database";
    /**
     * Root URI; each subclass appends its own path segment to this text to form its table URI, and
     * contentUri() falls back to it when reflection fails.
     */
    public static final Uri CONTENT_URI = Uri
            .parse("content://" + AUTHORITY);

    public static final String RECORD_ID = "_id";
    /**
     * Sentinel meaning the object has no row yet; isSaved compares against it and save refuses to
     * insert once mId differs from it.
     */
    private static final int NOT_SAVED = -1;

    /**
     * Row id of the backing record, set by save from the returned URI, by getContent, and by each
     * subclass restore from column 0.
     */
    public long mId = NOT_SAVED;

    /**
     * Implementations put one entry per persisted column; fields outside the table, such as the
     * Bitmap fields, are left out.
     */
    public abstract ContentValues toContentValues();

    /**
     * Implementations read by fixed column index, so the cursor must have been queried with the
     * same projection that getContentProjection returns, or the fields receive the wrong columns.
     */
    public abstract <T extends DbContent> T restore(Cursor cursor);

    public abstract String[] getContentProjection();

    /**
     * Creates an instance of klass, sets its mId from column 0 of the cursor's current row and
     * lets restore fill the rest; the caller positions the cursor first. Returns null when the
     * class cannot be instantiated or accessed, as those exceptions are only printed.
     */
    @SuppressWarnings("unchecked")
    public static <T extends DbContent> T getContent(Cursor cursor,
            Class<T> klass) {
        T content = null;
        try {
            content = klass.newInstance();
            // Column 0 is the _id column in every projection in this file; each restore reads it
            // again, so this assignment matters only for restore code that leaves mId alone.
            content.mId = cursor.getLong(0);
            return (T) content.restore(cursor);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Inserts this object as a new row of its own table and records the new id; a second call on
     * the same object throws, because an object already holding a row id is not inserted twice.
     */
    public Uri save(Context context) {
        if (isSaved()) {
            throw new UnsupportedOperationException();
        }

        // The URI is found by contentUri(), so the row lands in the table of the runtime subclass,
        // and the values come from that subclass's toContentValues.
        Uri res = context.getContentResolver().insert(contentUri(),
                toContentValues());
        // parseId reads the last path segment of the returned URI as the new row id, which turns
        // isSaved true from here on.
        mId = ContentUris.parseId(res);
        return res;
    }

    public boolean isSaved() {
        return mId != NOT_SAVED;
    }

    /**
     * Reads the public static CONTENT_URI field of the runtime class by reflection; each subclass
     * here declares one, so for them this resolves to their own table, and any reflection failure
     * returns the root URI instead.
     */
    private Uri contentUri() {
        try {
            return (Uri) getClass().getField("CONTENT_URI").get(null);
        } catch (Exception e) {
            return CONTENT_URI;
        }
    }

    /**
     * Null-safe close, so finally blocks can call it even when the query returned null or was
     * never reached.
     */
    public static void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Thin pass-through to ContentResolver.query; the returned cursor, possibly null, is owned by
     * the caller, who must close it.
     */
    public static Cursor query(Context context, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        ContentResolver sContentResolver = context.getContentResolver();
        Cursor sCursor = sContentResolver.query(uri, projection, selection,
                selectionArgs, sortOrder);
        return sCursor;
    }

    /**
     * Targets a single row by appending id to baseUri, for example baseUri/15 for id 15; no
     * selection is passed, so which row matches depends on the provider's handling of the id path.
     * Returns the updated row count.
     */
    public static int update(Context context, Uri baseUri, long id,
            ContentValues contentValues) {
        return context.getContentResolver().update(
                ContentUris.withAppendedId(baseUri, id), contentValues, null,
                null);
    }

    /**
     * Updates all rows of baseUri that match selection and returns how many changed.
     */
    public static int update(Context context, Uri baseUri,
            ContentValues contentValues, String selection,
            String[] selectionArgs) {
        return context.getContentResolver().update(baseUri, contentValues,
                selection, selectionArgs);
    }

    /**
     * Deletes the rows matching selection and returns the provider's count of deleted rows.
     */
    public static int delete(Context context, Uri uri, String selection,
            String[] selectionValues) {
        return context.getContentResolver().delete(uri, selection,
                selectionValues);
    }

    /**
     * Returns the number of rows matching the selection, using a count(*) column instead of
     * loading the rows. Any failure, including a null cursor whose moveToFirst throws, is printed
     * and yields 0, so callers cannot tell an error from an empty result.
     */
    public static int count(Context context, Uri uri, String selection,
            String[] selectionArgs) {
        // Asking for count(*) as the only column makes the provider return one row whose column 0
        // is the row count.
        final String[] columns = {
            "count(*)"
        };
        Cursor cursor = context.getContentResolver()
                .query(uri, columns, selection, selectionArgs, null);

        int count = 0;
        try {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DbContent.closeCursor(cursor);
        }
        return count;
    }

    /**
     * Stores a response body per request URL with the time it was written; addItem upserts by url
     * and trims old entries, getItem reads the stored entry back.
     */
    public static class ApiCache extends DbContent {

        public static final String COLUMN_URL = "url";
        public static final String COLUMN_TIME = "time";
        public static final String COLUMN_DATA = "data";

        public static final Uri CONTENT_URI = Uri.parse(DbContent.CONTENT_URI
                + "/apiCache");

        /**
         * Order fixes the indexes used by restore: 0 id, 1 url, 2 time, 3 data.
         */
        public static final String[] CONTENT_PROJECTION = new String[] {
                RECORD_ID,
                COLUMN_URL, //
                COLUMN_TIME, //
                COLUMN_DATA
        };

        public String url;

        /**
         * Write time in milliseconds from System.currentTimeMillis; addItem compares it against a
         * seven-day cutoff.
         */
        public long time;

        /**
         * Body stored as a blob; addItem fills it from a String with getBytes(), so readers need
         * the same charset to rebuild the text.
         */
        public byte[] data;

        @Override
        public ContentValues toContentValues() {
            ContentValues sContentValues = new ContentValues();
            sContentValues.put(COLUMN_URL, url);
            sContentValues.put(COLUMN_TIME, time);
            sContentValues.put(COLUMN_DATA, data);
            return sContentValues;
        }

        @Override
        public ApiCache restore(Cursor cursor) {
            mId = cursor.getLong(0);
            url = cursor.getString(1);
            time = cursor.getLong(2);
            data = cursor.getBlob(3);
            return this;
        }

        @Override
        public String[] getContentProjection() {
            return CONTENT_PROJECTION;
        }

        /**
         * Upsert keyed by url: the update runs first and an insert follows only when no row
         * matched, so a url has at most one row as long as all writes go through here. A null data
         * throws on getBytes and the exception is only printed, so nothing is written or pruned.
         */
        public static void addItem(String url, String data) {
            Context sContext = App.getInstance().getApplicationContext();
            try {
                ApiCache sApiCache = new ApiCache();
                sApiCache.url = url;
                sApiCache.time = System.currentTimeMillis();
                // String.getBytes() without an argument uses the platform default charset.
                sApiCache.data = data.getBytes();
                String where = COLUMN_URL + " = ? ";
                String[] selectionArgs = new String[] {
                    url
                };
                ContentValues sContentValues = sApiCache.toContentValues();
                // Update every column of rows whose url matches; the returned count decides
                // whether an insert is still needed.
                int result = sContext.getContentResolver().update(
                        CONTENT_URI, sContentValues, where, selectionArgs);
                // Zero rows updated means the url was not cached yet, so the same values are
                // inserted as a new row.
                if (result <= 0) {
                    sContext.getContentResolver().insert(CONTENT_URI,
                            sContentValues);
                }
                // drop entries older than seven days
                where = COLUMN_TIME + " < ? ";
                // Cutoff is now minus 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms. The entry written
                // just above has the current time, so it is never removed by this delete, while
                // any other url not written for more than seven days is.
                selectionArgs = new String[] {
                    String.valueOf(System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000L)
                };
                sContext.getContentResolver().delete(CONTENT_URI, where,
                        selectionArgs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns the cached entry for url, or null when there is none or the query fails; callers
         * must check the stored time themselves, as no age filter is applied here.
         */
        public static ApiCache getItem(String url) {
            Context sContext = App.getInstance().getApplicationContext();
            Cursor sCursor = null;
            try {
                String where = COLUMN_URL + " = ? ";
                String[] selectionArgs = new String[] {
                    url
                };
                sCursor = sContext.getContentResolver().query(CONTENT_URI,
                        CONTENT_PROJECTION, where, selectionArgs, null);
                // Only the first matching row is read; addItem keeps one row per url, so there is
                // normally no second.
                if (sCursor.moveToFirst()) {
                    ApiCache cache = new ApiCache();
                    cache.restore(sCursor);
                    return cache;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DbContent.closeCursor(sCursor);
            }
            return null;
        }
    }

    /**
     * Columns of the app list table.
     */
    public interface AppInfoColumn {

        /**
         * Column names of the app list table. COLUMN_PRIORITY ("prio") and COLUMN_PRIOPRITY
         * ("prioprity") are two separate columns; refreshAppPosition and getManualAddAppList sort
         * by "prio", while the field prioprity is stored in "prioprity".
         */
        public static final String SERVER_ID = "sId";
        public static final String COLUMN_PKG = "pkg";
        public static final String COLUMN_CLASS_NAME = "cn";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_VERSION = "ver";
        public static final String COLUMN_VERSION_CODE = "vc";
        public static final String COLUMN_SIZE = "size";
        public static final String COLUMN_APK_URL = "au";
        public static final String COLUMN_IMAGE_URL = "iu";
        public static final String COLUMN_TYPE = "type";
        public static final String COLUMN_LAST_PROMPT_TIME = "lpt";
        public static final String COLUMN_IS_NEW = "isNew";
        public static final String COLUMN_PRIORITY = "prio";
        public static final String COLUMN_DESCRIPT = "desc";
        public static final String COLUMN_CRC32 = "c32";
        public static final String COLUMN_DELETE = "isDelete";
        public static final String COLUMN_TAG = "tag";
        public static final String COLUMN_MANUAL = "manual";
        public static final String COLUMN_POSITION = "position";
        public static final String COLUMN_MESSAGE_COUNT = "msgcount";
        public static final String COLUMN_IS_AD = "ad";
        public static final String COLUMN_PRIOPRITY = "prioprity";
        public static final String COLUMN_DETAIL_ID = "detailId";
    }

    /**
     * One row per app entry and type value; the static helpers insert server and manual lists,
     * keep a position order per type, soft-delete entries and track new-message counts, refreshing
     * a widget after many of these changes.
     */
    public static class AppInfo extends DbContent
            implements AppInfoColumn {

        public static final Uri CONTENT_URI = Uri.parse(DbContent.CONTENT_URI
                + "/al");

        /**
         * Shorter column set paired with toOldContentValues below; it has the same order as the
         * first 19 columns of CONTENT_PROJECTION.
         */
        public static final String[] OLD_CONTENT_PROJECTION = new String[] {
                RECORD_ID,
                SERVER_ID, //
                COLUMN_PKG, //
                COLUMN_NAME, //
                COLUMN_VERSION, //
                COLUMN_VERSION_CODE, //
                COLUMN_SIZE, //
                COLUMN_APK_URL, //
                COLUMN_IMAGE_URL, //
                COLUMN_TYPE, //
                COLUMN_LAST_PROMPT_TIME,//
                COLUMN_IS_NEW,//
                COLUMN_PRIORITY,//
                COLUMN_DESCRIPT,//
                COLUMN_CRC32,//
                COLUMN_DELETE,//
                COLUMN_TAG,//
                COLUMN_CLASS_NAME,//
                COLUMN_MANUAL
        };
        /**
         * Order fixes the indexes used by restore: 0 _id, 1 sId, 2 pkg, 3 name, 4 ver, 5 vc, 6
         * size, 7 au, 8 iu, 9 type, 10 lpt, 11 isNew, 12 prio, 13 desc, 14 c32, 15 isDelete, 16
         * tag, 17 cn, 18 manual, 19 position, 20 msgcount, 21 ad, 22 prioprity, 23 detailId.
         * Adding a column means appending here and reading it in restore at the new index.
         */
        public static final String[] CONTENT_PROJECTION = new String[] {
                RECORD_ID,
                SERVER_ID, //
                COLUMN_PKG, //
                COLUMN_NAME, //
                COLUMN_VERSION, //
                COLUMN_VERSION_CODE, //
                COLUMN_SIZE, //
                COLUMN_APK_URL, //
                COLUMN_IMAGE_URL, //
                COLUMN_TYPE, //
                COLUMN_LAST_PROMPT_TIME,//
                COLUMN_IS_NEW,//
                COLUMN_PRIORITY,//
                COLUMN_DESCRIPT,//
                COLUMN_CRC32,//
                COLUMN_DELETE,//
                COLUMN_TAG,//
                COLUMN_CLASS_NAME,//
                COLUMN_MANUAL,//
                COLUMN_POSITION,//
                COLUMN_MESSAGE_COUNT,
                COLUMN_IS_AD,
                COLUMN_PRIOPRITY,
                COLUMN_DETAIL_ID
        };

        public long sId;

        public String pkg;

        public String className;

        public String name;

        public String version;

        public int versionCode;

        public long size;

        public String apkUrl;

        public String imageUrl;

        /**
         * Persisted in COLUMN_TYPE; the static helpers select rows by this value, and addAppList
         * compares it with the incoming entry's folderType.
         */
        public int folderType;

        /**
         * Kept as text; in addAppList a row gets isNew 1 when the incoming lastPromptTime is
         * non-empty and 0 when it is null or empty.
         */
        public String lastPromptTime;

        public boolean isNew;

        public String descript;

        public String crc32;

        /**
         * Soft-delete flag: deleteAppInfo sets it to 1 instead of removing the row, and the list
         * queries that filter on COLUMN_DELETE = 0 then skip the row.
         */
        public boolean delete;

        public String tag;

        /**
         * Compared only with 0 and 1 here: rows with 0 are dropped and re-inserted whenever
         * addAppList receives any entry with 0, while an existing row with 1 is updated in place
         * by its row id.
         */
        public int manual;

        /**
         * Rank within one type; refreshAppPosition rewrites it as 0, 1, 2 and so on over
         * non-deleted rows, and sortApp and deleteAppInfo shift it with raw SQL.
         */
        public int position;

        public int messageCount;

        private boolean isAd;

        public int prioprity;

        public long detailId;


        /**
         * Writes every field to the column named in CONTENT_PROJECTION except COLUMN_PRIORITY;
         * booleans isNew and isAd are converted to 1 or 0 so restore can test getInt == 1.
         */
        @Override
        public ContentValues toContentValues() {
            ContentValues sContentValues = new ContentValues();
            sContentValues.put(SERVER_ID,
                    sId);
            sContentValues.put(COLUMN_PKG,
                    pkg);
            sContentValues.put(COLUMN_CLASS_NAME,
                    className);
            sContentValues.put(COLUMN_NAME,
                    name);
            sContentValues.put(COLUMN_VERSION,
                    version);
            sContentValues.put(COLUMN_VERSION_CODE, versionCode);
            sContentValues.put(COLUMN_SIZE,
                    size);
            sContentValues.put(COLUMN_APK_URL,
                    apkUrl);
            sContentValues.put(COLUMN_IMAGE_URL,
                    imageUrl);
            sContentValues.put(COLUMN_TYPE,
                    folderType);
            sContentValues.put(COLUMN_LAST_PROMPT_TIME,
                    lastPromptTime);
            sContentValues.put(COLUMN_IS_NEW, isNew ? 1 : 0);
            sContentValues.put(COLUMN_DESCRIPT,
                    descript);
            sContentValues.put(COLUMN_CRC32,
                    crc32);
            // delete goes in as a Boolean rather than an explicit 1 or 0; restore reads it back
            // with getInt(15) == 1.
            sContentValues.put(COLUMN_DELETE,
                    delete);
            sContentValues.put(COLUMN_TAG,
                    tag);
            sContentValues.put(COLUMN_MANUAL,
                    manual);
            sContentValues.put(COLUMN_POSITION,
                    position);
            sContentValues.put(COLUMN_MESSAGE_COUNT,
                    messageCount);
            sContentValues.put(COLUMN_IS_AD,
                    isAd ? 1 : 0);
            sContentValues.put(COLUMN_PRIOPRITY,
                    prioprity);
            sContentValues.put(COLUMN_DETAIL_ID,
                    detailId);
            return sContentValues;
        }

        /**
         * Same values as toContentValues minus position, message count, the ad flag, prioprity and
         * detailId, matching the older column set in OLD_CONTENT_PROJECTION.
         */
        public ContentValues toOldContentValues() {
            ContentValues sContentValues = new ContentValues();
            sContentValues.put(SERVER_ID,
                    sId);
            sContentValues.put(COLUMN_PKG,
                    pkg);
            sContentValues.put(COLUMN_NAME,
                    name);
            sContentValues.put(COLUMN_VERSION,
                    version);
            sContentValues.put(COLUMN_VERSION_CODE, versionCode);
            sContentValues.put(COLUMN_SIZE,
                    size);
            sContentValues.put(COLUMN_APK_URL,
                    apkUrl);
            sContentValues.put(COLUMN_IMAGE_URL,
                    imageUrl);
            sContentValues.put(COLUMN_TYPE,
                    folderType);
            sContentValues.put(COLUMN_LAST_PROMPT_TIME,
                    lastPromptTime);
            sContentValues.put(COLUMN_IS_NEW,
                    isNew ? 1 : 0);
            sContentValues.put(COLUMN_DESCRIPT,
                    descript);
            sContentValues.put(COLUMN_CRC32,
                    crc32);
            sContentValues.put(COLUMN_DELETE,
                    delete);
            sContentValues.put(COLUMN_TAG,
                    tag);
            sContentValues.put(COLUMN_CLASS_NAME,
                    className);
            sContentValues.put(COLUMN_MANUAL,
                    manual);
            return sContentValues;
        }

        /**
         * Fills every field from a cursor queried with CONTENT_PROJECTION, using the index layout
         * listed at that array; boolean columns are true only when the stored value is exactly 1.
         */
        @Override
        public AppInfo restore(Cursor cursor) {
            mId = cursor.getLong(0);
            sId = cursor.getLong(1);
            pkg = cursor.getString(2);
            name = cursor.getString(3);
            version = cursor.getString(4);
            versionCode = cursor.getInt(5);
            size = cursor.getLong(6);
            apkUrl = cursor.getString(7);
            imageUrl = cursor.getString(8);
            folderType = cursor.getInt(9);
            lastPromptTime = cursor.getString(10);
            isNew = (cursor.getInt(11) == 1);
            descript = cursor.getString(13);
            crc32 = cursor.getString(14);
            delete = (cursor.getInt(15) == 1) ? true : false;
            tag = cursor.getString(16);
            className = cursor.getString(17);
            manual = cursor.getInt(18);
            position = cursor.getInt(19);
            messageCount = cursor.getInt(20);
            isAd = (cursor.getInt(21) == 1) ? true : false;
            prioprity = cursor.getInt(22);
            detailId = cursor.getLong(23);
            return this;
        }

        @Override
        public String[] getContentProjection() {
            return CONTENT_PROJECTION;
        }

        /**
         * Wraps a single entry in a list and uses the list overload; both overloads are static
         * synchronized on AppInfo.class, so calls from different threads of this process run one
         * at a time.
         */
        public static synchronized void addAppList(
                com.main.apps.entity.AppInfo appInfo, int type,
                boolean ignoreDelete) {
            ArrayList<com.main.apps.entity.AppInfo> appList = new ArrayList<com.main.apps.entity.AppInfo>();
            appList.add(appInfo);
            addAppList(appList, type, ignoreDelete);
        }

        /**
         * Replaces the server-sourced entries of one type with appList while keeping manual
         * entries and some per-row state. Each incoming entry becomes an insert, or, for an
         * existing manual row of the same type, an update by row id; if any incoming entry has
         * manual 0, every manual-0 row of the type is deleted first. The operations are applied in
         * batches, then positions are renumbered and the widget for the type is refreshed. Errors
         * are printed only, so a failing batch can leave the table partly written.
         */
        public static synchronized void addAppList(
                ArrayList<com.main.apps.entity.AppInfo> appList,
                int type, boolean ignoreDelete) {
            try {
                // Empty or null input returns before any delete, so an empty server list leaves
                // the stored entries of the type as they are.
                if (appList == null || appList.size() == 0) {
                    return;
                }
                Context sContext = App.getInstance().getApplicationContext();
                // Counts every row of the table, of all types and including soft-deleted ones,
                // before any change; new manual entries get this number as a provisional position,
                // which sorts them after existing rows until refreshAppPosition renumbers.
                int localCount = count(sContext, CONTENT_URI, null, null);
                // Existing rows of this type keyed by package name only, so class name plays no
                // part in matching an incoming entry.
                HashMap<String, AppInfo> existAppList = getAllApps(type);
                ArrayList<ContentProviderOperation> dbOperations = new ArrayList<ContentProviderOperation>();
                // Becomes true once any incoming entry has manual 0; only then are the old
                // manual-0 rows of the type deleted before the batch runs.
                boolean containsServer = false;
                for (com.main.apps.entity.AppInfo appInfo : appList) {
                    String key = appInfo.packageName;
                    AppInfo pkgInfo = null;
                    // Starts as a plain insert that carries every descriptive column and isDelete
                    // 0; the branches below add or override columns, and a later withValue for the
                    // same key replaces the earlier value.
                    ContentProviderOperation.Builder sBuilder = ContentProviderOperation
                            .newInsert(CONTENT_URI)
                            .withValue(SERVER_ID, appInfo.sId) //
                            .withValue(COLUMN_PKG, appInfo.packageName) //
                            .withValue(COLUMN_CLASS_NAME, appInfo.className) //
                            .withValue(COLUMN_NAME, appInfo.title) //
                            .withValue(COLUMN_VERSION, appInfo.versionName) //
                            .withValue(COLUMN_VERSION_CODE, appInfo.versionCode) //
                            .withValue(COLUMN_SIZE, appInfo.size) //
                            .withValue(COLUMN_APK_URL, appInfo.apkUrl) //
                            .withValue(COLUMN_IMAGE_URL, appInfo.imageUrl) //
                            .withValue(COLUMN_TYPE, appInfo.folderType) //
                            .withValue(COLUMN_LAST_PROMPT_TIME,
                                    appInfo.lastPromptTime) //
                            .withValue(COLUMN_DESCRIPT, appInfo.descript) //
                            .withValue(COLUMN_CRC32, appInfo.crc32) //
                            .withValue(COLUMN_MANUAL, appInfo.manual)//
                            .withValue(COLUMN_MESSAGE_COUNT,
                                    appInfo.messageCount) //
                            .withValue(COLUMN_PRIOPRITY, appInfo.prioprity) //
                            .withValue(COLUMN_DETAIL_ID, appInfo.detailId)//
                            .withValue(COLUMN_DELETE, 0);
                    // An entry with this package already exists under the requested type, so some
                    // of its stored state is carried over.
                    if (existAppList.containsKey(key)) {
                        pkgInfo = existAppList.get(key);
                        // The stored row sits under type, so this branch runs when the incoming
                        // entry belongs to a different folderType than the one asked for; it is
                        // then handled like a new entry and inserted under its own folderType.
                        if (pkgInfo.folderType != appInfo.folderType) {
                            sBuilder.withValue(
                                    COLUMN_IS_NEW,
                                    (TextUtils
                                            .isEmpty(appInfo.lastPromptTime)) ? 0
                                            : 1) //
                                    .withValue(COLUMN_POSITION,
                                            (appInfo.manual == 1) ? localCount
                                                    : -1);
                        } else {
                            // With ignoreDelete the entry is revived (isDelete 0); otherwise a
                            // soft delete the user made on the stored row survives the refresh.
                            int isDeleted;
                            if (ignoreDelete)
                                isDeleted = 0;
                            else
                                isDeleted =
                                        pkgInfo.delete ? 1 : 0;
                            // Entries seen before are written as not new in both branches below,
                            // whatever their lastPromptTime.
                            boolean isNew = false;
                            // A manual-0 stored row is removed by the delete further down, so it
                            // is re-inserted with its old delete flag and position to keep its
                            // rank.
                            if (pkgInfo.manual == 0) {
                                sBuilder.withValue(COLUMN_DELETE, isDeleted);
                                sBuilder.withValue(COLUMN_IS_NEW, isNew ? 1 : 0);
                                sBuilder.withValue(COLUMN_POSITION, pkgInfo.position);
                            } else {
                                // A manual stored row is not touched by that delete, so the
                                // builder is swapped for an update of that row id; the insert
                                // values set above are discarded and only these five columns
                                // change.
                                Uri sUri = ContentUris.withAppendedId(
                                        CONTENT_URI, pkgInfo.mId);
                                sBuilder = ContentProviderOperation
                                        .newUpdate(sUri);
                                sBuilder.withValue(COLUMN_DELETE, isDeleted);
                                sBuilder.withValue(COLUMN_IS_NEW, isNew ? 1 : 0);
                                sBuilder.withValue(COLUMN_LAST_PROMPT_TIME,
                                        appInfo.lastPromptTime);
                                sBuilder.withValue(COLUMN_MESSAGE_COUNT,
                                        appInfo.messageCount);
                                sBuilder.withValue(COLUMN_PRIOPRITY,
                                        appInfo.prioprity);
                            }
                        }
                    } else {
                        // Unknown package: isNew follows lastPromptTime, and the position is
                        // localCount for manual entries and -1 otherwise, so refreshAppPosition's
                        // ascending sort puts new server entries first.
                        sBuilder.withValue(
                                COLUMN_IS_NEW,
                                (TextUtils
                                        .isEmpty(appInfo.lastPromptTime)) ? 0
                                        : 1) //
                                .withValue(COLUMN_POSITION,
                                        (appInfo.manual == 1) ? localCount
                                                : -1);
                    }
                    if (appInfo.manual == 0)
                        containsServer = true;
                    dbOperations.add(sBuilder.build());
                }
                // Deletes old server rows of the type, including soft-deleted ones, just before
                // the batch re-inserts them; the carried-over delete flags and positions came from
                // existAppList, read before this point.
                if (containsServer) {
                    String where = COLUMN_TYPE + " = ? and " + COLUMN_MANUAL
                            + " = ? ";
                    String[] selectionArgs = new String[] {
                            String.valueOf(type), String.valueOf(0)
                    };
                    DbContent.AppInfo.delete(sContext, CONTENT_URI, where,
                            selectionArgs);
                }

                // apply the operations in chunks of 100
                int circleCount = 0;
                // Number of 100-operation chunks rounded up; for 250 operations this is 250 / 100
                // + 1 = 3.
                circleCount = (dbOperations.size() / 100)
                        + ((dbOperations.size() % 100 == 0) ? 0 : 1);
                for (int i = 0; i < circleCount; i++) {
                    // Always takes from the front of the remaining list: 100 operations, or all
                    // that remain on the last pass; with 250 the chunks hold 100, 100 and 50.
                    List<ContentProviderOperation> tempDbOperations = dbOperations
                            .subList(
                                    0,
                                    (i == (circleCount - 1)) ? dbOperations
                                            .size()
                                            : 100);
                    // applyBatch needs an ArrayList, so the subList view is copied through
                    // Util.listToArrayList before the chunk is sent.
                    sContext.getContentResolver().applyBatch(
                            AUTHORITY, Util.listToArrayList(tempDbOperations));
                    // Removes the chunk just applied so the next pass starts with the next
                    // operations at index 0.
                    dbOperations.removeAll(tempDbOperations);
                }

                // Runs after the batch so the renumbering sees the new rows, and before the widget
                // refresh so the widget reads final positions.
                refreshAppPosition(type);
                refreshWidget(type);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Rewrites the position of every non-deleted row of type to its rank 0, 1, 2 and so on in
         * the current sort order, so later position arithmetic in sortApp and deleteAppInfo works
         * on a gap-free sequence.
         */
        private static void refreshAppPosition(int type) {
            Cursor sCursor = null;
            try {
                Context sContext = App.getInstance().getApplicationContext();
                String selection = COLUMN_TYPE + " = ? and " + COLUMN_DELETE
                        + " = ? ";
                String[] selectionArgs = new String[] {
                        String.valueOf(type), String.valueOf(0)
                };
                // Ties on position are broken by manual ascending, so server rows come before
                // manual ones, then by "prio" descending. For stored positions -1, -1, 3 and 7 the
                // new positions are 0, 1, 2 and 3.
                String sortOrder = COLUMN_POSITION + " asc, " + COLUMN_MANUAL
                        + " asc, " + COLUMN_PRIORITY + " desc ";
                sCursor = sContext.getContentResolver().query(CONTENT_URI,
                        AppInfo.CONTENT_PROJECTION, selection, selectionArgs,
                        sortOrder);
                ArrayList<AppInfo> appList = new ArrayList<AppInfo>();
                while (sCursor.moveToNext()) {
                    AppInfo sAppInfo = new AppInfo();
                    sAppInfo.restore(sCursor);
                    appList.add(sAppInfo);
                }
                // Closed as soon as the rows are copied into appList; the finally block closes it
                // again, which closeCursor allows.
                closeCursor(sCursor);

                // Rank counter incremented once per row in cursor order, giving the first row 0.
                int index = 0;
                ArrayList<ContentProviderOperation> dbOperations = new ArrayList<ContentProviderOperation>();
                for (AppInfo appInfo : appList) {
                    ContentProviderOperation.Builder sBuilder =
                            ContentProviderOperation
                                    .newUpdate(ContentUris.withAppendedId(
                                            CONTENT_URI, appInfo.mId))
                                    .withValue(COLUMN_POSITION, index++);
                    dbOperations.add(sBuilder.build());
                }

                // apply the operations in chunks of 100
                int circleCount = 0;
                // Same chunking as in addAppList: the update operations go in batches of at most
                // 100, for example 130 operations as 100 and then 30.
                circleCount = (dbOperations.size() / 100)
                        + ((dbOperations.size() % 100 == 0) ? 0 : 1);
                for (int i = 0; i < circleCount; i++) {
                    List<ContentProviderOperation> tempDbOperations = dbOperations
                            .subList(
                                    0,
                                    (i == (circleCount - 1)) ? dbOperations
                                            .size()
                                            : 100);
                    sContext.getContentResolver().applyBatch(
                            AUTHORITY, Util.listToArrayList(tempDbOperations));
                    dbOperations.removeAll(tempDbOperations);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DbContent.closeCursor(sCursor);
            }
        }


        /**
         * Non-deleted manual entries of one type, highest "prio" first.
         */
        public static ArrayList<AppInfo> getManualAddAppList(int type) {
            final String selection = COLUMN_TYPE + " = ? and " + COLUMN_MANUAL
                    + " = ? and " + COLUMN_DELETE + " = ?";
            final String[] selectionArgs = {
                    String.valueOf(type), String.valueOf(1), String.valueOf(0)
            };
            final String sortOrder = COLUMN_PRIORITY + " desc ";
            return getAppList(selection, selectionArgs, sortOrder);
        }

        /**
         * Soft-deletes the package in six fixed type values and shifts positions in each; with a
         * null class name every row of the package in those types matches. Of these values only
         * 72, 73, 74 and 75 have a widget to refresh.
         */
        public static void deleteUninstalledAppInfo(String packageName) {
            deleteAppInfo(72, packageName, null);
            deleteAppInfo(74, packageName, null);
            deleteAppInfo(75, packageName, null);
            deleteAppInfo(73, packageName, null);
            deleteAppInfo(96, packageName, null);
            deleteAppInfo(97, packageName, null);
        }

        /**
         * Soft-deletes the rows of one package, or one package and class, within a type, and first
         * closes the gap each leaves in the position order. A null or empty className matches on
         * type and package alone.
         */
        public static void deleteAppInfo(int type, String packageName,
                String className) {
            Cursor sCursor = null;
            try {
                Context sContext = App.getInstance().getApplicationContext();
                String where;
                String[] selectionArgs;
                if (TextUtils.isEmpty(className)) {
                    where =
                            COLUMN_TYPE + " = ? and "
                                    + COLUMN_PKG + " = ? ";
                    selectionArgs = new String[] {
                            String.valueOf(type), packageName
                    };
                } else {
                    where =
                            COLUMN_TYPE + " = ? and "
                                    + COLUMN_PKG + " = ? and "
                                    + COLUMN_CLASS_NAME + " = ? ";
                    selectionArgs = new String[] {
                            String.valueOf(type), packageName, className
                    };
                }
                // Reads the matching rows first because their current positions are needed for the
                // shift below.
                sCursor = sContext.getContentResolver().query(
                        CONTENT_URI, CONTENT_PROJECTION, where, selectionArgs,
                        null);
                ArrayList<AppInfo> positions = new ArrayList<AppInfo>();
                while (sCursor.moveToNext()) {
                    AppInfo appInfo = new AppInfo();
                    appInfo.restore(sCursor);
                    positions.add(appInfo);
                }
                closeCursor(sCursor);

                // The shifts run as raw SQL on the SQLiteDatabase returned by
                // DbProvider.getDatabase, on the table "al" that is also the path segment of
                // CONTENT_URI, inside one transaction.
                SQLiteDatabase db = DbProvider.getDatabase(sContext);
                db.beginTransaction();
                for (AppInfo appInfo : positions) {
                    // Moves every row of the type at or after the removed row's position down by
                    // one, the removed row included. With positions 0 to 4 and the row at 2
                    // removed, positions 2, 3, 4 become 1, 2, 3; the removed row then gets
                    // isDelete 1 below, so lists that filter on isDelete 0 see 0 to 3.
                    String sql = "update al set "
                            + COLUMN_POSITION + " = " + 
                            COLUMN_POSITION + " - 1 where " + 
                            COLUMN_TYPE + " = " + type + " and "
                            + COLUMN_POSITION + " >= " + appInfo.position;
                    db.execSQL(sql);
                    // Refreshes the widget once per matched row, so a type with several matches
                    // refreshes it several times.
                    refreshWidget(type);
                }
                db.setTransactionSuccessful();
                db.endTransaction();

                // Rebuilds the same selection as above so the soft delete hits exactly the rows
                // that were used for the shift.
                if (TextUtils.isEmpty(className)) {
                    where =
                            COLUMN_TYPE + " = ? and "
                                    + COLUMN_PKG + " = ? ";
                    selectionArgs = new String[] {
                            String.valueOf(type), packageName
                    };
                } else {
                    where =
                            COLUMN_TYPE + " = ? and "
                                    + COLUMN_PKG + " = ? and "
                                    + COLUMN_CLASS_NAME + " = ? ";
                    selectionArgs = new String[] {
                            String.valueOf(type), packageName, className
                    };
                }
                // Marks the rows deleted instead of removing them, so addAppList can keep the
                // user's delete on the next server refresh unless ignoreDelete is set.
                ContentValues sContentValues = new ContentValues();
                sContentValues.put(COLUMN_DELETE, 1);
                sContext.getContentResolver().update(CONTENT_URI,
                        sContentValues, where, selectionArgs);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DbContent.closeCursor(sCursor);
            }
        }

        /**
         * Visible entries of a type: isDelete 0, rows with isNew 1 first, then by position
         * ascending.
         */
        public static ArrayList<AppInfo> getAppList(int type) {
            String selection = COLUMN_TYPE + " = ? and " + COLUMN_DELETE
                    + " = ? ";
            String[] selectionArgs = new String[] {
                    String.valueOf(type), String.valueOf(0)
            };
            String sortOrder = COLUMN_IS_NEW + " desc, "
                    + COLUMN_POSITION + " asc ";
            return getAppList(selection, selectionArgs, sortOrder);

        }

        /**
         * Every row of the package across all types, soft-deleted rows included, in the provider's
         * default order.
         */
        public static ArrayList<AppInfo> getAppList(String packagename) {
            String selection = COLUMN_PKG + " = ? ";
            String[] selectionArgs = new String[] {
                packagename
            };
            return getAppList(selection, selectionArgs, null);
        }

        /**
         * Shared query helper that turns every matching row into an AppInfo. The query runs
         * outside the try, but a null cursor fails on moveToNext inside it, so the method returns
         * an empty list rather than throwing.
         */
        private static ArrayList<AppInfo> getAppList(String selection,
                String[] selectionArgs, String sortOrder) {
            Context sContext = App.getInstance().getApplicationContext();
            final Cursor sCursor = sContext.getContentResolver().query(
                    CONTENT_URI, DbContent.AppInfo.CONTENT_PROJECTION,
                    selection, selectionArgs, sortOrder);
            ArrayList<AppInfo> pkgList = new ArrayList<AppInfo>();
            try {
                while (sCursor.moveToNext()) {
                    AppInfo sAppInfo = new AppInfo();
                    sAppInfo.restore(sCursor);
                    pkgList.add(sAppInfo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DbContent.closeCursor(sCursor);
            }
            return pkgList;
        }


        /**
         * Maps package name to row for all rows of a type, soft-deleted rows included. When
         * several rows share a package, for example with different class names, the last one read
         * replaces the others.
         */
        public static HashMap<String, AppInfo> getAllApps(int type) {
            Context sContext = App.getInstance().getApplicationContext();
            String selection = COLUMN_TYPE + " = ? ";
            String[] selectionArgs = new String[] {
                String.valueOf(type)
            };
            final Cursor sCursor = sContext.getContentResolver().query(
                    CONTENT_URI, DbContent.AppInfo.CONTENT_PROJECTION,
                    selection, selectionArgs, null);

            HashMap<String, AppInfo> appList = new HashMap<String, AppInfo>();
            try {
                while (sCursor.moveToNext()) {
                    AppInfo sAppInfo = new AppInfo();
                    sAppInfo.restore(sCursor);
                    appList.put(sAppInfo.pkg, sAppInfo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DbContent.closeCursor(sCursor);
            }
            return appList;
        }

        /**
         * Sums message counts of the new (isNew 1) manual rows of one type; rows with manual 0 are
         * not counted, and 0 is returned when nothing matches or the query fails.
         */
        public static int getNewMessageCount(int type) {
            Cursor sCursor = null;
            int count = 0;
            try {
                Context sContext = App.getInstance().getApplicationContext();
                String where = COLUMN_TYPE + " = ? and " + COLUMN_IS_NEW
                        + " = ? and " + COLUMN_MANUAL + " = ? ";
                String[] selectionArgs = new String[] {
                        String.valueOf(type), String.valueOf(1),
                        String.valueOf(1)
                };
                sCursor = sContext.getContentResolver().query(CONTENT_URI,
                        DbContent.AppInfo.CONTENT_PROJECTION, where,
                        selectionArgs, null);
                while (sCursor.moveToNext()) {
                    DbContent.AppInfo sAppInfo = new DbContent.AppInfo();
                    sAppInfo.restore(sCursor);
                    count += sAppInfo.messageCount;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeCursor(sCursor);
            }
            return count;
        }

        /**
         * Clears the new flag and message count of one row, matched by both type and row id, then
         * refreshes the widget for the type.
         */
        public static void updateNewMessageState(int type, long mId) {
            try {
                Context sContext = App.getInstance().getApplicationContext();
                ContentValues sContentValues = new ContentValues();
                sContentValues.put(COLUMN_IS_NEW, 0);
                sContentValues.put(COLUMN_MESSAGE_COUNT, 0);
                String where = COLUMN_TYPE + " = ? and " + RECORD_ID + " = ? ";
                String[] selectionArgs = new String[] {
                        String.valueOf(type), String.valueOf(mId)
                };
                sContext.getContentResolver().update(CONTENT_URI,
                        sContentValues, where, selectionArgs);
                refreshWidget(type);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Clears the new flag and message count of all manual-0 rows of the type; unlike
         * updateNewMessageState it does not refresh a widget.
         */
        public static void clearUnDownloadNewMsgState(int type) {
            try {
                Context sContext = App.getInstance().getApplicationContext();
                ContentValues sContentValues = new ContentValues();
                sContentValues.put(COLUMN_IS_NEW, 0);
                sContentValues.put(COLUMN_MESSAGE_COUNT, 0);
                String where = COLUMN_TYPE + " = ? and " + COLUMN_MANUAL
                        + " = ? ";
                String[] selectionArgs = new String[] {
                        String.valueOf(type), String.valueOf(0)
                };
                sContext.getContentResolver().update(CONTENT_URI,
                        sContentValues, where, selectionArgs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Moves the row at position ascPosition of a type to destPosition and shifts the rows in
         * between by one, so positions stay gap-free. Does nothing when no row has ascPosition;
         * the two updates run in one transaction.
         */
        public static void sortApp(int type, int ascPosition, int destPosition) {
            Cursor sCursor = null;
            try {
                Context sContext = App.getInstance().getApplicationContext();
                AppInfo sAppInfo = null;
                String where = COLUMN_TYPE + " = ? and " + COLUMN_POSITION
                        + " = ? ";
                String[] selectionArgs = new String[] {
                        String.valueOf(type), String.valueOf(ascPosition)
                };
                sCursor = sContext.getContentResolver().query(CONTENT_URI,
                        DbContent.AppInfo.CONTENT_PROJECTION, where,
                        selectionArgs, null);
                // Only the first row with that position is used; after refreshAppPosition each
                // position is held by one non-deleted row of the type.
                if (sCursor.moveToFirst()) {
                    sAppInfo = new AppInfo();
                    sAppInfo.restore(sCursor);
                }
                closeCursor(sCursor);
                if (sAppInfo == null) {
                    return;
                }
                String sql;
                Object[] sqlArgs;
                // The final move is matched on position and package, plus class name when the row
                // has one, because after the shift another row can hold ascPosition too.
                if (TextUtils.isEmpty(sAppInfo.className)) {
                    sql = "update al set "
                            + AppInfo.COLUMN_POSITION + " = "
                            + destPosition + " where "
                            + AppInfo.COLUMN_TYPE + " = " + type
                            + " and " + AppInfo.COLUMN_POSITION + " = "
                            + ascPosition + " and " + AppInfo.COLUMN_PKG
                            + " = ?";
                    sqlArgs = new Object[] {
                        sAppInfo.pkg
                    };
                } else {
                    sql = "update al set "
                            + AppInfo.COLUMN_POSITION + " = "
                            + destPosition + " where "
                            + AppInfo.COLUMN_TYPE + " = " + type
                            + " and " + AppInfo.COLUMN_POSITION + " = "
                            + ascPosition + " and " + AppInfo.COLUMN_PKG
                            + " = ? and "
                            + AppInfo.COLUMN_CLASS_NAME + " = ?";
                    sqlArgs = new Object[] {
                            sAppInfo.pkg, sAppInfo.className
                    };
                }
                String updateSql;
                // Moving up, for example 5 to 2: rows at 2, 3 and 4 become 3, 4 and 5. Moving
                // down, for example 1 to 4: rows at 2, 3 and 4 become 1, 2 and 3. The moved row is
                // outside both ranges, so it keeps ascPosition until the second statement.
                if (ascPosition > destPosition) {
                    updateSql = "update al set "
                            + COLUMN_POSITION + " = "
                            + COLUMN_POSITION + " + 1 where "
                            + COLUMN_TYPE + " = " + type + " and "
                            + COLUMN_POSITION + " >= " + destPosition + " and "
                            + COLUMN_POSITION + " < "
                            + ascPosition;
                } else {
                    updateSql = "update al set "
                            + COLUMN_POSITION + " = "
                            + COLUMN_POSITION + " - 1 where "
                            + COLUMN_TYPE + " = " + type + " and "
                            + COLUMN_POSITION + " > " + ascPosition + " and "
                            + COLUMN_POSITION + " <= "
                            + destPosition;
                }
                SQLiteDatabase db = DbProvider.getDatabase(sContext);
                // The shift must run before the move: if the moved row were set to 2 first, the
                // shift over positions 2 to 4 would push it to 3. In the example from 5 to 2, the
                // row that slid from 4 to 5 shares position 5 with the moved row, and the package
                // filter on the move tells them apart.
                db.beginTransaction();
                db.execSQL(updateSql);
                db.execSQL(sql, sqlArgs);
                db.setTransactionSuccessful();
                db.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeCursor(sCursor);
            }
        }

        /**
         * Type 72 refreshes FunAppListWidget, 73 HotGamesWidget, 74 ToolsAppListWidget and 75
         * HotAppsWidget; any other value refreshes nothing.
         */
        private static void refreshWidget(int type) {
            switch (type) {
                case 72:
                    FunAppListWidget.refreshFunAppWidget();
                    break;
                case 73:
                    HotGamesWidget.refreshHotGamesWidget();
                    break;
                case 74:
                    ToolsAppListWidget.refreshToolsAppWidget();
                    break;
                case 75:
                    HotAppsWidget.refreshHotAppsWidget();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Column names of the update list table. COLUMN_TITLE is stored in the "name" column and
     * COLUMN_IGNORE_UPDATE in "igneore"; these strings must stay equal to the table's column
     * names.
     */
    public interface UpdateAppInfoColumn {

        public static final String SERVER_ID = "sId";
        public static final String COLUMN_PKG = "pkg";
        public static final String COLUMN_TITLE = "name";
        public static final String COLUMN_VERSION = "ver";
        public static final String COLUMN_VERSION_CODE = "vc";
        public static final String COLUMN_SIZE = "size";
        public static final String COLUMN_APK_URL = "au";
        public static final String COLUMN_IMAGE_URL = "iu";
        public static final String COLUMN_DESCRIPT = "desc";
        public static final String COLUMN_CRC32 = "c32";
        public static final String COLUMN_TAG = "tag";
        public static final String COLUMN_IS_AD = "ad";
        public static final String COLUMN_IGNORE_UPDATE = "igneore";
        public static final String COLUMN_PRIOPRITY = "prioprity";
        public static final String COLUMN_DETAIL_ID = "detailId";
        public static final String COLUMN_OTG = "o";

    }

    /**
     * One row per package with a newer version available; rows flagged ignore survive list
     * refreshes, and rows with otg other than 0 are kept out of the normal update list and count.
     */
    public static class UpdateAppInfo extends DbContent implements
            UpdateAppInfoColumn {

        public static final Uri CONTENT_URI = Uri.parse(DbContent.CONTENT_URI
                + "/ual");

        /**
         * Order fixes the indexes used by restore: 0 _id, 1 sId, 2 pkg, 3 name, 4 ver, 5 vc, 6
         * size, 7 au, 8 iu, 9 desc, 10 c32, 11 tag, 12 ad, 13 igneore, 14 prioprity, 15 detailId,
         * 16 o.
         */
        public static final String[] CONTENT_PROJECTION = new String[] {
                RECORD_ID,
                SERVER_ID, //
                COLUMN_PKG, //
                COLUMN_TITLE, //
                COLUMN_VERSION, //
                COLUMN_VERSION_CODE, //
                COLUMN_SIZE, //
                COLUMN_APK_URL, //
                COLUMN_IMAGE_URL,//
                COLUMN_DESCRIPT,//
                COLUMN_CRC32,//
                COLUMN_TAG,//
                COLUMN_IS_AD,
                COLUMN_IGNORE_UPDATE,
                COLUMN_PRIOPRITY,
                COLUMN_DETAIL_ID,
                COLUMN_OTG
        };

        public long sId;

        public String pkg;

        public String title;

        public String version;

        public int versionCode;

        public long size;

        public String apkUrl;

        public String imageUrl;

        public String descript;

        public String crc32;

        public String tag;

        private boolean isAd;

        /**
         * Held only in memory; toContentValues and restore leave it out, so it is null on every
         * object read from the table.
         */
        public Bitmap iconBit;

        /**
         * Persisted as 1 or 0 in "igneore"; a row with 1 is updated in place by addAppList instead
         * of being deleted and re-inserted.
         */
        public boolean igneoreUpdate;

        public int prioprity;

        public long detailId;

        /**
         * Compared with 0 and 1 here: 0 rows form the normal update list and count, and getOTAItem
         * looks for rows with 1.
         */
        public int otg;

        @Override
        public ContentValues toContentValues() {
            ContentValues sContentValues = new ContentValues();
            sContentValues.put(SERVER_ID, sId);
            sContentValues.put(COLUMN_PKG, pkg);
            sContentValues.put(COLUMN_TITLE, title);
            sContentValues.put(COLUMN_VERSION, version);
            sContentValues.put(COLUMN_VERSION_CODE, versionCode);
            sContentValues.put(COLUMN_SIZE, size);
            sContentValues.put(COLUMN_APK_URL, apkUrl);
            sContentValues.put(COLUMN_IMAGE_URL, imageUrl);
            sContentValues.put(COLUMN_DESCRIPT, descript);
            sContentValues.put(COLUMN_CRC32, crc32);
            sContentValues.put(COLUMN_TAG, tag);
            sContentValues.put(COLUMN_IS_AD, (isAd ? 1 : 0));
            sContentValues.put(COLUMN_IGNORE_UPDATE, (igneoreUpdate ? 1 : 0));
            sContentValues.put(COLUMN_PRIOPRITY, prioprity);
            sContentValues.put(COLUMN_DETAIL_ID, detailId);
            sContentValues.put(COLUMN_OTG, otg);

            return sContentValues;
        }

        /**
         * Fills the fields from a cursor queried with CONTENT_PROJECTION; the booleans are true
         * only for a stored value of exactly 1, and iconBit is left untouched.
         */
        @Override
        public UpdateAppInfo restore(Cursor cursor) {
            mId = cursor.getLong(0);
            sId = cursor.getLong(1);
            pkg = cursor.getString(2);
            title = cursor.getString(3);
            version = cursor.getString(4);
            versionCode = cursor.getInt(5);
            size = cursor.getLong(6);
            apkUrl = cursor.getString(7);
            imageUrl = cursor.getString(8);
            descript = cursor.getString(9);
            crc32 = cursor.getString(10);
            tag = cursor.getString(11);
            isAd = (cursor.getInt(12) == 1) ? true : false;
            igneoreUpdate = (cursor.getInt(13) == 1) ? true : false;
            prioprity = cursor.getInt(14);
            detailId = cursor.getLong(15);
            otg = cursor.getInt(16);
            return this;
        }

        @Override
        public String[] getContentProjection() {
            return CONTENT_PROJECTION;
        }

        /**
         * Single-entry convenience overload; both overloads are static synchronized on
         * UpdateAppInfo.class, so concurrent calls in this process run one at a time.
         */
        public static synchronized void addAppList(
                com.main.apps.entity.AppInfo appInfo) {
            ArrayList<com.main.apps.entity.AppInfo> appList = new ArrayList<com.main.apps.entity.AppInfo>();
            appList.add(appInfo);
            addAppList(appList);
        }

        /**
         * Rebuilds the update list: every row with ignore 0 is deleted and each incoming entry is
         * inserted, except entries whose package already has an ignored row, which update that row
         * by id and keep its ignore flag. Ignored rows for packages not in appList stay as they
         * are. Null or empty input returns before the delete, leaving the table unchanged.
         */
        public static synchronized void addAppList(
                ArrayList<com.main.apps.entity.AppInfo> appList) {
            try {
                if (appList == null || appList.size() == 0) {
                    return;
                }
                Context sContext = App.getInstance().getApplicationContext();
                // Only rows with otg 0 are in this map, so an incoming package whose only row has
                // otg 1 gets an insert rather than an update.
                HashMap<String, UpdateAppInfo> existAppList =
                        getAllUpdateApps();
                ArrayList<ContentProviderOperation> dbOperations = new ArrayList<ContentProviderOperation>();
                for (com.main.apps.entity.AppInfo appInfo : appList) {
                    String key = appInfo.packageName;
                    // Default operation is an insert carrying every column from the entry,
                    // including its own ignore flag.
                    ContentProviderOperation.Builder sBuilder =
                            ContentProviderOperation
                                    .newInsert(CONTENT_URI)
                                    .withValue(SERVER_ID, appInfo.sId) //
                                    .withValue(COLUMN_PKG, appInfo.packageName) //
                                    .withValue(COLUMN_TITLE, appInfo.title) //
                                    .withValue(COLUMN_VERSION,
                                            appInfo.versionName) //
                                    .withValue(COLUMN_VERSION_CODE,
                                            appInfo.versionCode) //
                                    .withValue(COLUMN_SIZE, appInfo.size) //
                                    .withValue(COLUMN_APK_URL, appInfo.apkUrl) //
                                    .withValue(COLUMN_IMAGE_URL,
                                            appInfo.imageUrl) //
                                    .withValue(COLUMN_DESCRIPT,
                                            appInfo.descript) //
                                    .withValue(COLUMN_CRC32, appInfo.crc32) //
                                    .withValue(COLUMN_IGNORE_UPDATE,
                                            (appInfo.ignoreUpdate ? 1 : 0)) //
                                    .withValue(COLUMN_PRIOPRITY,
                                            appInfo.prioprity) //
                                    .withValue(COLUMN_DETAIL_ID,
                                            appInfo.detailId) //
                                    .withValue(COLUMN_OTG, appInfo.otg);//
                    if (existAppList.containsKey(key)) {
                        UpdateAppInfo pkgInfo = existAppList.get(key);
                        // The row stays ignored: the update by row id rewrites the version details
                        // but not package or ignore flag, and that row is not removed by the
                        // delete below.
                        if (pkgInfo.igneoreUpdate) {
                            sBuilder = ContentProviderOperation.newUpdate(
                                    ContentUris.withAppendedId(CONTENT_URI,
                                            pkgInfo.mId))
                                    .withValue(SERVER_ID, appInfo.sId) //
                                    .withValue(COLUMN_TITLE, appInfo.title) //
                                    .withValue(COLUMN_VERSION,
                                            appInfo.versionName) //
                                    .withValue(COLUMN_VERSION_CODE,
                                            appInfo.versionCode) //
                                    .withValue(COLUMN_SIZE, appInfo.size) //
                                    .withValue(COLUMN_APK_URL, appInfo.apkUrl) //
                                    .withValue(COLUMN_IMAGE_URL,
                                            appInfo.imageUrl) //
                                    .withValue(COLUMN_DESCRIPT,
                                            appInfo.descript) //
                                    .withValue(COLUMN_CRC32, appInfo.crc32) //
                                    .withValue(COLUMN_PRIOPRITY,
                                            appInfo.prioprity) //
                                    .withValue(COLUMN_DETAIL_ID,
                                            appInfo.detailId) //
                                    .withValue(COLUMN_OTG, appInfo.otg);

                        } else {
                            // A stored row that is not ignored is deleted below, so the entry is
                            // inserted with the incoming ignore flag; this repeats the value
                            // already set on the insert.
                            sBuilder.withValue(COLUMN_IGNORE_UPDATE,
                                    (appInfo.ignoreUpdate ? 1 : 0));
                        }
                    }
                    dbOperations.add(sBuilder.build());
                }

                // Clears all non-ignored rows, whatever their otg value, before the batch runs, so
                // no package ends up with both an old and a re-inserted non-ignored row.
                String selection = COLUMN_IGNORE_UPDATE + " = ? ";
                String[] selectionArgs = new String[] {
                        String.valueOf(0)
                };
                delete(sContext, CONTENT_URI, selection, selectionArgs);

                // apply the operations in chunks of 100
                int circleCount = 0;
                // Same chunking as elsewhere in this file: at most 100 operations per applyBatch,
                // so 150 operations go as 100 and then 50.
                circleCount = (dbOperations.size() / 100)
                        + ((dbOperations.size() % 100 == 0) ? 0 : 1);
                for (int i = 0; i < circleCount; i++) {
                    List<ContentProviderOperation> tempDbOperations = dbOperations
                            .subList(
                                    0,
                                    (i == (circleCount - 1)) ? dbOperations
                                            .size()
                                            : 100);
                    sContext.getContentResolver().applyBatch(
                            AUTHORITY, Util.listToArrayList(tempDbOperations));
                    dbOperations.removeAll(tempDbOperations);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Removes every row of the package regardless of its ignore or otg value.
         */
        public static void deleteAppInfo(String packageName) {
            try {
                Context sContext = App.getInstance().getApplicationContext();
                String where = COLUMN_PKG + " = ? ";
                String[] selectionArgs = new String[] {
                    packageName
                };

                sContext.getContentResolver().delete(CONTENT_URI, where,
                        selectionArgs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Rows with otg 0 only; with containsIgnore false ignored rows are also left out, which is
         * the same filter getUpdateCount counts.
         */
        public static ArrayList<UpdateAppInfo> getUpdateAppList(
                boolean containsIgnore) {
            String selection;
            String[] selectionArgs;
            if (!containsIgnore) {
                selection = COLUMN_IGNORE_UPDATE + " = ? and "
                        + COLUMN_OTG + " = ? ";
                selectionArgs = new String[] {
                        String.valueOf(0), String.valueOf(0)
                };
            } else {
                selection = COLUMN_OTG + " = ? ";
                selectionArgs = new String[] {
                    String.valueOf(0)
                };
            }
            return getUpdateAppList(selection, selectionArgs, null);
        }

        /**
         * Unlike getUpdateAppList, rows with any otg value are returned; only the ignore filter
         * depends on containsIgnore.
         */
        public static ArrayList<UpdateAppInfo> getAllUpdateAppList(
                boolean containsIgnore) {
            String selection = null;
            String[] selectionArgs = null;
            if (!containsIgnore) {
                selection = COLUMN_IGNORE_UPDATE + " = ? ";
                selectionArgs = new String[] {
                    String.valueOf(0)
                };
            }
            return getUpdateAppList(selection, selectionArgs, null);
        }

        /**
         * Shared query helper; a null cursor fails inside the try and yields an empty list.
         */
        private static ArrayList<UpdateAppInfo> getUpdateAppList(
                String selection, String[] selectionArgs, String sortOrder) {
            Context sContext = App.getInstance().getApplicationContext();
            final Cursor sCursor = sContext.getContentResolver().query(
                    CONTENT_URI, CONTENT_PROJECTION, selection, selectionArgs,
                    sortOrder);
            ArrayList<UpdateAppInfo> pkgList = new ArrayList<UpdateAppInfo>();
            try {
                while (sCursor.moveToNext()) {
                    UpdateAppInfo sAppInfo = new UpdateAppInfo();
                    sAppInfo.restore(sCursor);
                    pkgList.add(sAppInfo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DbContent.closeCursor(sCursor);
            }
            return pkgList;
        }

        /**
         * Maps package name to row for rows with otg 0; if one package has several such rows, the
         * last one read wins.
         */
        public static HashMap<String, UpdateAppInfo> getAllUpdateApps() {
            Context sContext = App.getInstance().getApplicationContext();
            final Cursor sCursor = sContext.getContentResolver().query(
                    CONTENT_URI, CONTENT_PROJECTION, null, null, null);
            HashMap<String, UpdateAppInfo> appList = new HashMap<String, UpdateAppInfo>();
            try {
                while (sCursor.moveToNext()) {
                    UpdateAppInfo sAppInfo = new UpdateAppInfo();
                    sAppInfo.restore(sCursor);
                    if (sAppInfo.otg == 0)
                        appList.put(sAppInfo.pkg, sAppInfo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DbContent.closeCursor(sCursor);
            }
            return appList;
        }

        /**
         * Sets the ignore flag on every row of the package; there is no try block, so provider
         * exceptions reach the caller.
         */
        public static void changeIgnoreState(String packageName,
                boolean igneoreUpdate) {
            Context sContext = App.getInstance().getApplicationContext();
            String selection = COLUMN_PKG + " = ? ";
            String[] selectionArgs = new String[] {
                packageName
            };
            ContentValues sContentValues = new ContentValues();
            sContentValues.put(COLUMN_IGNORE_UPDATE, (igneoreUpdate ? 1 : 0));
            sContext.getContentResolver().update(CONTENT_URI,
                    sContentValues, selection, selectionArgs);

        }

        /**
         * Stores otgstate as given on every row of the package; any value other than 0 removes the
         * package from getUpdateAppList, getAllUpdateApps and getUpdateCount.
         */
        public static void changeOtgState(String packageName, int otgstate) {
            Context sContext = App.getInstance().getApplicationContext();
            String selection = COLUMN_PKG + " = ? ";
            String[] selectionArgs = new String[] {
                packageName
            };
            ContentValues sContentValues = new ContentValues();
            sContentValues.put(COLUMN_OTG, (otgstate));
            sContext.getContentResolver().update(CONTENT_URI,
                    sContentValues, selection, selectionArgs);

        }


        /**
         * Counts rows that are neither ignored nor otg, i.e. the size of getUpdateAppList(false),
         * without loading them.
         */
        public static int getUpdateCount() {
            Context sContext = App.getInstance().getApplicationContext();
            String selection = COLUMN_IGNORE_UPDATE + " = ? and "
                    + COLUMN_OTG + " = ? ";
            String[] selectionArgs = new String[] {
                    String.valueOf(0), String.valueOf(0)
            };
            return DbContent.count(sContext,
                    UpdateAppInfo.CONTENT_URI, selection, selectionArgs);
        }

        /**
         * First row of the package with otg 1, or null when there is none or the query fails.
         */
        public static UpdateAppInfo getOTAItem(String packageName) {
            Context sContext = App.getInstance().getApplicationContext();
            Cursor sCursor = null;
            try {
                String where = DbContent.UpdateAppInfo.COLUMN_PKG + " = ? and "
                        + DbContent.UpdateAppInfo.COLUMN_OTG + " = ? ";
                String[] selectionArgs = new String[] {
                        packageName, String.valueOf(1)
                };
                sCursor = sContext.getContentResolver().query(
                        CONTENT_URI, CONTENT_PROJECTION, where, selectionArgs,
                        null);
                if (sCursor.moveToFirst()) {
                    UpdateAppInfo sAppInfo = new UpdateAppInfo();
                    sAppInfo.restore(sCursor);
                    return sAppInfo;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DbContent.closeCursor(sCursor);
            }
            return null;
        }
    }

    /**
     * Stores package, name, size and image URL per entry; addItem skips an exact duplicate of all
     * four.
     */
    public static class UpdateAppInfoCache extends DbContent {

        public static final String COLUMN_PKG = "pkg";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_SIZE = "size";
        public static final String COLUMN_IMAGEURL = "imageUrl";

        public static final Uri CONTENT_URI = Uri.parse(DbContent.CONTENT_URI
                + "/updateListCache");

        /**
         * Order differs from the column declaration order above: 0 _id, 1 imageUrl, 2 name, 3 pkg,
         * 4 size, and restore reads with these indexes.
         */
        public static final String[] CONTENT_PROJECTION = new String[] {
                RECORD_ID,
                COLUMN_IMAGEURL, //
                COLUMN_NAME, //
                COLUMN_PKG,//
                COLUMN_SIZE,//
        };

        public String pkg;

        public String name;

        public String imageUrl;

        /**
         * Held only in memory; not written by toContentValues and not set by restore.
         */
        public Bitmap iconBit;

        public long size;

        @Override
        public ContentValues toContentValues() {
            ContentValues sContentValues = new ContentValues();
            sContentValues.put(COLUMN_IMAGEURL, imageUrl);
            sContentValues.put(COLUMN_NAME, name);
            sContentValues.put(COLUMN_PKG, pkg);
            sContentValues.put(COLUMN_SIZE, size);

            return sContentValues;
        }

        @Override
        public UpdateAppInfoCache restore(Cursor cursor) {
            mId = cursor.getLong(0);
            imageUrl = cursor.getString(1);
            name = cursor.getString(2);
            pkg = cursor.getString(3);
            size = cursor.getLong(4);
            return this;
        }

        @Override
        public String[] getContentProjection() {
            return CONTENT_PROJECTION;
        }

        /**
         * Inserts a new row only when no row matches all four values at once; a row that differs
         * in any one of them, such as size, is added beside the existing one.
         */
        public static void addItem(String imageurl, String name, String pkg,
                long size) {
            Context sContext = App.getInstance().getApplicationContext();
            Cursor sCursor = null;
            try {
                UpdateAppInfoCache sUpdateAppInfoCache =
                        new UpdateAppInfoCache();
                sUpdateAppInfoCache.imageUrl = imageurl;
                sUpdateAppInfoCache.name = name;
                sUpdateAppInfoCache.pkg = pkg;
                sUpdateAppInfoCache.size = size;
                String where = COLUMN_IMAGEURL + " = ? and " + COLUMN_NAME
                        + " = ? and " + COLUMN_PKG + " = ? and " + COLUMN_SIZE
                        + " = ? ";

                String[] selectionArgs = new String[] {
                        imageurl, name, pkg, String.valueOf(size)
                };
                // The cursor is only tested for a first row, so a null projection is enough here.
                sCursor = sContext.getContentResolver().query(CONTENT_URI,
                        null, where, selectionArgs, null);
                if (!sCursor.moveToFirst()) {
                    ContentValues sContentValues = sUpdateAppInfoCache
                            .toContentValues();
                    sContext.getContentResolver().insert(CONTENT_URI,
                            sContentValues);

                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DbContent.closeCursor(sCursor);
            }
        }

        /**
         * Every cached row in the provider's default order; a null cursor yields an empty list.
         */
        public static ArrayList<UpdateAppInfoCache> getAllUpdateAppsCache() {
            Context sContext = App.getInstance().getApplicationContext();
            final Cursor sCursor = sContext.getContentResolver().query(
                    CONTENT_URI, CONTENT_PROJECTION, null, null, null);
            ArrayList<UpdateAppInfoCache> appList = new ArrayList<UpdateAppInfoCache>();
            try {
                while (sCursor.moveToNext()) {
                    UpdateAppInfoCache sAppInfo = new UpdateAppInfoCache();
                    sAppInfo.restore(sCursor);
                    appList.add(sAppInfo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DbContent.closeCursor(sCursor);
            }
            return appList;
        }

        public static void deleteAppInfo(String packageName) {
            try {
                Context sContext = App.getInstance().getApplicationContext();
                String where = null;
                String[] selectionArgs = null;

                sContext.getContentResolver().delete(CONTENT_URI, where,
                        selectionArgs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Number of rows in the table, or 0 on failure as count() returns.
         */
        public static int getCount() {
            Context sContext = App.getInstance().getApplicationContext();
            return DbContent.count(sContext,
                    UpdateAppInfoCache.CONTENT_URI, null,
                    null);
        }


    }

    /**
     * Column names of the folder table.
     */
    public interface FolderInfoColumn {

        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_MARK = "mark";

    }


    /**
     * Named folders, each with a numeric mark; addItem gives a new folder the highest mark so far
     * plus one.
     */
    public static class FolderInfo extends DbContent implements
            FolderInfoColumn {

        public static final Uri CONTENT_URI = Uri.parse(DbContent.CONTENT_URI
                + "/folders");

        public static final String[] CONTENT_PROJECTION = new String[] {
                RECORD_ID,
                COLUMN_NAME, //
                COLUMN_MARK
        };

        public String name;

        public int mark;

        @Override
        public ContentValues toContentValues() {
            ContentValues sContentValues = new ContentValues();
            sContentValues.put(COLUMN_NAME, name);
            sContentValues.put(COLUMN_MARK,
                    mark);
            return sContentValues;
        }

        @Override
        public FolderInfo restore(Cursor cursor) {
            mId = cursor.getLong(0);
            name = cursor.getString(1);
            mark = cursor.getInt(2);
            return this;
        }

        @Override
        public String[] getContentProjection() {
            return CONTENT_PROJECTION;
        }

        /**
         * Inserts a folder whose mark is one above the highest stored mark, or 72 when the table
         * is empty; two calls running at once can read the same maximum and store the same mark.
         */
        public static void addItem(String name) {
            Context sContext = App.getInstance().getApplicationContext();
            Cursor sCursor = null;
            try {
                int mark = 72;
                // Descending by mark, so the first row carries the highest mark.
                String sortOrder = DbContent.FolderInfo.COLUMN_MARK + " desc ";
                sCursor = sContext.getContentResolver().query(CONTENT_URI,
                        DbContent.FolderInfo.CONTENT_PROJECTION, null, null,
                        sortOrder);
                if (sCursor.moveToNext()) {
                    DbContent.FolderInfo sFolderList = new DbContent.FolderInfo();
                    sFolderList.restore(sCursor);
                    // With marks 72 and 73 stored, the new folder gets 74.
                    mark = (sFolderList.mark) + 1;
                }
                DbContent.closeCursor(sCursor);

                DbContent.FolderInfo sFolderList = new DbContent.FolderInfo();
                sFolderList.name = name;
                sFolderList.mark = mark;
                sContext.getContentResolver().insert(CONTENT_URI,
                        sFolderList.toContentValues());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DbContent.closeCursor(sCursor);
            }
        }

        /**
         * Removes the folder with this row id; there is no try block, so provider exceptions reach
         * the caller.
         */
        public static void deleteItem(long id) {
            Context sContext = App.getInstance().getApplicationContext();
            String where = RECORD_ID + " = ? ";
            String[] selectionArgs = new String[] {
                String.valueOf(id)
            };
            sContext.getContentResolver().delete(CONTENT_URI, where,
                    selectionArgs);
        }

        /**
         * All folders in the provider's default order; failures are printed and return the rows
         * read so far.
         */
        public static ArrayList<DbContent.FolderInfo> getItems() {

            Context sContext = App.getInstance().getApplicationContext();
            ArrayList<DbContent.FolderInfo> items = new ArrayList<DbContent.FolderInfo>();
            Cursor sCursor = null;
            try {
                sCursor = sContext.getContentResolver().query(CONTENT_URI,
                        DbContent.FolderInfo.CONTENT_PROJECTION, null, null,
                        null);
                while (sCursor.moveToNext()) {
                    DbContent.FolderInfo sFolderList = new DbContent.FolderInfo();
                    sFolderList.restore(sCursor);
                    items.add(sFolderList);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DbContent.closeCursor(sCursor);
            }
            return items;
        }
    }

    /**
     * Records that a resource of a given type was visited or used, with the time of recording;
     * addItem can keep one row per type and resource or add a row each time.
     */
    public static class HistoryRecord extends DbContent {

        public static final String COLUMN_RESOURCE_ID = "resourceId";
        public static final String COLUMN_TYPE = "type";
        public static final String COLUMN_DATE = "date";

        /**
         * Values used for the type column; the methods below accept any int and do not check
         * against these.
         */
        public static final int TYPE_COMMENT = 1;
        public static final int TYPE_SUBJECT = 2;

        public static final Uri CONTENT_URI = Uri.parse(DbContent.CONTENT_URI
                + "/historyRecord");

        public static final String[] CONTENT_PROJECTION = new String[] {
                RECORD_ID,
                COLUMN_RESOURCE_ID, //
                COLUMN_TYPE, //
                COLUMN_DATE
        };

        public long resourceId;

        public int type;

        public long date;

        @Override
        public ContentValues toContentValues() {
            ContentValues sContentValues = new ContentValues();
            sContentValues.put(COLUMN_RESOURCE_ID, resourceId);
            sContentValues.put(COLUMN_TYPE, type);
            sContentValues.put(COLUMN_DATE, date);
            return sContentValues;
        }

        @Override
        public HistoryRecord restore(Cursor cursor) {
            mId = cursor.getLong(0);
            resourceId = cursor.getLong(1);
            type = cursor.getInt(2);
            date = cursor.getLong(3);
            return this;
        }

        @Override
        public String[] getContentProjection() {
            return CONTENT_PROJECTION;
        }

        /**
         * Stores type, resourceId and the current time; with single true a row is added only when
         * no row has this type and resourceId yet, otherwise a new row is added on every call.
         */
        public static void addItem(int type, long resourceId, boolean single) {
            Context sContext = App.getInstance().getApplicationContext();
            Cursor sCursor = null;
            try {
                HistoryRecord sHistoryRecord = new HistoryRecord();
                sHistoryRecord.type = type;
                sHistoryRecord.resourceId = resourceId;
                sHistoryRecord.date = System.currentTimeMillis();
                if (single) {
                    String where = COLUMN_TYPE + " = ? and "
                            + COLUMN_RESOURCE_ID + " = ? ";
                    String[] selectionArgs = new String[] {
                            String.valueOf(type), String.valueOf(resourceId)
                    };
                    sCursor = sContext.getContentResolver().query(CONTENT_URI,
                            null, where, selectionArgs, null);
                    if (!sCursor.moveToFirst()) {
                        ContentValues sContentValues = sHistoryRecord
                                .toContentValues();
                        sContext.getContentResolver().insert(CONTENT_URI,
                                sContentValues);
                    }
                } else {
                    ContentValues sContentValues = sHistoryRecord
                            .toContentValues();
                    sContext.getContentResolver().insert(CONTENT_URI,
                            sContentValues);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DbContent.closeCursor(sCursor);
            }
        }

        /**
         * True when at least one row has this type and resourceId, false when none or on failure;
         * the HistoryRecord built here is not used by the query.
         */
        public static boolean isExist(int type, long resourceId) {
            Context sContext = App.getInstance().getApplicationContext();
            Cursor sCursor = null;
            try {
                HistoryRecord sHistoryRecord = new HistoryRecord();
                sHistoryRecord.type = type;
                sHistoryRecord.resourceId = resourceId;
                sHistoryRecord.date = System.currentTimeMillis();
                String where = COLUMN_TYPE + " = ? and " + COLUMN_RESOURCE_ID
                        + " = ? ";
                String[] selectionArgs = new String[] {
                        String.valueOf(type), String.valueOf(resourceId)
                };
                sCursor = sContext.getContentResolver().query(CONTENT_URI,
                        null, where, selectionArgs, null);
                return sCursor.moveToFirst();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DbContent.closeCursor(sCursor);
            }
            return false;
        }

        /**
         * Number of rows with this type and resourceId, which only grows beyond 1 when addItem is
         * called with single false.
         */
        public static int getCount(int type, long resourceId) {
            Context sContext = App.getInstance().getApplicationContext();
            Cursor sCursor = null;
            try {
                HistoryRecord sHistoryRecord = new HistoryRecord();
                sHistoryRecord.type = type;
                sHistoryRecord.resourceId = resourceId;
                sHistoryRecord.date = System.currentTimeMillis();
                String where = COLUMN_TYPE + " = ? and " + COLUMN_RESOURCE_ID
                        + " = ? ";
                String[] selectionArgs = new String[] {
                        String.valueOf(type), String.valueOf(resourceId)
                };
                sCursor = sContext.getContentResolver().query(CONTENT_URI,
                        null, where, selectionArgs, null);
                if (sCursor.moveToFirst()) {
                    // Returns the cursor's total row count, not the position reached by
                    // moveToFirst.
                    return sCursor.getCount();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DbContent.closeCursor(sCursor);
            }
            return 0;
        }
    }

    /**
     * Event log rows with an action code, time, a text payload and a log type; getLogs serialises
     * recent rows for upload and clearLogs removes rows up to the last uploaded id.
     */
    public static class Statistics
            extends DbContent implements StatisticsColumn {

        public static final Uri CONTENT_URI = Uri.parse(DbContent.CONTENT_URI
                + "/statistics");

        public static final String[] CONTENT_PROJECTION = new String[] {
                RECORD_ID,
                COLUMN_ACTION, //
                COLUMN_TIME, //
                COLUMN_DATA, //
                COLUMN_TYPE
        };

        public int action;

        public long time;

        public String data;

        public int type;

        @Override
        public ContentValues toContentValues() {
            ContentValues sContentValues = new ContentValues();
            sContentValues.put(COLUMN_ACTION, action);
            sContentValues.put(COLUMN_TIME, time);
            sContentValues.put(COLUMN_DATA, data);
            sContentValues.put(COLUMN_TYPE, type);
            return sContentValues;
        }

        @Override
        public Statistics restore(Cursor cursor) {
            mId = cursor.getLong(0);
            action = cursor.getInt(1);
            time = cursor.getLong(2);
            data = cursor.getString(3);
            type = cursor.getInt(4);
            return this;
        }

        @Override
        public String[] getContentProjection() {
            return CONTENT_PROJECTION;
        }

        /**
         * Records one event. The payload text joins each param, passed through
         * StatisticsUtil.format, with a trailing "_", so params 5 and "a" give format("5") + "_" +
         * format("a") + "_". singleKey keeps one row per action, singleValue one row per payload,
         * and with both false every call adds a row; singleKey wins when both are set.
         */
        public static void addLog(int type, int action, boolean singleKey,
                boolean singleValue, Object... params) {
            try {
                Context sContext = App.getInstance()
                        .getApplicationContext();
                DbContent.Statistics statistics = new DbContent.Statistics();
                statistics.type = type;
                statistics.action = action;
                statistics.time = System.currentTimeMillis();
                StringBuffer sBuffer = new StringBuffer();
                // params cannot be null here once the varargs call has built the array; params[i]
                // + "" turns null elements into the text "null".
                for (int i = 0; i < params.length; i++) {
                    sBuffer.append(
                            StatisticsUtil.format(params[i] + ""))
                            .append("_");
                }
                statistics.data = sBuffer.toString();
                if (singleKey) {
                    // Matches on action alone, across all log types, so with singleKey a later
                    // call overwrites the row of any type that has the same action.
                    String where = COLUMN_ACTION + " = ? ";
                    String[] selectionArgs = new String[] {
                        String.valueOf(action)
                    };
                    int result = sContext.getContentResolver().update(
                            CONTENT_URI, statistics.toContentValues(), where,
                            selectionArgs);
                    if (result <= 0) {
                        sContext.getContentResolver()
                                .insert(CONTENT_URI,
                                        statistics.toContentValues());
                    }
                } else if (singleValue) {
                    // Matches on the exact payload text across all log types and actions; the
                    // matching row gets this call's action, type and time.
                    String where = COLUMN_DATA + " = ? ";
                    String[] selectionArgs = new String[] {
                        statistics.data
                    };
                    int result = sContext.getContentResolver().update(
                            CONTENT_URI, statistics.toContentValues(), where,
                            selectionArgs);
                    if (result <= 0) {
                        sContext.getContentResolver()
                                .insert(CONTENT_URI,
                                        statistics.toContentValues());
                    }
                } else {
                    // Neither flag set: every call adds a row.
                    sContext.getContentResolver().insert(CONTENT_URI,
                            statistics.toContentValues());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Serialises rows of one type written in the last five days as "action_time_data;" for
         * each row and records the last row id read in SettingInfo. Returns null only when an
         * exception is thrown after the query; otherwise the joined text, with no characters when
         * no rows match.
         */
        public static String getLogs(int type) {
            String s = null;
            Context sContext = App.getInstance().getApplicationContext();
            String selection = COLUMN_TYPE + " = ? and " + COLUMN_TIME
                    + " > ? ";
            // Lower bound is now minus 5 × 24 × 60 × 60 × 1000 = 432,000,000 ms, so only rows
            // newer than five days are read.
            String[] selectionArgs = new String[] {
                    String.valueOf(type),
                    String.valueOf(System.currentTimeMillis() - 5 * 24 * 60 * 60 * 1000L)
            };
            Cursor sCursor = sContext.getContentResolver().query(CONTENT_URI,
                    CONTENT_PROJECTION, selection, selectionArgs, null);
            try {
                StringBuffer sBuffer = new StringBuffer();
                while (sCursor.moveToNext()) {
                    DbContent.Statistics statistics = new DbContent.Statistics();
                    statistics.restore(sCursor);
                    sBuffer.append(statistics.action).append("_")
                            .append(statistics.time).append("_")
                            .append(statistics.data).append(";");
                    // Overwritten per row, so after the loop it holds the id of the last row in
                    // cursor order; no sort order is passed, so that order is the provider's.
                    SettingInfo.getInstance().logLastUploadId = statistics.mId;
                }
                // Saved once after the loop; if no rows matched, the previously stored id is saved
                // again unchanged.
                SettingInfo.getInstance().save();
                return sBuffer.toString();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DbContent.closeCursor(sCursor);
            }
            return s;
        }

        /**
         * Deletes rows of the type whose id is at most maxId, via id < maxId + 1; for maxId 40 the
         * selection is id < 41, so ids up to and including 40 go.
         */
        public static void clearLogs(int type, long maxId) {
            try {
                Context sContext = App.getInstance()
                        .getApplicationContext();
                String where = COLUMN_TYPE + " = ? and " + RECORD_ID
                        + " < ? ";
                String[] selectionArgs = new String[] {
                        String.valueOf(type), String.valueOf(maxId + 1)
                };
                sContext.getContentResolver().delete(CONTENT_URI, where,
                        selectionArgs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Deletes rows of the type older than five days, the same 432,000,000 ms window getLogs
         * reads, so after this call getLogs and the table cover the same period.
         */
        public static void clearOldLogs(int type) {
            try {
                Context sContext = App.getInstance()
                        .getApplicationContext();
                String selection = COLUMN_TYPE + " = ? and " + COLUMN_TIME
                        + " < ? ";
                String[] selectionArgs = new String[] {
                        String.valueOf(type),
                        String.valueOf(System.currentTimeMillis() - 5 * 24 * 60 * 60 * 1000L)
                };
                sContext.getContentResolver().delete(CONTENT_URI,
                        selection, selectionArgs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Column names of the statistics table, shared by Statistics through the interface.
     */
    public interface StatisticsColumn {

        public static final String COLUMN_ACTION = "action";
        public static final String COLUMN_TIME = "time";
        public static final String COLUMN_DATA = "data";
        public static final String COLUMN_TYPE = "type";
    }

    /**
     * Column names of the offline message table.
     */
    public interface OfflineMessageColumn {
        public static final String COLUMN_SERVER_ID = "sId";
        public static final String COLUMN_OFFLINE_TYPE = "offType";
        public static final String COLUMN_OFFLINE_TIME = "offTime";
        public static final String COLUMN_MESSAGE_CONTENT = "content";
        public static final String COLUMN_SHOWN = "shown";
    }

    /**
     * Messages received as JSON and stored by server id with a type, a time and a shown flag;
     * helpers pick the next unshown message and count pending ones.
     */
    public static class OfflineMessage extends DbContent
            implements OfflineMessageColumn {

        public static final Uri CONTENT_URI = Uri.parse(DbContent.CONTENT_URI
                + "/offmsg");

        public static final String[] CONTENT_PROJECTION = new String[] {
                RECORD_ID,
                COLUMN_SERVER_ID, //
                COLUMN_OFFLINE_TYPE, //
                COLUMN_OFFLINE_TIME, //
                COLUMN_MESSAGE_CONTENT, //
                COLUMN_SHOWN
        };

        public long sId;

        public int type;

        public long offlineTime;

        public String messageContent;

        public boolean shown;

        @Override
        public ContentValues toContentValues() {
            ContentValues sContentValues = new ContentValues();
            sContentValues.put(COLUMN_SERVER_ID, sId);
            sContentValues.put(COLUMN_OFFLINE_TYPE, type);
            sContentValues.put(COLUMN_OFFLINE_TIME, offlineTime);
            sContentValues.put(COLUMN_MESSAGE_CONTENT, messageContent);
            sContentValues.put(COLUMN_SHOWN, shown ? 1 : 0);
            return sContentValues;
        }

        @Override
        public OfflineMessage restore(Cursor cursor) {
            mId = cursor.getLong(0);
            sId = cursor.getLong(1);
            type = cursor.getInt(2);
            offlineTime = cursor.getLong(3);
            messageContent = cursor.getString(4);
            shown = (cursor.getInt(5) == 1);
            return this;
        }

        @Override
        public String[] getContentProjection() {
            return CONTENT_PROJECTION;
        }

        /**
         * Upserts messages by server id from a JSON array: existing ids update type, time and
         * content, new ids are inserted. All operations are built before any is applied, so a
         * malformed element, such as a missing "id", aborts the whole call before anything is
         * written.
         */
        public static void addMessageList(JSONArray jsonArray) {
            try {
                if (jsonArray == null || jsonArray.length() == 0) {
                    return;
                }
                ArrayList<ContentProviderOperation> dbOperations = new ArrayList<ContentProviderOperation>();

                Context sContext = App.getInstance().getApplicationContext();
                // Loaded once before the loop, so two elements with the same id in one array both
                // become inserts when the id was not stored before.
                ArrayList<Long> existIds = getExistsId(sContext);

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject sJsonObject = jsonArray.getJSONObject(i);
                    long sid = sJsonObject.getLong("id");
                    int offType = sJsonObject.getInt("offtype");
                    // The "offtime" text is parsed with the pattern "yyyy/MM/dd HH:mm:ss"; the
                    // result is stored as offTime and compared with System.currentTimeMillis()
                    // below.
                    long offTime = Util.formatDate(
                            sJsonObject.getString("offtime"),
                            "yyyy/MM/dd HH:mm:ss");
                    boolean shown = false;
                    // Only type 2 messages whose time has already passed are stored as shown;
                    // other types always start unshown.
                    if (offType == 2) {
                        shown = (System.currentTimeMillis() > offTime);
                    }
                    ContentProviderOperation sOperation;
                    // Updates leave the shown column alone, so a message already shown stays shown
                    // after being received again.
                    if (existIds.contains(sid)) {
                        sOperation = ContentProviderOperation
                                .newUpdate(CONTENT_URI)
                                .withSelection(COLUMN_SERVER_ID + " = ? ",
                                        new String[] {
                                            String.valueOf(sid)
                                        })
                                .withValue(COLUMN_OFFLINE_TYPE, offType)//
                                .withValue(COLUMN_OFFLINE_TIME, offTime)//
                                .withValue(COLUMN_MESSAGE_CONTENT,
                                        sJsonObject.toString()).build();
                    } else {
                        // The stored content is the whole JSON element as text, not a single field
                        // of it.
                        sOperation = ContentProviderOperation
                                .newInsert(CONTENT_URI)//
                                .withValue(COLUMN_SERVER_ID, sid)//
                                .withValue(COLUMN_OFFLINE_TYPE, offType)//
                                .withValue(COLUMN_OFFLINE_TIME, offTime)//
                                .withValue(COLUMN_MESSAGE_CONTENT,
                                        sJsonObject.toString())//
                                .withValue(COLUMN_SHOWN, shown ? 1 : 0)//
                                .build();
                    }
                    dbOperations.add(sOperation);
                }

                // apply the operations in chunks of 100
                int circleCount = 0;
                // Same chunking as elsewhere in this file: at most 100 operations per applyBatch
                // call.
                circleCount = (dbOperations.size() / 100)
                        + ((dbOperations.size() % 100 == 0) ? 0
                                : 1);
                for (int i = 0; i < circleCount; i++) {
                    List<ContentProviderOperation> tempDbOperations = dbOperations
                            .subList(
                                    0,
                                    (i == (circleCount - 1)) ? dbOperations
                                            .size()
                                            : 100);
                    sContext.getContentResolver().applyBatch(
                            DbContent.AUTHORITY,
                            Util.listToArrayList(tempDbOperations));
                    dbOperations.removeAll(tempDbOperations);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Server ids of all stored messages; used only for membership tests in addMessageList, so
         * order and duplicates do not matter.
         */
        private static ArrayList<Long> getExistsId(Context context) {
            ArrayList<Long> ids = new ArrayList<Long>();
            Cursor sCursor = null;
            try {
                sCursor = context.getContentResolver().query(CONTENT_URI,
                        CONTENT_PROJECTION, null, null, null);
                while (sCursor.moveToNext()) {
                    DbContent.OfflineMessage sOfflineMessage = new DbContent.OfflineMessage();
                    sOfflineMessage.restore(sCursor);
                    ids.add(sOfflineMessage.sId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (sCursor != null) {
                    sCursor.close();
                }
            }
            return ids;
        }

        /**
         * Returns the next unshown message of a type, or null: for type 2 the one with the
         * earliest time, for other types the lowest server id.
         */
        public static OfflineMessage getNextShownMsg(int type) {
            Cursor sCursor = null;
            try {
                String selection = COLUMN_OFFLINE_TYPE + " = ? and "
                        + COLUMN_SHOWN + " = ? ";
                String[] selectionArgs = new String[] {
                        String.valueOf(type), String.valueOf(0)
                };
                String sortOrder;
                Context sContext = App.getInstance().getApplicationContext();
                if (type == 2) {
                    sortOrder = COLUMN_OFFLINE_TIME + " asc ";
                } else {
                    sortOrder = COLUMN_SERVER_ID + " asc ";
                }
                sCursor = sContext.getContentResolver().query(CONTENT_URI,
                        CONTENT_PROJECTION, selection, selectionArgs, sortOrder);
                if (sCursor.moveToNext()) {
                    DbContent.OfflineMessage msg = new DbContent.OfflineMessage();
                    msg.restore(sCursor);
                    return msg;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeCursor(sCursor);
            }
            return null;
        }

        /**
         * Sets the shown flag on the rows with this server id, not this row id.
         */
        public static void changeShownTag(long id, boolean shown) {
            try {
                Context sContext = App.getInstance().getApplicationContext();
                String selection = COLUMN_SERVER_ID + " = ? ";
                String[] selectionArgs = new String[] {
                    String.valueOf(id)
                };
                ContentValues values = new ContentValues();
                // The Boolean goes in as is; restore turns it back into a boolean with getInt(5)
                // == 1.
                values.put(COLUMN_SHOWN, shown);
                sContext.getContentResolver().update(CONTENT_URI, values,
                        selection, selectionArgs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Highest stored server id, or -1 when the table is empty or the query fails.
         */
        public static long getMaxServerId() {
            Cursor sCursor = null;
            try {
                Context sContext = App.getInstance().getApplicationContext();
                String sortOrder = COLUMN_SERVER_ID + " desc ";
                sCursor = sContext.getContentResolver().query(CONTENT_URI,
                        CONTENT_PROJECTION, null, null, sortOrder);
                if (sCursor.moveToNext()) {
                    DbContent.OfflineMessage sMessage = new DbContent.OfflineMessage();
                    sMessage.restore(sCursor);
                    return sMessage.sId;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeCursor(sCursor);
            }
            return -1;
        }

        /**
         * Sum of the pending counts of types 1 and 2; messages of other types are not included.
         */
        public static int getOffMsgCount() {
            return getOffMsgCount(1)
                    + getOffMsgCount(2);
        }

        /**
         * Type 1 counts every unshown message; any other type counts unshown messages whose time
         * is still in the future, so a type 2 message whose time has passed drops out of the count
         * even while unshown.
         */
        public static int getOffMsgCount(int type) {
            int count = 0;
            try {
                Context sContext = App.getInstance()
                        .getApplicationContext();
                String selection;
                String[] selectionArgs;
                selectionArgs = new String[] {
                        String.valueOf(0), String.valueOf(type),
                };
                // Two selection arguments fit this branch; the else branch adds a third for the
                // time bound and replaces the array.
                if (type == 1) {
                    selection = COLUMN_SHOWN + " = ? and "
                            + COLUMN_OFFLINE_TYPE + " = ? ";
                } else {
                    selection = COLUMN_SHOWN + " = ? and "
                            + COLUMN_OFFLINE_TYPE + " = ? and "
                            + COLUMN_OFFLINE_TIME + " > ? ";
                    selectionArgs = new String[] {
                            String.valueOf(0), String.valueOf(type),
                            String.valueOf(System.currentTimeMillis())
                    };
                }
                count = DbContent.count(sContext,
                        OfflineMessage.CONTENT_URI, selection, selectionArgs);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return count;
        }
    }

    /**
     * Column names of the screen ad table.
     */
    public interface ScreenAdInfoColumn {

        public static final String COLUMN_AD_SHOWTIMES = "adshowtimes";
        public static final String COLUMN_AD_TITLE = "adtitle";
        public static final String COLUMN_AD_IMAGEURL = "adimageurl";
        public static final String COLUMN_AD_URL = "adurl";
        public static final String COLUMN_AD_START_TIME = "adstarttime";
        public static final String COLUMN_AD_END_TIME = "adendtime";
        public static final String COLUMN_AD_ID = "adid";
        public static final String COLUMN_AD_APPID = "adappid";
        public static final String COLUMN_AD_CID = "adcid";

    }

    /**
     * Ad entries with a show counter and a start and end time; getItems returns the
     * earliest-starting ad that is live now and has a show counter other than 0.
     */
    public static class ScreenAdInfo extends DbContent
            implements ScreenAdInfoColumn {

        public static final Uri CONTENT_URI = Uri.parse(DbContent.CONTENT_URI
                + "/screenad");

        public static final String[] CONTENT_PROJECTION = new String[] {
                RECORD_ID,
                COLUMN_AD_SHOWTIMES,
                COLUMN_AD_TITLE, //
                COLUMN_AD_IMAGEURL, //
                COLUMN_AD_URL, //
                COLUMN_AD_START_TIME, //
                COLUMN_AD_END_TIME, //
                COLUMN_AD_ID, //
                COLUMN_AD_APPID, //
                COLUMN_AD_CID //
        };

        public int adShowTimes;
        public String adTitle;
        public String adImageUrl;
        public String adUrl;
        public long adStartTime;
        public long adEndTime;
        public long adID;
        public long adAppID;
        public long adCID;

        @Override
        public ContentValues toContentValues() {
            ContentValues sContentValues = new ContentValues();
            sContentValues.put(COLUMN_AD_SHOWTIMES, adShowTimes);
            sContentValues.put(COLUMN_AD_TITLE, adTitle);
            sContentValues.put(COLUMN_AD_IMAGEURL, adImageUrl);
            sContentValues.put(COLUMN_AD_URL, adUrl);
            sContentValues.put(COLUMN_AD_START_TIME, adStartTime);
            sContentValues.put(COLUMN_AD_END_TIME, adEndTime);
            sContentValues.put(COLUMN_AD_ID, adID);
            sContentValues.put(COLUMN_AD_APPID, adAppID);
            sContentValues.put(COLUMN_AD_CID, adCID);
            return sContentValues;
        }

        @Override
        public ScreenAdInfo restore(Cursor cursor) {
            mId = cursor.getLong(0);
            adShowTimes = cursor.getInt(1);
            adTitle = cursor.getString(2);
            adImageUrl = cursor.getString(3);
            adUrl = cursor.getString(4);
            adStartTime = cursor.getLong(5);
            adEndTime = cursor.getLong(6);
            adID = cursor.getLong(7);
            adAppID = cursor.getLong(8);
            adCID = cursor.getLong(9);
            return this;
        }

        @Override
        public String[] getContentProjection() {
            return CONTENT_PROJECTION;
        }

        /**
         * Removes ads whose end time has passed, then upserts adinfo keyed by its adCID.
         */
        public static void addItem(com.main.apps.entity.ScreenAdInfo adinfo) {
            Context sContext = App.getInstance().getApplicationContext();
            Cursor sCursor = null;
            try {
                // Runs on every call, before the lookup, so an expired ad with the same adCID is
                // removed and the incoming one is inserted fresh with its show count.
                String where = DbContent.ScreenAdInfo.COLUMN_AD_END_TIME
                        + " < ? ";
                String[] selectionArgs = new String[] {
                        String.valueOf(System.currentTimeMillis())
                };
                sContext.getContentResolver().delete(CONTENT_URI, where,
                        selectionArgs);

                where = DbContent.ScreenAdInfo.COLUMN_AD_CID + " = ? ";
                selectionArgs = new String[] {
                        String.valueOf(adinfo.adCID)
                };
                sCursor = sContext.getContentResolver().query(CONTENT_URI,
                        DbContent.ScreenAdInfo.CONTENT_PROJECTION, where,
                        selectionArgs, null);

                // No row with this adCID, so every field is copied, including the show count.
                if (sCursor == null || !sCursor.moveToFirst()) {// 不存在,没有任何限制
                    DbContent.ScreenAdInfo sFolderList = new DbContent.ScreenAdInfo();
                    sFolderList.adAppID = adinfo.adAppID;
                    sFolderList.adCID = adinfo.adCID;
                    sFolderList.adEndTime = adinfo.adEndTime;
                    sFolderList.adID = adinfo.adID;
                    sFolderList.adImageUrl = adinfo.adImageUrl;
                    sFolderList.adStartTime = adinfo.adStartTime;
                    sFolderList.adTitle = adinfo.adTitle;
                    sFolderList.adUrl = adinfo.adUrl;
                    sFolderList.adShowTimes = adinfo.adShowTimes;
                    sContext.getContentResolver().insert(CONTENT_URI,
                            sFolderList.toContentValues());
                } else {
                    // Existing ad: all fields except the show count are rewritten, so the counter
                    // kept through setShowTimes survives a refresh of the same ad.
                    ContentValues sContentValues = new ContentValues();
                    sContentValues.put(DbContent.ScreenAdInfo.COLUMN_AD_APPID,
                            adinfo.adAppID);
                    sContentValues.put(DbContent.ScreenAdInfo.COLUMN_AD_CID,
                            adinfo.adCID);
                    sContentValues.put(
                            DbContent.ScreenAdInfo.COLUMN_AD_END_TIME,
                            adinfo.adEndTime);
                    sContentValues.put(DbContent.ScreenAdInfo.COLUMN_AD_ID,
                            adinfo.adID);
                    sContentValues.put(
                            DbContent.ScreenAdInfo.COLUMN_AD_IMAGEURL,
                            adinfo.adImageUrl);
                    sContentValues.put(
                            DbContent.ScreenAdInfo.COLUMN_AD_START_TIME,
                            adinfo.adStartTime);
                    sContentValues.put(DbContent.ScreenAdInfo.COLUMN_AD_TITLE,
                            adinfo.adTitle);
                    sContentValues.put(DbContent.ScreenAdInfo.COLUMN_AD_URL,
                            adinfo.adUrl);
                    sContext.getContentResolver().update(CONTENT_URI,
                            sContentValues, where, selectionArgs);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DbContent.closeCursor(sCursor);
            }
        }

        /**
         * Stores the show count of the row with this row id; getItems skips rows whose count is 0.
         * No try block, so provider exceptions reach the caller.
         */
        public static void setShowTimes(long id, int showtimes) {
            Context sContext = App.getInstance().getApplicationContext();
            String where = RECORD_ID + " = ? ";
            String[] selectionArgs = new String[] {
                String.valueOf(id)
            };
            ContentValues sContentValues = new ContentValues();
            sContentValues.put(
                    DbContent.ScreenAdInfo.COLUMN_AD_SHOWTIMES,
                    showtimes);
            sContext.getContentResolver().update(CONTENT_URI,
                    sContentValues, where, selectionArgs);
        }

        /**
         * Returns one ad that has started, has not ended and has a show count other than 0,
         * choosing the earliest start time; null when none qualifies or the query fails.
         */
        public static ScreenAdInfo getItems() {
            Context sContext = App.getInstance().getApplicationContext();
            Cursor sCursor = null;
            try {
                // Both time bounds are strict: an ad is live only when start < now < end.
                String where = DbContent.ScreenAdInfo.COLUMN_AD_SHOWTIMES
                        + " != ? and " + DbContent.ScreenAdInfo.COLUMN_AD_START_TIME
                        + " < ? and " + DbContent.ScreenAdInfo.COLUMN_AD_END_TIME
                        + " > ? ";
                String[] selectionArgs = new String[] {
                        String.valueOf(0),
                        String.valueOf(System.currentTimeMillis()),
                        String.valueOf(System.currentTimeMillis())
                };
                String sortOrder = DbContent.ScreenAdInfo.COLUMN_AD_START_TIME + " asc";
                sCursor = sContext.getContentResolver().query(CONTENT_URI,
                        DbContent.ScreenAdInfo.CONTENT_PROJECTION, where,
                        selectionArgs, sortOrder);
                if (sCursor.moveToFirst()) {
                    DbContent.ScreenAdInfo sFolderList = new DbContent.ScreenAdInfo();
                    sFolderList.restore(sCursor);
                    return sFolderList;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DbContent.closeCursor(sCursor);
            }
            return null;
        }

        /**
         * Highest stored adCID, not adID, or -1 when the table is empty or the query fails.
         */
        public static long getMaxAdId() {
            Cursor sCursor = null;
            try {
                Context sContext = App.getInstance().getApplicationContext();
                String sortOrder = DbContent.ScreenAdInfo.COLUMN_AD_CID + " desc ";
                sCursor = sContext.getContentResolver().query(CONTENT_URI,
                        DbContent.ScreenAdInfo.CONTENT_PROJECTION, null, null,
                        sortOrder);
                if (sCursor.moveToNext()) {
                    DbContent.ScreenAdInfo screenAdInfo = new DbContent.ScreenAdInfo();
                    screenAdInfo.restore(sCursor);
                    return screenAdInfo.adCID;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeCursor(sCursor);
            }
            return -1;
        }
    }

    /**
     * Same layout and helpers as ScreenAdInfo, stored in a separate table under "/secondad", with
     * its own copies of the column names.
     */
    public static class SecondAdInfo extends DbContent {

        public static final String COLUMN_AD_SHOWTIMES = "adshowtimes";
        public static final String COLUMN_AD_TITLE = "adtitle";
        public static final String COLUMN_AD_IMAGEURL = "adimageurl";
        public static final String COLUMN_AD_URL = "adurl";
        public static final String COLUMN_AD_START_TIME = "adstarttime";
        public static final String COLUMN_AD_END_TIME = "adendtime";
        public static final String COLUMN_AD_ID = "adid";
        public static final String COLUMN_AD_APPID = "adappid";
        public static final String COLUMN_AD_CID = "adcid";

        public static final Uri CONTENT_URI = Uri.parse(DbContent.CONTENT_URI
                + "/secondad");

        /**
         * Order fixes the indexes used by restore: 0 _id, 1 show count, 2 title, 3 image URL, 4
         * URL, 5 start, 6 end, 7 adid, 8 adappid, 9 adcid.
         */
        public static final String[] CONTENT_PROJECTION = new String[] {
                RECORD_ID,
                COLUMN_AD_SHOWTIMES,
                COLUMN_AD_TITLE, //
                COLUMN_AD_IMAGEURL, //
                COLUMN_AD_URL, //
                COLUMN_AD_START_TIME, //
                COLUMN_AD_END_TIME, //
                COLUMN_AD_ID, //
                COLUMN_AD_APPID, //
                COLUMN_AD_CID //
        };

        public int adShowTimes;
        public String adTitle;
        public String adImageUrl;
        public String adUrl;
        public long adStartTime;
        public long adEndTime;
        public long adID;
        public long adAppID;
        public long adCID;

        @Override
        public ContentValues toContentValues() {
            ContentValues sContentValues = new ContentValues();
            sContentValues.put(COLUMN_AD_SHOWTIMES, adShowTimes);
            sContentValues.put(COLUMN_AD_TITLE, adTitle);
            sContentValues.put(COLUMN_AD_IMAGEURL, adImageUrl);
            sContentValues.put(COLUMN_AD_URL, adUrl);
            sContentValues.put(COLUMN_AD_START_TIME, adStartTime);
            sContentValues.put(COLUMN_AD_END_TIME, adEndTime);
            sContentValues.put(COLUMN_AD_ID, adID);
            sContentValues.put(COLUMN_AD_APPID, adAppID);
            sContentValues.put(COLUMN_AD_CID, adCID);
            return sContentValues;
        }

        @Override
        public SecondAdInfo restore(Cursor cursor) {
            mId = cursor.getLong(0);
            adShowTimes = cursor.getInt(1);
            adTitle = cursor.getString(2);
            adImageUrl = cursor.getString(3);
            adUrl = cursor.getString(4);
            adStartTime = cursor.getLong(5);
            adEndTime = cursor.getLong(6);
            adID = cursor.getLong(7);
            adAppID = cursor.getLong(8);
            adCID = cursor.getLong(9);
            return this;
        }

        @Override
        public String[] getContentProjection() {
            return CONTENT_PROJECTION;
        }

        /**
         * Takes the same ScreenAdInfo entity as ScreenAdInfo.addItem; removes expired rows of this
         * table, then upserts by adCID.
         */
        public static void addItem(com.main.apps.entity.ScreenAdInfo adinfo) {
            Context sContext = App.getInstance().getApplicationContext();
            Cursor sCursor = null;
            try {
                String where = DbContent.SecondAdInfo.COLUMN_AD_END_TIME
                        + " < ? ";
                String[] selectionArgs = new String[] {
                        String.valueOf(System.currentTimeMillis())
                };
                sContext.getContentResolver().delete(CONTENT_URI, where,
                        selectionArgs);

                where = DbContent.SecondAdInfo.COLUMN_AD_CID + " = ? ";
                selectionArgs = new String[] {
                        String.valueOf(adinfo.adCID)
                };
                sCursor = sContext.getContentResolver().query(CONTENT_URI,
                        DbContent.SecondAdInfo.CONTENT_PROJECTION, where,
                        selectionArgs, null);

                // No row with this adCID, so the full entry, show count included, is inserted.
                if (sCursor == null || !sCursor.moveToFirst()) {// 不存在,没有任何限制
                    DbContent.SecondAdInfo sFolderList = new DbContent.SecondAdInfo();
                    sFolderList.adAppID = adinfo.adAppID;
                    sFolderList.adCID = adinfo.adCID;
                    sFolderList.adEndTime = adinfo.adEndTime;
                    sFolderList.adID = adinfo.adID;
                    sFolderList.adImageUrl = adinfo.adImageUrl;
                    sFolderList.adStartTime = adinfo.adStartTime;
                    sFolderList.adTitle = adinfo.adTitle;
                    sFolderList.adUrl = adinfo.adUrl;
                    sFolderList.adShowTimes = adinfo.adShowTimes;
                    sContext.getContentResolver().insert(CONTENT_URI,
                            sFolderList.toContentValues());
                } else {
                    // Existing adCID: every field but the show count is rewritten, keeping the
                    // counter set through setShowTimes.
                    ContentValues sContentValues = new ContentValues();
                    sContentValues.put(DbContent.SecondAdInfo.COLUMN_AD_APPID,
                            adinfo.adAppID);
                    sContentValues.put(DbContent.SecondAdInfo.COLUMN_AD_CID,
                            adinfo.adCID);
                    sContentValues.put(
                            DbContent.SecondAdInfo.COLUMN_AD_END_TIME,
                            adinfo.adEndTime);
                    sContentValues.put(DbContent.SecondAdInfo.COLUMN_AD_ID,
                            adinfo.adID);
                    sContentValues.put(
                            DbContent.SecondAdInfo.COLUMN_AD_IMAGEURL,
                            adinfo.adImageUrl);
                    sContentValues.put(
                            DbContent.SecondAdInfo.COLUMN_AD_START_TIME,
                            adinfo.adStartTime);
                    sContentValues.put(DbContent.SecondAdInfo.COLUMN_AD_TITLE,
                            adinfo.adTitle);
                    sContentValues.put(DbContent.SecondAdInfo.COLUMN_AD_URL,
                            adinfo.adUrl);
                    sContext.getContentResolver().update(CONTENT_URI,
                            sContentValues, where, selectionArgs);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DbContent.closeCursor(sCursor);
            }
        }

        /**
         * Stores the show count of one row by row id in this table; exceptions reach the caller.
         */
        public static void setShowTimes(long id, int showtimes) {
            Context sContext = App.getInstance().getApplicationContext();
            String where = RECORD_ID + " = ? ";
            String[] selectionArgs = new String[] {
                String.valueOf(id)
            };
            ContentValues sContentValues = new ContentValues();
            sContentValues.put(
                    DbContent.SecondAdInfo.COLUMN_AD_SHOWTIMES,
                    showtimes);
            sContext.getContentResolver().update(CONTENT_URI,
                    sContentValues, where, selectionArgs);
        }

        /**
         * Returns the live ad of this table with the earliest start time and a show count other
         * than 0, or null.
         */
        public static SecondAdInfo getItems() {
            Context sContext = App.getInstance().getApplicationContext();
            Cursor sCursor = null;
            try {
                String where = DbContent.SecondAdInfo.COLUMN_AD_SHOWTIMES
                        + " != ? and " + DbContent.SecondAdInfo.COLUMN_AD_START_TIME
                        + " < ? and " + DbContent.SecondAdInfo.COLUMN_AD_END_TIME
                        + " > ? ";
                String[] selectionArgs = new String[] {
                        String.valueOf(0),
                        String.valueOf(System.currentTimeMillis()),
                        String.valueOf(System.currentTimeMillis())
                };
                String sortOrder = DbContent.SecondAdInfo.COLUMN_AD_START_TIME + " asc";
                sCursor = sContext.getContentResolver().query(CONTENT_URI,
                        DbContent.SecondAdInfo.CONTENT_PROJECTION, where,
                        selectionArgs, sortOrder);
                if (sCursor.moveToFirst()) {
                    DbContent.SecondAdInfo sFolderList = new DbContent.SecondAdInfo();
                    sFolderList.restore(sCursor);
                    return sFolderList;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DbContent.closeCursor(sCursor);
            }
            return null;
        }

        /**
         * Highest stored adCID in this table, or -1 when empty or on failure.
         */
        public static long getMaxAdId() {
            Cursor sCursor = null;
            try {
                Context sContext = App.getInstance().getApplicationContext();
                String sortOrder = DbContent.SecondAdInfo.COLUMN_AD_CID + " desc ";
                sCursor = sContext.getContentResolver().query(CONTENT_URI,
                        DbContent.SecondAdInfo.CONTENT_PROJECTION, null, null,
                        sortOrder);
                if (sCursor.moveToNext()) {
                    DbContent.SecondAdInfo screenAdInfo = new DbContent.SecondAdInfo();
                    screenAdInfo.restore(sCursor);
                    return screenAdInfo.adCID;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeCursor(sCursor);
            }
            return -1;
        }
    }


    /**
     * Rows with url, name, package, numeric version and an isdelete flag; addItem skips exact
     * duplicates, and the other helpers read, flag or remove rows by package.
     */
    public static class OTAAppInfo extends DbContent {

        public static final String COLUMN_URL = "url";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_PKG = "pkg";
        public static final String COLUMN_VERSION = "version";
        public static final String COLUMN_DELETE = "isdelete";

        public static final Uri CONTENT_URI = Uri.parse(DbContent.CONTENT_URI
                + "/otaapplist");

        public static final String[] CONTENT_PROJECTION = new String[] {
                RECORD_ID,
                COLUMN_URL, //
                COLUMN_NAME, //
                COLUMN_PKG, //
                COLUMN_VERSION, //
                COLUMN_DELETE//
        };

        public String url;
        public String name;
        public String pkg;
        /**
         * Stored as a long and passed to selections as its decimal text.
         */
        public long version;
        /**
         * Plain int flag written by addItem and changeDeleteState; the getters return rows
         * whatever its value.
         */
        public int isdelete;


        @Override
        public ContentValues toContentValues() {
            ContentValues sContentValues = new ContentValues();
            sContentValues.put(COLUMN_URL, url);
            sContentValues.put(COLUMN_NAME, name);
            sContentValues.put(COLUMN_PKG, pkg);
            sContentValues.put(COLUMN_VERSION, version);
            sContentValues.put(COLUMN_DELETE, isdelete);

            return sContentValues;
        }

        @Override
        public OTAAppInfo restore(Cursor cursor) {
            mId = cursor.getLong(0);
            url = cursor.getString(1);
            name = cursor.getString(2);
            pkg = cursor.getString(3);
            version = cursor.getLong(4);
            isdelete = cursor.getInt(5);
            return this;
        }

        @Override
        public String[] getContentProjection() {
            return CONTENT_PROJECTION;
        }

        /**
         * Inserts only when no row matches all five values; a row differing in any one, such as
         * version, is added next to the existing one, so one package can have several rows.
         */
        public static void addItem(String url, String name, String pkg, long version, int isdelete) {
            Context sContext = App.getInstance().getApplicationContext();
            Cursor sCursor = null;
            try {
                OTAAppInfo sOTAAppInfo =
                        new OTAAppInfo();
                sOTAAppInfo.url = url;
                sOTAAppInfo.name = name;
                sOTAAppInfo.pkg = pkg;
                sOTAAppInfo.version = version;
                sOTAAppInfo.isdelete = isdelete;
                String where = COLUMN_URL + " = ? and " + COLUMN_NAME
                        + " = ? and " + COLUMN_PKG + " = ? and " + COLUMN_VERSION
                        + " = ? and " + COLUMN_DELETE + " = ? ";

                String[] selectionArgs = new String[] {
                        url, name, pkg, String.valueOf(version), String.valueOf(isdelete)
                };
                // Existence check only, so a null projection is enough.
                sCursor = sContext.getContentResolver().query(CONTENT_URI,
                        null, where, selectionArgs, null);
                if (!sCursor.moveToFirst()) {
                    ContentValues sContentValues = sOTAAppInfo
                            .toContentValues();
                    sContext.getContentResolver().insert(CONTENT_URI,
                            sContentValues);

                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DbContent.closeCursor(sCursor);
            }
        }

        /**
         * All rows in the provider's default order, whatever their isdelete value; a null cursor
         * yields an empty list.
         */
        public static ArrayList<OTAAppInfo> getAllOTAApps() {
            Context sContext = App.getInstance().getApplicationContext();
            final Cursor sCursor = sContext.getContentResolver().query(
                    CONTENT_URI, CONTENT_PROJECTION, null, null, null);
            ArrayList<OTAAppInfo> appList = new ArrayList<OTAAppInfo>();
            try {
                while (sCursor.moveToNext()) {
                    OTAAppInfo sAppInfo = new OTAAppInfo();
                    sAppInfo.restore(sCursor);
                    appList.add(sAppInfo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DbContent.closeCursor(sCursor);
            }
            return appList;
        }

        /**
         * First row of the package in the provider's default order, or null; with several rows per
         * package the one returned is not defined by a sort.
         */
        public static OTAAppInfo getOTAItem(String packageName) {
            Context sContext = App.getInstance().getApplicationContext();
            Cursor sCursor = null;
            try {
                String where = DbContent.OTAAppInfo.COLUMN_PKG + " = ? ";
                String[] selectionArgs = new String[] {
                        packageName
                };
                sCursor = sContext.getContentResolver().query(
                        CONTENT_URI, CONTENT_PROJECTION, where, selectionArgs,
                        null);
                if (sCursor.moveToFirst()) {
                    OTAAppInfo sAppInfo = new OTAAppInfo();
                    sAppInfo.restore(sCursor);
                    return sAppInfo;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DbContent.closeCursor(sCursor);
            }
            return null;
        }


        /**
         * Sets isdelete on every row of the package; no try block, so provider exceptions reach
         * the caller.
         */
        public static void changeDeleteState(String packageName,
                                             int isdelete) {
            Context sContext = App.getInstance().getApplicationContext();
            String selection = COLUMN_PKG + " = ? ";
            String[] selectionArgs = new String[] {
                    packageName
            };
            ContentValues sContentValues = new ContentValues();
            sContentValues.put(COLUMN_DELETE, (isdelete));
            sContext.getContentResolver().update(CONTENT_URI,
                    sContentValues, selection, selectionArgs);

        }

        /**
         * Removes all rows of the package through the shared DbContent.delete; failures are
         * printed only.
         */
        public static void deleteAppInfo(String packageName) {
            try {
                Context sContext = App.getInstance().getApplicationContext();
                String where = COLUMN_PKG + " = ? ";
                String[] selectionArgs = new String[] {
                    packageName
                };
                DbContent.OTAAppInfo.delete(sContext, CONTENT_URI, where,
                        selectionArgs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

}
