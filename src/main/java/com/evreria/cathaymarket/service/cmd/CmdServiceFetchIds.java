/*
 * Service command that copies both device IDs from MktService into fields. The getters are valid
 * only after execute, and the router ID stays null when the service has no router link.
 */
package com.evreria.cathaymarket.service.cmd;

import com.evreria.cathaymarket.service.MktService;

public class CmdServiceFetchIds implements IServiceCmd {
	private String devIdFromRouter;
	private String devIdFromSmb;
	@Override
	public boolean execute(MktService executor) {
		devIdFromSmb = executor.getDevIdFromSmb();
		devIdFromRouter = executor.getDevIdFromRouter();
		return true;
	}
	
	public String getDevIdFromRouter() {
		return devIdFromRouter;
	}
	
	public String getDevIdFromSmb() {
		return devIdFromSmb;
	}
}
