/*
 * Entry for the router's device id: encode writes only the id byte as a request, decode reads the
 * reply bytes, and visit passes the result to setDevId.
 */
package com.evreria.cathaymarket.service.comm.codec;

import com.evreria.cathaymarket.service.comm.MktRouterCommMgr;

import org.apache.mina.core.buffer.IoBuffer;

public class RCDevID implements IRouterConfig {

    String mDevId = null;

    @Override
    public void decode(IoBuffer buffer, byte length) {
        // The length is masked, so 0xC8 reads 200 bytes, not -56.
        byte[] bytes = new byte[length & 0xFF];
        buffer.get(bytes);
        mDevId = new String(bytes);
    }

    @Override
    public void encode(IoBuffer buffer) {
        buffer.put(RC_REQUEST_DEV_ID);
    }

    @Override
    public int uploadLength() {
        return CMD_LENGTH + PAYLOAD_LENGTH;
    }

    @Override
    public void visit(MktRouterCommMgr router) {
        router.setDevId(mDevId);
    }

}
