/*
 * Decode leaves the buffer untouched and the router visit does nothing; the payload length and
 * encoding stay the adapter's empty defaults.
 */
package com.evreria.cathaymarket.service.comm.codec;

import com.evreria.cathaymarket.service.comm.MktRouterCommMgr;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * 更新固件(ACK)
 *
 * @see CodecFirmwareUpdateAck
 */
public class CodecFirmwareUpdate extends AbsCodecAdapter {

    @Override
    public void decode(IoBuffer ib, int datalen) throws Exception {
    }

    @Override
    public void visit(MktRouterCommMgr manager) {
    }
}
