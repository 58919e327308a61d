package standin.singapore;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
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
 */
public class SystemServerStandIn implements AutoCloseable {

    private final HttpServer server;
    private final Map<String, BlockingQueue<String[]>> streams = new ConcurrentHashMap<>();
    private final List<String> tokens = new CopyOnWriteArrayList<>();
    private volatile boolean closed;

    public SystemServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "system-server-standin");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/recycling/rvm/messages/", this::stream);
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
