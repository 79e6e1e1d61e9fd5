package com.evreria.cathaymarket.service.comm;

import com.evreria.cathaymarket.service.comm.codec.ICodec;
import com.evreria.cathaymarket.util.MktUtil;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * 发讯编码器
 */
public class RouterProtocolEncoder implements ProtocolEncoder
{
    @Override
    public void dispose(IoSession session) throws Exception
    {
    }

    @Override
    public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
    {
        // 判断message 是否 ICodec 接口
        if (message instanceof ICodec)
        {
            ICodec codec = (ICodec) message;
            // 建立BUFFER 给编码封包
            IoBuffer buffer = IoBuffer.allocate(ICodecConstants.BUFFER_MIN_LENGTH + codec.datalen()).setAutoExpand(true);
            // The CRC later covers header through data, the same range crcCheck verifies on
            // receive.
            buffer.put(ICodecConstants.HEADER);//HEADER
            // Reverse lookup: the codec's exact class must be registered in MAP.
            buffer.putShort((short) ICodecConstants.MAP.keyAt(ICodecConstants.MAP.indexOfValue(codec.getClass())));//CMD CODE
            // Must equal the number of bytes encode() writes, because the receiver checks it
            // against the frame size.
            buffer.putShort(codec.datalen());//FROM CLASS get DATALENGTH
            codec.encode(buffer);

            // 计算 CRC 数据起始end pos
            int pos = buffer.position();
            // 计算 CRC
            short crc16 = MktUtil.crc16(buffer.flip());
            // 恢复 pos 值
            buffer.position(pos);
            // 写入 CRC 码
            buffer.limit(buffer.capacity()).putShort(crc16);
            // 重设定 Buffer position, limit
            buffer.flip();
            out.write(buffer);
        }
    }
}
