/*
 * Sales are judged only against a fixed approval limit, with no card read or issuer authorisation
 * as on a card terminal. Approved sales are kept in memory only, so an inquiry finds only sales
 * this object approved since it was built.
 */
package standin.terminal;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a PAX card terminal on USB, reached through the PAX GL comm stand-in's cable (a
 * loopback socket on 127.0.0.1). It is the slave side of pax.comm.protocol: it answers the sync
 * frame with ACK and its pack and frame sizes, ACKs every data frame (NAKs a bad LRC), joins the
 * frames of a pack and answers the JSON request {task, data} with {task, data} in frames of its
 * own, waiting for the host's ACK after each.
 *
 * <p>A sale (data with an amount) up to the approval limit is approved ("00") and remembered by its
 * command identifier; above the limit it is declined ("51"). A request without an amount is an
 * inquiry: "00" with the remembered sale, or "25" (no such record).
 */
public class PaxTerminalStandIn implements AutoCloseable {

    private static final byte STX = 2, ETX = 3, ETB = 23, ACK = 6, NAK = 21, HEAD = 1;
    private static final int PACK_SIZE = 4096, FRAME_SIZE = 64;

    private final ServerSocket server;
    private final Thread thread;
    private final double approvalLimit;
    private final Map<String, String> approvedSales = new ConcurrentHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final List<Socket> sockets = Collections.synchronizedList(new ArrayList<>());

    public PaxTerminalStandIn(double approvalLimit) throws IOException {
        this.approvalLimit = approvalLimit;
        server = new ServerSocket(0, 4, InetAddress.getByName("127.0.0.1"));
        thread = new Thread(this::serve, "pax-terminal-standin");
        thread.setDaemon(true);
        thread.start();
    }

    /** Where the comm stand-in's cable plugs in. */
    public InetSocketAddress getAddress() {
        return new InetSocketAddress(server.getInetAddress(), server.getLocalPort());
    }

    /** The JSON requests received so far. */
    public List<String> requests() {
        synchronized (requests) { return new ArrayList<>(requests); }
    }

    private void serve() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                sockets.add(socket);
                Thread t = new Thread(() -> talk(socket), "pax-terminal-link");
                t.setDaemon(true);
                t.start();
            } catch (IOException ignored) {
                // closed
            }
        }
    }

    private static final class Frame {
        int packNo, frameNo;
        byte[] data;
        byte end;
        boolean lrcOk;
    }

    private static Frame read(DataInputStream in) throws IOException {
        byte[] head = new byte[8];
        in.readFully(head);
        while (head[0] != STX || head[1] != HEAD) {
            System.arraycopy(head, 1, head, 0, 7);
            head[7] = in.readByte();
        }
        Frame f = new Frame();
        f.packNo = ((head[2] & 0xFF) << 8) | (head[3] & 0xFF);
        f.frameNo = ((head[4] & 0xFF) << 8) | (head[5] & 0xFF);
        int len = ((head[6] & 0xFF) << 8) | (head[7] & 0xFF);
        f.data = new byte[len];
        in.readFully(f.data);
        byte lrc = in.readByte();
        f.end = in.readByte();
        byte x = 0;
        for (byte b : head) x ^= b;
        for (byte b : f.data) x ^= b;
        f.lrcOk = x == lrc;
        return f;
    }

    private static void write(OutputStream out, int packNo, int frameNo, byte[] data, byte end) throws IOException {
        byte[] frame = new byte[data.length + 10];
        frame[0] = STX;
        frame[1] = HEAD;
        frame[2] = (byte) (packNo >> 8);
        frame[3] = (byte) packNo;
        frame[4] = (byte) (frameNo >> 8);
        frame[5] = (byte) frameNo;
        frame[6] = (byte) (data.length >> 8);
        frame[7] = (byte) data.length;
        System.arraycopy(data, 0, frame, 8, data.length);
        byte x = 0;
        for (int i = 0; i < 8 + data.length; i++) x ^= frame[i];
        frame[8 + data.length] = x;
        frame[9 + data.length] = end;
        out.write(frame);
        out.flush();
    }

    private void talk(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            ByteArrayOutputStream pack = new ByteArrayOutputStream();
            while (true) {
                Frame f = read(in);
                if (!f.lrcOk) {
                    write(out, 0, f.frameNo, new byte[]{NAK}, ETX);
                    continue;
                }
                if (f.packNo == 1) {
                    // sync: confirm, then our sizes
                    write(out, 0, f.frameNo, new byte[]{ACK}, ETX);
                    write(out, 1, 1, new byte[]{0, 0, (byte) (PACK_SIZE >> 8), (byte) PACK_SIZE,
                            0, 0, 0, (byte) FRAME_SIZE}, ETX);
                    pack.reset();
                } else if (f.packNo >= 1000) {
                    write(out, 0, f.frameNo, new byte[]{ACK}, ETX);
                    if (f.frameNo == 1) pack.reset();
                    pack.write(f.data);
                    if (f.end == ETX) {
                        String request = pack.toString(StandardCharsets.UTF_8.name());
                        requests.add(request);
                        sendPack(in, out, answer(request).getBytes(StandardCharsets.UTF_8));
                        pack.reset();
                    }
                }
                // pack 4 (cancel) and stray confirms need no answer
            }
        } catch (IOException ignored) {
            // link closed
        }
    }

    private static void sendPack(DataInputStream in, OutputStream out, byte[] data) throws IOException {
        int frameNo = 0;
        for (int offset = 0; offset < data.length; offset += FRAME_SIZE) {
            frameNo++;
            int n = Math.min(FRAME_SIZE, data.length - offset);
            byte[] chunk = new byte[n];
            System.arraycopy(data, offset, chunk, 0, n);
            byte end = offset + n >= data.length ? ETX : ETB;
            for (int attempt = 0; attempt < 3; attempt++) {
                write(out, 1000, frameNo, chunk, end);
                Frame confirm = read(in);
                if (confirm.packNo == 0 && confirm.data.length == 1 && confirm.data[0] == ACK) break;
            }
        }
    }

    private String answer(String request) {
        JsonObject req = JsonParser.parseString(request).getAsJsonObject();
        JsonObject data = req.has("data") && req.get("data").isJsonObject()
                ? req.getAsJsonObject("data") : new JsonObject();
        String id = text(data, "command_identifier");
        String amount = text(data, "amount");
        JsonObject result = new JsonObject();
        result.addProperty("command_identifier", id);
        if (!amount.isEmpty()) {
            double value;
            try { value = Double.parseDouble(amount); } catch (NumberFormatException e) { value = -1; }
            boolean approved = value > 0 && value <= approvalLimit;
            result.addProperty("amount", amount);
            result.addProperty("response_code", approved ? "00" : "51");
            result.addProperty("custom_data_2", approved ? "APPROVED " + amount : "DECLINED " + amount);
            if (approved) approvedSales.put(id, amount);
        } else if (approvedSales.containsKey(id)) {
            result.addProperty("amount", approvedSales.get(id));
            result.addProperty("response_code", "00");
            result.addProperty("custom_data_2", "SALE " + id + " APPROVED " + approvedSales.get(id));
        } else {
            result.addProperty("response_code", "25");
            result.addProperty("custom_data_2", "NO RECORD " + id);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("task", text(req, "task"));
        answer.add("data", result);
        return answer.toString();
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    @Override
    public void close() throws IOException {
        server.close();
        synchronized (sockets) {
            for (Socket s : sockets) s.close();
        }
        try { thread.join(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }
}
