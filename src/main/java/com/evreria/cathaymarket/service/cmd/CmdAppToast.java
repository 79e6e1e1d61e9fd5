/*
 * Application command that shows its stored text through MktApp.toast and always reports success.
 */
package com.evreria.cathaymarket.service.cmd;

import com.evreria.cathaymarket.MktApp;

public class CmdAppToast implements IAppCmd {
	private String mToast = null;

	public CmdAppToast(String toast) {
		mToast = toast;
	}

	@Override
	public boolean execute(MktApp executor) {
		executor.toast(mToast);
		return true;
	}

	public void setToast(String toast) {
		mToast = toast;
	}
}
