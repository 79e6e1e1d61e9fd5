/*
 * Singleton that finds the market's SMB share on the gateway and exposes the catalogue parsed from
 * its index file. init connects on a background thread, locates index.dat in an sd-style top
 * folder, records the root, switches to SPEED mode, broadcasts detection and loads the phone list.
 * readIndexFileContent must follow a successful init: it parses the index on another thread and
 * broadcasts readiness. The catalogue getters return null until that parse completes, and failures
 * broadcast ONLINE_ENTER instead. uploadLog writes pending install records to the share.
 */
package com.evreria.cathaymarket.service.smb;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.evreria.cathaymarket.MktApp;
import com.evreria.cathaymarket.service.cmd.ICmd;
import com.evreria.cathaymarket.service.cmd.IExecutable;
import com.evreria.cathaymarket.service.database.CathayTableApkInfo;
import com.evreria.cathaymarket.service.database.MktDBMgr;
import com.evreria.cathaymarket.service.online.MktHttpServer;
import com.evreria.cathaymarket.util.AppUpdateVersion;
import com.evreria.cathaymarket.util.EnumOnlineMode;
import com.evreria.cathaymarket.util.MktConst;
import com.evreria.cathaymarket.util.MktUtil;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import jcifs.Config;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileFilter;
import jcifs.smb.SmbFileOutputStream;

import org.json.JSONException;

public final class MktSmbMgr implements IExecutable<MktSmbMgr> {

	private static final String INDEX_DAT_FILE_NAME = "index.dat";
	private static final String CELLPHONE_FILE_NAME = "phone";
	private static MktSmbMgr SINGLETON = new MktSmbMgr();

	private SmbFile mRootDir = null;
	private String mGateway = null;
	private SmbFile mIndexFile = null;
	private MyJSONObject mMyJSONObject = null;

	private List<String> mCellphones = null;

	private MktSmbMgr() {
		// jcifs settings are process-wide and are applied before any SmbFile exists: a 10 s
		// response timeout, DNS-only name resolution, an empty domain and the share login.
		Config.setProperty("jcifs.smb.client.responseTimeout", "10000");
		Config.setProperty("jcifs.smb.client.domain", "");
		Config.setProperty("jcifs.resolveOrder", "DNS");
		Config.setProperty("jcifs.smb.client.username", "admin");
		Config.setProperty("jcifs.smb.client.password", "SMB_PASSWORD_PLACEHOLDER");
	}

	public static MktSmbMgr instance() {
		return SINGLETON;
	}

	public void addLineInstalledApk(Apk apk) {
		if (mMyJSONObject != null) {
			mMyJSONObject.addLineDownloadApk(apk);
		}
	}

	@Override
	public boolean execute(ICmd<MktSmbMgr> cmd) {
		// Commands receive this manager and their own result is returned unchanged.
		return cmd.execute(this);
	}

	private SmbFile findIndexDat(SmbFile rootdir) throws SmbException {
		SmbFile indexFile = null;
		if (rootdir != null) {
			SmbFile[] topDir = rootdir.listFiles(new SmbFileFilter() {

				@Override
				public boolean accept(SmbFile file) throws SmbException {
					// Top folders must be sd plus one letter and an optional digit, for example
					// sda/ or sdb1/; jcifs directory names end with a slash.
					return file.getName().matches("^sd\\p{Alpha}\\p{Digit}?/$") && file.isDirectory();
				}
			});
			// Stops at the first top folder that holds a plain index.dat, so listing order decides
			// the winner when several do.
			for (SmbFile file : topDir) {
				SmbFile[] dats = file.listFiles(new SmbFileFilter() {

					@Override
					public boolean accept(SmbFile pathname) throws SmbException {
						return pathname.getName().equals(INDEX_DAT_FILE_NAME) && !pathname.isDirectory();
					}
				});
				if (dats != null && dats.length > 0) {
					indexFile = dats[0];
					break;
				}
			}
		}
		return indexFile;
	}

	public List<Apk> getApks() {
		return mMyJSONObject != null ? mMyJSONObject.getApks() : null;
	}

	public List<Category> getCategorys() {
		return mMyJSONObject != null ? mMyJSONObject.getCategorys() : null;
	}

	public List<String> getCellphones() {
		return mCellphones;
	}

	public String getDevId() {
		return mMyJSONObject != null ? mMyJSONObject.getDevId() : null;
	}

	public List<Music> getMusics() {
		return mMyJSONObject != null ? mMyJSONObject.getMusics() : null;
	}

	public SmbFile getRootDir() {
		return mRootDir;
	}

	public List<Video> getVideos() {
		return mMyJSONObject != null ? mMyJSONObject.getVideos() : null;
	}

	public void init(String gateway) {
		mGateway = gateway;

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					String urlStr = "smb://" + mGateway + "/huaxiayou/";
					SmbFile mRootDirString = new SmbFile(urlStr);
					// A failed connection throws IOException and takes the catch branch, which
					// broadcasts ONLINE_ENTER.
					mRootDirString.connect();
					mIndexFile = findIndexDat(mRootDirString);
					if (mIndexFile != null) {
						// The folder holding index.dat becomes the root for every later path,
						// including AppUpdateVersion's.
						mRootDir = new SmbFile(mIndexFile.getParent());
						AppUpdateVersion.rootDir = mRootDir.toString();
						MktApp.instance().setOnlineMode(EnumOnlineMode.SPEED);
						LocalBroadcastManager.getInstance(MktApp.instance()).sendBroadcast(
								new Intent("market.action.onlinemode.detected"));
						try {
							// The phone list is optional: a read failure is only logged and
							// mCellphones stays null. Content is decoded with the default charset
							// and split on ;, so a;b gives two entries.
							String mCellphoneFileStr = mRootDir.toString() + MktConst.instance().SUB_DIR_FILE + CELLPHONE_FILE_NAME;
							SmbFile mCellphoneFile = new SmbFile(mCellphoneFileStr);
							byte[] receive = MktUtil.readAll(mCellphoneFile.getInputStream());
							String read = new String(receive);
							String[] rets = read.split(";");
							mCellphones = Arrays.asList(rets);
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						LocalBroadcastManager.getInstance(MktApp.instance()).sendBroadcast(
								new Intent("com.evreria.cathay.market.action.ONLINE_ENTER"));
					}
				} catch (IOException e) {
					e.printStackTrace();
					LocalBroadcastManager.getInstance(MktApp.instance()).sendBroadcast(
							new Intent("com.evreria.cathay.market.action.ONLINE_ENTER"));
				}
			}

		}).start();
	}

	/**
	 * Returns false in every case and reports the outcome by broadcast; without a successful init,
	 * mIndexFile is null and nothing runs.
	 */
	public boolean readIndexFileContent() {
		if (mIndexFile != null) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						// The catalogue is assigned before the HTTP server gets the root and
						// before the ready broadcast goes out.
						mMyJSONObject = MktUtil.parseIndex(mIndexFile.getInputStream());
						MktHttpServer.instance().setSmbRootDir(mRootDir);
						LocalBroadcastManager.getInstance(MktApp.instance()).sendBroadcast(
								new Intent("market.action.smb.index.ready"));
					} catch (JSONException e) {
						e.printStackTrace();
						LocalBroadcastManager.getInstance(MktApp.instance()).sendBroadcast(
								new Intent("com.evreria.cathay.market.action.ONLINE_ENTER"));
					} catch (IOException e) {
						e.printStackTrace();
						LocalBroadcastManager.getInstance(MktApp.instance()).sendBroadcast(
								new Intent("com.evreria.cathay.market.action.ONLINE_ENTER"));
					}
				}
			}).start();
		}
		return false;
	}

	/**
	 * Afterwards the catalogue getters return null; mIndexFile and mCellphones are left as they
	 * are.
	 */
	public void release() {
		mGateway = null;
		if (mRootDir != null) {
			mRootDir = null;
		}
		if (mMyJSONObject != null) {
			mMyJSONObject = null;
		}
	}

	/**
	 * Writes the records from queryApkInfo4Log(false) as one file in the share's upload cache
	 * folder, then marks each one uploaded; with no root or no records it does nothing.
	 */
	public void uploadLog() {
		try {
			if (mRootDir != null) {
				List<CathayTableApkInfo> listApk = MktDBMgr.instance().queryApkInfo4Log(false);
				if (listApk != null && listApk.size() > 0) {
					RequestParams rp = MktUtil.genUploadLog(listApk);
					SmbFile cacheDir = new SmbFile(mRootDir.toString() + MktConst.instance().SUB_DIR_UPLOAD_CACHE);
					if (cacheDir.exists()) {
						// A plain file occupying the cache folder name is replaced by a directory.
						if (cacheDir.isFile()) {
							cacheDir.delete();
							cacheDir.mkdirs();
						}
					} else {
						cacheDir.mkdirs();
					}
					// A random UUID name gives each upload batch its own file.
					SmbFile cacheFile = new SmbFile(cacheDir, UUID.randomUUID().toString());
					cacheFile.createNewFile();
					SmbFileOutputStream sfos = new SmbFileOutputStream(cacheFile);
					sfos.write(rp.toString().getBytes());
					sfos.flush();
					sfos.close();
					// Records are marked only after the file has been written and closed; an
					// IOException earlier leaves them unmarked.
					for (CathayTableApkInfo apkInfo : listApk) {
						apkInfo.setUploadedRouter(true);
						MktDBMgr.instance().createOrUpdate(apkInfo);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
