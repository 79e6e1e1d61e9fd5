package com.evreria.cathaymarket.service.database;

import com.evreria.cathaymarket.MktApp;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.List;

/**
 * 下载/安装记录的存取
 */
public class MktDBMgr {
	private static MktDBMgr mInstance = null;
	private final MktDatabaseHelper mHelper;

	private MktDBMgr() {
		mHelper = new MktDatabaseHelper(MktApp.instance());
	}

	public static synchronized MktDBMgr instance() {
		if (mInstance == null)
			mInstance = new MktDBMgr();
		return mInstance;
	}

	private Dao<CathayTableApkInfo, Integer> dao() throws SQLException {
		return mHelper.getDao(CathayTableApkInfo.class);
	}

	public void createOrUpdate(CathayTableApkInfo apk) {
		try {
			dao().createOrUpdate(apk);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 按例查询：匹配example中所有非默认值的字段
	 */
	public List<CathayTableApkInfo> qbe(CathayTableApkInfo example) throws SQLException {
		return dao().queryForMatching(example);
	}

	/**
	 * 已安装而尚未上传的记录
	 * 
	 * @param cloud true 未上传云端的；false 未写入路由器的
	 */
	public List<CathayTableApkInfo> queryApkInfo4Log(boolean cloud) throws SQLException {
		return dao().queryBuilder().where().isNotNull(CathayTableApkInfo.INSTALL_TIME).and()
				.eq(cloud ? CathayTableApkInfo.UPLOADED_CLOUD : CathayTableApkInfo.UPLOADED_ROUTER, false).query();
	}

	/**
	 * 删除已上传云端且已写入路由器的记录
	 */
	public void deleteUploadedLog() throws SQLException {
		DeleteBuilder<CathayTableApkInfo, Integer> db = dao().deleteBuilder();
		db.where().eq(CathayTableApkInfo.UPLOADED_CLOUD, true).and().eq(CathayTableApkInfo.UPLOADED_ROUTER, true);
		db.delete();
	}
}
