package com.torlarex.portal.dm.offline;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * The keys the offline DM data uses instead of the codes: a code's key is the first eight bytes of
 * the SHA-256 of its trimmed text (big-endian), its fingerprint the key's high 32 bits.
 */
final class DmKeys {

    private DmKeys() {
    }

    static long key(String code) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(code.trim().getBytes(StandardCharsets.UTF_8));
            long key = 0;
            for (int i = 0; i < 8; i++) {
                key = (key << 8) | (digest[i] & 0xFF);
            }
            return key;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static int fingerprint32(long key) {
        return (int) (key >>> 32);
    }

    /** Sixteen hex digits (as the portal writes keys) to the key. */
    static long parseHex64(String hex) {
        if (hex == null || hex.length() != 16) {
            throw new IllegalArgumentException("not a 64-bit hex key: " + hex);
        }
        return Long.parseUnsignedLong(hex, 16);
    }

    /** Eight hex digits to the fingerprint. */
    static int parseHex32(String hex) {
        if (hex == null || hex.length() != 8) {
            throw new IllegalArgumentException("not a 32-bit hex fingerprint: " + hex);
        }
        return (int) Long.parseLong(hex, 16);
    }

    static String hex64(long value) {
        return String.format(Locale.ROOT, "%016x", value);
    }
}
