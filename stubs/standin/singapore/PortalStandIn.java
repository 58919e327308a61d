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

    public PortalStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "portal-standin");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/enrolments", this::enrolments);
        server.createContext("/token", this::token);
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

    /** The token endpoint refuses this client from now on. */
    public void block(String clientId) {
        blocked.put(clientId, true);
    }

    /** The last access token issued to the client, or null. */
    public String issuedTo(String clientId) {
        return tokens.get(clientId);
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
            coordinates.addProperty("apiBaseUrl", url() + "/api");
            coordinates.addProperty("serialNumber", request.deviceCode);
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
