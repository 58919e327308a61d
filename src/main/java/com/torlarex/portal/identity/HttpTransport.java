/*
 * Declares a single HTTP request and response for the portal clients. send takes the method, URL,
 * headers, content type and raw body, and returns a Response that holds the status, the text body
 * and the Date header.
 */
package com.torlarex.portal.identity;

import java.io.IOException;
import java.util.Map;

/** One HTTP exchange of the portal clients; any status is an answer, only transport failures throw. */
public interface HttpTransport {

    Response send(String method, String url, Map<String, String> headers, String contentType, byte[] body)
            throws IOException;

    /** A status, the body as text and the server's {@code Date} header (null when absent). */
    final class Response {
        public final int code;
        public final String body;
        public final String date;

        public Response(int code, String body, String date) {
            this.code = code;
            this.body = body;
            this.date = date;
        }

        /** A 2xx status. */
        public boolean ok() {
            // ok covers 200 through 299; redirects and errors still arrive as a Response, so
            // callers must check this.
            return code >= 200 && code < 300;
        }
    }
}
