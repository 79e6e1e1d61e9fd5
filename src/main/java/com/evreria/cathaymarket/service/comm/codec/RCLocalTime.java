package com.evreria.cathaymarket.service.comm.codec;

import com.evreria.cathaymarket.service.comm.MktRouterCommMgr;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * 本地時間：自1970年起的秒數(4字節)
 *
 */
public class RCLocalTime implements IRouterConfig {

    private static final byte TIME_LENGTH = 4;
    private long mTimeMillis = 0;

    @Override
    public void decode(IoBuffer buffer, byte length) {
        if (TIME_LENGTH <= (length & 0xFF)) {
            mTimeMillis = (buffer.getInt() & 0xFFFFFFFFL) * 1000;
        }
    }

    @Override
    public void encode(IoBuffer buffer) {
        buffer.put(RC_LOCAL_TIME);
        buffer.put(TIME_LENGTH);
        buffer.putInt((int) (System.currentTimeMillis() / 1000));
    }

    @Override
    public int uploadLength() {
        return TIME_LENGTH + CMD_LENGTH + PAYLOAD_LENGTH;
    }

    @Override
    public void visit(MktRouterCommMgr router) {
    }
}
