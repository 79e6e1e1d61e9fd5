/*
 * Router-link command that writes its codec through MktRouterCommMgr.write and returns that
 * result. setCodec must run first, or null is passed.
 */
package com.evreria.cathaymarket.service.cmd;

import com.evreria.cathaymarket.service.comm.MktRouterCommMgr;
import com.evreria.cathaymarket.service.comm.codec.ICodec;

public class CmdCommSendCodec implements ICommCmd {
	private ICodec mCodec = null;

	@Override
	public boolean execute(MktRouterCommMgr executor) {
		return executor.write(mCodec);
	}

	public void setCodec(ICodec codec) {
		mCodec = codec;
	}
}
