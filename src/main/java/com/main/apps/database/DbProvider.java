/*
 * Exposes one SQLite database as a content provider. URIs under one authority map to match codes:
 * a code's upper bits pick a table name and its lowest bit says whether the URI addresses the
 * whole table or one row by _id. Every provider call and the static clearTable go through
 * getDatabase, which opens the database once through the nested helper and keeps it in a static
 * field for all callers. The helper creates every table on a fresh file, runs a chain of upgrade
 * steps for older files, and rebuilds most tables on a downgrade to version 10. Writes notify
 * observers through the content resolver, and applyBatch runs all its operations in one
 * transaction on that shared database.
 */
package com.main.apps.database;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.apple.gl.knifetower.R;
import com.main.apps.App;
import com.main.apps.entity.SettingInfo;

import java.util.ArrayList;

/**
 * Accepts only the URI patterns registered in the static block; any other URI makes getType,
 * query, update, delete and insert throw IllegalArgumentException from their default branches.
 */
public class DbProvider extends ContentProvider {
	
	/**
	 * Every pattern in the static block is registered under this authority, so a URI with any
	 * other authority matches nothing and is rejected.
	 */
	public static final String DATABASE_AUTHORITY = "com.apple.gl.pao.database";
	public static final String DATABASE_TABLE_APP_LIST="al";
	public static final String DATABASE_TABLE_DOWNLOAD_TASK="dt";
	public static final String DATABASE_TABLE_STATISTICS="statistics";
	public static final String DATABASE_TABLE_OFFLINE_MESSAGE="offmsg";
	public static final String DATABASE_TABLE_UPDATE_APP_LIST="ual";
	public static final String DATABASE_TABLE_FOLDER_INFO="folders";
	public static final String DATABASE_TABLE_API_CACHE="apiCache";
	public static final String DATABASE_TABLE_HISTORY_RECORD="historyRecord";
	public static final String DATABASE_TABLE_SCREENAD_INFO="screenad";
	public static final String DATABASE_TABLE_SECONDAD_INFO="secondad";
	public static final String DATABASE_TABLE_UPDATE_APP_LIST_CACHE="updateListCache";
	public static final String DATABASE_TABLE_OTA_APP_LIST="otaapplist";
	/**
	 * Has no URI pattern and no entry in TABLE_NAMES; within this class only onDowngrade refers to
	 * it, dropping the table if it exists.
	 */
	public static final String DATABASE_TABLE_MANUAL_ADD_APP_LIST="maal";
	
	/**
	 * Handed to the helper as the schema version; a file stored with a lower version goes through
	 * onUpgrade, and one stored with a higher version goes through onDowngrade.
	 */
	public static final int DATEBASE_VERSION = 10;

	/**
	 * Set by the first getDatabase call and returned to every later caller for the life of the
	 * process; no code in this class closes it.
	 */
	private static SQLiteDatabase mDatabase;
	
	// Index in this array equals (uri match code >> BASE_SHIFT)
	private static final String[] TABLE_NAMES = { DATABASE_TABLE_APP_LIST,DATABASE_TABLE_DOWNLOAD_TASK, DATABASE_TABLE_STATISTICS,
		DATABASE_TABLE_OFFLINE_MESSAGE,DATABASE_TABLE_UPDATE_APP_LIST,DATABASE_TABLE_FOLDER_INFO,DATABASE_TABLE_API_CACHE,
		DATABASE_TABLE_HISTORY_RECORD,DATABASE_TABLE_SCREENAD_INFO,
		DATABASE_TABLE_UPDATE_APP_LIST_CACHE,DATABASE_TABLE_SECONDAD_INFO,DATABASE_TABLE_OTA_APP_LIST};

	
	/**
	 * match returns NO_MATCH (-1) for an unregistered URI, and every switch below sends that value
	 * to its default branch.
	 */
	private static final UriMatcher mUriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	/**
	 * A collection code is table index << BASE_SHIFT and its row code is that plus one, so code >>
	 * BASE_SHIFT gives the TABLE_NAMES index for both: HISTORY_RECORD is 7 << 8 = 1792,
	 * HISTORY_RECORD_ID is 1793, and both shift back to 7, which is historyRecord. TABLE_NAMES
	 * therefore has to list tables in multiplier order, with updateListCache at 9 and secondad at
	 * 10.
	 */
	private static final int BASE_SHIFT = 8;

	/**
	 * APP_LIST is 0 and APP_LIST_ID is 1; both shift right to index 0, which is al.
	 */
	private static final int APP_LIST = 0;

	private static final int APP_LIST_ID = 1;
	
	
	private static final int DOWNLOAD_TASK = 1 << BASE_SHIFT;

	private static final int DOWNLOAD_TASK_ID = DOWNLOAD_TASK + 1;
	
	private static final int STATISTICS = 2 << BASE_SHIFT;

	private static final int STATISTICS_ID = STATISTICS + 1;
	
	private static final int OFFLINE_MESSAGE = 3 << BASE_SHIFT;

	private static final int OFFLINE_MESSAGE_ID = OFFLINE_MESSAGE + 1;
	
	private static final int UPDATE_APP_LIST = 4 << BASE_SHIFT;
	
	private static final int UPDATE_APP_LIST_ID=UPDATE_APP_LIST+1;
	
	private static final int FOLDERLIST = 5 << BASE_SHIFT;
	
	private static final int FOLDERLIST_ID=FOLDERLIST+1;
	
	private static final int APICACHE = 6 << BASE_SHIFT;
	
	private static final int APICACHE_ID=APICACHE+1;
	
	private static final int HISTORY_RECORD = 7 << BASE_SHIFT;
	
	private static final int HISTORY_RECORD_ID=HISTORY_RECORD+1;
	
	private static final int SCREENAD = 8 << BASE_SHIFT;
	
	private static final int SCREENAD_ID=SCREENAD+1;
	
	private static final int UPDATE_APP_LIST_CACHE = 9 << BASE_SHIFT;

	private static final int UPDATE_APP_LIST_CACHE_ID = UPDATE_APP_LIST_CACHE + 1;
	
	/**
	 * Index 10 follows UPDATE_APP_LIST_CACHE at 9, matching the TABLE_NAMES order rather than the
	 * order in which the name constants are declared.
	 */
	private static final int SECONDAD = 10 << BASE_SHIFT;
	
	private static final int SECONDAD_ID=SECONDAD+1;
	
	/**
	 * The highest index is 11, so TABLE_NAMES needs twelve entries, which it has.
	 */
	private static final int OTA_APP_LIST = 11 << BASE_SHIFT;
	
	private static final int OTA_APP_LIST_ID=OTA_APP_LIST+1;
	

	static {

		// Each table gets two patterns: the bare name for the collection and name/# for one row,
		// where # matches only a numeric segment, so a URI ending in al/abc matches nothing.
		mUriMatcher.addURI(DATABASE_AUTHORITY, DATABASE_TABLE_APP_LIST,
				APP_LIST);
		mUriMatcher.addURI(DATABASE_AUTHORITY, DATABASE_TABLE_APP_LIST + "/#",
				APP_LIST_ID);
		
		mUriMatcher.addURI(DATABASE_AUTHORITY, DATABASE_TABLE_DOWNLOAD_TASK,
				DOWNLOAD_TASK);
		mUriMatcher.addURI(DATABASE_AUTHORITY, DATABASE_TABLE_DOWNLOAD_TASK + "/#",
				DOWNLOAD_TASK_ID);
		
		mUriMatcher.addURI(DATABASE_AUTHORITY, DATABASE_TABLE_STATISTICS,
				STATISTICS);
		mUriMatcher.addURI(DATABASE_AUTHORITY, DATABASE_TABLE_STATISTICS + "/#",
				STATISTICS_ID);
		
		mUriMatcher.addURI(DATABASE_AUTHORITY, DATABASE_TABLE_OFFLINE_MESSAGE,
				OFFLINE_MESSAGE);
		mUriMatcher.addURI(DATABASE_AUTHORITY, DATABASE_TABLE_OFFLINE_MESSAGE + "/#",
				OFFLINE_MESSAGE_ID);
		
		mUriMatcher.addURI(DATABASE_AUTHORITY, DATABASE_TABLE_UPDATE_APP_LIST,
				UPDATE_APP_LIST);
		mUriMatcher.addURI(DATABASE_AUTHORITY, DATABASE_TABLE_UPDATE_APP_LIST + "/#",
				UPDATE_APP_LIST_ID);
		
		mUriMatcher.addURI(DATABASE_AUTHORITY, DATABASE_TABLE_FOLDER_INFO,
				FOLDERLIST);
		mUriMatcher.addURI(DATABASE_AUTHORITY, DATABASE_TABLE_FOLDER_INFO + "/#",
				FOLDERLIST_ID);
		
		mUriMatcher.addURI(DATABASE_AUTHORITY, DATABASE_TABLE_API_CACHE,APICACHE);
		mUriMatcher.addURI(DATABASE_AUTHORITY, DATABASE_TABLE_API_CACHE + "/#",
				APICACHE_ID);
		
		mUriMatcher.addURI(DATABASE_AUTHORITY, DATABASE_TABLE_HISTORY_RECORD,HISTORY_RECORD);
		mUriMatcher.addURI(DATABASE_AUTHORITY, DATABASE_TABLE_HISTORY_RECORD + "/#",
				HISTORY_RECORD_ID);
		
		mUriMatcher.addURI(DATABASE_AUTHORITY, DATABASE_TABLE_SCREENAD_INFO,SCREENAD);
		
		mUriMatcher.addURI(DATABASE_AUTHORITY, DATABASE_TABLE_SCREENAD_INFO + "/#",SCREENAD_ID);
		
		mUriMatcher.addURI(DATABASE_AUTHORITY, DATABASE_TABLE_UPDATE_APP_LIST_CACHE, UPDATE_APP_LIST_CACHE);
		mUriMatcher.addURI(DATABASE_AUTHORITY, DATABASE_TABLE_UPDATE_APP_LIST_CACHE + "/#", UPDATE_APP_LIST_CACHE_ID);
		
		mUriMatcher.addURI(DATABASE_AUTHORITY, DATABASE_TABLE_SECONDAD_INFO,SECONDAD);
		mUriMatcher.addURI(DATABASE_AUTHORITY, DATABASE_TABLE_SECONDAD_INFO + "/#",SECONDAD_ID);
		
		mUriMatcher.addURI(DATABASE_AUTHORITY, DATABASE_TABLE_OTA_APP_LIST,OTA_APP_LIST);
		mUriMatcher.addURI(DATABASE_AUTHORITY, DATABASE_TABLE_OTA_APP_LIST + "/#",OTA_APP_LIST_ID);
		
	}

	/**
	 * SQLiteOpenHelper calls onCreate, onUpgrade or onDowngrade from getWritableDatabase,
	 * depending on the version stored in the file compared with DATEBASE_VERSION.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			// The file name depends on the running app's package: apps.db when it equals the
			// package in the check, MainApps.db otherwise. App.getInstance() must already be
			// available when the helper is built.
			super(
					context,
					App.getInstance().getPackageName().equals("com.mycheering.apps") ? "apps.db" : "MainApps.db",
					null, DATEBASE_VERSION);
		}
		

		@Override
		public void onCreate(SQLiteDatabase db) {
			// A fresh file gets every current table at once, so none of the upgrade steps run for
			// it.
			createDatabase(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase sqLiteDatabase, int currentVersion,
				int targetVersion) {
			
			// The checks are separate ifs rather than else-if, so every step whose target is above
			// the stored version runs in order: a file at version 7 runs steps 8, 9 and 10, and a
			// file at version 1 runs all nine.
			if (currentVersion < 2) {
				updateDbToVersion2(sqLiteDatabase);
			}
			
			if (currentVersion < 3) {
				updateDbToVersion3(sqLiteDatabase);
			}
			
			if (currentVersion < 4) {
				updateDbToVersion4(sqLiteDatabase);
			}
			
			if (currentVersion < 5) {
				updateDbToVersion5(sqLiteDatabase);
			}
			
			if (currentVersion<6) {
				updateDbToVersion6(sqLiteDatabase);
			}
			
			if (currentVersion < 7) {
				updateDbToVersion7(sqLiteDatabase);
			}
			if (currentVersion < 8) {
				updateDbToVersion8(sqLiteDatabase);
			}
			if (currentVersion < 9) {
				updateDbToVersion9(sqLiteDatabase);
			}
			if (currentVersion < 10) {
				updateDbToVersion10(sqLiteDatabase);
			}

		}
		
		 @Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion,int newVersion) {
			// Acts only when the target version is 10, and leaves the tables untouched for any
			// other target. It drops nine tables but keeps historyRecord, screenad, secondad and
			// otaapplist; createDatabase then rebuilds the dropped ones, and its IF NOT EXISTS
			// statements leave those four as they are.
			if (newVersion == 10) {
				db.execSQL("DROP TABLE IF EXISTS "+DATABASE_TABLE_APP_LIST);
				db.execSQL("DROP TABLE IF EXISTS "+DATABASE_TABLE_DOWNLOAD_TASK);
				db.execSQL("DROP TABLE IF EXISTS "+DATABASE_TABLE_MANUAL_ADD_APP_LIST);
				db.execSQL("DROP TABLE IF EXISTS "+DATABASE_TABLE_STATISTICS);
				db.execSQL("DROP TABLE IF EXISTS "+DATABASE_TABLE_OFFLINE_MESSAGE);
				db.execSQL("DROP TABLE IF EXISTS "+DATABASE_TABLE_UPDATE_APP_LIST);
				db.execSQL("DROP TABLE IF EXISTS "+DATABASE_TABLE_UPDATE_APP_LIST_CACHE);
				db.execSQL("DROP TABLE IF EXISTS "+DATABASE_TABLE_FOLDER_INFO);
				db.execSQL("DROP TABLE IF EXISTS "+DATABASE_TABLE_API_CACHE);
				// folders was dropped just above, so the six seed rows that createFolderListTable
				// inserts go into an empty table.
				createDatabase(db);
			}
		}
		 
		 /**
		  * 创建数据库
		  * 
		  * @param db
		  */
		 private void createDatabase(SQLiteDatabase db) {
			 // No create step reads another table, so the order does not matter. Each CREATE uses
			 // IF NOT EXISTS, but createFolderListTable inserts its six seed rows on every call,
			 // whether or not the table already existed.
			 createAppListTable(db);
			 createDownloadTaskTable(db);
			 createStatisticsTable(db);
			 createOfflineMessageTable(db);
			 createUpdateAppListTable(db);
			 createUpdateAppListCacheTable(db);
			 createFolderListTable(db);
			 createApiCacheTable(db);
			 createHistortRecordTable(db);
			 createScreenAdTable(db);
			 createSecondAdTable(db);
			 createOTAAppListTable(db);
		 }
		 
		 /**
		  * All four ALTERs share one try, so if one throws (for example because its column is
		  * already present), the ones after it are skipped and the exception is only printed.
		  */
		 private void updateDbToVersion2(SQLiteDatabase db) {
			 try {
				db.execSQL("ALTER TABLE "+DATABASE_TABLE_APP_LIST+" ADD COLUMN cn TEXT");//应用的categoryName
				db.execSQL("ALTER TABLE "+DATABASE_TABLE_APP_LIST+" ADD COLUMN manual INTEGER default 0");//是否手动添加的APP
				db.execSQL("ALTER TABLE "+DATABASE_TABLE_APP_LIST+" ADD COLUMN position INTEGER default 0");//排序
				db.execSQL("ALTER TABLE "+DATABASE_TABLE_DOWNLOAD_TASK+" ADD COLUMN cfrom INTEGER default 0");//应用来自的页面
			} catch (Exception e) {
				e.printStackTrace();
			}
		 }
		 
		 /**
		  * Adds cfromid to dt, inserts one row flagged manual into al, then renumbers the position
		  * column for rows of type 72 and 73.
		  */
		 private void updateDbToVersion3(SQLiteDatabase db) {
			 Cursor cursor =null;
			 try {
				db.execSQL("ALTER TABLE "+DATABASE_TABLE_DOWNLOAD_TASK+" ADD COLUMN cfromid INTEGER ");
				//添加爱淘宝
				DbContent.AppInfo appInfo=new DbContent.AppInfo();
				appInfo.name = "爱淘宝";
				appInfo.pkg = "itaobao";
				appInfo.className="itaobao";
				appInfo.folderType = 72;
				appInfo.manual = 1;
				db.insert(DATABASE_TABLE_APP_LIST, null, appInfo.toOldContentValues());
				
				// Runs for i = 72 and i = 73. Within each type, rows are sorted by manual
				// ascending and then prio descending, and get positions 0, 1, 2 in that order:
				// rows with manual 0 prio 5, manual 0 prio 2 and manual 1 become 0, 1 and 2.
				for (int i = 72; i < 74; i++) {//应用排序
					String where = "type = ? ";
					String[] whereArgs= {String.valueOf(i)};
					String orderBy = "manual asc, prio desc ";
					cursor = db.query(DATABASE_TABLE_APP_LIST, DbContent.AppInfo.OLD_CONTENT_PROJECTION, where, whereArgs, null, null, orderBy);
					int position=0;
					if (cursor != null) {
			    		while (cursor.moveToNext()) {
			    			appInfo = new DbContent.AppInfo();
			    			appInfo.restore(cursor);
			    			appInfo.position=position;
			    			position++;
			    			where = "_id = ? ";
			    			String[] whereArgs1= {String.valueOf(appInfo.mId)};
			    			db.update(DATABASE_TABLE_APP_LIST, appInfo.toOldContentValues(), where, whereArgs1);
			    		}
			    	}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				// Runs whether or not the upgrade threw, so an exception partway through still
				// closes the cursor the variable holds at that moment.
				if (cursor != null) {
					cursor.close();
				}
			}
		 }
		 
		 /**
		  * Inserts a second row flagged manual into al, then moves the row with pkg itaobao, which
		  * step 3 inserted, to type 75.
		  */
		 private void updateDbToVersion4(SQLiteDatabase db) {
			 try {
				//添加浏览器
				DbContent.AppInfo appInfo=new DbContent.AppInfo();
				appInfo.name = "浏览器";
				appInfo.pkg = "com.main.apps";
				appInfo.className="com.main.apps.activity.Web";
				appInfo.folderType = 75;
				appInfo.manual = 1;
				db.insert(DATABASE_TABLE_APP_LIST, null, appInfo.toOldContentValues());
				
				String where = "pkg = ? ";
    			String[] whereArgs1= {"itaobao"};
    			ContentValues values = new ContentValues();
    			values.put("type", 75);
    			db.update(DATABASE_TABLE_APP_LIST, values, where, whereArgs1);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		 }
		 
		 /**
		  * The offmsg table is created first inside the try, so it exists even if one of the
		  * ALTERs that follow fails.
		  */
		 private void updateDbToVersion5(SQLiteDatabase db) {
			 try {
				createOfflineMessageTable(db);
				//添加消息列
				db.execSQL("ALTER TABLE "+DATABASE_TABLE_APP_LIST+" ADD COLUMN msgcount TEXT");
				db.execSQL("ALTER TABLE "+DATABASE_TABLE_APP_LIST+" ADD COLUMN ad INTEGER default 0");
			} catch (Exception e) {
				e.printStackTrace();
			}
		 }
		 
		 /**
		  * dt and statistics are dropped here and recreated at the end of the step with their
		  * current full schema, so their rows are lost. al keeps its rows, but every isDelete is
		  * reset to 0 and the type codes 3, 4, 5 and 6 are remapped.
		  */
		 private void updateDbToVersion6(SQLiteDatabase db) {
			 try {
				 db.execSQL("DROP TABLE IF EXISTS "+DATABASE_TABLE_DOWNLOAD_TASK);
				 db.execSQL("DROP TABLE IF EXISTS "+DATABASE_TABLE_STATISTICS);
				 db.execSQL("ALTER TABLE "+DATABASE_TABLE_APP_LIST+" ADD COLUMN prioprity INTEGER default 0");//应用市场的应用优先级
				 db.execSQL("ALTER TABLE "+DATABASE_TABLE_APP_LIST+" ADD COLUMN detailId INTEGER default 0");//应用详情id
				 db.execSQL("update "+DATABASE_TABLE_APP_LIST+" set isDelete = 0");
				 // The remaps run one at a time. No target value (72, 74, 75, 73) is also a source
				 // value (3 to 6), so a row changed by one statement is never matched by a later
				 // one.
				 db.execSQL("update "+DATABASE_TABLE_APP_LIST+" set type = 72 where type = 3");
				 db.execSQL("update "+DATABASE_TABLE_APP_LIST+" set type = 74 where type = 4");
				 db.execSQL("update "+DATABASE_TABLE_APP_LIST+" set type = 75 where type = 5");
				 db.execSQL("update "+DATABASE_TABLE_APP_LIST+" set type = 73 where type = 6");
				 // These creates share the try with the ALTERs and updates above, so they run only
				 // if every earlier statement in this step succeeded.
				 createFolderListTable(db);
				 createUpdateAppListTable(db);
				 createDownloadTaskTable(db);
				 createStatisticsTable(db);
			} catch (Exception e) {
				e.printStackTrace();
			}
		 }
		 
		 /**
		  * Touches no table; it resets three fields of the shared SettingInfo and saves them.
		  * Unlike the other steps it has no try, so an exception here propagates out of onUpgrade
		  * and getWritableDatabase.
		  */
		 private void updateDbToVersion7(SQLiteDatabase db) {
			 SettingInfo.getInstance().autoSoftCheckUpdateCount = 0;
			 SettingInfo.getInstance().lastSoftUpdateAutoCheck = 0;
			 SettingInfo.getInstance().autoUpdate=false;
			 SettingInfo.getInstance().save();
		 }
		 
		 /**
		  * apiCache is created before the ALTER, so a failing ALTER does not stop the table from
		  * being created.
		  */
		 private void updateDbToVersion8(SQLiteDatabase db) {
			 try {
				 createApiCacheTable(db);
				 db.execSQL("ALTER TABLE "+DATABASE_TABLE_DOWNLOAD_TASK+" ADD COLUMN mimeType INTEGER default 0");
			} catch (Exception e) {
				e.printStackTrace();
			}
		 }
		 
		 private void updateDbToVersion9(SQLiteDatabase db) {
			 try {
				 // Both creates use IF NOT EXISTS, so running this step on a file that already has
				 // either table leaves it unchanged.
				 createHistortRecordTable(db);
				 createScreenAdTable(db);
			} catch (Exception e) {
				e.printStackTrace();
			}
		 }
		 
		 /**
		  * Creates three tables, adds columns to dt and ual, and inserts the folders rows with
		  * marks 96 and 97. All the statements share one try, so the first one that throws skips
		  * every statement after it.
		  */
		 private void updateDbToVersion10(SQLiteDatabase db) {
			 try {
				 createUpdateAppListCacheTable(db);
				 createSecondAdTable(db);
				 createOTAAppListTable(db);
				 db.execSQL("ALTER TABLE "+DATABASE_TABLE_DOWNLOAD_TASK+" ADD COLUMN fatherId INTEGER default 0");
				 db.execSQL("ALTER TABLE "+DATABASE_TABLE_DOWNLOAD_TASK+" ADD COLUMN idDelete INTEGER default 0");
				 db.execSQL("ALTER TABLE "+DATABASE_TABLE_UPDATE_APP_LIST+" ADD COLUMN o INTEGER default 0");
				 // The folder names come from string resources, so the stored names follow the
				 // device locale at the time the upgrade runs.
				 Context context = App.getInstance().getApplicationContext();
				 ContentValues values = new ContentValues();
				 values.put("mark", 96);
				 values.put("name", context.getString(R.string.title_commonlist));
				 db.insert(DATABASE_TABLE_FOLDER_INFO, null, values);
				 
				 values = new ContentValues();
				 values.put("mark", 97);
				 values.put("name", context.getString(R.string.title_gamelist));
				 db.insert(DATABASE_TABLE_FOLDER_INFO, null, values);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		 }
		 
		 /**
		  * 创建消息表
		  * 
		  * @param db 
		  */
		 private void createOfflineMessageTable(SQLiteDatabase db) {
		     // Gets an index named offmsg_sId through createIndex.
		     String sql = "CREATE TABLE IF NOT EXISTS "+DATABASE_TABLE_OFFLINE_MESSAGE+"("
		     + "_id INTEGER PRIMARY KEY autoincrement, "
		     + "sId INTEGER, "
		     + "offType INTEGER, "
		     + "offTime INTEGER, "
		     + "content TEXT, "
		     + "shown INTEGER default 0)";
		     db.execSQL(sql);
		     createIndex(db, DATABASE_TABLE_OFFLINE_MESSAGE, "sId");
		 }
		 
		 /**
		  * 创建应用列表
		  * 
		  * @param db
		  */
		 private void createAppListTable(SQLiteDatabase db) {
		     // The column list already includes every column that steps 2, 5 and 6 add to al by
		     // ALTER; the table is indexed on pkg as al_pkg.
		     String sql = "CREATE TABLE IF NOT EXISTS "+DATABASE_TABLE_APP_LIST+"("
		     + "_id INTEGER PRIMARY KEY autoincrement, "
		     + "sId INTEGER default 0, "
		     + "pkg TEXT, "
		     + "name TEXT, "
		     + "ver TEXT, "
		     + "vc INTEGER default 0, "
		     + "size INTEGER default 0, "
		     + "au TEXT, "
		     + "iu TEXT, "
		     + "type INTEGER default 1, "
		     + "lpt TEXT, "
		     + "isNew INTEGER default 0, "//是否为有更新
		     + "prio INTEGER default 0, "//优先级
		     + "desc TEXT, "
		     + "c32 TEXT, "
		     + "isDelete INTEGER default 0, "
		     + "tag TEXT, "
		     + "cn TEXT, "
		     + "manual INTEGER default 0, "
		     + "position INTEGER default 0, "
		     + "msgcount INTEGER default 0, "
		     + "ad INTEGER default 0, "
		     + "prioprity INTEGER default 0, "
		     + "detailId INTEGER default 0)";
		     db.execSQL(sql);
		     createIndex(db, DATABASE_TABLE_APP_LIST, "pkg");
		 }
		 
		 /**
		  * 创建应用市场应用下载结构表
		  * 
		  * @param db
		  */
		 private void createDownloadTaskTable(SQLiteDatabase db) {
		     // The column list already includes cfrom, cfromid, mimeType, fatherId and idDelete,
		     // which steps 2, 3, 8 and 10 add by ALTER. The table gets two indexes, dt_type and
		     // dt_pkg.
		     String sql = "CREATE TABLE IF NOT EXISTS "+DATABASE_TABLE_DOWNLOAD_TASK+"("
		     + "_id INTEGER PRIMARY KEY autoincrement, "
		     + "sId INTEGER default 0, "
		     + "tn TEXT, "
		     + "tv TEXT, "
		     + "tvc INTEGER default 0, "
		     + "ts INTEGER default 0, "
		     + "du TEXT, "
		     + "dt INTEGER default 0, "
		     + "iu TEXT, "
		     + "state INTEGER default 0, "
		     + "pkg TEXT, "
		     + "type INTEGER default 3, "
		     + "c32 TEXT, "
		     + "cfrom INTEGER default 0, "
		     + "cfromid INTEGER default 0, "
		     + "autoUpdate INTEGER default 0, "
		     + "prioprity INTEGER default 0, "
		     + "position INTEGER default 0, "
		     + "fromDetail INTEGER default 0, "
		     + "detailId INTEGER default 0, "
		     + "mimeType INTEGER default 0, "
		     + "fatherId INTEGER default 0, "
		     + "idDelete INTEGER default 0" + ")";
		     db.execSQL(sql);
		     createIndex(db, DATABASE_TABLE_DOWNLOAD_TASK, "type");
		     createIndex(db, DATABASE_TABLE_DOWNLOAD_TASK, "pkg");
		 }
		 
		 private void createStatisticsTable(SQLiteDatabase db) {
		     // Unlike most tables here, statistics gets no index.
		     String sql = "CREATE TABLE IF NOT EXISTS "+DATABASE_TABLE_STATISTICS+"("
		     + "_id INTEGER PRIMARY KEY autoincrement, "
		     + "action INTEGER default 0, "
		     + "time TEXT, "
		     + "data TEXT, "
		     + "type INTEGER default 3" + ")";
		     db.execSQL(sql);
		 }
		 
		 /**
		  * 创建应用市场更新应用列表
		  * 
		  * @param db
		  */
		 private void createUpdateAppListTable(SQLiteDatabase db) {
			 // Includes the o column that step 10 adds by ALTER, and is indexed on pkg as ual_pkg.
			 String sql = "CREATE TABLE IF NOT EXISTS "+DATABASE_TABLE_UPDATE_APP_LIST+"("
					 + "_id INTEGER PRIMARY KEY autoincrement, "
					 + "sId INTEGER default 0, "
					 + "pkg TEXT, "
					 + "name TEXT, "
					 + "ver TEXT, "
					 + "vc INTEGER default 0, "
					 + "size INTEGER default 0, "
					 + "au TEXT, "
					 + "iu TEXT, "
					 + "desc TEXT, "
					 + "c32 TEXT, "
					 + "tag TEXT, "
					 + "ad INTEGER default 0, "
					 + "igneore INTEGER default 0, "
					 + "prioprity INTEGER default 0, "
					 + "detailId INTEGER default 0, "
					 + "o INTEGER default 0)";
			 db.execSQL(sql);
			 createIndex(db, DATABASE_TABLE_UPDATE_APP_LIST, "pkg");
		 }
		 
		 /**
		  * 创建应用市场更新应用列表本地缓存表的
		  * 
		  * @param db
		  */
		 private void createUpdateAppListCacheTable(SQLiteDatabase db) {
			 // Created by createDatabase on a fresh file and by step 10 on an upgraded one; it has
			 // no index.
			 String sql = "CREATE TABLE IF NOT EXISTS "+DATABASE_TABLE_UPDATE_APP_LIST_CACHE+"("
					 + "_id INTEGER PRIMARY KEY autoincrement, "
					 + "imageUrl TEXT, "
					 + "name TEXT, "
					 + "pkg TEXT, "
					 + "size INTEGER default 0)";
			 db.execSQL(sql);
		 }
		 
		 /**
		  * 创建第二屏广告的表
		  * 
		  * @param db 
		  */
		 private void createSecondAdTable(SQLiteDatabase db) {
			 // Has the same columns as screenad but lives in its own table, with its own URI pair
			 // and TABLE_NAMES index 10.
			 String sql = "CREATE TABLE IF NOT EXISTS "+DATABASE_TABLE_SECONDAD_INFO+"("
					 + "_id INTEGER PRIMARY KEY autoincrement, "
					 + "adappid INTEGER default 0,"
					 + "adcid  INTEGER default 0,"
					 + "adendtime  INTEGER default 0, "
					 + "adid INTEGER default 0, "
					 + "adimageurl TEXT, "
					 + "adshowtimes  INTEGER default 0, "
					 + "adstarttime INTEGER default 0, "
					 + "adtitle TEXT, "
					 + "adurl TEXT)";
			 db.execSQL(sql);
		 }
		 
		 /**
		  * 创建OTA应用列表
		  * 
		  * @param db 
		  */
		 private void createOTAAppListTable(SQLiteDatabase db) {
			 // Created by createDatabase and by step 10; it has no index.
			 String sql = "CREATE TABLE IF NOT EXISTS "+DATABASE_TABLE_OTA_APP_LIST+"("
					 + "_id INTEGER PRIMARY KEY autoincrement, "
					 + "url TEXT, "
					 + "name TEXT, "
					 + "pkg TEXT, "
					 + "version INTEGER default 0, "
					 + "isdelete INTEGER default 0)";
			 db.execSQL(sql);
		 }
		 
		 /**
		  * 创建分类信息表
		  * 
		  * @param db
		  */
		 private void createFolderListTable(SQLiteDatabase db) {
			// Each call inserts six rows, with marks 72, 74, 75, 73, 96 and 97 and names taken
			// from string resources. The table has no unique constraint, so a repeated call adds a
			// second set.
			String sql = "CREATE TABLE IF NOT EXISTS "+DATABASE_TABLE_FOLDER_INFO+"("
		     + "_id INTEGER PRIMARY KEY autoincrement, "
		     + "name TEXT, "
		     + "mark INTEGER default 0)";
			db.execSQL(sql);
			Context context = App.getInstance().getApplicationContext();
			ContentValues values = new ContentValues();
			values.put("mark", 72);
			values.put("name", context.getString(R.string.title_movie));
			db.insert(DATABASE_TABLE_FOLDER_INFO, null, values);
			
			values = new ContentValues();
			values.put("mark", 74);
			values.put("name", context.getString(R.string.title_tools));
			db.insert(DATABASE_TABLE_FOLDER_INFO, null, values);
			
			values = new ContentValues();
			values.put("mark", 75);
			values.put("name", context.getString(R.string.title_common));
			db.insert(DATABASE_TABLE_FOLDER_INFO, null, values);
			
			values = new ContentValues();
			values.put("mark", 73);
			values.put("name", context.getString(R.string.title_play));
			db.insert(DATABASE_TABLE_FOLDER_INFO, null, values);
			
			values = new ContentValues();
			values.put("mark", 96);
			values.put("name", context.getString(R.string.title_commonlist));
			db.insert(DATABASE_TABLE_FOLDER_INFO, null, values);
			
			values = new ContentValues();
			values.put("mark", 97);
			values.put("name", context.getString(R.string.title_gamelist));
			db.insert(DATABASE_TABLE_FOLDER_INFO, null, values);
		 }
		 
		 /**
		  * 创建api缓存
		  * 
		  * @param db
		  */
		 private void createApiCacheTable(SQLiteDatabase db) {
	     // data is stored as a BLOB and url is indexed as apiCache_url.
	     String sql = "CREATE TABLE IF NOT EXISTS "+DATABASE_TABLE_API_CACHE+"("
	     + "_id INTEGER PRIMARY KEY autoincrement, "
	     + "url TEXT, "
	     + "time INTEGER default 0, "
	     + "data BLOB)";
	     db.execSQL(sql);
	     createIndex(db, DATABASE_TABLE_API_CACHE, "url");
		 }
		 
		 /**
		  * 创建历史记录
		  * 
		  * @param db
		  */
		 private void createHistortRecordTable(SQLiteDatabase db) {
	     // Indexed on both type and resourceId, as historyRecord_type and
	     // historyRecord_resourceId.
	     String sql = "CREATE TABLE IF NOT EXISTS "+DATABASE_TABLE_HISTORY_RECORD+"("
	     + "_id INTEGER PRIMARY KEY autoincrement, "
	     + "resourceId INTEGER default 0, "//资源ID
	     + "type INTEGER default 1, "
	     + "date INTEGER)";
	     db.execSQL(sql);
	     createIndex(db, DATABASE_TABLE_HISTORY_RECORD, "type");
	     createIndex(db, DATABASE_TABLE_HISTORY_RECORD, "resourceId");
		 }
		 
		 /**
		  * 创建屏幕广告表
		  * 
		  * @param db
		  */
		 private void createScreenAdTable(SQLiteDatabase db) {
	     // Created by createDatabase on a fresh file and by step 9 on an upgraded one; it has no
	     // index.
	     String sql = "CREATE TABLE IF NOT EXISTS "+DATABASE_TABLE_SCREENAD_INFO+"("
	     + "_id INTEGER PRIMARY KEY autoincrement, "
	     + "adappid INTEGER default 0,"
	     + "adcid  INTEGER default 0,"
	     + "adendtime  INTEGER default 0, "
	     + "adid INTEGER default 0, "
	     + "adimageurl TEXT, "
	     + "adshowtimes  INTEGER default 0, "
	     + "adstarttime INTEGER default 0, "
	     + "adtitle TEXT, "
	     + "adurl TEXT)";
	     db.execSQL(sql);
		 }
		 
		 private void createIndex(SQLiteDatabase db, String tableName, String columnName) {
		   // The index name is table_column, so createIndex(db, "dt", "pkg") creates dt_pkg; IF
		   // NOT EXISTS makes a repeated call a no-op.
		   String sql = "create index if not exists " + tableName + "_" + columnName + " on " +
		           tableName + " (" + columnName + ");";
		   db.execSQL(sql);
		 }
		 
	}

	/**
	 * synchronized, so two threads racing on the first call cannot each build a helper. The
	 * context is used only on that first call and ignored afterwards.
	 */
	public static synchronized SQLiteDatabase getDatabase(Context context) {
		if(mDatabase !=null){
			return mDatabase;
		}
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        mDatabase = databaseHelper.getWritableDatabase();
        return mDatabase;
    }
	
	/**
	 * Nothing is opened here; the first query, insert, update, delete, applyBatch or clearTable
	 * call opens the database through getDatabase.
	 */
	@Override
	public boolean onCreate() {
		return false;
	}

	/**
	 * observer is passed on to the resolver unchanged; every caller in this class passes null.
	 */
	protected void notifyChange(Uri uri, ContentObserver observer) {
		getContext().getContentResolver().notifyChange(uri, observer);
	}
	
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)throws OperationApplicationException {
		Context context = getContext();
		SQLiteDatabase sqLiteDatabase = getDatabase(context);
		 sqLiteDatabase.beginTransaction();
		 try {
			 // super.applyBatch calls this provider's insert, update and delete, which get the
			 // same shared database from getDatabase and so run inside this transaction. If any of
			 // them throws, setTransactionSuccessful is skipped and endTransaction rolls back
			 // every operation in the batch.
			 ContentProviderResult[] contentProviderResult = super.applyBatch(
		             operations);
		     sqLiteDatabase.setTransactionSuccessful();
		     // A single notification on DbContent.CONTENT_URI after the batch. delete suppresses
		     // its own notification while the transaction is open, so this one covers it; insert
		     // and update have already notified their own URIs.
		     notifyChange(DbContent.CONTENT_URI,null);
		     return contentProviderResult;
		     } finally {
		        sqLiteDatabase.endTransaction();
		    }
	}

	@Override
	public String getType(Uri uri) {
		String tableType = "";
		switch (mUriMatcher.match(uri)) {
		case DOWNLOAD_TASK:
			tableType = "vnd.android.cursor.dir/" + DATABASE_TABLE_DOWNLOAD_TASK;
			break;
		case DOWNLOAD_TASK_ID:
			tableType = "vnd.android.cursor.item/" + DATABASE_TABLE_DOWNLOAD_TASK;
			break;
		case APP_LIST:
			tableType = "vnd.android.cursor.dir/" + DATABASE_TABLE_APP_LIST;
			break;
		case APP_LIST_ID:
			tableType = "vnd.android.cursor.item/" + DATABASE_TABLE_APP_LIST;
			break;
		case STATISTICS:
			tableType = "vnd.android.cursor.dir/" + DATABASE_TABLE_STATISTICS;
			break;
		case STATISTICS_ID:
			tableType = "vnd.android.cursor.item/" + DATABASE_TABLE_STATISTICS;
			break;
		case OFFLINE_MESSAGE:
			tableType = "vnd.android.cursor.dir/" + DATABASE_TABLE_OFFLINE_MESSAGE;
			break;
		case OFFLINE_MESSAGE_ID:
			tableType = "vnd.android.cursor.item/" + DATABASE_TABLE_OFFLINE_MESSAGE;
			break;
		case UPDATE_APP_LIST:
			tableType = "vnd.android.cursor.dir/" + DATABASE_TABLE_UPDATE_APP_LIST;
			break;
		case UPDATE_APP_LIST_ID:
			tableType = "vnd.android.cursor.item/" + DATABASE_TABLE_UPDATE_APP_LIST;
			break;
		case FOLDERLIST:
			tableType = "vnd.android.cursor.dir/" + DATABASE_TABLE_FOLDER_INFO;
			break;
		case FOLDERLIST_ID:
			tableType = "vnd.android.cursor.item/" + DATABASE_TABLE_FOLDER_INFO;
			break;
		case APICACHE:
			tableType = "vnd.android.cursor.dir/" + DATABASE_TABLE_API_CACHE;
			break;
		case APICACHE_ID:
			tableType = "vnd.android.cursor.item/" + DATABASE_TABLE_API_CACHE;
			break;
			
		case HISTORY_RECORD:
			tableType = "vnd.android.cursor.dir/" + DATABASE_TABLE_HISTORY_RECORD;
			break;
		case HISTORY_RECORD_ID:
			tableType = "vnd.android.cursor.item/" + DATABASE_TABLE_HISTORY_RECORD;
			break;
			
		case SCREENAD:
			tableType = "vnd.android.cursor.dir/" + DATABASE_TABLE_SCREENAD_INFO;
			break;
		case SCREENAD_ID:
			tableType = "vnd.android.cursor.item/" + DATABASE_TABLE_SCREENAD_INFO;
			break;
			
		case UPDATE_APP_LIST_CACHE:
			tableType = "vnd.android.cursor.dir/" + DATABASE_TABLE_UPDATE_APP_LIST_CACHE;
			break;
			
		case UPDATE_APP_LIST_CACHE_ID:
			tableType = "vnd.android.cursor.item/" + DATABASE_TABLE_UPDATE_APP_LIST_CACHE;
			break;
		case SECONDAD:
			tableType = "vnd.android.cursor.dir/" + DATABASE_TABLE_SECONDAD_INFO;
			break;
			
		case SECONDAD_ID:
			tableType = "vnd.android.cursor.item/" + DATABASE_TABLE_SECONDAD_INFO;
			break;
		case OTA_APP_LIST:
			tableType = "vnd.android.cursor.dir/" + DATABASE_TABLE_OTA_APP_LIST;
			break;
		case OTA_APP_LIST_ID:
			tableType = "vnd.android.cursor.item/" + DATABASE_TABLE_OTA_APP_LIST;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return tableType;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,String[] selectionArgs, String sortOrder) {
		int match = mUriMatcher.match(uri);
		// Computed before the switch. For an unmatched URI it is -1 >> 8 = -1, but the default
		// branch throws before that value could index TABLE_NAMES.
		int table = match >> BASE_SHIFT;
		Cursor c = null;
		Context context = getContext();
		SQLiteDatabase sqLiteDatabase = getDatabase(context);
		String where;
		Uri mNotificationUri = DbContent.CONTENT_URI;
		switch (match) {
		case APP_LIST:
		case DOWNLOAD_TASK:
		case STATISTICS:
		case OFFLINE_MESSAGE:
		case UPDATE_APP_LIST:
		case FOLDERLIST:
		case APICACHE:
		case HISTORY_RECORD:
		case SCREENAD:
		case SECONDAD:
		case UPDATE_APP_LIST_CACHE:
		case OTA_APP_LIST:
			// For a collection URI, the caller's selection, arguments and sort order go to SQLite
			// unchanged.
			c = sqLiteDatabase.query(TABLE_NAMES[table], projection, selection,
	                selectionArgs, null, null, sortOrder);
	        break;
		case APP_LIST_ID:
		case DOWNLOAD_TASK_ID:
		case STATISTICS_ID:
		case OFFLINE_MESSAGE_ID:
		case UPDATE_APP_LIST_ID:
		case FOLDERLIST_ID:
		case APICACHE_ID:
		case HISTORY_RECORD_ID:
		case SCREENAD_ID:
		case SECONDAD_ID:
		case UPDATE_APP_LIST_CACHE_ID:
		case OTA_APP_LIST_ID:
			// parseId reads the last path segment as the row id, and whereWithId limits the
			// caller's selection to that row. selectionArgs pass through unchanged because the id
			// is written into the SQL text rather than bound as an argument.
			long id = ContentUris.parseId(uri);
            where = whereWithId(id, selection);
            c = sqLiteDatabase.query(TABLE_NAMES[table], projection, where,
                    selectionArgs, null, null, sortOrder);
            break;
		default:
			 throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// The cursor gets DbContent.CONTENT_URI as its notification URI only when isTemporary()
		// reports true; otherwise no notification URI is set here.
		if (c !=null &&   isTemporary()) {  
			final Context mContext = context;  
            c.setNotificationUri(mContext.getContentResolver(), mNotificationUri);
        }
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,String[] selectionArgs) {
		int match = mUriMatcher.match(uri);
		int table = match >> BASE_SHIFT;
		String where;
		Context context = getContext();
		SQLiteDatabase sqLiteDatabase = getDatabase(context);
		int numRows = 0;
		switch (match) {
		case APP_LIST:
		case DOWNLOAD_TASK:
		case STATISTICS:
		case OFFLINE_MESSAGE:
		case UPDATE_APP_LIST:
		case FOLDERLIST:
		case APICACHE:
		case HISTORY_RECORD:
		case SCREENAD:
		case SECONDAD:
		case UPDATE_APP_LIST_CACHE:
		case OTA_APP_LIST:
			// For a collection URI, the caller's selection decides which rows change; with a null
			// selection, SQLite updates every row in the table.
			numRows = sqLiteDatabase.update(TABLE_NAMES[table], values, selection,selectionArgs);
			break;
		case APP_LIST_ID:
		case DOWNLOAD_TASK_ID:
		case STATISTICS_ID:
		case OFFLINE_MESSAGE_ID:
		case UPDATE_APP_LIST_ID:
		case FOLDERLIST_ID:
		case APICACHE_ID:
		case HISTORY_RECORD_ID:
		case SCREENAD_ID:
		case SECONDAD_ID:
		case UPDATE_APP_LIST_CACHE_ID:
		case OTA_APP_LIST_ID:
			// The row id is combined with the caller's selection, so a row URI updates at most the
			// one row with that _id.
			long id = ContentUris.parseId(uri);
			where = whereWithId(id, selection);
			numRows = sqLiteDatabase.update(TABLE_NAMES[table], values, where,selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Observers are notified on the exact URI passed in, collection or row, and only when at
		// least one row changed.
		if (numRows > 0) {
			notifyChange(uri, null);//通知内容改变
		}
		return numRows;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = mUriMatcher.match(uri);
    	int table = match >> BASE_SHIFT;
    	 String where;
    	 Context context = getContext();
    	 SQLiteDatabase sqLiteDatabase = getDatabase(context);
    	 int numRows = 0;
    	 switch (match) {
    	 	case APP_LIST:
    	 	case DOWNLOAD_TASK:
    	 	case STATISTICS:
    	 	case OFFLINE_MESSAGE:
    	 	case UPDATE_APP_LIST:
    	 	case FOLDERLIST:
    	 	case APICACHE:
    	 	case HISTORY_RECORD:
    	 	case SCREENAD:
    	 	case SECONDAD:
    	 	case UPDATE_APP_LIST_CACHE:
    	 	case OTA_APP_LIST:
    	 		// With a null selection on a collection URI, SQLite deletes every row in the
    	 		// table.
    	 		numRows = sqLiteDatabase
                .delete(TABLE_NAMES[table], selection, selectionArgs);
    	 		break;
    	 	case APP_LIST_ID:
    	 	case DOWNLOAD_TASK_ID:
    	 	case STATISTICS_ID:
    	 	case OFFLINE_MESSAGE_ID:
    	 	case UPDATE_APP_LIST_ID:
    	 	case FOLDERLIST_ID:
    	 	case APICACHE_ID:
    	 	case HISTORY_RECORD_ID:
    	 	case SCREENAD_ID:
    	 	case SECONDAD_ID:
    	 	case UPDATE_APP_LIST_CACHE_ID:
    	 	case OTA_APP_LIST_ID:
    	 		long id = ContentUris.parseId(uri);
                where = whereWithId(id, selection);
                numRows = sqLiteDatabase
                        .delete(TABLE_NAMES[table], where, selectionArgs);
                break;
    	 default:
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
    	 // Skipped while a transaction is open, which covers deletes made through applyBatch.
    	 // Otherwise it notifies the URI built by appending the first path segment (the table
    	 // name) to DbContent.CONTENT_URI, so a delete on .../al/5 notifies the al collection
    	 // rather than the row.
    	 if (numRows > 0&& !sqLiteDatabase.inTransaction()) {
    		 String path = uri.getPathSegments().get(0);
    		 Uri suri = Uri.parse(DbContent.CONTENT_URI + "/" + path);
    		 notifyChange(suri, null);
    	 }
    	 return numRows;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri retUri;
    	int match = mUriMatcher.match(uri);
    	int table = match >> BASE_SHIFT;
    	Context context = getContext();
    	SQLiteDatabase sqLiteDatabase = getDatabase(context);
    	 // Only collection URIs are accepted; an insert on a row URI such as .../al/5 falls to the
    	 // default branch and throws.
    	 switch (match) {
    	 case APP_LIST:
	 	 case DOWNLOAD_TASK:
	 	 case STATISTICS:
	 	 case OFFLINE_MESSAGE:
	 	 case UPDATE_APP_LIST:
	 	 case FOLDERLIST:
	 	 case APICACHE:
	 	 case HISTORY_RECORD:
	 	 case SCREENAD:
	 	 case SECONDAD:
	 	 case UPDATE_APP_LIST_CACHE:
	 	 case OTA_APP_LIST:
	 		 // SQLiteDatabase.insert returns -1 when the row cannot be inserted, so the returned
	 		 // Uri then ends in /-1, and notifyChange still runs.
	 		 long id = sqLiteDatabase.insert(TABLE_NAMES[table], null, values);
	 		 retUri = ContentUris.withAppendedId(uri, id);
	 		 notifyChange(uri, null);
             break;
    	 default:
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
    	 return retUri;
	}
	
	/**
     * 清空相关的表的数据
     * 
     * @param tableName
     */
	public static void clearTable(String tableName){
	    	// Can be called without a provider instance, because it reaches the shared database
	    	// through the application context.
	    	Context context = App.getInstance().getApplicationContext();
	    	SQLiteDatabase sqLiteDatabase = getDatabase(context);
	    	sqLiteDatabase.execSQL("delete from "+ tableName);
	    	// Setting seq to 0 in sqlite_sequence makes the next AUTOINCREMENT _id for this table
	    	// start again at 1; if the table has no sequence row, the update changes nothing.
	    	sqLiteDatabase.execSQL("update sqlite_sequence set seq=0 where name=?", new Object[] { tableName });
    	}
	
	
	/**
	 * Writes _id=<id> and, when a selection is given, appends it in parentheses so its own OR
	 * terms cannot widen the match. id 5 with "pkg=? OR type=?" gives _id=5 AND (pkg=? OR type=?),
	 * while a null or empty selection gives just _id=5.
	 */
	private String whereWithId(long id, String selection) {
        StringBuilder sb = new StringBuilder(256);
        sb.append("_id=");
        sb.append(id);
        if (!TextUtils.isEmpty(selection)) {
            sb.append(" AND (");
            sb.append(selection);
            sb.append(')');
        }
        return sb.toString();
    }
}
