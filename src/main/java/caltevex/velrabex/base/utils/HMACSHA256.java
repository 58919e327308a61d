/*
 * Computes an HMAC-SHA256 over the UTF-8 bytes of data, keyed with the UTF-8 bytes of key, and
 * returns the 32-byte result as 64 lower-case hex characters.
 */
package caltevex.velrabex.base.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-SHA256 signatures as lower-case hex.
 */
public class HMACSHA256 {

    public static String hmacSha256(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] sign = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : sign) {
                // Masking with 0xff turns a negative byte into 0–255, so each byte gives exactly
                // two digits, e.g. -1 gives ff.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
