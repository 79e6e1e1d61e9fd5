/*
 * Base for HTTP downloads. The source file name holds the full URL, and execute ignores the
 * manager and submits the task to the file pool. On the worker thread it connects with a 30-second
 * connect timeout and takes the file size from Content-Length. It copies the body into a file
 * under the destination directory and then calls postBackground. A main-looper Handler shared by
 * all instances delivers progress and then one of onSuccess or onFailure.
 */
package com.evreria.cathaymarket.service.cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evreria.cathaymarket.service.smb.MktSmbMgr;
import com.evreria.cathaymarket.util.MktConst;
import com.evreria.cathaymarket.util.MktUtil;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Future;

public abstract class AbsFileHttpAsynDownloader<V> implements Runnable,
		IAsynDownload<V> {
	private String mSrcFileName = null;
	private File mDstFile = null;
	private String mDstDir = null;
	private String mDstFileName = null;
	private V mResult = null;
	private int mSrcFileSize = 0;
	private int progress = 0;
	private Future<?> mFuture = null;
	private boolean mFailed = false;

	/**
	 * Applied to connecting only; no read timeout is set.
	 */
	private static final int REQUEST_TIME = 30 * 1000;

	private static final int MESSAGE_POST_RESULT = 0x01;
	private static final int MESSAGE_POST_PROGRESS = 0x02;

	private static final Handler HANDLER = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			@SuppressWarnings("unchecked")
			AbsFileHttpAsynDownloader<?> ahttp = (AbsFileHttpAsynDownloader<?>) msg.obj;
			if (ahttp != null) {
				switch (msg.what) {
				case MESSAGE_POST_RESULT:
					ahttp.finish();
					break;
				case MESSAGE_POST_PROGRESS:
					ahttp.onProgressUpdate(ahttp.getProgress());
					break;
				}
			}
		}
	};

	@Override
	public void cancel() {
		if (mFuture != null) {
			mFuture.cancel(true);
		}
	}

	@Override
	public boolean execute(MktSmbMgr executor) {
		startDownLoad();
		return true;
	}

	private void finish() {
		if (mFailed) {
			onFailure();
		} else {
			onSuccess(mResult);
		}
	}

	@Override
	public int getFileSize() {
		return this.mSrcFileSize;
	}

	public int getProgress() {
		return this.progress;
	}

	@Override
	public void onPublishProgress(int progress) {
		this.progress = progress;
		HANDLER.obtainMessage(MESSAGE_POST_PROGRESS, 0, 0, this).sendToTarget();
	}

	@Override
	public synchronized void run() {
		try {
			URL url = new URL(mSrcFileName);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			connection.setConnectTimeout(REQUEST_TIME);

			InputStream download = connection.getInputStream();
			// getContentLength returns -1 when the server sends no length, and getFileSize then
			// reports -1.
			setSrcFileSize(connection.getContentLength());
			// The destination file name must be set, since no default is taken from the URL. A
			// null name makes new File throw NullPointerException, which the catch turns into a
			// failure.
			mDstFile = new File(mDstDir, mDstFileName);

			RandomAccessFile raf = new RandomAccessFile(mDstFile, "rw");
			mFailed = !MktUtil.download(download, raf, this);
		} catch (Exception e) {
			mFailed = true;
			e.printStackTrace();
		}
		// As in the SMB downloader, postBackground runs only on success and the result message is
		// posted in every case.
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

	public void setProgress(int progress) {
		this.progress = progress;
	}

	@Override
	public void setSrcDir(String dir) {
		// not used: the source is a full URL
	}

	@Override
	public void setSrcFilename(String filename) {
		mSrcFileName = filename;
	}

	@Override
	public void setSrcFileSize(int size) {
		this.mSrcFileSize = size;
	}

	private void startDownLoad() {
		mFuture = MktConst.instance().submitFileAsynMission(this);
	}
}
