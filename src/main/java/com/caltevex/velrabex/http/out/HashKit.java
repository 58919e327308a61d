/*
 * Decrypts server tokens with AES in ECB mode. The text is Base64-decoded without line wrapping,
 * decrypted with a key derived from the key string, and returned as UTF-8.
 */
package com.caltevex.velrabex.http.out;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES helper for the tokens the servers hand out: AES/ECB/PKCS5Padding over Base64 text, with the
 * 128-bit key taken as the MD5 of the key string.
 */
public class HashKit {

    /**
     * Any failure, such as malformed Base64, a wrong key or bad padding, surfaces as
     * IllegalArgumentException carrying the original cause, so callers catch a single type.
     */
    public static String decryptToAes(String base64CipherText, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, aesKey(key));
            byte[] plain = cipher.doFinal(Base64.decode(base64CipherText, Base64.NO_WRAP));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot decrypt token", e);
        }
    }

    static SecretKeySpec aesKey(String key) throws Exception {
        // MD5 yields 16 bytes, so a key string of any length gives an AES-128 key, and the same
        // string always gives the same key.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(md5, "AES");
    }
}
