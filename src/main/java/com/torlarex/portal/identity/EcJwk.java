package com.torlarex.portal.identity;

import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.ECPublicKey;
import java.util.Base64;

/** The machine's P-256 public key as a JWK (RFC 7517), its RFC 7638 thumbprint and base64url. */
final class EcJwk {

    /** The byte length of a P-256 coordinate. */
    private static final int COORDINATE_BYTES = 32;

    private EcJwk() {
    }

    static JsonObject publicJwk(ECPublicKey key) {
        JsonObject jwk = new JsonObject();
        jwk.addProperty("kty", "EC");
        jwk.addProperty("crv", "P-256");
        jwk.addProperty("x", base64Url(fixed(key.getW().getAffineX(), COORDINATE_BYTES)));
        jwk.addProperty("y", base64Url(fixed(key.getW().getAffineY(), COORDINATE_BYTES)));
        return jwk;
    }

    /** SHA-256 over the required members in lexical order, base64url. */
    static String thumbprint(ECPublicKey key) {
        JsonObject jwk = publicJwk(key);
        String canonical = "{\"crv\":\"P-256\",\"kty\":\"EC\",\"x\":\"" + jwk.get("x").getAsString()
                + "\",\"y\":\"" + jwk.get("y").getAsString() + "\"}";
        try {
            return base64Url(MessageDigest.getInstance("SHA-256")
                    .digest(canonical.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String base64Url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** An unsigned big-endian integer in exactly {@code length} bytes. */
    static byte[] fixed(BigInteger value, int length) {
        byte[] raw = value.toByteArray();
        byte[] out = new byte[length];
        // A leading sign byte is dropped; shorter values are left-padded with zeros.
        int copy = Math.min(raw.length, length);
        System.arraycopy(raw, raw.length - copy, out, length - copy, copy);
        return out;
    }
}
