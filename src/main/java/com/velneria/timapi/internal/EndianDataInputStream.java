/*
 * Reads unsigned bytes, 16-bit and 32-bit integers with the low byte first, and length-prefixed
 * strings from the wrapped stream, throwing EOFException as soon as a byte is missing.
 */
package com.velneria.timapi.internal;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads little-endian binary data (the byte order of RDF receipt definition files).
 */
public class EndianDataInputStream extends FilterInputStream {

    public EndianDataInputStream(InputStream in) {
        super(in);
    }

    public int readUnsignedByte() throws IOException {
        int b = in.read();
        if (b < 0)
            throw new EOFException();
        return b;
    }

    public int readUnsignedShort() throws IOException {
        int b0 = readUnsignedByte();
        int b1 = readUnsignedByte();
        // Low byte first: bytes 0x34 then 0x12 give 0x1234.
        return b0 | (b1 << 8);
    }

    public int readInt() throws IOException {
        int b0 = readUnsignedByte();
        int b1 = readUnsignedByte();
        int b2 = readUnsignedByte();
        int b3 = readUnsignedByte();
        // The last byte shifted by 24 reaches the sign bit, so bytes FF FF FF FF give -1, not
        // 4294967295.
        return b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
    }

    /** A string of at most 255 bytes: one length byte, then that many bytes of UTF-8. */
    public String readString8() throws IOException {
        // A length byte of 0 yields an empty string without reading further.
        int length = readUnsignedByte();
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++)
            bytes[i] = (byte) readUnsignedByte();
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
