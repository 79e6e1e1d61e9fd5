/*
 * Answers a router verification request: decode reads a token and a two-byte key, and visit turns
 * them into a check code with MktUtil.encode and writes it back as a CodecSendCheckCode.
 */
package com.evreria.cathaymarket.service.comm.codec;

import com.evreria.cathaymarket.service.comm.MktRouterCommMgr;
import com.evreria.cathaymarket.util.MktUtil;

import java.util.Arrays;

import org.apache.mina.core.buffer.IoBuffer;

public class CodecRequestVerify extends AbsCodecAdapter {

    private static final byte SEPERATOR = ':';
    private short mKey = 0;
    byte[] mToken = null;

    @Override
    public void decode(IoBuffer buffer, int datalen) {
        // indexOf searches from the current position, so the token is every byte before the first
        // ':'; e.g. "AB:" gives a two-byte token.
        int pos = buffer.indexOf(SEPERATOR);
        int tokenlength = pos - buffer.position();
        mToken = new byte[tokenlength];
        buffer.get(mToken);
        // Consumes the ':' before the key is read.
        buffer.get();

        mKey = buffer.getShort();
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + ".Token : " + Arrays.toString(mToken) + ", key:" + mKey;
    }

    @Override
    public void visit(MktRouterCommMgr manager) {
        short checkcode = MktUtil.encode(mToken, mKey);
        CodecSendCheckCode csv = new CodecSendCheckCode();
        csv.setCheckCode(checkcode);
        manager.write(csv);
    }
}
