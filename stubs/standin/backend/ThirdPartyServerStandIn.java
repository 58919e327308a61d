/*
 * Runs three handlers on one loopback port chosen at start. The REST calls and the SSE stream both
 * record the request and check it through authorised, which consults the issuedTokens that the
 * realm handler fills. Events queued with sendEvent wait per serial number until a stream for that
 * machine polls them, so commands sent before the app connects are kept. close sets closed, so
 * each open stream loop ends within one poll.
 */
package standin.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the third-party server the RVM app talks to (not here): its REST API under
 * /recycling/app, the per-machine SSE stream /recycling/rvm/messages/{serialNumber}/stream and the
 * Keycloak realm that issues its tokens. Plain HTTP on 127.0.0.1 (com.sun.net.httpserver).
 *
 * <p>Answers come from what each request carries: rvmInit answers with the init data registered
 * for the serial number it sends (unknown machine: code 404); a posting gets a voucher id made from
 * its transaction id; other posts are taken and acknowledged. A request without an App-Device-Token
 * or a Bearer token this realm issued is refused (401). Every request is kept for inspection.</p>
 */
public class ThirdPartyServerStandIn implements AutoCloseable {

    /** One request as received. */
    public static final class Received {
        public final String method;
        public final String path;
        public final String appDeviceToken;
        public final String authorization;
        public final String body;

        Received(String method, String path, String appDeviceToken, String authorization, String body) {
            this.method = method;
            this.path = path;
            this.appDeviceToken = appDeviceToken;
            this.authorization = authorization;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final Map<String, JsonObject> machines = new ConcurrentHashMap<>();
    private final Map<String, String> clients = new ConcurrentHashMap<>();
    private final Set<String> issuedTokens = ConcurrentHashMap.newKeySet();
    private final Map<String, BlockingDeque<String>> streams = new ConcurrentHashMap<>();
    private final List<Received> received = new CopyOnWriteArrayList<>();
    private final Set<String> openStreams = ConcurrentHashMap.newKeySet();
    private volatile boolean closed;

    public ThirdPartyServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "third-party-standin");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/recycling/app/", this::api);
        server.createContext("/recycling/rvm/messages/", this::stream);
        server.createContext("/realms/", this::token);
        server.start();
    }

    /** Base URL, e.g. http://127.0.0.1:40123 */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The init data rvmInit hands to this machine. */
    public void registerMachine(String serialNumber, JsonObject appInit) {
        machines.put(serialNumber, appInit);
    }

    /** A Keycloak client of the realm. */
    public void registerClient(String clientId, String clientSecret) {
        clients.put(clientId, clientSecret);
    }

    /** Sends a command (an event of type COMMAND) to the machine's SSE stream. */
    public void sendCommand(String serialNumber, String command, String message1) {
        JsonObject dto = new JsonObject();
        dto.addProperty("command", command);
        dto.addProperty("message1", message1);
        dto.addProperty("timestamp", String.valueOf(System.currentTimeMillis()));
        sendEvent(serialNumber, "COMMAND", dto.toString());
    }

    /** Sends an event of the given type (COMMAND, REMOTEMANAGEMENT, MACHINESTATUS, ...) to the machine's SSE stream. */
    public void sendEvent(String serialNumber, String event, String data) {
        queue(serialNumber).add("event: " + event + "\ndata: " + data + "\n\n");
    }

    /** Whether the machine's SSE stream is open (a reader is waiting on it). */
    public boolean streamOpen(String serialNumber) {
        return openStreams.contains(serialNumber);
    }

    /** Whether the realm issued this access token (e.g. for a broker that takes it as password). */
    public boolean issued(String accessToken) {
        return issuedTokens.contains(accessToken);
    }

    public List<Received> received() {
        return received;
    }

    private BlockingDeque<String> queue(String serialNumber) {
        return streams.computeIfAbsent(serialNumber, k -> new LinkedBlockingDeque<>());
    }

    private Received take(HttpExchange exchange) throws IOException {
        Received r = new Received(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                exchange.getRequestHeaders().getFirst("App-Device-Token"),
                exchange.getRequestHeaders().getFirst("Authorization"), read(exchange.getRequestBody()));
        received.add(r);
        return r;
    }

    private boolean authorised(Received r) {
        if (r.authorization != null && r.authorization.startsWith("Bearer ")) {
            return issuedTokens.contains(r.authorization.substring(7));
        }
        return r.appDeviceToken != null && !r.appDeviceToken.isEmpty();
    }

    private void api(HttpExchange exchange) throws IOException {
        Received r = take(exchange);
        if (!authorised(r)) {
            send(exchange, 401, envelope("401", "not authorised", null));
            return;
        }
        JsonObject body = r.body.startsWith("{") ? JsonParser.parseString(r.body).getAsJsonObject() : new JsonObject();
        if (r.path.endsWith("/rvm/init")) {
            String serialNumber = body.has("serialNumber") && !body.get("serialNumber").isJsonNull()
                    ? body.get("serialNumber").getAsString() : "";
            JsonObject init = machines.get(serialNumber);
            send(exchange, 200, init == null
                    ? envelope("404", "unknown machine " + serialNumber, null)
                    : envelope("200", "ok", init));
        } else if (r.path.endsWith("/posting")) {
            JsonObject result = new JsonObject();
            String transactionId = body.has("transactionId") ? body.get("transactionId").getAsString() : "";
            result.addProperty("voucherId", "V-" + transactionId);
            send(exchange, 200, envelope("200", "ok", result));
        } else {
            send(exchange, 200, envelope("200", "ok", new JsonObject()));
        }
    }

    /**
     * Issues a token for any path under /realms/, whatever the realm name or endpoint, and only
     * for the client_credentials grant with the secret in the form body. Keycloak serves this at
     * /realms/{realm}/protocol/openid-connect/token, also accepts other grants and client
     * credentials in a Basic Authorization header, and returns signed JWTs rather than random ids.
     */
    private void token(HttpExchange exchange) throws IOException {
        Received r = take(exchange);
        Map<String, String> form = new ConcurrentHashMap<>();
        for (String pair : r.body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String secret = clients.get(form.getOrDefault("client_id", ""));
        if (!"client_credentials".equals(form.get("grant_type")) || secret == null
                || !secret.equals(form.get("client_secret"))) {
            send(exchange, 401, "{\"error\":\"invalid_client\"}");
            return;
        }
        String accessToken = UUID.randomUUID().toString();
        issuedTokens.add(accessToken);
        send(exchange, 200, "{\"access_token\":\"" + accessToken + "\",\"expires_in\":300,\"token_type\":\"Bearer\"}");
    }

    private void stream(HttpExchange exchange) throws IOException {
        Received r = take(exchange);
        if (!authorised(r)) {
            send(exchange, 401, "");
            return;
        }
        String[] parts = r.path.split("/");
        String serialNumber = parts.length > 4 ? parts[4] : "";
        BlockingDeque<String> queue = queue(serialNumber);
        String event = null;
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(": connected\n\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            openStreams.add(serialNumber);
            while (!closed) {
                event = queue.poll(200, TimeUnit.MILLISECONDS);
                if (event != null) {
                    out.write(event.getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    event = null;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException ignored) {
            // the client went away: an event it did not get waits for its next stream
            if (event != null) {
                queue.offerFirst(event);
            }
        } finally {
            openStreams.remove(serialNumber);
        }
    }

    static String envelope(String code, String msg, JsonElement result) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("code", code);
        envelope.addProperty("msg", msg);
        envelope.add("result", result);
        return envelope.toString();
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        // One request per connection: the JDK server does not always take up a kept-alive one.
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } else {
            exchange.close();
        }
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    @Override
    public void close() {
        closed = true;
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }
}
