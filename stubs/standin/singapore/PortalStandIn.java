/*
 * Serves the portal's enrolment, token and machine calls from one local HttpServer, keeping all
 * state in concurrent maps shared by the handler threads and the setters a test calls. A machine
 * must call in order: enrolment fills requests and byKid, approve sets the client id the token
 * endpoint compares with the assertion's sub, and each issued token goes into tokens, which
 * authorised checks for the dm and command-result routes. Each client keeps one token, so a new
 * token makes its previous one refused. The base filter is rebuilt from codes on each manifest or
 * download, so its size, hash and baseSeq follow codes.
 */
package standin.singapore;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the Singapore portal (not here): the machine enrolment service and its token
 * endpoint, plain HTTP on 127.0.0.1 (com.sun.net.httpserver).
 *
 * <p>{@code POST /enrolments} takes a signed enrolment request (ES256 JWS with the machine's public
 * key as JWK in its header), checks the signature against that key and files the request as
 * PENDING; {@link #approve} approves the requests of a device code, handing it a client id and the
 * token and API addresses of this server. {@code GET /enrolments/<id>} answers a request's state
 * (404 for an unknown one). {@code POST /token} takes a client assertion signed by the enrolled key
 * (looked up by its {@code kid}) and issues an access token, unless {@link #block} blocked the
 * client: then it answers 401 {@code unauthorized_client}.</p>
 *
 * <p>The machine API ({@code /api/v1/machine/dm/...}, Bearer token it issued, else 401) answers from the
 * products and DM codes {@link #addProduct}/{@link #addCode} put in: {@code reserve} reserves a known
 * code for the deposit (OK with its product; REJECTED UNKNOWN_CODE; DOUBLE once redeemed), {@code commit}
 * redeems the code its deposit reserved (else NOT_RESERVED), {@code release} drops the reservation;
 * {@code offline/manifest} names the mode, the products and one target for the approved machines with
 * its base filter at {@code offline/base/1}: the codes held, each as the first eight bytes of the SHA-256
 * of its text, in the DMBF file format (format 1); {@code offline/changes} answers no block or add
 * entries, {@code status} a match, {@code offline-redemptions} redeems each uploaded code once
 * (ACCEPTED, else DOUBLE). {@link #reserveDown} answers reserve with 503, as an overloaded portal does.
 * {@code POST /api/v1/machine/commands/<id>/result} keeps the states a machine reports for a command
 * ({@link #commandStates}); {@link #publish} serves a file (an APK) at {@code /files/<name>}. After
 * {@link #broker} the approved coordinates name that AMQP broker and the machine's queue
 * {@code machine.<deviceCode>}.</p>
 */
public class PortalStandIn implements AutoCloseable {

    private static final class Request {
        final String id;
        final String deviceCode;
        final ECPublicKey key;
        final String kid;
        volatile String state = "PENDING";
        volatile String clientId;

        Request(String id, String deviceCode, ECPublicKey key, String kid) {
            this.id = id;
            this.deviceCode = deviceCode;
            this.key = key;
            this.kid = kid;
        }
    }

    private final HttpServer server;
    private final Map<String, Request> requests = new ConcurrentHashMap<>();
    private final Map<String, Request> byKid = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Boolean> blocked = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> products = new ConcurrentHashMap<>();
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, String> reservations = new ConcurrentHashMap<>();
    private final Map<String, String> redeemed = new ConcurrentHashMap<>();
    private volatile boolean reserveDown;
    private final Map<String, java.util.List<String>> commandStates = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private volatile String brokerHost;
    private volatile int brokerPort;

    public PortalStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "portal-standin");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/enrolments", this::enrolments);
        server.createContext("/token", this::token);
        server.createContext("/api/v1/machine/dm/", this::dm);
        server.createContext("/api/v1/machine/commands/", this::commandResult);
        server.createContext("/files/", this::file);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Approves the enrolment requests of this device code. */
    public void approve(String deviceCode) {
        for (Request request : requests.values()) {
            if (request.deviceCode.equals(deviceCode)) {
                request.clientId = "machine-" + deviceCode;
                request.state = "APPROVED";
            }
        }
    }

    /** The AMQP broker the approved machines are told to take their commands from. */
    public void broker(String host, int port) {
        brokerHost = host;
        brokerPort = port;
    }

    /** The token endpoint refuses this client from now on. */
    public void block(String clientId) {
        blocked.put(clientId, true);
    }

    /** The last access token issued to the client, or null. */
    public String issuedTo(String clientId) {
        return tokens.get(clientId);
    }

    /** A product of the DM scheme, as the portal describes it ({@code productId}, limits, {@code accepted}). */
    public void addProduct(JsonObject product) {
        products.put(product.get("productId").getAsString(), product);
    }

    /** A DM code the portal issued for this product. */
    public void addCode(String code, String productId) {
        codes.put(code, productId);
    }

    /** Whether reserve calls are answered 503. */
    public void reserveDown(boolean down) {
        reserveDown = down;
    }

    /** How the code was redeemed: "commit &lt;orderId&gt;" or "offline &lt;orderId&gt;"; null while it is not. */
    public String redeemed(String code) {
        return redeemed.get(code);
    }

    /** Serves {@code content} at {@code /files/<name>}; returns its URL. */
    public String publish(String name, byte[] content) {
        files.put(name, content);
        return url() + "/files/" + name;
    }

    /** The states the machine reported for this command, in order. */
    public java.util.List<String> commandStates(String commandId) {
        return commandStates.computeIfAbsent(commandId, k -> new java.util.concurrent.CopyOnWriteArrayList<>());
    }

    private void commandResult(HttpExchange exchange) throws IOException {
        if (!authorised(exchange)) {
            return;
        }
        String[] parts = exchange.getRequestURI().getPath().split("/");
        JsonObject result = JsonParser.parseString(read(exchange.getRequestBody())).getAsJsonObject();
        commandStates(parts[parts.length - 2]).add(result.get("state").getAsString());
        send(exchange, 200, "{}");
    }

    private void file(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] content = files.get(path.substring(path.lastIndexOf('/') + 1));
        if (content == null) {
            send(exchange, 404, "{}");
            return;
        }
        exchange.sendResponseHeaders(200, content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content);
        }
    }

    private boolean authorised(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !tokens.containsValue(authorization.replaceFirst("^Bearer ", ""))) {
            send(exchange, 401, "{\"code\":\"UNAUTHORIZED\"}");
            return false;
        }
        return true;
    }

    private void dm(HttpExchange exchange) throws IOException {
        if (!authorised(exchange)) {
            return;
        }
        String call = exchange.getRequestURI().getPath().substring("/api/v1/machine/dm/".length());
        JsonObject body = "POST".equals(exchange.getRequestMethod())
                ? JsonParser.parseString(read(exchange.getRequestBody())).getAsJsonObject() : null;
        JsonObject answer = new JsonObject();
        switch (call) {
            case "reserve": {
                if (reserveDown) {
                    send(exchange, 503, "{\"code\":\"OVERLOADED\"}");
                    return;
                }
                String code = body.get("code").getAsString();
                String productId = codes.get(code);
                if (productId == null) {
                    answer.addProperty("result", "REJECTED");
                    answer.addProperty("reason", "UNKNOWN_CODE");
                } else if (redeemed.containsKey(code)) {
                    answer.addProperty("result", "DOUBLE");
                } else {
                    reservations.put(body.get("depositId").getAsString(), code);
                    answer.addProperty("result", "OK");
                    answer.addProperty("depositId", body.get("depositId").getAsString());
                    answer.addProperty("code", code);
                    answer.add("product", products.get(productId));
                }
                break;
            }
            case "commit": {
                String code = body.get("code").getAsString();
                if (code.equals(reservations.remove(body.get("depositId").getAsString()))) {
                    redeemed.put(code, "commit " + body.get("orderId").getAsString());
                    answer.addProperty("result", "OK");
                } else {
                    answer.addProperty("result", "NOT_RESERVED");
                }
                break;
            }
            case "release":
                reservations.remove(body.get("depositId").getAsString());
                answer.addProperty("result", "RELEASED");
                break;
            case "offline/manifest":
                answer = manifest();
                break;
            case "offline/base/1": {
                byte[] file = baseFilter();
                exchange.sendResponseHeaders(200, file.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(file);
                }
                return;
            }
            case "offline/changes":
                long from = Long.parseLong(exchange.getRequestURI().getQuery().replaceFirst(".*from=", ""));
                answer.addProperty("from", from);
                answer.addProperty("to", from);
                answer.add("entries", new com.google.gson.JsonArray());
                answer.addProperty("complete", true);
                break;
            case "status":
                answer.addProperty("match", true);
                break;
            case "offline-redemptions": {
                com.google.gson.JsonArray results = new com.google.gson.JsonArray();
                for (com.google.gson.JsonElement element : body.getAsJsonArray("redemptions")) {
                    JsonObject redemption = element.getAsJsonObject();
                    String code = redemption.get("code").getAsString();
                    JsonObject result = new JsonObject();
                    result.addProperty("code", code);
                    result.addProperty("depositId", redemption.get("depositId").getAsString());
                    boolean fresh = codes.containsKey(code)
                            && redeemed.putIfAbsent(code, "offline " + redemption.get("orderId").getAsString()) == null;
                    result.addProperty("outcome", fresh ? "ACCEPTED" : "DOUBLE");
                    results.add(result);
                }
                answer.add("results", results);
                break;
            }
            default:
                send(exchange, 404, "{\"code\":\"NOT_FOUND\"}");
                return;
        }
        send(exchange, 200, answer.toString());
    }

    private JsonObject manifest() throws IOException {
        byte[] file = baseFilter();
        JsonObject manifest = new JsonObject();
        manifest.addProperty("dmMode", "CLOUD");
        manifest.addProperty("buildId", "build-" + codes.size());
        manifest.addProperty("baseSeq", codes.size());
        manifest.addProperty("builtAt", System.currentTimeMillis());
        manifest.addProperty("keyVersion", 1);
        manifest.addProperty("fileFormat", 1);
        JsonObject base = new JsonObject();
        base.addProperty("targetId", 1);
        base.addProperty("sha256", hex(digest(file)));
        base.addProperty("path", "/api/v1/machine/dm/offline/base/1");
        base.addProperty("size", file.length);
        com.google.gson.JsonArray files = new com.google.gson.JsonArray();
        files.add(base);
        manifest.add("files", files);
        com.google.gson.JsonArray serials = new com.google.gson.JsonArray();
        for (Request request : requests.values()) {
            if ("APPROVED".equals(request.state)) {
                serials.add(request.deviceCode);
            }
        }
        JsonObject target = new JsonObject();
        target.addProperty("targetId", 1);
        target.add("serials", serials);
        com.google.gson.JsonArray targets = new com.google.gson.JsonArray();
        targets.add(target);
        manifest.add("targets", targets);
        com.google.gson.JsonArray productList = new com.google.gson.JsonArray();
        products.values().forEach(productList::add);
        manifest.add("products", productList);
        return manifest;
    }

    /** Target 1's base filter: DMBF, format 1, target, base seq, product ids, ascending code keys. */
    private byte[] baseFilter() throws IOException {
        java.util.List<String> productIds = new java.util.ArrayList<>(new java.util.TreeSet<>(codes.values()));
        java.util.TreeMap<Long, Integer> keys = new java.util.TreeMap<>();
        for (Map.Entry<String, String> code : codes.entrySet()) {
            long key = java.nio.ByteBuffer.wrap(digest(code.getKey().trim().getBytes(StandardCharsets.UTF_8))).getLong();
            keys.put(key, productIds.indexOf(code.getValue()));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        out.writeInt(0x444D4246);
        out.writeInt(1);
        out.writeLong(1);
        out.writeLong(codes.size());
        out.writeInt(productIds.size());
        for (String productId : productIds) {
            out.writeUTF(productId);
        }
        out.writeInt(keys.size());
        for (Map.Entry<Long, Integer> key : keys.entrySet()) {
            out.writeLong(key.getKey());
            out.writeInt(key.getValue());
        }
        out.flush();
        return bytes.toByteArray();
    }

    private static byte[] digest(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private void enrolments(HttpExchange exchange) throws IOException {
        try {
            if ("POST".equals(exchange.getRequestMethod())) {
                String jws = read(exchange.getRequestBody());
                String[] parts = jws.split("\\.");
                JsonObject header = JsonParser.parseString(text(parts[0])).getAsJsonObject();
                JsonObject payload = JsonParser.parseString(text(parts[1])).getAsJsonObject();
                JsonObject jwk = header.getAsJsonObject("jwk");
                ECPublicKey key = key(jwk);
                if (!verify(key, parts)) {
                    send(exchange, 400, "{\"error\":\"bad signature\"}");
                    return;
                }
                Request request = new Request(UUID.randomUUID().toString(),
                        payload.get("deviceCode").getAsString(), key, thumbprint(jwk));
                requests.put(request.id, request);
                byKid.put(request.kid, request);
                send(exchange, 200, status(request).toString());
                return;
            }
            String path = exchange.getRequestURI().getPath();
            Request request = requests.get(path.substring(path.lastIndexOf('/') + 1));
            if (request == null) {
                send(exchange, 404, "{\"error\":\"unknown request\"}");
                return;
            }
            send(exchange, 200, status(request).toString());
        } catch (Exception e) {
            send(exchange, 400, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
        }
    }

    private JsonObject status(Request request) {
        JsonObject status = new JsonObject();
        status.addProperty("id", request.id);
        status.addProperty("state", request.state);
        if ("APPROVED".equals(request.state)) {
            JsonObject coordinates = new JsonObject();
            coordinates.addProperty("clientId", request.clientId);
            coordinates.addProperty("issuer", url() + "/token");
            coordinates.addProperty("tokenUrl", url() + "/token");
            coordinates.addProperty("apiBaseUrl", url());
            coordinates.addProperty("serialNumber", request.deviceCode);
            if (brokerHost != null) {
                JsonObject broker = new JsonObject();
                broker.addProperty("host", brokerHost);
                broker.addProperty("port", brokerPort);
                broker.addProperty("queue", "machine." + request.deviceCode);
                coordinates.add("broker", broker);
            }
            status.add("coordinates", coordinates);
        }
        return status;
    }

    private void token(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> form = new LinkedHashMap<>();
            for (String pair : read(exchange.getRequestBody()).split("&")) {
                int eq = pair.indexOf('=');
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            String[] parts = form.get("client_assertion").split("\\.");
            JsonObject header = JsonParser.parseString(text(parts[0])).getAsJsonObject();
            JsonObject claims = JsonParser.parseString(text(parts[1])).getAsJsonObject();
            Request request = byKid.get(header.get("kid").getAsString());
            String clientId = claims.get("sub").getAsString();
            if (request == null || !"APPROVED".equals(request.state) || !clientId.equals(request.clientId)
                    || !verify(request.key, parts)) {
                send(exchange, 401, "{\"error\":\"invalid_client\",\"error_description\":\"unknown or unapproved key\"}");
                return;
            }
            if (blocked.containsKey(clientId)) {
                send(exchange, 401, "{\"error\":\"unauthorized_client\",\"error_description\":\"machine blocked\"}");
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.put(clientId, token);
            send(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":300}");
        } catch (Exception e) {
            send(exchange, 400, "{\"error\":\"invalid_request\"}");
        }
    }

    private static ECPublicKey key(JsonObject jwk) throws Exception {
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec("secp256r1"));
        ECParameterSpec spec = parameters.getParameterSpec(ECParameterSpec.class);
        ECPoint point = new ECPoint(new BigInteger(1, bytes(jwk.get("x").getAsString())),
                new BigInteger(1, bytes(jwk.get("y").getAsString())));
        return (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point, spec));
    }

    private static String thumbprint(JsonObject jwk) throws Exception {
        String canonical = "{\"crv\":\"P-256\",\"kty\":\"EC\",\"x\":\"" + jwk.get("x").getAsString()
                + "\",\"y\":\"" + jwk.get("y").getAsString() + "\"}";
        return Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(canonical.getBytes(StandardCharsets.UTF_8)));
    }

    /** ES256 over "header.payload", the signature as r || s. */
    private static boolean verify(ECPublicKey key, String[] parts) throws Exception {
        byte[] jose = bytes(parts[2]);
        byte[] r = new byte[33];
        byte[] s = new byte[33];
        System.arraycopy(jose, 0, r, 1, 32);
        System.arraycopy(jose, 32, s, 1, 32);
        byte[] rd = new BigInteger(r).toByteArray();
        byte[] sd = new BigInteger(s).toByteArray();
        ByteArrayOutputStream der = new ByteArrayOutputStream();
        der.write(0x30);
        der.write(4 + rd.length + sd.length);
        der.write(0x02);
        der.write(rd.length);
        der.write(rd);
        der.write(0x02);
        der.write(sd.length);
        der.write(sd);
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
        return verifier.verify(der.toByteArray());
    }

    private static byte[] bytes(String base64Url) {
        return Base64.getUrlDecoder().decode(base64Url);
    }

    private static String text(String base64Url) {
        return new String(bytes(base64Url), StandardCharsets.UTF_8);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }
}
