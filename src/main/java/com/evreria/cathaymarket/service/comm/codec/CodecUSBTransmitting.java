/*
 * Stores the whole payload as an APK file name using the default charset; its router visit takes
 * no action with it.
 */
package com.evreria.cathaymarket.service.comm.codec;

import com.evreria.cathaymarket.service.comm.MktRouterCommMgr;

import org.apache.mina.core.buffer.IoBuffer;

public class CodecUSBTransmitting extends AbsCodecAdapter {

    String mApkFileName = null;

    @Override
    public void decode(IoBuffer ib, int datalen) throws Exception {
        byte[] bytes = new byte[datalen];
        ib.get(bytes);
        mApkFileName = new String(bytes);
    }

    @Override
    public void visit(MktRouterCommMgr manager) {
    }
}
