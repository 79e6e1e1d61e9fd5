/*
 * Requests router configuration entries by id and parses the reply. addConfigId collects ids that
 * datalen and encode emit one byte each; decode builds an IRouterConfig for each known id, and
 * visit passes each one to the router manager in parsed order.
 */
package com.evreria.cathaymarket.service.comm.codec;

import com.evreria.cathaymarket.service.comm.ICodecConstants;
import com.evreria.cathaymarket.service.comm.MktRouterCommMgr;

import java.nio.BufferUnderflowException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.mina.core.buffer.IoBuffer;

public class CodecDownloadConfig extends AbsCodecAdapter {

    private final List<IRouterConfig> mConfigs = new ArrayList<IRouterConfig>();
    /**
     * A set, so a repeated id is sent once, and in no fixed order.
     */
    private final Set<Byte> mIds = new HashSet<Byte>();

    /**
     * @param id {@link IRouterConfig}
     */
    public void addConfigId(byte id) {
        mIds.add(id);
    }

    @Override
    public short datalen() {
        return (short) mIds.size();
    }

    @Override
    public void decode(IoBuffer buffer, int datalen) throws Exception {
        // Stops once CRC_LENGTH or fewer bytes remain, leaving the checksum unread. Each entry is
        // an id byte, an unsigned length byte and the payload; e.g. id 01, length 04 and four
        // bytes give an RCDevID holding those four bytes.
        while (buffer.remaining() > ICodecConstants.CRC_LENGTH) {
            int id = buffer.get();
            int length = buffer.get() & 0xFF;
            if (length > buffer.remaining()) {
                throw new BufferUnderflowException();
            }
            int end = buffer.position() + length;
            Class<? extends IRouterConfig> clazz = IRouterConfig.MAP.get(id);
            if (clazz != null) {
                IRouterConfig rc = clazz.newInstance();
                rc.decode(buffer, (byte) length);
                mConfigs.add(rc);
            }
            // Jumping to end skips unknown ids and any bytes a config left unread.
            buffer.position(end);
        }
    }

    @Override
    public void encode(IoBuffer buffer) {
        for (Byte b : mIds) {
            buffer.put(b);
        }
    }

    @Override
    public String toString() {
        String ret = mConfigs.toString() + mIds.toString();
        return ret;
    }

    @Override
    public void visit(MktRouterCommMgr router) {
        for (IRouterConfig rc : mConfigs) {
            rc.visit(router);
        }
    }
}
