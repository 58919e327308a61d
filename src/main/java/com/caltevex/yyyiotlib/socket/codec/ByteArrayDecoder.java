/*
 * Turns each received MINA buffer into one byte array that covers the buffer up to its limit, and
 * passes it on without framing, so the handler receives raw bytes.
 */
package com.caltevex.yyyiotlib.socket.codec;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderAdapter;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class ByteArrayDecoder extends ProtocolDecoderAdapter {
    @Override
    public void decode(IoSession session, IoBuffer in, ProtocolDecoderOutput out)
            throws Exception {
        byte[] content = new byte[in.limit()];
        in.get(content);
        out.write(content);
    }
}
