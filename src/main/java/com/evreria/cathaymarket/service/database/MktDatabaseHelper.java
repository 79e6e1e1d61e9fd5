package com.evreria.cathaymarket.service.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.evreria.cathaymarket.util.MktConst;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.sql.SQLException;

/**
 * 市场的数据库(在缓存目录下，版本不符时由MktApp改名弃用)
 */
public class MktDatabaseHelper extends OrmLiteSqliteOpenHelper {
	public static final String DATABASE_FILE = MktConst.instance().CACHE_DIR + File.separator + "cathaymarket.db";
	private static final int DATABASE_VERSION = 2;

	public MktDatabaseHelper(Context context) {
		super(context, DATABASE_FILE, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, CathayTableApkInfo.class);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			TableUtils.dropTable(connectionSource, CathayTableApkInfo.class, true);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		onCreate(database, connectionSource);
	}
}
