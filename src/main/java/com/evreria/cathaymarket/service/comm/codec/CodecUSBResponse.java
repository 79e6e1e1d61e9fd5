/*
 * Message with zero payload whose server visit does nothing.
 */
package com.evreria.cathaymarket.service.comm.codec;

import com.evreria.cathaymarket.pcserver.MktServer;

public class CodecUSBResponse extends AbsCodecAdapter {

    @Override
    public void visit(MktServer mks) {
    }
}
