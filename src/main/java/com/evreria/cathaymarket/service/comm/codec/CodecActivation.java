/*
 * Decode consumes no bytes and the router visit does nothing, while the zero payload length comes
 * from the adapter.
 */
package com.evreria.cathaymarket.service.comm.codec;

import com.evreria.cathaymarket.service.comm.MktRouterCommMgr;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * 激活路由器(ACK)
 *
 * @see CodecActivationAck
 */
public class CodecActivation extends AbsCodecAdapter {

    @Override
    public void decode(IoBuffer ib, int datalen) throws Exception {
    }

    @Override
    public void visit(MktRouterCommMgr manager) {
    }
}
