/*
 * Sends one request through an OkHttp client and turns the reply into an HttpTransport.Response
 * holding the status, the body text and the Date header. Only network and I/O failures throw. The
 * default constructor allows 10 seconds to connect and 15 seconds each to read and write.
 */
package com.torlarex.portal.identity;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

/**
 * {@link HttpTransport} over OkHttp. Any status code is returned as a response, not thrown.
 */
public final class OkHttpTransport implements HttpTransport {

    private final OkHttpClient client;

    public OkHttpTransport() {
        this(new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .build());
    }

    public OkHttpTransport(OkHttpClient client) {
        this.client = client;
    }

    @Override
    public Response send(String method, String url, Map<String, String> headers,
            String contentType, byte[] body) throws IOException {
        Request.Builder request = new Request.Builder().url(url);
        // Null headers are allowed; header() replaces any earlier value under the same name.
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                request.header(header.getKey(), header.getValue());
            }
        }
        // A null body sends no request body; the content type is parsed only when a body is
        // present.
        request.method(method, body == null ? null
                : RequestBody.create(body, contentType == null ? null : MediaType.parse(contentType)));

        // try-with-resources closes the response after the body has been read fully into a string,
        // releasing the connection.
        try (okhttp3.Response response = client.newCall(request.build()).execute()) {
            ResponseBody responseBody = response.body();
            return new Response(response.code(),
                    responseBody == null ? "" : responseBody.string(),
                    response.header("Date"));
        }
    }
}
