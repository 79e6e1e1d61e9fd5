/*
 * Signals USB readiness: it reads no payload, and its server visit first calls usbReady and then
 * sets the app's online mode to SPEED.
 */
package com.evreria.cathaymarket.service.comm.codec;

import com.evreria.cathaymarket.MktApp;
import com.evreria.cathaymarket.pcserver.MktServer;
import com.evreria.cathaymarket.util.EnumOnlineMode;

import org.apache.mina.core.buffer.IoBuffer;

public class CodecUSBPrepareReady extends AbsCodecAdapter {

    @Override
    public void decode(IoBuffer ib, int datalen) throws Exception {
    }

    @Override
    public void visit(MktServer mks) {
        mks.usbReady();
        MktApp.instance().setOnlineMode(EnumOnlineMode.SPEED);
    }
}
