/*
 * No-op base for ICodec messages: the payload length defaults to zero, and decoding, encoding and
 * both visit overloads do nothing, so each subclass overrides only the steps its message needs.
 */
package com.evreria.cathaymarket.service.comm.codec;

import com.evreria.cathaymarket.pcserver.MktServer;
import com.evreria.cathaymarket.service.comm.MktRouterCommMgr;

import org.apache.mina.core.buffer.IoBuffer;

public abstract class AbsCodecAdapter implements ICodec {

    @Override
    public short datalen() {
        return 0;
    }

    @Override
    public void decode(IoBuffer buffer, int datalen) throws Exception {
    }

    @Override
    public void encode(IoBuffer buffer) {
    }

    @Override
    public void visit(MktRouterCommMgr manager) {
    }

    @Override
    public void visit(MktServer mks) {
    }

}
