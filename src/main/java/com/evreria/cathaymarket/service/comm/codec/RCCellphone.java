/*
 * Router configuration entry holding an eleven-character clerk cellphone number. encode writes the
 * id, a length byte and the number's bytes; decode reads the number back. Any two instances
 * compare equal, so a set keeps only one.
 */
package com.evreria.cathaymarket.service.comm.codec;

import com.evreria.cathaymarket.service.comm.MktRouterCommMgr;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * 儲存店員的手機號碼
 *
 */
public class RCCellphone implements IRouterConfig {

    private static final int CELLPHONE_DIGIT = 11;
    private String mCellphone = null;

    @Override
    public void decode(IoBuffer buffer, byte length) {
        // Reads exactly 11 bytes, and only when the length allows; a shorter entry leaves the
        // number null and its bytes for the caller to skip.
        if (CELLPHONE_DIGIT <= (length & 0xFF)) {
            byte[] bytes = new byte[CELLPHONE_DIGIT];
            buffer.get(bytes);
            mCellphone = new String(bytes);
        }
    }

    @Override
    public void encode(IoBuffer buffer) {
        buffer.put(RC_CELLPHONE);

        // setCellphone must be called first.
        byte[] bytes = mCellphone.getBytes();
        buffer.put((byte) bytes.length);
        buffer.put(bytes);
    }

    @Override
    public boolean equals(Object obj) {
        return ((this == obj) || ((obj != null) && (obj instanceof RCCellphone)));
    }

    public String getCellphone() {
        return mCellphone;
    }

    @Override
    public int hashCode() {
        return getClass().getName().hashCode();
    }

    public void setCellphone(String cellphone) {
        mCellphone = cellphone;
    }

    @Override
    public int uploadLength() {
        // 11 + 1 + 1 = 13, assuming an 11-byte number.
        return CELLPHONE_DIGIT + CMD_LENGTH + PAYLOAD_LENGTH;
    }

    @Override
    public void visit(MktRouterCommMgr router) {
    }
}
