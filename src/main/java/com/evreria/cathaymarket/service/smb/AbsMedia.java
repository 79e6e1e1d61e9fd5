/*
 * Base for downloadable media items shown with a progress bar, with two delivery paths chosen by
 * MktServer's isUSBAlive flag. Over USB, a download click sends a CodecUSBStartInstall request.
 * pushing() then starts a timer that simulates progress, and pushed() renames the received cache
 * file and switches the bar to open. Over SMB, the click runs an AbsCmdSmbDownload through
 * MktSmbMgr, and its callbacks drive the bar. setLocalFileName must run before a bar is bound,
 * because setProgressBar and both listeners use mLocalFile.
 */
package com.evreria.cathaymarket.service.smb;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.evreria.cathaymarket.MktApp;
import com.evreria.cathaymarket.R;
import com.evreria.cathaymarket.pcserver.MktServer;
import com.evreria.cathaymarket.service.cmd.AbsCmdSmbDownload;
import com.evreria.cathaymarket.service.comm.codec.CodecUSBStartInstall;
import com.evreria.cathaymarket.ui.component.MyProgressBar;
import com.evreria.cathaymarket.util.MktConst;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public abstract class AbsMedia {

	private static final int PERIOD_TIME = 1000;
	/**
	 * One timer thread shared by every media item; each item schedules its own task on it.
	 */
	private static final Timer mPushProgressTimer = new Timer("Media");

	private MyProgressBar mBar;

	private String mFilename;

	protected int mId = -1;
	protected String mShowname = null;
	protected int mSize;
	private AbsCmdSmbDownload<File> mDownload = null;
	private View mView = null;
	private int progress = 0;
	private boolean isStartDown = false;
	private boolean isPushFinish = false;
	private View.OnClickListener lisner = null;

	protected abstract String getFileType();

	public int getId() {
		return mId;
	}

	public String getName() {
		return mShowname;
	}

	public View getView() {
		return mView;
	}

	public boolean pushed(final String filename) {
		boolean ret = false;
		// Matches by prefix, so a pushed name that extends the expected file name also counts;
		// true means this item claimed the notification.
		if (filename.startsWith(mFilename)) {
			ret = true;
			stopTimer();

			// The pushed file arrives in the media cache under its source name and is renamed to
			// the display-based local name that the open listener uses.
			File file = new File(MktConst.instance().CACHE_MEDIA_DIR, mFilename);
			if (file.exists() && file.isFile()) {
				file.renameTo(mLocalFile);
			}
			
			mBar.post(new Runnable() {

				@Override
				public void run() {
					progress = 100;
					mBar.setEnabled(true);
					isPushFinish = true;

					mBar.setOnClickListener(mOpenListener);
					mBar.setProgress(progress);
					mBar.setTextStr(mBar.getContext().getString(R.string.download_open));
				}
			});
		}
		return ret;
	}

	/**
	 * Unlike pushed, this requires an exact name match, and the timer start is posted to the bar's
	 * thread.
	 */
	public boolean pushing(String filename) {
		boolean ret = false;
		if (filename.equals(mFilename)) {
			ret = true;
			mBar.post(new Runnable() {

				@Override
				public void run() {
					startTimer();
				}
			});
		}
		return ret;
	}

	protected void setLocalFileName(String filename) {
		mFilename = filename;

		// Replaces everything up to the last dot with the show name and keeps the extension;
		// a.b.mp3 with show name Song gives Song.mp3. mShowname must already be set.
		String localName = mFilename.replaceAll(".*\\.", mShowname + "\\.");
		mLocalFile = new File(MktConst.instance().CACHE_MEDIA_DIR, localName);
	}

	public void setProgressBar(MyProgressBar v) {
		// Only binds a bar whose Integer tag equals this item's id, so a recycled view tagged for
		// another item is ignored.
		Integer index = (Integer) v.getTag();
		if (index == mId) {
			mBar = v;
			// Chooses the bar state in order: a complete local file of the expected size shows
			// open; no click yet shows download; clicked with no progress shows waiting; otherwise
			// the current progress is shown, or open once a USB push has finished.
			if (mLocalFile.exists() && mLocalFile.length() == mSize) {
				lisner = mOpenListener;
				mBar.setTextStr(mBar.getContext().getString(R.string.download_open));
				mBar.setProgress(100);
			} else if ((lisner == null && !isClickDown) || (lisner == mDownloadListener && !isClickDown)) {
				lisner = mDownloadListener;
				mBar.setProgress(0);
				mBar.setTextStr(mBar.getContext().getString(R.string.download));
			} else if (lisner == mDownloadListener && isClickDown && !isStartDown) {
				mBar.setTextStr(mBar.getContext().getString(R.string.download_wait));
			} else {
				if (MktServer.getInstance().isUSBAlive) {
					if (isPushFinish) {
						mBar.setProgress(100);
						mBar.setTextStr(mBar.getContext().getString(R.string.download_open));
					} else {
						mBar.setProgress(progress);
						mBar.setText(progress);
					}
				} else {
					mBar.setProgress(progress);
					mBar.setText(progress);
				}
			}
			// In the last two branches lisner keeps the listener chosen earlier.
			mBar.setOnClickListener(lisner);
		}
	}

	public void setView(View view) {
		mView = view;
	}

	/**
	 * Once stopTimer has cleared the task this does nothing, so progress is simulated at most once
	 * per item.
	 */
	private void startTimer() {
		if (mPushProTTask != null) {
			mBar.setTextStr(mBar.getContext().getString(R.string.pushing));
			isStartDown = true;
			// The first tick runs at once, then one every second.
			mPushProgressTimer.schedule(mPushProTTask, 0, PERIOD_TIME);
		}
	}

	private void stopTimer() {
		if (mPushProTTask != null) {
			mPushProTTask.cancel();
			mPushProTTask = null;
		}
	}

	/**
	 * Guarded by mDownload, so repeated clicks during an SMB transfer start nothing; the view
	 * stays disabled until onFailure or a successful onSuccess re-enables it.
	 */
	private final View.OnClickListener mDownloadListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			if (mDownload == null) {
				v.setEnabled(false);
				if (MktServer.getInstance().isUSBAlive) {
					CodecUSBStartInstall cusi = new CodecUSBStartInstall();
					cusi.addFilename(mFilename);
					MktServer.getInstance().write(cusi);
				} else {
					mDownload = new AbsCmdSmbDownload<File>() {

						@Override
						public void onFailure() {
							mBar.setTextStr(MktApp.instance().getString(R.string.download_fail));
							v.setEnabled(true);
							mDownload = null;
						}

						@Override
						public void onProgressUpdate(int progress) {
							// Only records progress while the bar is still bound to this item;
							// progress reported while it shows another item is not stored.
							if ((Integer) mBar.getTag() == mId) {
								AbsMedia.this.progress = progress;
								isStartDown = true;
	
								mBar.setProgress(progress);
								mBar.setText(progress);
							}
						}

						@Override
						public void onSuccess(File ret) {
							// Only a local file of exactly mSize counts as done; otherwise
							// mDownload stays set and further clicks are ignored.
							if (mLocalFile.exists() && mLocalFile.length() == mSize) {
								v.setEnabled(true);
								mBar.setTextStr(MktApp.instance().getString(R.string.download_open));
								mBar.setOnClickListener(mOpenListener);
								mDownload = null;
							}
						}

						@Override
						public File postBackground(File result) {
							return result;
						}
					};
					// Copies the file from the media subdirectory into the media cache under the
					// local display-based name, the same file that setProgressBar and onSuccess
					// check.
					mDownload.setDstDir(MktConst.instance().CACHE_MEDIA_DIR.toString());
					mDownload.setDstFileName(mLocalFile.getName());
					mDownload.setSrcDir(MktConst.instance().SUB_DIR_MEDIA);
					mDownload.setSrcFilename(mFilename);
					mDownload.setSrcFileSize(mSize);
					MktSmbMgr.instance().execute(mDownload);
				}
				mBar.setTextStr(MktApp.instance().getString(R.string.download_wait));
				isClickDown = true;
			}
		}
	};
	private final View.OnClickListener mOpenListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// NEW_TASK is required because the activity is started from the application context
			// rather than an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Uri uri = Uri.fromFile(mLocalFile);
			intent.setDataAndType(uri, getFileType());
			try {
				MktApp.instance().startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
	};
	private File mLocalFile = null;
	private boolean isClickDown = false;
	private TimerTask mPushProTTask = new TimerTask() {

		@Override
		public void run() {
			// Adds 2 per tick, so from 0 the task stops at 100 after 50 ticks; the stop check and
			// drawing only run while the bar's tag matches this item.
			AbsMedia.this.progress += 2;
			if ((Integer) mBar.getTag() == mId) {
				// Only moves forward, so a bar that already shows more progress is not pulled
				// back.
				if (progress > mBar.getProgress()) {
					mBar.setText(progress);
					mBar.setProgress(progress);
				}
				if (progress >= 99) {
					stopTimer();
				}
			}
		}
	};

}
