/*
 * Reads and writes the ad_app_info table, which maps a package name to a cloud scan result type
 * and result text, through the shared ScanCacheDbHelper database. Every method gets the database
 * from the helper, runs one query or write, swallows any exception (printing it only when DEBUG is
 * set) and closes cursor and database in closeQuietly. Writes are plain inserts, but the schema
 * declares pkg UNIQUE ON CONFLICT REPLACE, so inserting a package that already exists replaces its
 * row. queryByPkgList joins app_md5 with this table, so each returned result also carries the
 * package's hash and signature record.
 */
package garvorio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * ad_app_info表数据访问
 *
*/
class AdAppInfoDao {
    public static final boolean DEBUG = AdUtils.debug;

    String tableName = "ad_app_info";
    /**
     * Only queryByPkg uses this list, and it reads values by column name, so the order here does
     * not matter.
     */
    private String[] columns = {"pkg", "cs_result_type", "scan_result"};
    private Context context;

    public AdAppInfoDao(Context context) {
        // Keeps the application context so the DAO does not hold on to a shorter-lived caller
        // context such as an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * 根据APP 包名查询包名 返回识别结果
     * 关键字包名 pkg
     *
     * @param pkg 查询涉及字段
     * @return 包名对应的查询结果
     */
    protected ApkScanResultCache queryByPkg(String pkg) {
        ApkScanResultCache cache = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = ScanCacheDbHelper.getInstance(context).getReadableDatabase();
            cursor = db.query(tableName, columns, "pkg=?", new String[]{pkg}, null, null, null);
            // pkg is unique in the schema, so at most one row matches; moveToLast is false on an
            // empty cursor, which leaves null as the "not cached" answer.
            if (cursor != null && cursor.moveToLast()) {
                cache = new ApkScanResultCache();
                cache.pkgName = cursor.getString(cursor.getColumnIndex("pkg"));
                cache.cloudScanType = cursor.getInt(cursor.getColumnIndex("cs_result_type"));
                cache.scanResult = cursor.getString(cursor.getColumnIndex("scan_result"));
            }
        } catch (Exception ex) {
            if (DEBUG) {
                ex.printStackTrace();
            }
        } finally {
            // Runs on success and failure alike; a cursor or database left null by an early
            // exception is skipped inside closeQuietly.
            closeQuietly(cursor, db);
        }

        return cache;
    }

    /**
     * Removes the row for pkg; a package with no row deletes nothing and is not an error.
     */
    protected void deleteByPkg(String pkg) {
        SQLiteDatabase db = null;
        try {
            db = ScanCacheDbHelper.getInstance(context).getWritableDatabase();
            db.delete(tableName, "pkg=?", new String[]{pkg});

        } catch (Exception ex) {
            if (DEBUG) {
                ex.printStackTrace();
            }
        } finally {
            closeQuietly(null, db);
        }
    }

    /**
     * A null where clause matches every row, so ad_app_info is emptied while app_md5 is left as it
     * is.
     */
    protected void deleteAll() {
        SQLiteDatabase db = null;
        try {
            db = ScanCacheDbHelper.getInstance(context).getWritableDatabase();
            db.delete(tableName, null, null);

        } catch (Exception ex) {
            if (DEBUG) {
                ex.printStackTrace();
            }
        } finally {
            closeQuietly(null, db);
        }
    }

    protected void saveAll(List<ApkScanResultCache> apkScanResultCaches) {
        SQLiteDatabase db = null;
        try {
            db = ScanCacheDbHelper.getInstance(context).getWritableDatabase();
            // One ContentValues is reused for every entry; each put overwrites the same three
            // keys, so no value carries over from one entry to the next.
            ContentValues values = new ContentValues(3);
            // Inserts run one by one without a transaction: if one throws, the loop stops, earlier
            // rows stay written and later ones are skipped.
            for (ApkScanResultCache cache : apkScanResultCaches) {
                values.put("pkg", cache.pkgName);
                values.put("cs_result_type", cache.cloudScanType);
                values.put("scan_result", cache.scanResult);
                db.insert(tableName, null, values);
            }
        } catch (Exception ex) {
            if (DEBUG) {
                ex.printStackTrace();
            }
        } finally {
            closeQuietly(null, db);
        }
    }

    protected void save(ApkScanResultCache apkScanResultCache) {
        SQLiteDatabase db = null;
        try {
            db = ScanCacheDbHelper.getInstance(context).getWritableDatabase();
            ContentValues values = new ContentValues(3);
            values.put("pkg", apkScanResultCache.pkgName);
            values.put("cs_result_type", apkScanResultCache.cloudScanType);

            // A null result is stored as an empty string and the caller's object is changed to
            // match; saveAll has no such step and stores null.
            if (apkScanResultCache.scanResult == null) {
                apkScanResultCache.scanResult = "";
            }

            values.put("scan_result", apkScanResultCache.scanResult);
            db.insert(tableName, null, values);
        } catch (Exception ex) {
            if (DEBUG) {
                ex.printStackTrace();
            }
        } finally {
            closeQuietly(null, db);
        }
    }


    /**
     * 根据包名列表查询包名 返回app_md5 ad_app_info 对应识别结果及md5等数据
     * 关键字包名 pkg
     *
     * @param pkgList 查询app包名列表
     * @return 包名列表对应的查询结果
     */
    protected List<ApkScanResultCache> queryByPkgList(List<String> pkgList) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        ApkScanResultCache cache;
        ApkMd5Cache childcache;
        List<ApkScanResultCache> result = new ArrayList<ApkScanResultCache>();
        // The join has no WHERE clause, so every app_md5 row is read and then filtered against
        // pkgList in Java below.
        String sql = buildJoinSql();
        try {
            db = ScanCacheDbHelper.getInstance(context).getReadableDatabase();
            cursor = db.rawQuery(sql, null);
            // Returning here still runs the finally block, so the database is closed.
            if (cursor == null) {
                return result;
            }

            int colIndexPkg = cursor.getColumnIndex("pkg");
            int colIndexApkMd5 = cursor.getColumnIndex("apk_md5");
            int colIndexSignatureMD5 = cursor.getColumnIndex("signature_md5");
            int colIndexSignatureSHA1 = cursor.getColumnIndex("signature_sha1");
            int colIndexInstallTime = cursor.getColumnIndex("apk_modify");
            int colIndexScanType = cursor.getColumnIndex("cs_result_type");
            int colIndexScanStr = cursor.getColumnIndex("scan_result");

            while (cursor.moveToNext()) {
                String key = cursor.getString(colIndexPkg);
                // Rows with a null or empty package, or a package not in pkgList, are skipped; an
                // empty pkgList therefore yields an empty list.
                if (TextUtils.isEmpty(key) || !pkgList.contains(key)) {
                    continue;
                }

                cache = new ApkScanResultCache();
                childcache = new ApkMd5Cache();

                childcache.pkgName = key;
                childcache.apkMD5 = cursor.getString(colIndexApkMd5);
                childcache.signatureMD5 = cursor.getString(colIndexSignatureMD5);
                childcache.signatureSHA1 = cursor.getString(colIndexSignatureSHA1);
                childcache.apkInstallTime = cursor.getLong(colIndexInstallTime);
                // The current modify time is set equal to the stored time, so isApkModified stays
                // false until a caller changes apkInstallTime.
                childcache.setCurrentModifyTime(childcache.apkInstallTime);
                cache.apkMD5Cache = childcache;
                cache.pkgName = key;
                // A package with an app_md5 row but no ad_app_info row comes back from the left
                // join with NULL in cs_result_type and scan_result.
                cache.cloudScanType = cursor.getInt(colIndexScanType);
                cache.scanResult = cursor.getString(colIndexScanStr);
                result.add(cache);
            }
        } catch (Exception ex) {
            if (DEBUG) {
                ex.printStackTrace();
            }
        } finally {
            closeQuietly(cursor, db);
        }

        return result;
    }

    /**
     * Left-joins app_md5 (M) to ad_app_info (R) on pkg, so each package that has a hash record
     * appears once, with scan columns when they exist; packages found only in ad_app_info are not
     * returned.
     */
    private String buildJoinSql() {
        StringBuilder builder = new StringBuilder();
        builder.append("select M.").append("apk_md5").append(", M.").append("apk_modify")
                .append(", M.").append("signature_md5").append(", M.").append("signature_sha1")
                .append(", M.").append("pkg").append(", R.").append("scan_result")
                .append(", R.").append("cs_result_type").append(" from ").append("app_md5")
                .append(" M ").append("left join ").append("ad_app_info").append(" R ")
                .append("on M.").append("pkg").append("=R.").append("pkg").append(";");
        return builder.toString();
    }

    /**
     * Closes the cursor before the database and ignores nulls, so callers can pass whatever they
     * had opened before a failure.
     */
    protected void closeQuietly(Cursor cursor, SQLiteDatabase db) {
        if (cursor != null) {
            cursor.close();
        }

        if (db != null) {
            db.close();
        }
    }
}
