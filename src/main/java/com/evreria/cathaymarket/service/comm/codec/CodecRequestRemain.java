/*
 * Reads one signed byte from the router and hands it to the manager through setRemainMin on visit.
 */
package com.evreria.cathaymarket.service.comm.codec;

import com.evreria.cathaymarket.service.comm.MktRouterCommMgr;

import org.apache.mina.core.buffer.IoBuffer;

public class CodecRequestRemain extends AbsCodecAdapter {

    /**
     * Stays -1 until decode runs; payload bytes above 0x7F also read as negative.
     */
    private byte mRemainMin = -1;

    @Override
    public void decode(IoBuffer buffer, int datalen) {
        mRemainMin = buffer.get();
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + ".remain:" + mRemainMin;
    }

    @Override
    public void visit(MktRouterCommMgr manager) {
        manager.setRemainMin(mRemainMin);
    }
}
