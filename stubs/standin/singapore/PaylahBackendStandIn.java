package standin.singapore;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the own cloud's BCRS PayLah refunds (not here): {@code c/recycling/app/bcrs/paymentValidateRequest}
 * on 127.0.0.1 (com.sun.net.httpserver), answering in the cloud's {code, msg, result} envelope.
 *
 * <p>A request with a {@code payLinkReference} (the customer's PayLah QR) validates a refund: a QR
 * registered with {@link #registerWallet} gets a new transaction, PENDING, with the wallet's masked
 * mobile number; any other QR is refused (code 400). A request with {@code customerConfirmed}
 * settles the transaction: true pays it (SUCCESS with a reference), false fails it. A request with
 * neither answers the transaction's state. Every form is kept.</p>
 */
public class PaylahBackendStandIn implements AutoCloseable {

    private static final class Refund {
        final String id;
        final String amount;
        final String masked;
        volatile String status = "PENDING";
        volatile String reference;

        Refund(String id, String amount, String masked) {
            this.id = id;
            this.amount = amount;
            this.masked = masked;
        }
    }

    private final HttpServer server;
    private final Map<String, String> wallets = new ConcurrentHashMap<>();
    private final Map<String, Refund> refunds = new ConcurrentHashMap<>();

    public PaylahBackendStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "paylah-standin");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/c/recycling/app/bcrs/paymentValidateRequest", this::payment);
        server.start();
    }

    /** Base URL with the trailing slash Retrofit wants. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** A PayLah QR and the mobile number of its wallet. */
    public void registerWallet(String qr, String mobile) {
        wallets.put(qr, mobile);
    }

    /** The amount a transaction was validated for, or null. */
    public String amountOf(String transactionId) {
        Refund refund = refunds.get(transactionId);
        return refund == null ? null : refund.amount;
    }

    private void payment(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : read(exchange.getRequestBody()).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        if (form.get("$access_token") == null || form.get("$access_token").isEmpty()) {
            reply(exchange, "401", "token missing", null);
            return;
        }
        String qr = form.get("payLinkReference");
        if (qr != null) {
            String mobile = wallets.get(qr);
            if (mobile == null) {
                reply(exchange, "400", "not a PayLah wallet", null);
                return;
            }
            Refund refund = new Refund(UUID.randomUUID().toString(), form.get("amount"),
                    "****" + mobile.substring(Math.max(0, mobile.length() - 4)));
            refunds.put(refund.id, refund);
            reply(exchange, "200", "ok", answer(refund));
            return;
        }
        Refund refund = refunds.get(form.getOrDefault("transactionId", ""));
        if (refund == null) {
            reply(exchange, "404", "unknown transaction", null);
            return;
        }
        String confirmed = form.get("customerConfirmed");
        if (confirmed != null && "PENDING".equals(refund.status)) {
            boolean pay = Boolean.parseBoolean(confirmed);
            refund.status = pay ? "SUCCESS" : "FAILED";
            refund.reference = pay ? "DBS" + refund.id.substring(0, 8) : null;
        }
        reply(exchange, "200", "ok", answer(refund));
    }

    private static JsonObject answer(Refund refund) {
        JsonObject result = new JsonObject();
        result.addProperty("transactionId", refund.id);
        result.addProperty("status", refund.status);
        result.addProperty("maskedMobileNumber", refund.masked);
        if (refund.reference != null) {
            result.addProperty("txnRefId", refund.reference);
        }
        return result;
    }

    private static void reply(HttpExchange exchange, String code, String msg, JsonObject result) throws IOException {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("code", code);
        envelope.addProperty("msg", msg);
        if (result != null) {
            envelope.add("result", result);
        }
        byte[] bytes = envelope.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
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

    @Override
    public void close() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }
}
