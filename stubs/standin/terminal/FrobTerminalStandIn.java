/*
 * The outcome of an S1 frame is decided locally from the operation letter and a fixed payout
 * limit, with no card read and no authorisation sought, as a card terminal would do.
 */
package standin.terminal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Polish card terminal (payterm4j peer): a TCP server on 127.0.0.1 speaking the
 * Frob framing (STX, fields each ended by FS, ETX, LRC = XOR of the bytes after STX through ETX).
 * It ACKs every valid frame, NAKs a bad one, and answers T1 with T2, P1 with P2 and S1 with S2 of
 * the same token. An S1 refund ('Z') of a positive amount up to the payout limit gets result 0,
 * anything else result 1. Every frame it receives is kept for the test to read.
 */
public class FrobTerminalStandIn implements AutoCloseable {

    private static final byte STX = 0x02, ETX = 0x03, ACK = 0x06, NAK = 0x15, FS = 0x1C;

    private final ServerSocket server;
    private final Thread thread;
    private final int payoutLimit;
    private final List<List<String>> received = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean answerTransactions = true;
    private volatile Socket current;

    public FrobTerminalStandIn(int payoutLimit) throws IOException {
        this.payoutLimit = payoutLimit;
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        thread = new Thread(this::serve, "frob-terminal-standin");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() { return server.getLocalPort(); }

    /** Frames received so far, each as its list of fields. */
    public List<List<String>> received() {
        synchronized (received) { return new ArrayList<>(received); }
    }

    /** When false, S1 is ACKed but never answered (a terminal that hangs mid-transaction). */
    public void setAnswerTransactions(boolean answer) { this.answerTransactions = answer; }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                current = socket;
                talk(socket.getInputStream(), socket.getOutputStream());
            } catch (IOException ignored) {
                // connection closed: wait for the next one
            }
        }
    }

    private void talk(InputStream in, OutputStream out) throws IOException {
        var frame = new ByteArrayOutputStream();
        boolean inFrame = false, awaitingLrc = false;
        int b;
        while ((b = in.read()) >= 0) {
            if (awaitingLrc) {
                frame.write(b);
                awaitingLrc = inFrame = false;
                handleFrame(frame.toByteArray(), out);
                frame.reset();
            } else if (b == STX) {
                frame.reset();
                frame.write(b);
                inFrame = true;
            } else if (inFrame) {
                frame.write(b);
                awaitingLrc = b == ETX;
            }
            // ACK/NAK bytes from the ECR need no answer
        }
    }

    private void handleFrame(byte[] bytes, OutputStream out) throws IOException {
        byte lrc = 0;
        for (int i = 1; i < bytes.length - 1; i++) lrc ^= bytes[i];
        if (lrc != bytes[bytes.length - 1]) {
            out.write(NAK);
            out.flush();
            return;
        }
        List<String> fields = fields(bytes);
        received.add(fields);
        out.write(ACK);
        out.flush();
        String token = fields.isEmpty() ? "" : fields.get(0);
        String type = fields.size() > 1 ? fields.get(1) : "";
        switch (type) {
            case "T1":
                send(out, token, "T2");
                break;
            case "P1":
                send(out, token, "P2", "0");
                break;
            case "S1":
                if (!answerTransactions) break;
                String operation = fields.size() > 2 ? fields.get(2) : "";
                int amount = fields.size() > 4 ? parse(fields.get(4)) : -1;
                boolean approved = "Z".equals(operation) && amount > 0 && amount <= payoutLimit;
                send(out, token, "S2", approved ? "0" : "1", String.valueOf(amount));
                break;
            default:
                break;
        }
    }

    private static int parse(String s) {
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return -1; }
    }

    private static List<String> fields(byte[] frame) {
        List<String> fields = new ArrayList<>();
        var sb = new StringBuilder();
        for (int i = 1; i < frame.length - 2; i++) {
            if (frame[i] == FS) { fields.add(sb.toString()); sb.setLength(0); }
            else sb.append((char) frame[i]);
        }
        return fields;
    }

    private static void send(OutputStream out, String... fields) throws IOException {
        var body = new ByteArrayOutputStream();
        body.write(STX);
        for (String f : fields) { body.write(f.getBytes(StandardCharsets.ISO_8859_1)); body.write(FS); }
        body.write(ETX);
        byte[] b = body.toByteArray();
        byte lrc = 0;
        for (int i = 1; i < b.length; i++) lrc ^= b[i];
        out.write(b);
        out.write(lrc);
        out.flush();
    }

    @Override
    public void close() throws IOException {
        server.close();
        Socket socket = current;
        if (socket != null) socket.close();
        try { thread.join(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }
}
