/*
 * One HttpServer sends /onvif/ requests to digest-checked SOAP answers and /cgi-bin/ requests to
 * query-string-checked XML. The codec switches, the stream2 encoder settings and the recordings it
 * keeps change with those requests and are shared by all of them. The digest nonce stays the same
 * for as long as the peer runs.
 */
package standin.camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Stand-in for an IP camera (ONVIF over HTTP and its CGI) on 127.0.0.1, any free port. ONVIF
 * requests must carry HTTP digest credentials for user "admin" and the given password: an
 * unauthenticated one gets a 401 Digest challenge, a wrong answer 401 again. It answers
 * GetDeviceInformation, GetProfiles (one profile), GetStreamUri and GetSnapshotUri with addresses
 * on itself, serves the snapshot JPEG it was given at /snapshot.jpg and at a recorder's
 * /NetworkSnap?channel=N, and the CGI queries /cgi-bin/getDevState, /cgi-bin/set_start_codec and
 * /cgi-bin/videoencoder/stream2 from the settings they carry. Recordings put on its SD card with
 * {@link #addRecording} (path /mnt/sd/record/yyyyMMdd/HHmmss.mp4) are listed by
 * /cgi-bin/get_record_query for the day and hours asked (items path="...") and served at /playback/...
 */
public class IpCameraPeer implements AutoCloseable {
    private static final String REALM = "IP Camera";
    private final HttpServer server;
    private final String password;
    private final byte[] snapshotJpeg;
    private final String nonce = UUID.randomUUID().toString().replace("-", "");
    private final Map<String, String> codecStreams = new HashMap<>();
    private final Map<String, byte[]> recordings = new TreeMap<>();
    private String encoderSettings = "encode_mode=H264&resolution=1280X720&framerate=25&govlength=50&bitrate=2048&bitrate_control=CBR";

    public IpCameraPeer(String password, byte[] snapshotJpeg) throws IOException {
        this.password = password;
        this.snapshotJpeg = snapshotJpeg;
        codecStreams.put("1", "1");
        codecStreams.put("2", "1");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/onvif/", this::onvif);
        server.createContext("/snapshot.jpg", exchange -> reply(exchange, 200, "image/jpeg", snapshotJpeg));
        server.createContext("/NetworkSnap", exchange -> {
            if (authorized(exchange)) reply(exchange, 200, "image/jpeg", snapshotJpeg);
        });
        server.createContext("/cgi-bin/", this::cgi);
        server.createContext("/playback/", exchange -> {
            byte[] clip = recordings.get(exchange.getRequestURI().getPath().substring("/playback".length()));
            reply(exchange, clip == null ? 404 : 200, "video/mp4", clip == null ? new byte[0] : clip);
        });
        server.start();
    }

    /**
     * Puts a recording on the camera's SD card, e.g. day "20261213", start "140000".
     *
     * @return its path on the card
     */
    public synchronized String addRecording(String day, String start, byte[] clip) {
        String path = "/mnt/sd/record/" + day + "/" + start + ".mp4";
        recordings.put(path, clip);
        return path;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void onvif(HttpExchange exchange) throws IOException {
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        if (!authorized(exchange)) {
            return;
        }
        String base = "http://127.0.0.1:" + getPort();
        String answer;
        if (body.contains("GetDeviceInformation")) {
            answer = "<tds:GetDeviceInformationResponse xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\">"
                    + "<tds:Manufacturer>StandIn</tds:Manufacturer><tds:Model>IPC-1</tds:Model>"
                    + "<tds:FirmwareVersion>1.0</tds:FirmwareVersion><tds:SerialNumber>0001</tds:SerialNumber>"
                    + "</tds:GetDeviceInformationResponse>";
        } else if (body.contains("GetProfiles")) {
            // GetProfiles is answered in the ONVIF Media (ver10) form, but GetStreamUri and
            // GetSnapshotUri are answered in the Media2 (ver20) form, whichever namespace the
            // request used; an ONVIF device answers each in the service version that was asked.
            answer = "<trt:GetProfilesResponse xmlns:trt=\"http://www.onvif.org/ver10/media/wsdl\" xmlns:tt=\"http://www.onvif.org/ver10/schema\">"
                    + "<trt:Profiles token=\"Profile_1\" fixed=\"true\"><tt:Name>mainStream</tt:Name></trt:Profiles>"
                    + "</trt:GetProfilesResponse>";
        } else if (body.contains("GetStreamUri") && body.contains("Profile_1")) {
            // The RTSP address names this HTTP port, where no RTSP stream is served, unlike a
            // camera, whose stream URI can be played.
            answer = "<tr2:GetStreamUriResponse xmlns:tr2=\"http://www.onvif.org/ver20/media/wsdl\">"
                    + "<tr2:Uri>rtsp://127.0.0.1:" + getPort() + "/stream1</tr2:Uri></tr2:GetStreamUriResponse>";
        } else if (body.contains("GetSnapshotUri") && body.contains("Profile_1")) {
            answer = "<tr2:GetSnapshotUriResponse xmlns:tr2=\"http://www.onvif.org/ver20/media/wsdl\">"
                    + "<tr2:Uri>" + base + "/snapshot.jpg</tr2:Uri></tr2:GetSnapshotUriResponse>";
        } else {
            // This fault holds only a Reason, while SOAP 1.2 requires a Code as well.
            reply(exchange, 400, "application/soap+xml", envelope("<s:Fault><s:Reason><s:Text>unsupported</s:Text></s:Reason></s:Fault>"));
            return;
        }
        reply(exchange, 200, "application/soap+xml", envelope(answer));
    }

    private void cgi(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if (!"admin".equals(query.get("username")) || !password.equals(query.get("password"))) {
            reply(exchange, 401, "text/plain", "unauthorized".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String xml;
        if (path.endsWith("/getDevState")) {
            xml = "<DevState><sd1>" + (snapshotJpeg.length > 0 ? "1" : "0") + "</sd1></DevState>";
        } else if (path.endsWith("/set_start_codec")) {
            for (String stream : new String[]{"0", "1"}) {
                if (query.containsKey("stream" + stream + "_enable")) {
                    codecStreams.put(String.valueOf(Integer.parseInt(stream) + 1), query.get("stream" + stream + "_enable"));
                }
            }
            xml = "<Codec><CodecStatus><stream>1</stream><enable>" + codecStreams.get("1") + "</enable></CodecStatus>"
                    + "<CodecStatus><stream>2</stream><enable>" + codecStreams.get("2") + "</enable></CodecStatus></Codec>";
        } else if (path.endsWith("/videoencoder/stream2")) {
            if (query.containsKey("encode_mode")) {
                encoderSettings = exchange.getRequestURI().getRawQuery().replaceAll("&username=[^&]*|&password=[^&]*", "");
            }
            Map<String, String> settings = query(encoderSettings);
            StringBuilder stream2 = new StringBuilder("<VideoEncoder><stream2>");
            for (String key : new String[]{"encode_mode", "resolution", "framerate", "govlength", "bitrate", "bitrate_control"}) {
                stream2.append('<').append(key).append('>').append(settings.get(key)).append("</").append(key).append('>');
            }
            xml = stream2.append("</stream2></VideoEncoder>").toString();
        } else if (path.endsWith("/get_record_query")) {
            String day = String.format("%04d%02d%02d", Integer.parseInt(query.get("year")),
                    Integer.parseInt(query.get("month")), Integer.parseInt(query.get("day")));
            int from = Integer.parseInt(query.get("start_hour")) * 100 + Integer.parseInt(query.get("start_min"));
            int to = Integer.parseInt(query.get("end_hour")) * 100 + Integer.parseInt(query.get("end_min"));
            StringBuilder items = new StringBuilder("<RecordQuery>");
            synchronized (this) {
                for (String recording : recordings.keySet()) {
                    String[] parts = recording.split("/");
                    int hhmm = Integer.parseInt(parts[5].substring(0, 4));
                    if (parts[4].equals(day) && hhmm >= from && hhmm <= to) {
                        items.append("<items path=\"").append(recording).append("\"/>");
                    }
                }
            }
            xml = items.append("</RecordQuery>").toString();
        } else if (path.endsWith("/snapshot.cgi")) {
            reply(exchange, 200, "image/jpeg", snapshotJpeg);
            return;
        } else {
            reply(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        reply(exchange, 200, "text/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    private boolean authorized(HttpExchange exchange) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("Digest ")) {
            Map<String, String> fields = new HashMap<>();
            for (String part : header.substring(7).split(",")) {
                String[] pair = part.split("=", 2);
                if (pair.length == 2) fields.put(pair[0].trim(), pair[1].replace("\"", "").trim());
            }
            String ha1 = md5(fields.get("username") + ":" + REALM + ":" + password);
            String ha2 = md5(exchange.getRequestMethod() + ":" + fields.get("uri"));
            String expected = md5(ha1 + ":" + nonce + ":" + fields.get("nc") + ":" + fields.get("cnonce") + ":"
                    + fields.get("qop") + ":" + ha2);
            if ("admin".equals(fields.get("username")) && nonce.equals(fields.get("nonce"))
                    && expected.equals(fields.get("response"))) {
                return true;
            }
        }
        exchange.getResponseHeaders().add("WWW-Authenticate",
                "Digest realm=\"" + REALM + "\", qop=\"auth\", nonce=\"" + nonce + "\"");
        reply(exchange, 401, "text/plain", new byte[0]);
        return false;
    }

    private static byte[] envelope(String body) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"><s:Body>"
                + body + "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String part : raw.split("&")) {
                String[] pair = part.split("=", 2);
                map.put(pair[0], pair.length > 1 ? pair[1] : "");
            }
        }
        return map;
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
        return out.toByteArray();
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
