/*
 * Owns the SQLite file that both scan cache DAOs use and hands it out as one process-wide
 * instance. Creating the database builds the app_md5 and ad_app_info tables. Any version upgrade
 * drops and rebuilds both tables, so cached hashes and results are discarded, not migrated.
 */
package garvorio;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

class ScanCacheDbHelper extends SQLiteOpenHelper {
	protected static final boolean DEBUG = AdUtils.debug;
	private static ScanCacheDbHelper instance;

	/**
	 * Raising this number runs onUpgrade on existing installs, which wipes both tables.
	 */
	private static int DB_VERSION = 7;

	/**
	 * Creates the instance under the class lock so concurrent first calls share one helper; the
	 * context passed on later calls is ignored.
	 */
	protected static ScanCacheDbHelper getInstance(Context context) {
		synchronized (ScanCacheDbHelper.class) {
			if (instance == null) {
				instance = new ScanCacheDbHelper(context);
			}
		}
		return instance;
	}

	private ScanCacheDbHelper(Context context) {
		super(context, "ye_adcloudscancache.db", null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createAppMd5Table(db);
		createAdAppInfoTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (DEBUG) {
			Log.i("ApkDataCacheHelper", "onUpgrade database");
		}
		if (newVersion > oldVersion) {
			db.execSQL("DROP TABLE IF EXISTS app_md5");
			db.execSQL("DROP TABLE IF EXISTS ad_app_info");
			createAppMd5Table(db);
			createAdAppInfoTable(db);
		}
	}

	/**
	 * 创建app_md5表
	 */
	private void createAppMd5Table(SQLiteDatabase db) {
		// pkg UNIQUE ON CONFLICT REPLACE turns a plain insert of an existing package into a
		// replacement of its row, and the DAOs rely on this.
		db.execSQL("CREATE TABLE app_md5 ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "pkg TEXT UNIQUE ON CONFLICT REPLACE,"
				+ "apk_md5 TEXT,"
				+ "signature_md5 TEXT,"
				+ "signature_sha1 TEXT,"
				+ "apk_modify LONG,"
				+ "apk_ver LONG,"
				+ "apk_vername TEXT"
				+ ");");

	}

	/**
	 * 创建APP 对应扫描结果 ad_app_info
	 */
	private void createAdAppInfoTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE ad_app_info ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "pkg TEXT UNIQUE ON CONFLICT REPLACE,"
				+ "cs_result_type INTEGER DEFAULT (0),"
				+ "scan_result TEXT"
				+ ");");
	}
}
