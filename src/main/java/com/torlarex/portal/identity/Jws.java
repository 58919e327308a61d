package com.torlarex.portal.identity;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

/**
 * JWS (RFC 7515) for the places the app signs: the enrolment request, the JWT client
 * assertion and request bodies. The signer produces ASN.1/DER; a JWS signature must be
 * IEEE P1363 (r || s, 64 bytes for ES256), so both conversions live here.
 */
public final class Jws {

    /** Byte length of an ES256 signature in r || s form; each half is half of this. */
    static final int ES256_SIGNATURE_BYTES = 64;

    private Jws() {}

    /**
     * The Compact-Serialised enrolment request JWS. The public key is embedded as a JWK in the
     * header.
     */
    public static String enrolmentRequest(MachineSigner signer, String deviceCode, String boardId,
            String controllerId, String hardwareId, String appVersion, long iatSeconds)
            throws GeneralSecurityException {
        JsonObject header = new JsonObject();
        header.addProperty("alg", "ES256");
        header.addProperty("typ", "JWT");
        header.add("jwk", EcJwk.publicJwk(signer.publicKey()));

        JsonObject payload = new JsonObject();
        payload.addProperty("deviceCode", deviceCode);
        payload.addProperty("boardId", boardId);
        payload.addProperty("controllerId", controllerId);
        payload.addProperty("hardwareId", hardwareId);
        payload.addProperty("appVersion", appVersion);
        payload.addProperty("iat", iatSeconds);
        // The JSON text is signed exactly as toString() produces it, so the verifier must use the
        // embedded bytes rather than re-serialise.
        return sign(header, utf8(payload.toString()), signer);
    }

    /**
     * A JWT client assertion valid for 60 seconds, identified by the key thumbprint as
     * {@code kid}.
     */
    public static String clientAssertion(MachineSigner signer, String machineId, String audience,
            long iatSeconds, String jti) throws GeneralSecurityException {
        JsonObject header = new JsonObject();
        header.addProperty("alg", "ES256");
        header.addProperty("kid", EcJwk.thumbprint(signer.publicKey()));

        JsonObject payload = new JsonObject();
        payload.addProperty("iss", machineId);
        payload.addProperty("sub", machineId);
        payload.addProperty("aud", audience);
        payload.addProperty("jti", jti);
        payload.addProperty("iat", iatSeconds);
        // The 60-second lifetime is measured from the caller's iat, so a skewed clock shifts the
        // whole window.
        payload.addProperty("exp", iatSeconds + 60);
        return sign(header, utf8(payload.toString()), signer);
    }

    /**
     * An ES256 JWS over a request body, for the {@code X-Signature} header. The header carries
     * only {@code alg} and {@code kid}.
     */
    public static String signBody(MachineSigner signer, byte[] body) throws GeneralSecurityException {
        JsonObject header = new JsonObject();
        header.addProperty("alg", "ES256");
        header.addProperty("kid", EcJwk.thumbprint(signer.publicKey()));
        return sign(header, body, signer);
    }

    static String sign(JsonObject header, byte[] payload, MachineSigner signer)
            throws GeneralSecurityException {
        // The signing input is base64url(header) "." base64url(payload), and it is signed as ASCII
        // bytes; the verifier rebuilds it from the same two segments.
        String signingInput = EcJwk.base64Url(utf8(header.toString()))
                + "." + EcJwk.base64Url(payload);
        byte[] der = signer.signDer(signingInput.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        return signingInput + "." + EcJwk.base64Url(derToJose(der));
    }

    // --- DER <-> raw ECDSA signature conversion --------------------------------------

    /** ASN.1 SEQUENCE { r INTEGER, s INTEGER } -> r || s, each left-padded to 32 bytes. */
    static byte[] derToJose(byte[] der) {
        // A one-slot array lets the helpers advance a shared read offset, since Java has no
        // out-parameters.
        int[] pos = {0};
        expect(der, pos, 0x30, "SEQUENCE");
        int sequenceLength = readLength(der, pos);
        // The outer length must span exactly the rest of the input, so a truncated or padded
        // signature fails here.
        if (pos[0] + sequenceLength != der.length) {
            throw new IllegalArgumentException("DER length mismatch");
        }
        byte[] r = readInteger(der, pos);
        byte[] s = readInteger(der, pos);
        // Anything left after s means the input is not a single signature.
        if (pos[0] != der.length) {
            throw new IllegalArgumentException("trailing bytes in DER signature");
        }

        // DER INTEGERs are minimal and signed: r may arrive as 33 bytes with a leading 0x00, or
        // shorter than 32. Reading it as unsigned and refixing to 32 bytes gives the fixed-width
        // halves JWS needs.
        byte[] jose = new byte[ES256_SIGNATURE_BYTES];
        System.arraycopy(EcJwk.fixed(new BigInteger(1, r), ES256_SIGNATURE_BYTES / 2), 0,
                jose, 0, ES256_SIGNATURE_BYTES / 2);
        System.arraycopy(EcJwk.fixed(new BigInteger(1, s), ES256_SIGNATURE_BYTES / 2), 0,
                jose, ES256_SIGNATURE_BYTES / 2, ES256_SIGNATURE_BYTES / 2);
        return jose;
    }

    /** r || s -> the ASN.1 SEQUENCE the JCA expects. */
    static byte[] joseToDer(byte[] jose) {
        if (jose.length != ES256_SIGNATURE_BYTES) {
            throw new IllegalArgumentException("ES256 signature must be " + ES256_SIGNATURE_BYTES + " bytes");
        }
        // toByteArray gives the minimal two's-complement form, adding a 0x00 byte when the top bit
        // is set, so each INTEGER is 1 to 33 bytes as DER requires.
        byte[] r = new BigInteger(1, Arrays.copyOfRange(jose, 0, ES256_SIGNATURE_BYTES / 2)).toByteArray();
        byte[] s = new BigInteger(1, Arrays.copyOfRange(jose, ES256_SIGNATURE_BYTES / 2, jose.length)).toByteArray();

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writeInteger(body, r);
        writeInteger(body, s);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x30);
        // Two INTEGERs of at most 33 bytes give at most 70 content bytes, so the long form is
        // never reached for ES256.
        writeLength(out, body.size());
        byte[] content = body.toByteArray();
        out.write(content, 0, content.length);
        return out.toByteArray();
    }

    private static byte[] readInteger(byte[] der, int[] pos) {
        expect(der, pos, 0x02, "INTEGER");
        int length = readLength(der, pos);
        // A zero length cannot encode an INTEGER, and the bounds check keeps copyOfRange from
        // reading past the input.
        if (length <= 0 || pos[0] + length > der.length) {
            throw new IllegalArgumentException("bad INTEGER length");
        }
        byte[] value = Arrays.copyOfRange(der, pos[0], pos[0] + length);
        pos[0] += length;
        return value;
    }

    private static void expect(byte[] der, int[] pos, int tag, String name) {
        if (pos[0] >= der.length || (der[pos[0]] & 0xFF) != tag) {
            throw new IllegalArgumentException("DER: expected " + name);
        }
        pos[0]++;
    }

    /**
     * Short form is one byte under 0x80; long form is 0x81 or 0x82 followed by one or two length
     * bytes. More octets are rejected, which caps a length at 65535.
     */
    private static int readLength(byte[] der, int[] pos) {
        if (pos[0] >= der.length) {
            throw new IllegalArgumentException("DER: missing length");
        }
        int first = der[pos[0]++] & 0xFF;
        if (first < 0x80) return first;

        int octets = first & 0x7F;
        if (octets == 0 || octets > 2 || pos[0] + octets > der.length) {
            throw new IllegalArgumentException("DER: unsupported length");
        }
        int length = 0;
        for (int i = 0; i < octets; i++) {
            length = (length << 8) | (der[pos[0]++] & 0xFF);
        }
        return length;
    }

    private static void writeInteger(ByteArrayOutputStream out, byte[] value) {
        out.write(0x02);
        writeLength(out, value.length);
        out.write(value, 0, value.length);
    }

    /**
     * Only handles lengths up to 255 (0x81 plus one byte); larger values would be truncated by
     * write(int), which keeps only the low 8 bits.
     */
    private static void writeLength(ByteArrayOutputStream out, int length) {
        if (length < 0x80) {
            out.write(length);
        } else {
            out.write(0x81);
            out.write(length);
        }
    }

    private static byte[] utf8(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }
}
