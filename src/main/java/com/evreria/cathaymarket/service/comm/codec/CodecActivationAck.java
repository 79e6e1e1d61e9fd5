/*
 * Acknowledgement handler that discards its payload and, on the router visit, sends the app a
 * toast showing the localized activation_router_received string.
 */
package com.evreria.cathaymarket.service.comm.codec;

import com.evreria.cathaymarket.MktApp;
import com.evreria.cathaymarket.R;
import com.evreria.cathaymarket.service.cmd.CmdAppToast;
import com.evreria.cathaymarket.service.comm.MktRouterCommMgr;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * 激活路由器
 *
 * @see CodecActivation
 */
public class CodecActivationAck extends AbsCodecAdapter {

    @Override
    public void decode(IoBuffer ib, int datalen) throws Exception {
        // Skipping the whole payload leaves the buffer at the next message, even though nothing is
        // kept.
        ib.skip(datalen);
    }

    @Override
    public void visit(MktRouterCommMgr manager) {
        String state = MktApp.instance().getString(R.string.activation_router_received);
        CmdAppToast cmd = new CmdAppToast(state);
        MktApp.instance().sendMsg(cmd);
    }
}
