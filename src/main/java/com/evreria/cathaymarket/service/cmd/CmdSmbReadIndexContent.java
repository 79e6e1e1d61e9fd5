package com.evreria.cathaymarket.service.cmd;

import com.evreria.cathaymarket.service.smb.MktSmbMgr;

/**
 * SMB command that returns the result of the manager's index file read.
 */
public class CmdSmbReadIndexContent implements ISmbCmd {
	@Override
	public boolean execute(MktSmbMgr executor) {
		return executor.readIndexFileContent();
	}
}
