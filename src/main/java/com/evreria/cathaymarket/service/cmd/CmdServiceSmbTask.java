package com.evreria.cathaymarket.service.cmd;

import com.evreria.cathaymarket.service.MktService;

/**
 * Service command forwarding its SMB command through MktService to the MktSmbMgr singleton; it
 * returns false when unset.
 */
public class CmdServiceSmbTask implements IServiceCmd{
	private ISmbCmd mCmd = null;
	
	@Override
	public boolean execute(MktService executor) {
		return executor.execute(mCmd);
	}
	
	public void setCmd(ISmbCmd cmd){
		mCmd = cmd;
	}
}
