/*
 * Builds an HTTP Digest Authorization header for ONVIF requests. The constructor stores the
 * credentials, request URI and a Digest challenge string. Each getAuthorizationHeader call parses
 * that challenge, draws a fresh client nonce and computes the MD5 response with qop. Realm, nonce,
 * qop and cnonce live in mutable fields, so concurrent calls on one instance share and overwrite
 * them.
 */
package com.caltevex.onvif;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class OnvifDigestInformation {
    private static final SecureRandom RANDOM = new SecureRandom();
    private final String username;
    private final String password;
    private final String uri;
    private final String digestHeader;
    /**
     * The nonce count is fixed, so every header built here claims to be the first use of the
     * server nonce.
     */
    private final String nc = "00000001";
    private String cnonce;
    private String realm;
    private String nonce;
    private String qop;
    private String authorizationHeader;

    public OnvifDigestInformation(String username, String password, String uri, String digestHeader) {
        this.username = username;
        this.password = password;
        this.uri = uri;
        this.digestHeader = digestHeader;
    }

    /**
     * HA1 = MD5(user:realm:password), HA2 = MD5(method:uri), and response =
     * MD5(HA1:nonce:nc:cnonce:qop:HA2). With a null challenge the fields stay unset and appear as
     * "null" in the header.
     */
    public final String getAuthorizationHeader(String method) {
        this.extractDigest();
        String ha1 = this.md5(username + ":" + this.realm + ":" + this.password);
        String ha2 = this.md5(method + ":" + this.uri);
        String temp = (ha1 + ":") + nonce + ":";
        String response = this.md5((((temp + nc + ":") + cnonce + ":") +
                this.qop + ":") + ha2);
        return ((((((("Digest username=\"" + this.username + "\", realm=\"") +
                this.realm + "\", nonce=\"") + this.nonce + "\", uri=\"") +
                this.uri + "\", response=\"") + response + "\", cnonce=\"") +
                this.cnonce + "\", nc=") + nc + ", qop=\"") +
                this.qop + '\"';
    }

    public final void setAuthorizationHeader(String authorizationHeader) {
        this.authorizationHeader = authorizationHeader;
    }

    private String md5(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] messageDigest = md.digest(input.getBytes("UTF-8"));
            StringBuilder h = new StringBuilder(messageDigest.length * 2);

            for (int i = 0; i < messageDigest.length; ++i) {
                // Masking with 15 cancels sign extension. Byte 0xAB is -85, -85 >> 4 is -6, and -6
                // & 15 is 10, giving 'a'; -85 & 15 is 11, giving 'b'.
                h.append("0123456789abcdef".charAt(messageDigest[i] >> 4 & 15));
                h.append("0123456789abcdef".charAt(messageDigest[i] & 15));
            }

            return h.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.i("md51", e.getMessage());
        } catch (UnsupportedEncodingException e) {
            Log.i("md52", e.getMessage());
        }

        return "";
    }

    private void extractDigest() {
        Log.d("DIGEST HEADER", digestHeader);
        // A header shorter than 7 characters makes substring throw
        // StringIndexOutOfBoundsException. A missing realm, nonce or qop falls back to the literal
        // defaults "realm", "nonce" and "auth".
        if (digestHeader != null) {
            // skip the leading "Digest " scheme name
            String digests = digestHeader.substring(7);
            Map digest = splitAuthFields(digests);
            String value = (String) digest.get("realm");
            if (value == null) {
                value = "realm";
            }

            this.realm = value;
            value = (String) digest.get("nonce");
            if (value == null) {
                value = "nonce";
            }

            this.nonce = value;
            value = (String) digest.get("qop");
            if (value == null) {
                value = "auth";
            }

            this.qop = value;
            this.cnonce = newCnonce();
        }

    }

    /**
     * Encodes 16 bytes from the shared SecureRandom as 32 lower-case hex characters.
     */
    private static String newCnonce() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder h = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            h.append("0123456789abcdef".charAt(b >> 4 & 15));
            h.append("0123456789abcdef".charAt(b & 15));
        }
        return h.toString();
    }

    private Map<String, String> splitAuthFields(String fields) {
        // Splits only on commas followed by an even number of quotes up to the end, that is,
        // commas outside quoted values. For example, realm="a,b", nonce="x" gives two parts.
        String[] parts = fields.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
        Map<String, String> result = new HashMap<>();

        for (String sub : parts) {
            // Limit 2 keeps any further '=' in the value, such as base64 padding. A part with no
            // '=' throws ArrayIndexOutOfBoundsException, and a repeated key keeps its last value.
            String[] pair = sub.split("=", 2);
            String key = pair[0].trim();
            // 删除双引号后修剪值
            String value = pair[1].replace("\"", "").trim();
            result.put(key, value);
        }
        return result;
    }

    public final String getUsername() {
        return this.username;
    }

    public final String getPassword() {
        return this.password;
    }

    public final String getUri() {
        return this.uri;
    }

    public final String getDigestHeader() {
        return this.digestHeader;
    }


}
