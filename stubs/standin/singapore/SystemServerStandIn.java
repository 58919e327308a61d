package standin.singapore;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the Singapore app's system server (not here): the per-machine SSE stream
 * {@code /recycling/rvm/messages/<serial>/stream}, plain HTTP on 127.0.0.1 (com.sun.net.httpserver).
 * A stream opens only with an {@code App-Device-Token}; each {@link #send} goes out on the machine's
 * stream as one typed event ({@code event: <type>}, {@code data: <json>}), with heartbeats between.
 * The tokens the streams were opened with are kept for inspection.
 *
 * <p>{@code POST /recycling/rvm/status} (JSON) and {@code POST /recycling/app/cleaning} (multipart:
 * the {@code cleaning} JSON and an optional {@code image}) take a machine's reports when they carry
 * an {@code App-Device-Token} (else 401) and keep them per serial number, the cleaning answered with
 * its {@code cleaningId} in a {@code {code,msg,result}} envelope. {@link #publish} puts a file (an
 * APK, a firmware image) at {@code /files/<name>} for the update commands to name.</p>
 */
public class SystemServerStandIn implements AutoCloseable {

    private final HttpServer server;
    private final Map<String, BlockingQueue<String[]>> streams = new ConcurrentHashMap<>();
    private final List<String> tokens = new CopyOnWriteArrayList<>();
    private final Map<String, BlockingQueue<JsonObject>> statuses = new ConcurrentHashMap<>();
    private final Map<String, BlockingQueue<JsonObject>> cleanings = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private volatile boolean closed;

    public SystemServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "system-server-standin");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/recycling/rvm/messages/", this::stream);
        server.createContext("/recycling/rvm/status", this::status);
        server.createContext("/recycling/app/cleaning", this::cleaning);
        server.createContext("/files/", this::file);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Sends one event of this type to the machine's stream. */
    public void send(String serialNumber, String type, String json) {
        queue(serialNumber).add(new String[]{type, json});
    }

    /** The App-Device-Token of each stream opened. */
    public List<String> tokens() {
        return tokens;
    }

    /** Serves {@code content} at {@code /files/<name>}; returns its URL. */
    public String publish(String name, byte[] content) {
        files.put(name, content);
        return url() + "/files/" + name;
    }

    /** The status reports of this machine, in the order they came. */
    public BlockingQueue<JsonObject> statuses(String serialNumber) {
        return statuses.computeIfAbsent(serialNumber, k -> new LinkedBlockingQueue<>());
    }

    /** The cleaning reports of this machine, each with {@code "image"}: the bytes of its picture. */
    public BlockingQueue<JsonObject> cleanings(String serialNumber) {
        return cleanings.computeIfAbsent(serialNumber, k -> new LinkedBlockingQueue<>());
    }

    private void status(HttpExchange exchange) throws IOException {
        if (!authorised(exchange)) {
            return;
        }
        JsonObject status = JsonParser.parseString(read(exchange)).getAsJsonObject();
        statuses(status.get("serialNumber").getAsString()).add(status);
        reply(exchange, 200, "{}");
    }

    private void cleaning(HttpExchange exchange) throws IOException {
        if (!authorised(exchange)) {
            return;
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        JsonObject cleaning = null;
        int image = 0;
        for (String part : new String(readBytes(exchange), StandardCharsets.ISO_8859_1).split(boundary)) {
            int body = part.indexOf("\r\n\r\n");
            if (body < 0) {
                continue;
            }
            String content = part.substring(body + 4, Math.max(body + 4, part.length() - 2));
            if (part.substring(0, body).contains("name=\"cleaning\"")) {
                cleaning = JsonParser.parseString(new String(content.getBytes(StandardCharsets.ISO_8859_1),
                        StandardCharsets.UTF_8)).getAsJsonObject();
            } else if (part.substring(0, body).contains("name=\"image\"")) {
                image = content.length();
            }
        }
        if (cleaning == null) {
            reply(exchange, 200, "{\"code\":\"400\",\"msg\":\"no cleaning part\"}");
            return;
        }
        cleaning.addProperty("imageBytes", image);
        cleanings(cleaning.get("serialNumber").getAsString()).add(cleaning);
        reply(exchange, 200, "{\"code\":\"200\",\"msg\":\"ok\",\"result\":{\"cleaningId\":"
                + cleaning.get("cleaningId") + "}}");
    }

    private void file(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] content = files.get(path.substring(path.lastIndexOf('/') + 1));
        if (content == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content);
        }
    }

    private static boolean authorised(HttpExchange exchange) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("App-Device-Token");
        if (token == null || token.isEmpty()) {
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
            return false;
        }
        return true;
    }

    private static String read(HttpExchange exchange) throws IOException {
        return new String(readBytes(exchange), StandardCharsets.UTF_8);
    }

    private static byte[] readBytes(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try (InputStream in = exchange.getRequestBody()) {
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private BlockingQueue<String[]> queue(String serialNumber) {
        return streams.computeIfAbsent(serialNumber, k -> new LinkedBlockingQueue<>());
    }

    private void stream(HttpExchange exchange) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("App-Device-Token");
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.split("/");
        if (token == null || token.isEmpty() || parts.length < 6 || !"stream".equals(parts[parts.length - 1])) {
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
            return;
        }
        tokens.add(token);
        BlockingQueue<String[]> queue = queue(parts[parts.length - 2]);
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(": open\n\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            while (!closed) {
                String[] event = queue.poll(1, TimeUnit.SECONDS);
                String text = event == null ? "event: heartbeat\ndata: {}\n\n"
                        : "event: " + event[0] + "\ndata: " + event[1] + "\n\n";
                out.write(text.getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (InterruptedException | IOException e) {
            // the machine closed its stream
        }
    }

    @Override
    public void close() {
        closed = true;
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }
}
