/*
 * Builds a multipart/form-data POST by hand over HttpURLConnection: addParameter collects fields,
 * send writes each one as a part between fixed boundary lines, streaming File values as binary and
 * other values as UTF-8 text, and then reads the whole reply into memory. Parameters persist
 * across sends until clearParameter empties them.
 */
package caltevex.velrabex.pocvideo.ipcutil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Posts files and text fields to a camera as one multipart/form-data request (e.g. a firmware
 * file to /OnvifFirmwareUpgrade) and returns the reply body.
 */
public class HttpMultipart {
    private static final String BOUNDARY = "----HttpMultipartBoundary";
    private final String url;
    /**
     * LinkedHashMap keeps the parts in the order added; adding a name again replaces its value but
     * keeps its first position.
     */
    private final Map<String, Object> parameters = new LinkedHashMap<>();

    public HttpMultipart(String url) {
        this.url = url;
    }

    public HttpMultipart addParameter(String name, Object value) {
        parameters.put(name, value);
        return this;
    }

    public void clearParameter() {
        parameters.clear();
    }

    public byte[] send() throws IOException {
        // A new connection per call; the finally block disconnects it even when writing or reading
        // throws.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(60000);
            // The boundary in this header must equal the delimiter lines in the body, and no
            // part's content may contain that text.
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            try (DataOutputStream out = new DataOutputStream(conn.getOutputStream())) {
                for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                    // Each part is a delimiter line, its headers, a blank line, the content, and
                    // the CRLF written after the branch.
                    out.writeBytes("--" + BOUNDARY + "\r\n");
                    if (entry.getValue() instanceof File) {
                        File file = (File) entry.getValue();
                        out.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey()
                                + "\"; filename=\"" + file.getName() + "\"\r\n");
                        out.writeBytes("Content-Type: application/octet-stream\r\n\r\n");
                        // The file is read and written in 8 KB chunks; a missing or unreadable
                        // file throws out of send.
                        try (InputStream in = new FileInputStream(file)) {
                            byte[] buffer = new byte[8192];
                            int read;
                            while ((read = in.read(buffer)) != -1) {
                                out.write(buffer, 0, read);
                            }
                        }
                    } else {
                        // writeBytes keeps only the low byte of each char, so names and file names
                        // must be ASCII; values go through getBytes and are sent as UTF-8.
                        out.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n\r\n");
                        out.write(String.valueOf(entry.getValue()).getBytes("UTF-8"));
                    }
                    out.writeBytes("\r\n");
                }
                // The closing delimiter has two trailing dashes and ends the body; leaving the try
                // block closes the request stream before the reply is read.
                out.writeBytes("--" + BOUNDARY + "--\r\n");
            }
            // Codes of 400 and above are read from the error stream, so a failing reply comes back
            // as bytes rather than an exception; when that stream is null the result is an empty
            // array.
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream reply = in) {
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = reply.read(buffer)) != -1) {
                        body.write(buffer, 0, read);
                    }
                }
            }
            return body.toByteArray();
        } finally {
            conn.disconnect();
        }
    }
}
