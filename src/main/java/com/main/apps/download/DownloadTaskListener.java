/*
 * Receives download events for a task identified by type and position: connecting, start with
 * total length, progress from old to new value, end of connecting with any error, and end, plus a
 * UI refresh and a per-position done signal.
 */
package com.main.apps.download;

import com.main.apps.entity.DownloadTask;

public interface DownloadTaskListener {

	void startConnecting(final DownloadTask downloadTask, final int type, final int position);

	void downloadStarted(final DownloadTask downloadTask, final int type,final int position, long length);

	void downloadProgress(final DownloadTask downloadTask, final int type,  final int position, long oldProgress, long newProgress);

	void endConnecting(DownloadTask downloadTask, int type, int position, DownloadException e);
	
	void downloadEnded(DownloadTask downloadTask, int type, int position);
	
	void refreshUI();
	
	void downloadTaskDone(final int type, final int position, boolean autoUpdate);
	
}
