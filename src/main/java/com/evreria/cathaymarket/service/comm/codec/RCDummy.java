/*
 * Empty configuration entry: encode writes id 0 and a zero length, the two bytes that uploadLength
 * counts, and decode reads nothing because the caller repositions after it. All instances compare
 * equal by class.
 */
package com.evreria.cathaymarket.service.comm.codec;

import com.evreria.cathaymarket.service.comm.MktRouterCommMgr;

import org.apache.mina.core.buffer.IoBuffer;

public class RCDummy implements IRouterConfig {

    @Override
    public void decode(IoBuffer buffer, byte length) {

    }

    @Override
    public void encode(IoBuffer buffer) {
        buffer.put(RC_DUMMY);
        buffer.put((byte) 0x00);
    }

    @Override
    public boolean equals(Object obj) {
        return ((this == obj) || ((obj != null) && (obj instanceof RCDummy)));
    }

    @Override
    public int hashCode() {
        return getClass().getName().hashCode();
    }

    @Override
    public int uploadLength() {
        return CMD_LENGTH + PAYLOAD_LENGTH;
    }

    @Override
    public void visit(MktRouterCommMgr router) {
    }
}
