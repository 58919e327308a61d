/*
 * Wraps an outgoing byte array in an auto-expanding MINA buffer, so arrays larger than the initial
 * 256 bytes still fit. It flips the buffer so the write covers exactly the bytes put; any message
 * that is not a byte array fails the cast.
 */
package com.caltevex.yyyiotlib.socket.codec;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class ByteArrayEncoder extends ProtocolEncoderAdapter {
    @Override
    public void encode(IoSession ioSession, Object message, ProtocolEncoderOutput out)
            throws Exception {
        byte[] content = (byte[])message;
        IoBuffer buf = IoBuffer.allocate(256);
        buf.setAutoExpand(true);
        buf.put(content);
        buf.flip();
        out.write(buf);
        out.flush();
        buf.free();
    }
}
