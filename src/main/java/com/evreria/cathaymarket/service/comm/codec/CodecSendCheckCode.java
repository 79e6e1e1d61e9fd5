/*
 * Sends the verification check code and reads the router's verdict. encode writes the two-byte
 * code from setCheckCode, matching datalen; decode fills the online mode and device id, and visit
 * reports the mode to the manager.
 */
package com.evreria.cathaymarket.service.comm.codec;

import com.evreria.cathaymarket.service.comm.MktRouterCommMgr;
import com.evreria.cathaymarket.util.EnumOnlineMode;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * 告知路由器驗證結果
 */
public class CodecSendCheckCode extends AbsCodecAdapter {

    private short mCheckCode = 0;
    EnumOnlineMode mEvr = null;
    String mDevId = null;

    @Override
    public short datalen() {
        return 2;
    }

    @Override
    public void decode(IoBuffer ib, int datalen) {
        mEvr = ib.getEnum(EnumOnlineMode.class);
        ib.get();
        // One enum byte and one skipped byte come before the id, hence datalen - 2; e.g. datalen
        // 10 leaves 8 bytes.
        byte[] bytes = new byte[datalen - 2];
        ib.get(bytes);
        mDevId = new String(bytes);
    }

    @Override
    public void encode(IoBuffer buffer) {
        buffer.putShort(mCheckCode);
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + ".CheckCode:" + mCheckCode + ", mDevId:" + mDevId + ", VerifyState:" + mEvr;
    }

    @Override
    public void visit(MktRouterCommMgr manager) {
        manager.reportVerifyResult(mEvr);
    }

    public void setCheckCode(short checkCode) {
        this.mCheckCode = checkCode;
    }
}
