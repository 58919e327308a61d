/*
 * Runs ONVIF SOAP exchanges with cameras through one shared instance. Every request goes through
 * request, which first sends without credentials and answers a digest challenge once. The Onvif*
 * helpers build each command and parse each reply. The password is an instance field set only by
 * findOnvifDev, so snapshot calls use whichever password was last given there. Discovery runs on
 * the caller's thread, while getSnapShot starts a thread of its own.
 */
package com.caltevex.onvif.dev;

import android.util.Log;

import com.caltevex.onvif.FileUtils;
import com.caltevex.onvif.OnvifDeviceInformation;
import com.caltevex.onvif.OnvifDigestInformation;
import com.caltevex.onvif.OnvifGetSnapshotUri;
import com.caltevex.onvif.OnvifMediaProfiles;
import com.caltevex.onvif.OnvifMediaStreamURI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * An ONVIF camera reached over HTTP (SOAP 1.2, HTTP digest authentication as user "admin"): finds
 * a camera by address (device information, media profiles and the RTSP address of the first
 * profile) and saves snapshots, from the camera's snapshot URI or from a recorder's channel.
 * Shared by all cameras; the port and the media protocol version (10 = media service ver10,
 * else media2 ver20) apply to the next request.
 */
public class OnvifDevice {
    private static final String TAG = "OnvifDevice";
    private static final String USERNAME = "admin";
    /**
     * Applies to connecting and to each read separately, on each of up to two attempts, so one
     * request can take longer than five seconds in total.
     */
    private static final int TIMEOUT_MS = 5000;

    /**
     * These fields are volatile so that values set on the caller's thread are seen by the snapshot
     * thread.
     */
    private volatile int port = 80;
    private volatile int protocolVer = 20;
    private volatile String password = "";

    public interface OnGetSnapShotPath {
        /**
         * @param path saved file, or null when no snapshot was taken
         */
        void onResult(String path);
    }

    public interface OnFindOnvifDevListener {
        /**
         * @param entity the found camera; its device information is null when the camera did not answer
         */
        void onResult(DevEntity entity);
    }

    /**
     * A found camera: its device information and the RTSP address of its first media profile.
     */
    public static class DevEntity {
        private final OnvifDeviceInformation onvifDeviceInformation;
        private final String rtspUrl;

        DevEntity(OnvifDeviceInformation onvifDeviceInformation, String rtspUrl) {
            this.onvifDeviceInformation = onvifDeviceInformation;
            this.rtspUrl = rtspUrl;
        }

        public OnvifDeviceInformation getOnvifDeviceInformation() {
            return onvifDeviceInformation;
        }

        public String getRtspUrl() {
            return rtspUrl;
        }
    }

    /**
     * The holder class is loaded on the first getInstance call, which creates the single instance
     * exactly once.
     */
    private static final class Holder {
        static final OnvifDevice INSTANCE = new OnvifDevice();
    }

    public static OnvifDevice getInstance() {
        return Holder.INSTANCE;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setProtocolVer(int protocolVer) {
        this.protocolVer = protocolVer;
    }

    /**
     * Runs on the calling thread and always calls back once.
     */
    public void findOnvifDev(String ip, String password, OnFindOnvifDevListener listener) {
        // The password is stored before any request, because request reads it from the field when
        // it answers a challenge.
        this.password = password;
        OnvifDeviceInformation information = null;
        String rtspUrl = "";
        try {
            // Device information comes first. If it cannot be parsed, the profile and stream
            // queries are skipped.
            String reply = soap(deviceServiceUrl(ip), OnvifDeviceInformation.getDeviceInformationCommand());
            information = OnvifDeviceInformation.parseDeviceInformationXML(reply);
            if (information != null) {
                OnvifMediaProfiles.MediaProfile profile = firstProfile(ip);
                if (profile != null) {
                    rtspUrl = OnvifMediaStreamURI.parseStreamURIXML(
                            soap(mediaServiceUrl(ip), OnvifMediaStreamURI.getStreamURICommand(profile)));
                }
            }
        } catch (IOException e) {
            // An IOException at any step is only logged. The callback still receives whatever was
            // obtained before the failure.
            Log.i(TAG, "findOnvifDev " + ip + " failed: " + e.getMessage());
        }
        listener.onResult(new DevEntity(information, rtspUrl));
    }

    /**
     * Asks the camera for the snapshot URI of its first profile, downloads it to savePath and
     * calls back on a background thread with the path, or null on failure.
     */
    public void getSnapShot(String ip, String savePath, OnGetSnapShotPath callback) {
        // Each call starts a new thread, and the callback runs on that thread, not on the
        // caller's.
        new Thread(() -> {
            String path = null;
            try {
                OnvifMediaProfiles.MediaProfile profile = firstProfile(ip);
                if (profile != null) {
                    String snapUri = OnvifGetSnapshotUri.parseSnapUriXML(
                            soap(mediaServiceUrl(ip), OnvifGetSnapshotUri.getSnapShorUriCommand(profile)));
                    if (snapUri != null && !snapUri.isEmpty()) {
                        // The image is fetched with GET through request, so a snapshot URI that
                        // asks for digest credentials is answered the same way.
                        path = FileUtils.writeResToSDCard(savePath, request(snapUri, "GET", null));
                    }
                }
            } catch (IOException e) {
                Log.i(TAG, "getSnapShot " + ip + " failed: " + e.getMessage());
            }
            callback.onResult(path);
        }, "onvif-snapshot").start();
    }

    /**
     * Takes a snapshot of a recorder's channel (snapUrl?channel=N) on the calling thread.
     */
    public void getSnapShotPic(String snapUrl, int channel, String savePath, OnGetSnapShotPath callback) throws IOException {
        // Example: with channel 2 the address is snapUrl followed by "?channel=2". If the download
        // throws, the exception reaches the caller and the callback is not called.
        callback.onResult(FileUtils.writeResToSDCard(savePath, request(snapUrl + "?channel=" + channel, "GET", null)));
    }

    private OnvifMediaProfiles.MediaProfile firstProfile(String ip) throws IOException {
        List<OnvifMediaProfiles.MediaProfile> profiles = OnvifMediaProfiles.parseXML(
                soap(mediaServiceUrl(ip), OnvifMediaProfiles.getProfilesCommand(protocolVer)));
        // An empty profile list gives null, and callers then skip the stream or snapshot query.
        return profiles.isEmpty() ? null : profiles.get(0);
    }

    private String deviceServiceUrl(String ip) {
        return "http://" + ip + ":" + port + "/onvif/device_service";
    }

    private String mediaServiceUrl(String ip) {
        // The path has to match the command version that getProfilesCommand picks from the same
        // protocolVer.
        return "http://" + ip + ":" + port + (protocolVer == 10 ? "/onvif/media_service" : "/onvif/media2_service");
    }

    private String soap(String url, String command) throws IOException {
        String envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"><s:Body>"
                + command + "</s:Body></s:Envelope>";
        // Both the envelope sent and the reply received are encoded as UTF-8.
        return new String(request(url, "POST", envelope.getBytes("UTF-8")), "UTF-8");
    }

    /**
     * Sends the request; a 401 with a Digest challenge is answered once with the credentials.
     */
    private byte[] request(String url, String method, byte[] body) throws IOException {
        // The first attempt carries no credentials. Its body, if any, is sent in full by open.
        HttpURLConnection conn = open(url, method, body, null);
        if (conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            String challenge = conn.getHeaderField("WWW-Authenticate");
            conn.disconnect();
            // Only a Digest challenge is answered. Any other scheme, or a missing header, ends the
            // request here.
            if (challenge == null || !challenge.startsWith("Digest ")) {
                throw new IOException("unauthorized: " + url);
            }
            // getFile gives the path plus any query string, which is the URI the digest is
            // computed over.
            String authorization = new OnvifDigestInformation(USERNAME, password, new URL(url).getFile(), challenge)
                    .getAuthorizationHeader(method);
            // There is only one retry. A second 401 falls through to the status check below and
            // throws.
            conn = open(url, method, body, authorization);
        }
        try {
            // Any status other than 200, including redirects, becomes an IOException.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode() + ": " + url);
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                // The whole reply is gathered in memory, 8 KiB at a time.
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                return out.toByteArray();
            }
        } finally {
            conn.disconnect();
        }
    }

    private HttpURLConnection open(String url, String method, byte[] body, String authorization) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        conn.setRequestMethod(method);
        if (authorization != null) {
            conn.setRequestProperty("Authorization", authorization);
        }
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
            // Writing the body here sends the request. Only SOAP calls pass a body, so GET
            // requests carry no Content-Type.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
        }
        return conn;
    }
}
