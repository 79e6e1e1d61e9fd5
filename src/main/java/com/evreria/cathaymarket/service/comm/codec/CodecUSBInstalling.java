/*
 * Takes the full payload as an APK file name in the default charset and, on the server visit,
 * passes it to installingFile on the server.
 */
package com.evreria.cathaymarket.service.comm.codec;

import com.evreria.cathaymarket.pcserver.MktServer;

import org.apache.mina.core.buffer.IoBuffer;

public class CodecUSBInstalling extends AbsCodecAdapter {

    protected String mApkFileName = null;

    @Override
    public void decode(IoBuffer ib, int datalen) throws Exception {
        byte[] bytes = new byte[datalen];
        ib.get(bytes);
        mApkFileName = new String(bytes);
    }

    @Override
    public void visit(MktServer mks) {
        mks.installingFile(mApkFileName);
    }
}
