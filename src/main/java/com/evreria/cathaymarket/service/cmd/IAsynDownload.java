/*
 * Contract shared by the SMB and HTTP downloaders. Setters configure source and destination before
 * execute. postBackground runs off the main thread, and onProgressUpdate, onSuccess and onFailure
 * run on it.
 */
package com.evreria.cathaymarket.service.cmd;

import com.evreria.cathaymarket.service.smb.MktSmbMgr;

import java.io.File;

public interface IAsynDownload<V> extends ICmd<MktSmbMgr> {
	void setSrcDir(String dir);
	void setSrcFilename(String file);
	void setDstDir(String dir);
	void setDstFileName(String file);
	void setSrcFileSize(int size);
	void onProgressUpdate(int progress);
	void onSuccess(V result);
	void onFailure();
	int getFileSize();
	void onPublishProgress(int progress);
	V postBackground(File file);
	void cancel();
}
