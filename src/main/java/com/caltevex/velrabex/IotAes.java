/*
 * Joins the three values with '|', encrypts the result once and returns the ciphertext as a single
 * Base64 line; nothing is kept between calls, and any cipher failure reaches the caller as an
 * unchecked exception.
 */
package com.caltevex.velrabex;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the write-off (redeem) code printed as the voucher QR code: the deposited items, the
 * total and the write-off mark, AES/ECB/PKCS5Padding with the MD5 of {@link #AES_KEY} as key,
 * Base64 without line breaks.
 */
public class IotAes {

    public final static String AES_KEY = "YOUR_AES_KEY_HERE";

    public static String getWriteOffCode(String content, double totalAmount, String writeOffMark) {
        // The amount always has two decimals and a dot, whatever the device locale: 3.5 gives
        // "3.50" and 1234.567 gives "1234.57".
        String plain = content + "|" + String.format(Locale.US, "%.2f", totalAmount) + "|" + writeOffMark;
        try {
            // The 16-byte MD5 digest gives an AES-128 key whatever the length of the string.
            byte[] key = MessageDigest.getInstance("MD5").digest(AES_KEY.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("cannot encrypt write-off code", e);
        }
    }
}
