package com.evreria.cathaymarket.service.comm;

import com.evreria.cathaymarket.service.comm.codec.ICodec;
import com.evreria.cathaymarket.util.MktUtil;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderAdapter;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 * API收讯解码类，分析收封包
 */
public class RouterProtocolDecoder extends ProtocolDecoderAdapter
{

    /**
     * CRC 检核
     */
    private boolean crcCheck(IoBuffer buffer)
    {
        // The CRC covers every byte from position (the header) up to the last two, which hold the
        // expected value read as a big-endian short. mark/reset leaves position on the header for
        // decode. Needs at least 2 bytes remaining; validate only calls this with 8 or more.
        boolean ret = false;
        if (buffer.remaining() > 0)
        {
            // 标码start pos 用于CRC 检核算法
            buffer.mark();
            // CRC 计算范围 PUT 封包 减CRC Length
            byte[] bytes = new byte[buffer.remaining() - ICodecConstants.CRC_LENGTH];
            // 先读取 计算范围
            buffer.get(bytes);
            // 最后 CRC 值
            ret = (buffer.getShort() == MktUtil.crc16(bytes)) ? true : false;
            // 重置Start pos
            buffer.reset();
        }

        return ret;
    }

    @Override
    public void decode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception
    {
        if (validate(in))
        {
            in.position(in.position() + ICodecConstants.HEADER_LENGTH);
            short key = in.getShort();
            Class<? extends ICodec> type = ICodecConstants.MAP.get(key);
            short dataLength = in.getShort();
            // dataLength is a signed short, so values above 0x7FFF read as negative and are
            // rejected. After the 6 header bytes, at least dataLength + 2 bytes must remain.
            if ((type != null) && (dataLength >= 0) && (in.remaining() >= dataLength + ICodecConstants.CRC_LENGTH))
            {
                // Each codec class needs a public no-argument constructor.
                ICodec codec = type.newInstance();
                codec.decode(in, dataLength);
                // Assumes codec.decode consumed exactly dataLength bytes, so this step lands past
                // the CRC.
                in.position(in.position() + ICodecConstants.CRC_LENGTH);
                out.write(codec);
            }
            else
            {
                // unknown CMD code or inconsistent data length
                in.position(in.limit());
            }
        }
        else
        {
            // invalid HEADER or inner data packet error;
            in.position(in.limit());
        }
    }

    /**
     * 收讯封包验证
     * 先验证表头是否合法
     * 并且验证 封包当前长度兼容于 ICodecConstants.BUFFER_MIN_LENGTH
     * 与 DATALENGTH 值
     * 最后 CRC verify
     * 
     * @param buffer
     *            IoBuffer
     * @return 验证合法性
     */
    private boolean validate(IoBuffer buffer)
    {
        boolean ret = false;
        int begin = buffer.indexOf(ICodecConstants.HEADER[0]);

        // 判断有否 HEADER[0] 值
        if (begin >= 0)
        {
            // 判断是否 HEADER[1]值
            if (ICodecConstants.HEADER[1] == buffer.get(begin + 1))
            {
                // 将表头以后封包设为当前Position
                buffer.position(begin);
                // 判断封包长度验证
                if ((ICodecConstants.BUFFER_MIN_LENGTH <= buffer.remaining()) && (buffer.remaining() <= ICodecConstants.BUFFER_MIN_LENGTH + buffer.getShort(ICodecConstants.HEADER_LENGTH + ICodecConstants.CMD_LENGTH)))
                {
                    // 判断 CRC检查码内容
                    ret = crcCheck(buffer);
                }
            }
            else
            {
                // 非封包内容继续循环 HEADER 判断
                buffer.position(begin + 1);

                // A first header byte without the second is skipped, and the search resumes at the
                // next byte. Each such byte adds one level of recursion.
                ret = validate(buffer);
            }
        }
        else
        {
            // 符合garbage skip
            buffer.position(buffer.position());
        }

        return ret;
    }
}
