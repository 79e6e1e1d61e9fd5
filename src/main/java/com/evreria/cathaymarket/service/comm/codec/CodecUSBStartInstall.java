/*
 * Builds a request listing APK file names to install. addFilename collects non-empty names; encode
 * writes a count byte and then each name as a length byte plus its bytes, and datalen computes the
 * same size.
 */
package com.evreria.cathaymarket.service.comm.codec;

import android.text.TextUtils;

import com.evreria.cathaymarket.pcserver.MktServer;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;

public class CodecUSBStartInstall extends AbsCodecAdapter {

    private final List<String> mFileName = new ArrayList<>();

    public void addFilename(String filaname) {
        // Dropping null or empty names keeps the count byte equal to the number of entries encode
        // writes.
        if (!TextUtils.isEmpty(filaname)) {
            mFileName.add(filaname);
        }
    }

    @Override
    public short datalen() {
        // count byte + (length byte + name bytes) per file, as written by encode()
        int length = 1;
        for (String str : mFileName) {
            if (!TextUtils.isEmpty(str)) {
                length += 1 + str.getBytes().length;
            }
        }
        // E.g. "a.apk" and "bc.apk" give 1 + 6 + 7 = 14.
        return (short) length;
    }

    @Override
    public void encode(IoBuffer buffer) {
        buffer.put((byte) mFileName.size());
        for (String str : mFileName) {
            if (!TextUtils.isEmpty(str)) {
                buffer.put((byte) str.getBytes().length);
                buffer.put(str.getBytes());
            }
        }

    }

    @Override
    public void visit(MktServer server) {

    }
}
