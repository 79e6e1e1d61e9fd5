/*
 * Contract for a wire message: its payload length, decoding a given byte count, encoding, and
 * handling by the router manager or the PC server.
 */
package com.evreria.cathaymarket.service.comm.codec;

import com.evreria.cathaymarket.pcserver.MktServer;
import com.evreria.cathaymarket.service.comm.MktRouterCommMgr;

import org.apache.mina.core.buffer.IoBuffer;

public interface ICodec {

    short datalen();

    void decode(IoBuffer buffer,int dataLen) throws Exception;

    void encode(IoBuffer buffer);

    void visit(MktRouterCommMgr manager);

    void visit(MktServer mks);

}
