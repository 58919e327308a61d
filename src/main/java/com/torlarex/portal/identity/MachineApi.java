package com.torlarex.portal.identity;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Authenticated transport to the backend.
 *
 * It relays each response's {@code Date} header into the {@link ServerClock} and, when asked,
 * attaches a body signature as {@code X-Signature}. On a 401 it retries once with a refreshed
 * token.
 */
public final class MachineApi {

    private final HttpTransport http;
    private final TokenProvider tokens;
    private final MachineSigner signer;
    private final ServerClock clock;
    private final String baseUrl;

    public MachineApi(HttpTransport http, ServerClock clock, TokenProvider tokens,
            MachineSigner signer, String baseUrl) {
        this.http = http;
        this.clock = clock;
        this.tokens = tokens;
        this.signer = signer;
        this.baseUrl = EnrolmentClient.trim(baseUrl);
    }

    /** GET with an access token and no body. */
    public HttpTransport.Response get(String path) throws IOException {
        return send("GET", path, null, false);
    }

    /**
     * POST with an access token and, when {@code signed}, an {@code X-Signature} over
     * {@code body} (an empty body if null).
     */
    public HttpTransport.Response post(String path, byte[] body, boolean signed) throws IOException {
        return send("POST", path, body == null ? new byte[0] : body, signed);
    }

    private HttpTransport.Response send(String method, String path, byte[] body, boolean signed)
            throws IOException {
        // The signature covers the body, not the token, so it is stable across the 401 retry and
        // is computed at most once.
        String signature = signed ? sign(body) : null;

        HttpTransport.Response response = once(method, path, body, signature, tokens.token());
        // Any status other than 401, including other errors, is returned to the caller unchanged.
        if (response.code != 401) return response;

        // One recovery attempt with a refreshed token.
        return once(method, path, body, signature, tokens.refresh());
    }

    private HttpTransport.Response once(String method, String path, byte[] body,
            String signature, String accessToken) throws IOException {
        Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("Authorization", "Bearer " + accessToken);
        if (signature != null) headers.put("X-Signature", signature);

        // A content type is sent only when there is a body; a POST with a null body sends and
        // signs zero bytes.
        HttpTransport.Response response = http.send(method, baseUrl + path, headers,
                body == null ? null : "application/json", body);

        // Every response is a clock sync; a missing or unparseable Date is ignored.
        clock.observe(response.date);
        return response;
    }

    private String sign(byte[] body) throws IOException {
        try {
            return Jws.signBody(signer, body == null ? new byte[0] : body);
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot sign body: " + e.getMessage(), e);
        }
    }
}
