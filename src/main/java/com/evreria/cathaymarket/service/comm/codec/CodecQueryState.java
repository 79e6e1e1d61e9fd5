/*
 * Decode reads nothing and the router visit is empty, so all behaviour comes from the adapter
 * defaults.
 */
package com.evreria.cathaymarket.service.comm.codec;

import com.evreria.cathaymarket.service.comm.MktRouterCommMgr;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * 取得路由器状态(ACK)
 *
 * @see CodecQueryStateAck
 */
public class CodecQueryState extends AbsCodecAdapter {

    @Override
    public void decode(IoBuffer ib, int datalen) throws Exception {
    }

    @Override
    public void visit(MktRouterCommMgr manager) {
    }
}
