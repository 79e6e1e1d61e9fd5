/*
 * Placeholder message that reads nothing, does nothing on visit, and prints its simple class name
 * in toString; its zero payload length is inherited.
 */
package com.evreria.cathaymarket.service.comm.codec;

import com.evreria.cathaymarket.service.comm.MktRouterCommMgr;

import org.apache.mina.core.buffer.IoBuffer;

public class CodecDummy extends AbsCodecAdapter {

    @Override
    public void decode(IoBuffer ib, int datalen) {
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

    @Override
    public void visit(MktRouterCommMgr manager) {
    }
}
