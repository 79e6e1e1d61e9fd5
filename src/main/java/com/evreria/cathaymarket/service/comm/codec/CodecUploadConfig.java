/*
 * Sends router configuration entries: datalen sums their uploadLength, and encode has each entry
 * write itself, in HashSet order.
 */
package com.evreria.cathaymarket.service.comm.codec;

import com.evreria.cathaymarket.service.comm.MktRouterCommMgr;

import java.util.HashSet;
import java.util.Set;

import org.apache.mina.core.buffer.IoBuffer;

public class CodecUploadConfig extends AbsCodecAdapter {

    private final Set<IRouterConfig> mConfigs = new HashSet<IRouterConfig>();

    /**
     * @param config {@link IRouterConfig}
     */
    public boolean addConfig(IRouterConfig config) {
        // Returns false for null or for an entry equal to one already held; RCCellphone and
        // RCDummy compare equal by class, so only the first of each is kept.
        boolean ret = false;
        if (config != null) {
            ret = mConfigs.add(config);
        }
        return ret;
    }

    @Override
    public short datalen() {
        short length = 0;
        for (IRouterConfig rc : mConfigs) {
            // E.g. RCDummy (2) plus RCCellphone (13) gives 15.
            length += rc.uploadLength();
        }
        return length;
    }

    @Override
    public void decode(IoBuffer buffer, int datalen) {
    }

    @Override
    public void encode(IoBuffer buffer) {
        for (IRouterConfig rc : mConfigs) {
            rc.encode(buffer);
        }
    }

    @Override
    public String toString() {
        String ret = mConfigs.toString();
        return ret;
    }

    @Override
    public void visit(MktRouterCommMgr router) {
    }
}
