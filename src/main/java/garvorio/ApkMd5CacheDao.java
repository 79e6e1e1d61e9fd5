/*
 * Reads, writes and deletes app_md5 rows through the shared ScanCacheDbHelper. Each call gets the
 * database, does one operation, swallows exceptions (printing them only under DEBUG) and closes in
 * closeQuietly. save writes only records whose isApkModified is true, so a record just read by
 * queryByPkg is skipped until its install time changes. Inserting a pkg that already exists
 * replaces the old row because of the table's ON CONFLICT REPLACE rule.
 */
package garvorio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * app_md5表数据访问
*/
class ApkMd5CacheDao {
	public static final boolean DEBUG = AdUtils.debug;
	private String[] columns = {"pkg", "apk_md5", "signature_md5", "signature_sha1",
			"apk_modify", "apk_ver", "apk_vername"};
	String tableName = "app_md5";
	private Context context;

	protected ApkMd5CacheDao(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * 根据包明查询app_md5里的app信息
	 *
	 * @param nedkey 查询内容
	 * @return 查询到到查询对应pkg值
	 */
	protected ApkMd5Cache queryByPkg(String nedkey) {
		ApkMd5Cache apkMD5Cache = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = ScanCacheDbHelper.getInstance(context).getReadableDatabase();
			cursor = db.query(tableName, columns, "pkg=?", new String[]{nedkey}, null, null, null);
			// pkg is unique in the table, so at most one row matches; an empty cursor leaves null
			// as the result.
			if (cursor != null && cursor.moveToLast()) {
				apkMD5Cache = new ApkMd5Cache();
				apkMD5Cache.pkgName = cursor.getString(cursor.getColumnIndex("pkg"));
				apkMD5Cache.apkMD5 = cursor.getString(cursor.getColumnIndex("apk_md5"));
				apkMD5Cache.signatureMD5 = cursor.getString(cursor.getColumnIndex("signature_md5"));
				apkMD5Cache.signatureSHA1 = cursor.getString(cursor.getColumnIndex("signature_sha1"));
				apkMD5Cache.apkInstallTime = cursor.getLong(cursor.getColumnIndex("apk_modify"));
				// Marks the loaded record as unmodified, which makes save skip it until
				// apkInstallTime changes.
				apkMD5Cache.setCurrentModifyTime(apkMD5Cache.apkInstallTime);
				apkMD5Cache.ver = cursor.getInt(cursor.getColumnIndex("apk_ver"));
				apkMD5Cache.verName = cursor.getString(cursor.getColumnIndex("apk_vername"));
			}
		} catch (Exception ex) {
			if (DEBUG) {
				ex.printStackTrace();
			}
		} finally {
			closeQuietly(cursor, db);
		}

		return apkMD5Cache;
	}

	/**
	 * 存储apk app_md5 的相关信息
	 *
	 * @param apkMD5Cache 包括pkg、 md5等
	 */
	protected boolean save(ApkMd5Cache apkMD5Cache) {
		boolean result = false;
		// An unchanged record is not written, and false is returned.
		if(!apkMD5Cache.isApkModified()){
			return result;
		}

		SQLiteDatabase db = null;
		try {
			db = ScanCacheDbHelper.getInstance(context).getWritableDatabase();
			ContentValues values = new ContentValues(5);
			values.put("apk_md5", apkMD5Cache.apkMD5);
			values.put("signature_md5", apkMD5Cache.signatureMD5);
			values.put("signature_sha1", apkMD5Cache.signatureSHA1);
			values.put("pkg", apkMD5Cache.pkgName);
			values.put("apk_modify", apkMD5Cache.apkInstallTime);
			values.put("apk_ver", apkMD5Cache.ver);
			values.put("apk_vername", apkMD5Cache.verName);
			// insert reports failure by returning -1 instead of throwing; here that value only
			// chooses which debug line is logged.
			long rows = db.insert(tableName, null, values);

			if (DEBUG) {
				if (rows > 0) {
					Log.i("ApkMD5CacheDao", "success update one ApkMD5 PkgName : " + apkMD5Cache.pkgName);
				} else {
					Log.i("ApkMD5CacheDao", "faild update one ApkMD5 PkgName : " + apkMD5Cache.pkgName);
				}
			}
			// true means the insert returned without throwing, even if its row id was -1.
			result = true;
		} catch (Exception ex) {
			if (DEBUG) {
				ex.printStackTrace();
			}
		} finally {
			closeQuietly(null, db);
		}

		return result;
	}

	protected void deleteByPkg(String pkg) {
		SQLiteDatabase db = null;
		try {
			db = ScanCacheDbHelper.getInstance(context).getWritableDatabase();
			// The count of deleted rows only affects debug logging.
			int rows = db.delete(tableName, "pkg=?", new String[]{pkg});

			if (DEBUG) {
				if (rows > 0) {
					Log.i("ApkMD5CacheDao", "success remove one ApkMD5 PkgName : " + pkg);
				} else {
					Log.i("ApkMD5CacheDao", "faild remove one ApkMD5 PkgName : " + pkg);
				}
			}
		} catch (Exception ex) {
			if (DEBUG) {
				ex.printStackTrace();
			}
		} finally {
			closeQuietly(null, db);
		}
	}

	protected void closeQuietly(Cursor cursor, SQLiteDatabase db) {
		if (cursor != null) {
			cursor.close();
		}

		if (db != null) {
			db.close();
		}
	}

}
