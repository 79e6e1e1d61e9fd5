/*
 * Service command whose router command goes to MktService.execute, which returns false when the
 * command is unset or no router link exists.
 */
package com.evreria.cathaymarket.service.cmd;

import com.evreria.cathaymarket.service.MktService;

public class CmdServiceCommTask implements IServiceCmd {
	private ICommCmd mCmd = null;

	@Override
	public boolean execute(MktService executor) {
		return executor.execute(mCmd);
	}

	public void setCmd(ICommCmd cmd) {
		mCmd = cmd;
	}
}
