/*
 * Keeps objects in memory as a local OSS endpoint: PUT stores the body and returns its MD5 as the
 * ETag, and GET serves it back.
 */
package standin.camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the object store (Aliyun OSS, not here) that the CCTV videos and pictures are put
 * into, on 127.0.0.1, any free port, addressed by the name localhost: the OSS client takes a host
 * that is no OSS host as the bucket's own domain (CNAME) and puts objects at /key; with a bare IP it
 * would need a Host header setting. It takes PutObject (PUT /key), keeps the object's bytes under
 * its key and answers with the object's ETag (MD5 of its bytes); it serves a kept object back on GET
 * (404 otherwise).
 */
public class OssPeer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();

    public OssPeer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The endpoint to give the OSS client, e.g. http://localhost:40123 */
    public String endpoint() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** Keeps an object as a PutObject would (e.g. an ad the backend names). */
    public void put(String key, byte[] bytes) {
        objects.put(key, bytes);
    }

    /** The bytes kept under the object key, or null. */
    public byte[] object(String key) {
        return objects.get(key);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestURI().getPath().substring(1);
        // Unlike OSS, no signature is checked and any method but PUT acts as a GET, so DELETE
        // keeps the object; a missing key gets a bare 404, not NoSuchKey XML.
        if ("PUT".equals(exchange.getRequestMethod())) {
            byte[] body = read(exchange.getRequestBody());
            objects.put(key, body);
            exchange.getResponseHeaders().add("ETag", "\"" + md5(body) + "\"");
            exchange.getResponseHeaders().add("x-oss-request-id", Integer.toHexString(key.hashCode()));
            exchange.sendResponseHeaders(200, -1);
        } else {
            byte[] body = objects.get(key);
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
        }
        exchange.close();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String md5(byte[] body) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(body)) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
