/*
 * Keeps written bytes in a growing byte stream instead of the fixed ring, overriding each public
 * operation of RingBuffer so writes are never cut short. Reads copy the stream's contents and move
 * readOffset past what they return. Consumed bytes stay in the stream until a write finds
 * everything read and resets it. Every public method is synchronized on the instance, so
 * readOffset and the stream change together.
 */
package com.pax.usbhost;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

class ByteStreamBuffer extends RingBuffer {

    private static final int CHUNK_SIZE = 1024;
    private final ByteArrayOutputStream stream;
    /**
     * Count of bytes at the front of the stream already returned by reads.
     */
    private int readOffset;

    public ByteStreamBuffer(int size) {
        super(size);
        stream = new ByteArrayOutputStream(size);
    }

    @Override
    public synchronized int available() {
        // Counts unread bytes by copying the whole stream, so each call costs the full buffered
        // length.
        return stream.toByteArray().length - readOffset;
    }

    @Override
    public synchronized int read(byte[] buf, int offset, int len) {
        int available = available();
        if (len > available) {
            len = available;
        }
        byte[] all = readBytes(len);
        System.arraycopy(all, 0, buf, offset, len);
        return len;
    }

    @Override
    public synchronized byte[] readAll() {
        return readBytes(-1);
    }

    @Override
    public synchronized void clear() {
        stream.reset();
        readOffset = 0;
    }

    @Override
    public synchronized int write(byte[] buf, int len) {
        // The stream is reset only when every buffered byte has been read, so unread data is kept.
        if (readOffset == stream.size()) {
            clear();
        }
        stream.write(buf, 0, len);
        try {
            stream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return len;
    }

    // A negative count reads everything that is left, in chunks of CHUNK_SIZE
    private byte[] readBytes(int count) {
        int numRead = 0;
        // With 2500 bytes left and a negative count, reads of 1024 and 1024 each grow the array by
        // CHUNK_SIZE. The third read returns 452, which ends the loop with numRead at 2500.
        boolean allIn = count >= 0;
        int chunk = allIn ? count : CHUNK_SIZE;
        byte[] bytes = new byte[chunk];
        InputStream input = new ByteArrayInputStream(stream.toByteArray());
        try {
            input.skip(readOffset);
            int n;
            while ((n = input.read(bytes, numRead, chunk)) != -1) {
                numRead += n;
                if (allIn || n < chunk) {
                    break;
                }
                bytes = Arrays.copyOf(bytes, bytes.length + CHUNK_SIZE);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        readOffset += numRead;
        return Arrays.copyOf(bytes, numRead);
    }

}
