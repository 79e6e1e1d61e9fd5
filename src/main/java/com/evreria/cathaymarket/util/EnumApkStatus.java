/*
 * States of an app entry, each flagged as download-related or not and carrying a sequence number;
 * PENDING and UPDATE share 0, and DOWNLOADING and PAUSE share 1.
 */
package com.evreria.cathaymarket.util;

public enum EnumApkStatus {
		
	DUMMY(false, -1)
	,PENDING(false, 0)
	,DOWNLOADING(true, 1)
	,UPDATE(false,0)
	,PAUSE(true, 1)
	,INSTALL(true, 2)
	,INSTALLING(true, 3)
	,OPEN(false, 4)
	,DELETE(false, 100)
	
	;
		
	private boolean mDownloadrelated = false;
	private int mPriority = 0;
	
	private EnumApkStatus(boolean downloadrelated, int priority) {
		mDownloadrelated = downloadrelated;
		mPriority = priority;
	}
	
    public int getSequance() {
        return mPriority;
    }
    
    public boolean isDownloadRelated() {
    	return mDownloadrelated;
    }
}
