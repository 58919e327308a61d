/*
 * Stand-in base of a device on a serial line (control board, scanner, scale...): registers under a
 * device path in SerialDevices, reads what the app writes, keeps the frames it received and lets a
 * subclass answer them. Each open of the path by the app replaces the previous line.
 */
package standin.serial;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class SerialPeer {

    private final String path;
    private final List<byte[]> received = new ArrayList<>();
    private InputStream fromApp;
    private OutputStream toApp;
    private Thread reader;

    protected SerialPeer(String path) {
        this.path = path;
        SerialDevices.register(path, this);
    }

    public String getPath() {
        return path;
    }

    /** Splits the bytes read so far into frames; returns the number of bytes used. */
    protected abstract int takeFrames(byte[] bytes, int length, List<byte[]> frames);

    /** Answers one frame written by the app. */
    protected abstract void onFrame(byte[] frame);

    synchronized void attach(InputStream in, OutputStream out) {
        closeLine();
        fromApp = in;
        toApp = out;
        reader = new Thread(() -> readLoop(in), "serial-peer " + path);
        reader.setDaemon(true);
        reader.start();
    }

    private void readLoop(InputStream in) {
        byte[] buffer = new byte[4096];
        int length = 0;
        try {
            int n;
            while ((n = in.read(buffer, length, buffer.length - length)) > 0) {
                length += n;
                List<byte[]> frames = new ArrayList<>();
                int used = takeFrames(buffer, length, frames);
                System.arraycopy(buffer, used, buffer, 0, length - used);
                length -= used;
                if (length == buffer.length) {
                    length = 0;
                }
                for (byte[] frame : frames) {
                    synchronized (received) {
                        received.add(frame);
                        received.notifyAll();
                    }
                    onFrame(frame);
                }
            }
        } catch (IOException ignored) {
            // line closed
        }
    }

    /** Writes bytes to the app; false when the app has not opened the line. */
    public synchronized boolean send(byte[] bytes) {
        if (toApp == null) {
            return false;
        }
        try {
            toApp.write(bytes);
            toApp.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** True while the app holds the line open. */
    public synchronized boolean isOpen() {
        return toApp != null;
    }

    /** The frames received so far, oldest first. */
    public List<byte[]> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public void clearReceived() {
        synchronized (received) {
            received.clear();
        }
    }

    /** Waits for a received frame that the matcher accepts; null on timeout. */
    public byte[] awaitFrame(java.util.function.Predicate<byte[]> matcher, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (received) {
            while (true) {
                for (byte[] frame : received) {
                    if (matcher.test(frame)) {
                        return frame;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                received.wait(left);
            }
        }
    }

    private void closeLine() {
        if (fromApp != null) {
            try {
                fromApp.close();
            } catch (IOException ignored) {
            }
            try {
                toApp.close();
            } catch (IOException ignored) {
            }
        }
        fromApp = null;
        toApp = null;
        reader = null;
    }

    /** Unregisters the device path and closes the line. */
    public synchronized void stop() {
        SerialDevices.unregister(path);
        closeLine();
    }
}
