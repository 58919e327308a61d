/*
 * Hands the MINA filter chain one encoder and one decoder, both created with the factory. The
 * session argument is ignored, so every session served by this factory shares the same two
 * instances.
 */
package com.caltevex.yyyiotlib.socket.codec;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

/**
 * Codec of the socket link: frames go out and come in as plain byte arrays.
 */
public class FrameCodecFactory implements ProtocolCodecFactory {
    private final ByteArrayEncoder encoder = new ByteArrayEncoder();
    private final ByteArrayDecoder decoder = new ByteArrayDecoder();

    @Override
    public ProtocolEncoder getEncoder(IoSession session) {
        return encoder;
    }

    @Override
    public ProtocolDecoder getDecoder(IoSession session) {
        return decoder;
    }
}
