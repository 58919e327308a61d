/*
 * Derives the machine's hardware id from two ids and shortens it for log lines. of joins the board
 * id and the controller id with a pipe, hashes the UTF-8 bytes with SHA-256 and hex-encodes the 32
 * bytes into 64 lowercase characters, while shortForm cuts such an id to a prefix.
 */
package com.torlarex.portal.identity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** The machine's hardware id: SHA-256 (hex) of the board id and the control board's id. */
final class HardwareId {

    private HardwareId() {
    }

    /** Null while either id is unknown. */
    static String of(String boardId, String controllerId) {
        // A missing or empty id yields null instead of a hash built from partial input.
        if (boardId == null || boardId.isEmpty() || controllerId == null || controllerId.isEmpty()) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((boardId + "|" + controllerId).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff stops negative bytes from sign-extending, so each byte gives
                // exactly two hex digits; for example, -1 becomes ff.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this path is not expected, and it is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /** The first 12 characters, for the log. */
    static String shortForm(String hardwareId) {
        if (hardwareId == null) {
            // A null id is logged as a dash, so log lines keep their shape.
            return "-";
        }
        return hardwareId.length() <= 12 ? hardwareId : hardwareId.substring(0, 12);
    }
}
