/*
 * Wraps SocketClient's asynchronous open, read and write and turns each completion into a Code for
 * a single listener. The listener receives SUCCESS, FAIL for a read timeout, a read window that
 * ends without a full packet, or a null or empty packet on send, and ERROR for other socket
 * failures. On ERROR from a read or write the channel is stopped before the code is sent. Received
 * bytes pile up in cacheBuffer, and the scanner finds packets there. The first packet found goes
 * to the caller's Grip, and any extra packets are queued and served by later receive calls with no
 * socket I/O. stopWorking doubles as the connection flag: it becomes false after a successful open
 * and true after stop or a socket error.
 */
package pl.brisarex.payterm4j;

import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

class TerminalChannel {

    private static final Log log = Log.of(TerminalChannel.class);

    private SocketClient socketClient = null;
    /**
     * Each handler stores the socket status in result and then runs the matching completion
     * method, which reads that status.
     */
    private Consumer<Byte> oHandler = result -> {
        this.result = result;
        onOpen();
    };
    private Consumer<Byte> rHandler = result -> {
        this.result = result;
        onRead();
    };
    private Consumer<Byte> wHandler = result -> {
        this.result = result;
        onWrite();
    };
    private Byte result = SocketClient.Error.Other;
    /**
     * The 1024-byte buffer holds outgoing bytes and each read's incoming bytes, while cacheBuffer
     * keeps received bytes not yet consumed across reads.
     */
    private SocketClient.IOBuffer buffer = new SocketClient.IOBuffer(1024);
    private SocketClient.IOBuffer cacheBuffer = new SocketClient.IOBuffer(1024 * 10);
    /**
     * Start and length of the current read window, reset after each partial read.
     */
    private long requestTime = 0L;
    private long readTimeout = 0L;
    private Grip<Packet> packet = null;
    private ArrayDeque<Packet> packets = new ArrayDeque<>();
    private Code code = Code.FAIL;
    private Consumer<Code> listener = null;
    /**
     * It starts as true so that the first start creates a socket.
     */
    private AtomicBoolean stopWorking = new AtomicBoolean(true);
    private final PacketScanner scanner;

    public TerminalChannel(InetSocketAddress endpoint, PacketScannerFactory.Mode mode) {
        this.endpoint = endpoint;
        this.scanner = PacketScannerFactory.create(mode);
    }

    public void setListener(Consumer<Code> listener) {
        this.listener = listener;
    }

    public void start() {
        // A new SocketClient is built only after a stop, and the old one is closed first;
        // otherwise the existing client is opened again, with a 30000 timeout.
        if (stopWorking.get()) {
            clearBuffers();
            if (socketClient != null) {
                socketClient.close();
            }
            socketClient = new SocketClient(endpoint);
        }
        socketClient.asyncOpen(oHandler, 30000);
    }

    public void stop() {
        stopWorking.set(true);
        socketClient.close();
    }

    public boolean isConnected() {
        return !stopWorking.get();
    }

    public void send(Packet packet) {
        Objects.isNull(packet);
        // A null or empty packet is answered with FAIL through the callback, without any socket
        // I/O.
        if (packet == null || packet.getBytes().length == 0) {
            code = Code.FAIL;
            doCallback();
            return;
        }

        buffer.copyFrom(packet.getBytes());
        socketClient.asyncWrite(wHandler, buffer);
    }

    public void receive(Grip<Packet> packet, int timeoutMs) {
        // Packets left over from an earlier read are delivered at once, in order of arrival.
        if (!packets.isEmpty()) {
            packet.set(packets.pollFirst());
            code = Code.SUCCESS;
            doCallback();
            return;
        }

        requestTime = Utils.Time.now();
        readTimeout = timeoutMs;
        this.packet = packet;
        receive();
    }

    private void receive() {
        socketClient.asyncRead(rHandler, buffer, (int) readTimeout);
    }

    private void onOpen() {
        if (result == SocketClient.Error.None) {
            stopWorking.set(false);
            code = Code.SUCCESS;
        } else {
            code = Code.ERROR;
        }
        doCallback();
    }

    private void onRead() {
        if (result == SocketClient.Error.None) {
            mergeBuffers();

            var packetBegin = new Grip<Integer>();
            var packetEnd = new Grip<Integer>();
            var packetType = new Grip<Packet.Type>();

            if (scanner.containPacket(cacheBuffer, 0, packetBegin, packetEnd, packetType)) {
                packet.set(FrobHelper.makePacket(cacheBuffer, packetBegin.get(), packetEnd.get(), packetType.get()));
                // Scanning resumes at the end of the last packet found, so every complete packet
                // in the cache is extracted from one read.
                while(scanner.containPacket(cacheBuffer, packetEnd.get(), packetBegin, packetEnd, packetType)) {
                    packets.addLast(FrobHelper.makePacket(cacheBuffer, packetBegin.get(), packetEnd.get(), packetType.get()));
                }
                shiftData(packetBegin, packetEnd);
                code = Code.SUCCESS;
            } else {
                shiftData(packetBegin, packetEnd);
                // keep reading while enough of the timeout is left
                var remainingMs = requestTime + readTimeout - Utils.Time.now();
                if (remainingMs > 25) {
                    requestTime = Utils.Time.now();
                    readTimeout = remainingMs;
                    receive();
                    return;
                } else {
                    code = Code.FAIL;
                }
            }
        } else if (result == SocketClient.Error.Timeout) {
            code = Code.FAIL;
        } else {
            // Other socket failures close the channel before ERROR is reported.
            finishWork();
            code = Code.ERROR;
        }

        doCallback();
    }

    private void finishWork() {
        stopWorking.set(true);
        stop();
    }

    private void onWrite() {
        if (result == SocketClient.Error.None) {
            code = Code.SUCCESS;
        } else {
            finishWork();
            code = Code.ERROR;
        }
        doCallback();
    }

    /**
     * Exceptions from the listener are caught and logged, so they do not escape into the socket
     * completion path.
     */
    private void doCallback() {
        Objects.isNull(listener);
        if (listener == null) {
            return;
        }
        Utils.callSafety(() -> {
            listener.accept(code);
        }, log);
    }

    /**
     * Appends the newly read bytes to cacheBuffer. When they would not fit, the oldest cached
     * bytes are dropped first. Example: a capacity of 10240, 10000 cached bytes and 1024 new bytes
     * give an overflow of 784, so 9216 bytes are kept and the size ends at 10240. If the overflow
     * is at least the cached size, the cache is emptied.
     */
    private void mergeBuffers() {
        if (buffer.getSize() <= 0) {
            return;
        }
        var capacity = cacheBuffer.getBuffer().length;
        var dataCount = cacheBuffer.getSize() + buffer.getSize();
        var overflow = dataCount - capacity;
        if (overflow > 0) {
            log.warning(String.format(Locale.ROOT, "Warning in mergeBuffers - cacheBuffer overflow: needed=%d, capacity=%d, overflow=%d", dataCount, capacity, overflow));
            // drop the oldest cached bytes to make room
            if (overflow >= cacheBuffer.getSize()) {
                cacheBuffer.setSize(0);
            } else {
                System.arraycopy(cacheBuffer.getBuffer(), overflow, cacheBuffer.getBuffer(), 0, cacheBuffer.getSize() - overflow);
                cacheBuffer.setSize(cacheBuffer.getSize() - overflow);
            }
        }
        System.arraycopy(buffer.getBuffer(), 0, cacheBuffer.getBuffer(), cacheBuffer.getSize(), buffer.getSize());
        cacheBuffer.setSize(buffer.getSize() + cacheBuffer.getSize());
    }

    /**
     * Keeps only the bytes from begin to end, moved to the front of the cache. Example: begin 4
     * and end 10 move bytes 4 to 9 into 0 to 5 and set the size to 6. A begin of 0 leaves the
     * cache unchanged.
     */
    private void shiftData(Grip<Integer> begin, Grip<Integer> end) {
        if (begin.get() == 0) {
            return;
        }
        var cnt = end.get() - begin.get();
        if (cnt > 0) {
            System.arraycopy(cacheBuffer.getBuffer(), begin.get(), cacheBuffer.getBuffer(), 0, cnt);
        }
        cacheBuffer.setSize(cnt);
    }

    public void clearBuffers() {
        packets.clear();
        cacheBuffer.setSize(0);
        buffer.setSize(0);
    }

    private InetSocketAddress  endpoint;
}
