/*
 * SMB command that copies the manager's APK and category lists for reading through the getters
 * afterward.
 */
package com.evreria.cathaymarket.service.cmd;

import com.evreria.cathaymarket.service.smb.Apk;
import com.evreria.cathaymarket.service.smb.Category;
import com.evreria.cathaymarket.service.smb.MktSmbMgr;

import java.util.List;

public class CmdSmbGetApks implements ISmbCmd {
	private List<Apk> mList = null;
	private List<Category> mCates = null;
	@Override
	public boolean execute(MktSmbMgr executor) {
		mList = executor.getApks();
		mCates = executor.getCategorys();
		// Returns false even after the lists are read, so callers take the lists from the getters.
		return false;
	}
	
	public List<Apk> getList(){
		return mList;
	}
	
	public List<Category> getCategorys(){
		return mCates;
	}
}
