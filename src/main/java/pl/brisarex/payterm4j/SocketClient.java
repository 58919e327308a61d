/*
 * TCP client whose connect, read and write run on one single-thread executor, each reporting its
 * outcome as an Error code to a Consumer<Byte> callback on that thread. Operations therefore run
 * one at a time in submission order, so a read queued after asyncOpen starts only when the
 * connection attempt ends. Reads and writes each reuse one task object, so every asyncRead or
 * asyncWrite call overwrites that task's handler, buffer and timeout. close stops the executor and
 * closes the streams and socket.
 */
package pl.brisarex.payterm4j;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Objects;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;

class SocketClient implements Closeable {

    /**
     * None means success; Other covers any exception without a dedicated code.
     */
    public static class Error {

        public static final byte None = 0;
        public static final byte Timeout = 1;
        public static final byte InvalidEndpoint = 2;
        public static final byte Connection = 3;
        public static final byte SocketClosed = 4;
        public static final byte SocketOpen = 5;
        public static final byte Other = Byte.MAX_VALUE;

    }

    /**
     * Fixed-capacity array plus a count of valid bytes: reads set the count, and writes send that
     * many bytes and then reset it to 0.
     */
    public static class IOBuffer {

        private int size = 0;
        private final byte[] buffer;

        public IOBuffer(int length) { this.buffer = new byte[length]; }

        public int getSize() { return this.size; }
        public void setSize(int size) { this.size = size; }
        public byte[] getBuffer() { return this.buffer; }

        public void copyFrom(byte[] src) {
            Objects.isNull(src);
            // Null or oversized sources are ignored, leaving buffer and size unchanged.
            if (src == null || src.length > buffer.length) {
                return;
            }
            System.arraycopy(src, 0, buffer, 0, src.length);
            size = src.length;
        }

    }

    private final static Log log = Log.of(SocketClient.class);

    private static final String MSG_CT = "Connected to";
    private static final String MSG_CF = "Connection failed";

    private Socket socket;
    private InputStream is = null;
    private OutputStream os = null;

    private ScheduledExecutorService dispatcher = Executors.newSingleThreadScheduledExecutor();

    private InetSocketAddress dest;

    private ParametrizedTask readTask;
    private ParametrizedTask writeTask;

    public SocketClient(InetSocketAddress dst) {
        this.dest = dst;
        this.socket = new Socket();
        initTasks();
    }

    public void asyncOpen(Consumer<Byte> callback, int timeoutMS) {
        Objects.isNull(callback);
        if (callback == null) {
            return;
        }
        dispatcher.submit(() -> open(callback, timeoutMS));
    }

    private void initTasks() {
        readTask = new ParametrizedTask() {
            @Override
            public void run() {
                try {
                    socket.setSoTimeout(timeoutMS);
                    // read blocks until some bytes arrive, the stream ends or the timeout passes;
                    // the count may cover part of a packet or several, and end of stream stores
                    // -1.
                    dataBuffer.setSize(is.read(dataBuffer.getBuffer()));
                    log.info(" >> [" + FrobHelper.toReadable(dataBuffer.getBuffer(),dataBuffer.getSize()) + "]");
                    accept(handler, SocketClient.Error.None);
                } catch (SocketTimeoutException e) {
                    accept(handler, SocketClient.Error.Timeout);
                } catch (Exception e) {
                    accept(handler, SocketClient.Error.Other);
                }
            }
        };

        writeTask = new ParametrizedTask() {
            @Override
            public void run() {
                try {
                    os.write(dataBuffer.getBuffer(), 0, dataBuffer.getSize());
                    log.info(" << [" + FrobHelper.toReadable(dataBuffer.getBuffer(), dataBuffer.getSize()) + "]");
                    // Reset only after a successful write; on failure the size is kept.
                    dataBuffer.setSize(0);
                    accept(handler, SocketClient.Error.None);
                } catch (Exception e) {
                    accept(handler, SocketClient.Error.Other);
                }
            }
        };
    }
    
    private void open(Consumer<Byte> callback, int timeoutMS) {
        // A Socket connects once: an open one reports SocketOpen and a closed one SocketClosed, as
        // a closed Socket cannot reconnect.
        if (socket.isConnected() && !socket.isClosed()) {
            accept(callback,SocketClient.Error.SocketOpen);
            return;
        }
        if (socket.isClosed()) {
            accept(callback,SocketClient.Error.SocketClosed);
            return;
        }
        
        try {
            // SocketTimeoutException is a subclass of IOException, so it must be caught first;
            // IllegalArgumentException, e.g. from a negative timeout, maps to InvalidEndpoint.
            socket.connect(dest,timeoutMS);
            // With Nagle off, small packets go out at once; keep-alive lets the OS detect a dead
            // peer.
            socket.setTcpNoDelay(true);
            socket.setKeepAlive(true);
            is = socket.getInputStream();
            os = socket.getOutputStream();
            log.info(String.format(
                    "%s %s:%s",
                    MSG_CT,
                    socket.getInetAddress().getHostAddress(),
                    socket.getPort()));
            accept(callback,SocketClient.Error.None);
        } catch (SocketTimeoutException e0) {
            log.error(MSG_CF, e0);
            accept(callback,SocketClient.Error.Timeout);
        } catch (IOException e1 ) {
            log.error(MSG_CF, e1);
            accept(callback,SocketClient.Error.Connection);
        } catch (IllegalArgumentException e2 ) {
            log.error(MSG_CF, e2);
            accept(callback,SocketClient.Error.InvalidEndpoint);
        } catch (Exception e3) {
            log.error(MSG_CF, e3);
            accept(callback,SocketClient.Error.Other);
        }
    }

    public void asyncRead(Consumer<Byte> callback, IOBuffer buf, int timeoutMS) {
        Objects.isNull(callback);
        if (callback == null) {
            return;
        }
        readTask.setHandler(callback);
        readTask.setDataBuffer(buf);
        // Negative values clamp to 0, which setSoTimeout treats as no timeout.
        readTask.setTimeoutMS(timeoutMS < 0 ? 0 : timeoutMS);
        dispatcher.submit(readTask);
    }

    public void asyncWrite(Consumer<Byte> callback, IOBuffer buf) {
        Objects.isNull(callback);
        if (callback == null) {
            return;
        }
        writeTask.setHandler(callback);
        writeTask.setDataBuffer(buf);
        dispatcher.submit(writeTask);
    }
    
    @Override public void close() {
        // shutdown lets submitted tasks finish but rejects new ones, so async calls after close
        // throw RejectedExecutionException.
        if (!dispatcher.isShutdown()) { dispatcher.shutdown(); }
        Utils.closeQuietly(is);
        Utils.closeQuietly(os);
        if (!socket.isClosed()) { Utils.closeQuietly(socket); }
    }

    private void accept(Consumer<Byte> callback, Byte arg) {
        Utils.callSafety(() -> callback.accept(arg), log);
    }

    /**
     * Extended task with extra parameters commons for reading/writing operations.
     */
    private static abstract class ParametrizedTask extends TimerTask {

        /**
         * Written by asyncRead or asyncWrite just before submit and read by run on the dispatcher
         * thread.
         */
        protected Consumer<Byte> handler = null;
        protected IOBuffer dataBuffer = null;
        protected int timeoutMS = 0;

        public void setHandler(Consumer<Byte> handler) { this.handler = handler; }
        public void setDataBuffer(IOBuffer dataBuffer) { this.dataBuffer = dataBuffer; }
        public void setTimeoutMS(int timeoutMS) { this.timeoutMS = timeoutMS; }

    }

}
