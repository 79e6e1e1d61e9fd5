/*
 * Sends a clerk mobile number as raw bytes; addClerkPhone must run before datalen or encode, since
 * both dereference the number.
 */
package com.evreria.cathaymarket.service.comm.codec;

import com.evreria.cathaymarket.pcserver.MktServer;

import org.apache.mina.core.buffer.IoBuffer;

public class CodecUSBSendClerkMobile extends AbsCodecAdapter {

    protected String clerkMobile = null;

    public void addClerkPhone(String mobile) {
        this.clerkMobile = mobile;
    }

    @Override
    public short datalen() {
        // Counts characters, which matches the encoded bytes for ASCII digits, e.g. 11 for an
        // 11-digit number.
        return (byte) this.clerkMobile.length();
    }

    @Override
    public void encode(IoBuffer buffer) {
        buffer.put(this.clerkMobile.getBytes());
    }

    @Override
    public void visit(MktServer mks) {

    }
}
