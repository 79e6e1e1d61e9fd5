/*
 * Base for downloads from the SMB share. Callers set source and destination through the setters,
 * then call execute, which stores the manager and submits this Runnable to an executor pool. The
 * worker thread copies the remote file into a local file through MktUtil.download, reporting
 * progress to onPublishProgress. It then calls postBackground and posts the result. A single
 * main-looper Handler delivers onProgressUpdate and then exactly one of onSuccess or onFailure on
 * the main thread.
 */
package com.evreria.cathaymarket.service.cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.evreria.cathaymarket.service.smb.MktSmbMgr;
import com.evreria.cathaymarket.util.MktConst;
import com.evreria.cathaymarket.util.MktUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.Future;

import jcifs.smb.SmbFile;

public abstract class AbsCmdSmbDownload<V> implements Runnable,
		IAsynDownload<V> {
	private V mResult = null;
	private String mSrcDir = null;
	private String mDstDir = null;
	private String mSrcFileName = null;
	private String mDstFileName = null;
	private int mSrcFileSize = 0;
	private File mDstFile = null;
	private int progress = 0;
	private MktSmbMgr mSmbMgr = null;
	private Future<?> mFuture = null;
	private boolean mFailed = false;

	private static final int MESSAGE_POST_RESULT = 0x01;
	private static final int MESSAGE_POST_PROGRESS = 0x02;

	/**
	 * Shared by all instances; each message carries its download in obj. Progress is read when the
	 * message is handled, so a burst of updates shows the latest value.
	 */
	private static final Handler HANDLER = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			@SuppressWarnings("unchecked")
			AbsCmdSmbDownload<?> am = (AbsCmdSmbDownload<?>) msg.obj;
			if (am != null) {
				switch (msg.what) {
				case MESSAGE_POST_RESULT:
					am.finish();
					break;
				case MESSAGE_POST_PROGRESS:
					am.onProgressUpdate(am.getProgress());
					break;
				}
			}
		}
	};

	@Override
	public void cancel() {
		if (mFuture != null) {
			// A task cancelled before it starts never runs, so neither callback fires.
			mFuture.cancel(true);
		}
	}

	@Override
	public boolean execute(MktSmbMgr mgr) {
		mSmbMgr = mgr;
		go();
		return true;
	}

	public void finish() {
		if (mFailed) {
			onFailure();
		} else {
			onSuccess(mResult);
		}
	}

	@Override
	public int getFileSize() {
		return mSrcFileSize;
	}

	public int getProgress() {
		return progress;
	}

	public final void go() {
		
		// Uses the destination name if set, else the source name. Names ending in png,
		// case-sensitive, go to the image pool and all others to the file pool.
		if((mDstFileName != null ? mDstFileName : mSrcFileName).matches(".*png$")){
			mFuture = MktConst.instance().submitImgAsynMission(this);
		} else {
			mFuture = MktConst.instance().submitFileAsynMission(this);
		}
	}

	@Override
	public final void onPublishProgress(int value) {
		this.progress = value;
		HANDLER.obtainMessage(MESSAGE_POST_PROGRESS, 0, 0, this).sendToTarget();
	}

	@Override
	public void run() {
		try {
			// Root, directory and file name are joined without separators, so each part must
			// already end with any separator it needs.
			SmbFile srcFile = new SmbFile(mSmbMgr.getRootDir().toString()
					+ mSrcDir + mSrcFileName);

			if (mDstFileName == null) {
				mDstFileName = mSrcFileName;
			}

			mDstFile = new File(mDstDir, mDstFileName);

			RandomAccessFile raf = new RandomAccessFile(mDstFile, "rw");

			InputStream srcStream = srcFile.getInputStream();

			// A false result from MktUtil.download marks the download as failed.
			mFailed = !MktUtil.download(srcStream, raf, this);
		} catch (IOException e) {
			mFailed = true;
			Log.d("samba", mSmbMgr.getRootDir().toString() + mSrcDir
					+ mSrcFileName + " 出错 " + e);
		}
		// postBackground runs on the worker thread and only after success. The result message is
		// sent in every case, so finish always runs once on the main thread.
		mResult = mFailed ? null : postBackground(mDstFile);
		HANDLER.obtainMessage(MESSAGE_POST_RESULT, 0, 0, this)
				.sendToTarget();
	}

	@Override
	public void setDstDir(String dir) {
		mDstDir = dir;
	}

	@Override
	public void setDstFileName(String filename) {
		mDstFileName = filename;
	}

	@Override
	public void setSrcDir(String dir) {
		mSrcDir = dir;
	}

	@Override
	public void setSrcFilename(String filename) {
		mSrcFileName = filename;
	}

	@Override
	public void setSrcFileSize(int size) {
		this.mSrcFileSize = size;
	}
}
