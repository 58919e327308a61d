/*
 * Stand-in helper: one direction of an in-memory serial line. Bytes written to output() are read
 * from input(); a read blocks until bytes arrive, the pipe is closed (-1) or the reading thread is
 * interrupted.
 */
package standin.serial;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

public class BytePipe {

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private boolean closed;

    private final InputStream input = new InputStream() {
        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        // Unlike the InputStream contract, where a read of len 0 returns 0 at once, this read
        // blocks whenever nothing is buffered, even for len 0, until bytes arrive or the pipe
        // closes.
        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            synchronized (BytePipe.this) {
                while (buffer.size() == 0 && !closed) {
                    try {
                        BytePipe.this.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new InterruptedIOException();
                    }
                }
                if (buffer.size() == 0) {
                    return -1;
                }
                byte[] all = buffer.toByteArray();
                int n = Math.min(len, all.length);
                System.arraycopy(all, 0, b, off, n);
                buffer.reset();
                buffer.write(all, n, all.length - n);
                return n;
            }
        }

        @Override
        public int available() {
            synchronized (BytePipe.this) {
                return buffer.size();
            }
        }

        @Override
        public void close() {
            BytePipe.this.close();
        }
    };

    private final OutputStream output = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            synchronized (BytePipe.this) {
                if (closed) {
                    throw new IOException("serial line closed");
                }
                buffer.write(b, off, len);
                BytePipe.this.notifyAll();
            }
        }

        @Override
        public void close() {
            BytePipe.this.close();
        }
    };

    public InputStream input() {
        return input;
    }

    public OutputStream output() {
        return output;
    }

    public synchronized void close() {
        closed = true;
        notifyAll();
    }
}
