/*
 * Gets a bearer token for the machine through OAuth2 client_credentials, signing a client
 * assertion with the machine key instead of sending a secret. token() returns the cached token
 * until one minute before it expires, measured on the monotonic clock. Otherwise fetch() checks
 * the quarantine, calls request(), and retries once if the server clock became synced during a
 * refused call. request() posts the form and passes the response Date to the clock. On success it
 * stores the token and its expiry; an invalid_client or unauthorized_client refusal with status
 * 400 or 401 grows the backoff and throws MachineBlockedException. Token state is only touched
 * inside synchronized methods.
 */
package com.torlarex.portal.identity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * Cliente OAuth2 client_credentials com client_assertion assinada pela chave
 * privada (RFC 7523): POST grant_type+client_assertion_type+client_assertion,
 * sem segredo. Token guardado só em memória.
 *   * 400/401 invalid_client/unauthorized_client ⇒ `MachineBlockedException`
 *     com backoff exponencial (1 min → 30 min).
 *   * demais erros ⇒ IOException.
 */
public final class TokenProvider {

    /** renova 1 min antes de expirar. */
    static final long MARGIN_MILLIS = 60_000L;
    /** expires_in ausente ⇒ 5min. */
    static final long DEFAULT_LIFETIME_SECONDS = 300L;
    /**
     * Backoff runs 60s, 120s, 240s, 480s, 960s, then 1800s, because doubling 960s gives 1920s,
     * which is capped.
     */
    static final long BACKOFF_START_MILLIS = 60_000L;
    static final long BACKOFF_MAX_MILLIS = 1_800_000L; // 30 min

    private final HttpTransport http;
    private final ServerClock clock;
    private final MachineSigner signer;
    private final Coordinates coordinates;
    private final LongSupplier elapsedMillis;
    private final Supplier<String> jti;

    private String token;
    /**
     * Counted from the moment the request started, so network latency shortens the cached validity
     * and never extends it.
     */
    private long expiresAtElapsed;        // base: relógio monotônico
    private long validUntilServerMillis;  // base: relógio do servidor
    private long backoffMillis;
    private long blockedUntilElapsed;
    private String blockedError;

    public TokenProvider(HttpTransport http, ServerClock clock, MachineSigner signer,
                         Coordinates coordinates, LongSupplier elapsedMillis,
                         Supplier<String> jti) {
        this.http = http;
        this.clock = clock;
        this.signer = signer;
        this.coordinates = coordinates;
        this.elapsedMillis = elapsedMillis;
        this.jti = jti;
    }

    /** bearer atual, renovando se a margem expirou. */
    public synchronized String token() throws IOException {
        // Example: a 300s token requested at elapsed 1000ms expires at 301000, so it is reused
        // while elapsed is below 241000.
        if (token != null && elapsedMillis.getAsLong() < expiresAtElapsed - MARGIN_MILLIS) {
            return token;
        }
        return fetch();
    }

    /** descarta o cache e pede um token novo. */
    public synchronized String refresh() throws IOException {
        // Clearing first means a failed refresh leaves no stale token, so the next token() fetches
        // again and validUntilServerMillis() reports 0.
        token = null;
        return fetch();
    }

    /** epoch-millis do relógio do servidor em que o token vence; 0 se sem token. */
    public synchronized long validUntilServerMillis() {
        return token == null ? 0 : validUntilServerMillis;
    }

    public synchronized boolean isBlocked() {
        return blockedError != null;
    }

    private String fetch() throws IOException {
        long now = elapsedMillis.getAsLong();
        // While quarantined, this throws the remaining wait without contacting the server.
        if (blockedError != null && now < blockedUntilElapsed) {
            throw new MachineBlockedException(blockedError, blockedUntilElapsed - now);
        }
        // se o relógio sincronizou durante o pedido, a recusa pode ter vindo de
        // uma assertion com horário errado: repete uma vez sem contar o backoff
        boolean wasSynced = clock.isSynced();
        long backoffBefore = backoffMillis;
        try {
            return request();
        } catch (MachineBlockedException e) {
            // The retry happens only if the clock was unsynced before the call and synced after
            // it. Restoring the earlier backoff keeps that first refusal from doubling the wait.
            if (wasSynced || !clock.isSynced()) throw e;
            backoffMillis = backoffBefore;
            return request();
        }
    }

    private String request() throws IOException {
        long startedElapsed = elapsedMillis.getAsLong();

        String assertion;
        try {
            assertion = Jws.clientAssertion(signer, coordinates.clientId,
                    coordinates.issuer, clock.nowSeconds(), jti.get());
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot sign client assertion: " + e.getMessage(), e);
        }

        Map<String, String> form = new LinkedHashMap<>();
        form.put("grant_type", "client_credentials");
        form.put("client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer");
        form.put("client_assertion", assertion);

        HttpTransport.Response resp = http.send("POST", coordinates.tokenUrl,
                Collections.emptyMap(), "application/x-www-form-urlencoded", formEncode(form));
        // The Date is observed before the status is checked, so error answers also sync the clock;
        // the retry check in fetch() depends on this.
        clock.observe(resp.date);

        if (resp.code == 200) {
            JsonObject body = parse(resp.body);
            if (body == null || !body.has("access_token")) {
                throw new IOException("token answer without access_token");
            }
            // A missing expires_in falls back to 300s.
            long lifetimeSeconds = body.has("expires_in")
                    ? body.get("expires_in").getAsLong() : DEFAULT_LIFETIME_SECONDS;
            token = body.get("access_token").getAsString();
            expiresAtElapsed = startedElapsed + lifetimeSeconds * 1000L;
            // relógio do servidor na emissão + tempo de vida
            validUntilServerMillis = clock.nowMillis()
                    - (elapsedMillis.getAsLong() - startedElapsed)
                    + lifetimeSeconds * 1000L;
            // A success lifts the quarantine and restarts the backoff at its first step.
            blockedError = null; // sucesso zera a quarentena
            backoffMillis = 0;
            return token;
        }

        JsonObject err = parse(resp.body);
        // Unparseable or non-object bodies give a null err, so code and description stay null and
        // the answer falls through to an IOException.
        String code = err != null && err.has("error") ? err.get("error").getAsString() : null;
        String description = err != null && err.has("error_description")
                ? err.get("error_description").getAsString() : null;

        // credencial recusada: quarentena com backoff exponencial
        if ((resp.code == 400 || resp.code == 401)
                && ("invalid_client".equals(code) || "unauthorized_client".equals(code))) {
            token = null;
            // Doubling starts from zero only after a success or a new instance.
            backoffMillis = backoffMillis == 0
                    ? BACKOFF_START_MILLIS : Math.min(backoffMillis * 2, BACKOFF_MAX_MILLIS);
            blockedUntilElapsed = elapsedMillis.getAsLong() + backoffMillis;
            blockedError = code + (description != null ? ": " + description : "");
            throw new MachineBlockedException(blockedError, backoffMillis);
        }

        // Other statuses, including 5xx and 400 with other error codes, leave the cached token,
        // backoff and quarantine unchanged.
        throw new IOException("token HTTP " + resp.code
                + (code != null ? " " + code : "")
                + (description != null ? ": " + description : ""));
    }

    private static JsonObject parse(String json) {
        try {
            // getAsJsonObject throws on arrays or primitives, which is caught here and turned into
            // null.
            return new JsonParser().parse(json).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * codifica o formulário como application/x-www-form-urlencoded em UTF-8.
     */
    static byte[] formEncode(Map<String, String> form) {
        StringBuilder sb = new StringBuilder();
        try {
            // Pairs are written in map iteration order; the LinkedHashMap in request() keeps
            // grant_type first.
            for (Map.Entry<String, String> e : form.entrySet()) {
                if (sb.length() > 0) sb.append('&');
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e); // UTF-8 sempre existe
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }
}
