/*
 * Serves each form post from one handler that records it, picks the call by the last path segment
 * and answers inside the envelope that ThirdPartyServerStandIn builds, always with HTTP 200 and
 * the outcome in its code field. Machines are keyed by MAC, and appLogin links each fresh token to
 * one of them. A test must therefore call registerMachine before the app logs in, and call
 * setBoxes or setPaymentMethod only for a MAC already registered. Bodies that start with a brace
 * are read as JSON, and others as URL-encoded pairs, into the same flat form map.
 */
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * Stand-in for the RVM app's own backend (not here): the form posts under /c/recycling/app that
 * {@code Constants.BASE_URL} points at, plain HTTP on 127.0.0.1 (com.sun.net.httpserver).
 *
 * <p>appLogin answers a registered machine (by its MAC) with a fresh access token and its device
 * code; every other call must carry a token it issued in {@code $access_token} (else code 401).
 * checkConfigVersion answers with the configuration registered for the machine when the version
 * sent differs from it, checkBarcodeUpdateVersion with the barcode catalogue's version and its URL,
 * the catalogue itself is served at /files/barcodes.json; getDeviceAd answers the ads registered,
 * getDeviceBoxAndType the machine's bins registered, getPaymentMethod the machine's payment methods set
 * (an empty object when none were), getOSSSts the object store lease set, loginByPublicAccount a visitor
 * (an ordinary user with a fresh user token);
 * bcrs/paymentValidateRequest (PayLah) answers a validation with the amount when its payLinkReference
 * was registered and with code 400 otherwise: the payment is kept PENDING under the transactionId sent
 * (or one issued when none was) and answered with it; a proceed (the same path, with customerConfirmed)
 * answers the amount and the confirmation posted and settles a kept payment once (SUCCESS when confirmed,
 * FAILED when declined), answering its transactionId and status; a request with neither asks for the
 * state of a kept payment (code 400 when there is none); other posts are taken and acknowledged. Every
 * form is kept for inspection.</p>
 */
public class OwnBackendStandIn implements AutoCloseable {

    /** One form post as received. */
    public static final class Received {
        public final String path;
        public final Map<String, String> form;

        Received(String path, Map<String, String> form) {
            this.path = path;
            this.form = form;
        }
    }

    private static final class Machine {
        final String deviceCode;
        final JsonObject config;
        volatile JsonArray boxes = new JsonArray();
        volatile JsonObject paymentMethod = new JsonObject();

        Machine(String deviceCode, JsonObject config) {
            this.deviceCode = deviceCode;
            this.config = config;
        }
    }

    private final HttpServer server;
    private final Map<String, Machine> machines = new ConcurrentHashMap<>();
    private final Map<String, Machine> tokens = new ConcurrentHashMap<>();
    private final List<Received> received = new CopyOnWriteArrayList<>();
    private final Set<String> paylahReferences = ConcurrentHashMap.newKeySet();
    /** The validated PayLah payments by transaction id: amount, transactionId, status. */
    private final Map<String, JsonObject> paylahPayments = new ConcurrentHashMap<>();
    private volatile JsonArray ads = new JsonArray();
    private volatile JsonObject objectStore = new JsonObject();
    private volatile String barcodeVersion;
    private volatile String barcodeCatalogue;

    public OwnBackendStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "own-backend-standin");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/c/recycling/app/", this::api);
        server.createContext("/files/", this::files);
        server.start();
    }

    /** Base URL with the trailing slash Retrofit wants, e.g. http://127.0.0.1:40123/ */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** A machine of this backend: its MAC, the device code it gets, its configuration. */
    public void registerMachine(String mac, String deviceCode, JsonObject config) {
        machines.put(mac, new Machine(deviceCode, config));
    }

    /** The bins of a registered machine and the container types each takes (getDeviceBoxAndType). */
    public void setBoxes(String mac, JsonArray boxes) {
        machines.get(mac).boxes = boxes;
    }

    /** The payment methods of a registered machine (getPaymentMethod), e.g. isSwipeCardEnabled.isSelected "y". */
    public void setPaymentMethod(String mac, JsonObject paymentMethod) {
        machines.get(mac).paymentMethod = paymentMethod;
    }

    /** The object store lease getOSSSts hands out (bucket, endpoint, sts_config). */
    public void setObjectStore(JsonObject lease) {
        this.objectStore = lease;
    }

    public void setAds(JsonArray ads) {
        this.ads = ads;
    }

    /** The standard barcode catalogue (a BarcodeEntity JSON) and its version. */
    public void setBarcodeCatalogue(String version, String catalogueJson) {
        this.barcodeVersion = version;
        this.barcodeCatalogue = catalogueJson;
    }

    /** A PayLah reference a customer's QR code carries that the bank knows. */
    public void registerPaylahReference(String payLinkReference) {
        paylahReferences.add(payLinkReference);
    }

    public List<Received> received() {
        return received;
    }

    private void api(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = parseForm(ThirdPartyServerStandIn.read(exchange.getRequestBody()));
        received.add(new Received(path, form));
        String call = path.substring(path.lastIndexOf('/') + 1);
        if ("appLogin".equals(call)) {
            Machine machine = machines.get(form.getOrDefault("mac", ""));
            if (machine == null) {
                reply(exchange, "404", "unknown machine", null);
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, machine);
            JsonObject deviceInfo = new JsonObject();
            deviceInfo.addProperty("accessToken", token);
            deviceInfo.addProperty("deviceCode", machine.deviceCode);
            deviceInfo.addProperty("deviceStatus", "y");
            reply(exchange, "200", "ok", deviceInfo);
            return;
        }
        Machine machine = tokens.get(form.getOrDefault("$access_token", ""));
        if (machine == null) {
            reply(exchange, "401", "token invalid", null);
            return;
        }
        switch (call) {
            case "checkConfigVersion": {
                String version = machine.config.has("version") ? machine.config.get("version").getAsString() : "";
                reply(exchange, "200", "ok", version.equals(form.get("version")) ? null : machine.config);
                break;
            }
            case "checkBarcodeUpdateVersion": {
                JsonObject update = new JsonObject();
                update.addProperty("version", barcodeVersion);
                update.addProperty("url", url() + "files/barcodes.json");
                reply(exchange, "200", "ok", update);
                break;
            }
            case "getDeviceAd":
                reply(exchange, "200", "ok", ads);
                break;
            case "getOSSSts":
                reply(exchange, "200", "ok", objectStore);
                break;
            case "loginByPublicAccount": {
                // The machine's visitor account: an ordinary user with a token of its own.
                JsonObject visitor = new JsonObject();
                visitor.addProperty("app_user_token", UUID.randomUUID().toString());
                visitor.addProperty("user_type", "user");
                visitor.addProperty("loginType", "publicAccount");
                reply(exchange, "200", "ok", visitor);
                break;
            }
            case "getDeviceBoxAndType":
                reply(exchange, "200", "ok", machine.boxes);
                break;
            case "getPaymentMethod":
                reply(exchange, "200", "ok", machine.paymentMethod);
                break;
            case "paymentValidateRequest": {
                JsonObject payment = new JsonObject();
                payment.addProperty("amount", form.get("amount"));
                JsonObject kept = paylahPayments.get(form.getOrDefault("transactionId", ""));
                if (form.containsKey("customerConfirmed")) {
                    boolean confirmed = Boolean.parseBoolean(form.get("customerConfirmed"));
                    payment.addProperty("customerConfirmed", confirmed);
                    if (kept != null) {
                        synchronized (kept) {
                            if ("PENDING".equals(kept.get("status").getAsString())) {
                                kept.addProperty("status", confirmed ? "SUCCESS" : "FAILED");
                            }
                            payment.add("transactionId", kept.get("transactionId"));
                            payment.add("status", kept.get("status"));
                        }
                    }
                    reply(exchange, "200", "ok", payment);
                } else if (paylahReferences.contains(form.getOrDefault("payLinkReference", ""))) {
                    String transactionId = form.get("transactionId");
                    if (transactionId == null || transactionId.isEmpty()) {
                        transactionId = UUID.randomUUID().toString();
                    }
                    payment.addProperty("transactionId", transactionId);
                    payment.addProperty("status", "PENDING");
                    paylahPayments.put(transactionId, payment.deepCopy());
                    reply(exchange, "200", "ok", payment);
                } else if (!form.containsKey("payLinkReference") && kept != null) {
                    JsonObject state;
                    synchronized (kept) {
                        state = kept.deepCopy();
                    }
                    reply(exchange, "200", "ok", state);
                } else {
                    reply(exchange, "400", "invalid payLinkReference", new JsonObject());
                }
                break;
            }
            default:
                reply(exchange, "200", "ok", new JsonObject());
        }
    }

    private void files(HttpExchange exchange) throws IOException {
        String catalogue = barcodeCatalogue;
        if (catalogue == null || !exchange.getRequestURI().getPath().endsWith("/barcodes.json")) {
            ThirdPartyServerStandIn.send(exchange, 404, "");
            return;
        }
        ThirdPartyServerStandIn.send(exchange, 200, catalogue);
    }

    private static void reply(HttpExchange exchange, String code, String msg, JsonElement result) throws IOException {
        ThirdPartyServerStandIn.send(exchange, 200, ThirdPartyServerStandIn.envelope(code, msg, result));
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        if (body.startsWith("{")) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
                form.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
            }
            return form;
        }
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    @Override
    public void close() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }
}
