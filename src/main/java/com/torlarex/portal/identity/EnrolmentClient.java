package com.torlarex.portal.identity;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * The enrolment service: a signed request is submitted ({@code POST <base>/enrolments}, the JWS
 * as body) and its state polled ({@code GET <base>/enrolments/<id>}).
 */
final class EnrolmentClient {

    private static final Gson GSON = new Gson();

    /** The server's answer about a request. */
    static final class Status {
        String id;
        String state;
        String reason;
        Coordinates coordinates;
    }

    /** The server does not know the request (HTTP 404). */
    static final class UnknownEnrolmentException extends IOException {
        UnknownEnrolmentException(String requestId) {
            super("enrolment " + requestId + " unknown to the server");
        }
    }

    private final HttpTransport http;
    private final ServerClock clock;

    EnrolmentClient(HttpTransport http, ServerClock clock) {
        this.http = http;
        this.clock = clock;
    }

    /** A base URL without trailing slashes or blanks. */
    static String trim(String baseUrl) {
        String url = baseUrl == null ? "" : baseUrl.trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    Status submit(String baseUrl, String jws) throws IOException {
        HttpTransport.Response response = http.send("POST", trim(baseUrl) + "/enrolments",
                Collections.emptyMap(), "application/jose", jws.getBytes(StandardCharsets.UTF_8));
        clock.observe(response.date);
        if (!response.ok()) {
            throw new IOException("enrolment HTTP " + response.code + " " + response.body);
        }
        return status(response.body);
    }

    Status poll(String baseUrl, String requestId) throws IOException {
        HttpTransport.Response response = http.send("GET", trim(baseUrl) + "/enrolments/" + requestId,
                Collections.emptyMap(), null, null);
        clock.observe(response.date);
        if (response.code == 404) {
            throw new UnknownEnrolmentException(requestId);
        }
        if (!response.ok()) {
            throw new IOException("enrolment poll HTTP " + response.code + " " + response.body);
        }
        return status(response.body);
    }

    private static Status status(String body) throws IOException {
        JsonObject json;
        try {
            JsonElement parsed = JsonParser.parseString(body);
            json = parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            json = null;
        }
        if (json == null || !json.has("id") || !json.has("state")) {
            throw new IOException("enrolment answer without id or state: " + body);
        }
        Status status = new Status();
        status.id = json.get("id").getAsString();
        status.state = json.get("state").getAsString();
        status.reason = json.has("reason") && !json.get("reason").isJsonNull() ? json.get("reason").getAsString() : null;
        JsonElement coordinates = json.get("coordinates");
        status.coordinates = coordinates == null || !coordinates.isJsonObject() ? null
                : GSON.fromJson(coordinates, Coordinates.class);
        return status;
    }
}
