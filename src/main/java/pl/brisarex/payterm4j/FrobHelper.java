/*
 * Static helpers for the Frob link. The make methods build framed requests with fresh tokens,
 * validateLRC checks received frames, and makePacket cuts frames out of the read buffer. The type,
 * timeout and analysis methods let the caller decide what to wait for and whether a transaction
 * passed. The only shared state is the atomic token counter, and toReadable renders bytes for
 * logs.
 */
package pl.brisarex.payterm4j;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Messages of the Frob protocol: STX, fields each ended by FS, ETX, then the LRC (XOR of every byte
 * after STX up to and including ETX). Field 0 is the token that ties an answer to its request,
 * field 1 the message type.
 *
 * <p>The ECR sends S1 (transaction), T1 (link test) and P1 (cancel); the terminal answers each with
 * S2, T2 and P2 of the same token. DD frames (receipt data) come from the terminal on its own and
 * are kept for the result.
 */
class FrobHelper {

    static final byte STX = 0x02;
    static final byte ETX = 0x03;
    static final byte ACK = 0x06;
    static final byte NAK = 0x15;
    static final byte FS = 0x1C;

    static final String TYPE_S1 = "S1";
    static final String TYPE_S2 = "S2";
    static final String TYPE_T1 = "T1";
    static final String TYPE_T2 = "T2";
    static final String TYPE_P1 = "P1";
    static final String TYPE_P2 = "P2";
    static final String TYPE_DD = "DD";

    /**
     * All values are in milliseconds; getAckResponseTimeout and getAnswerTimeout return them.
     */
    private static final int ACK_RESPONSE_TIMEOUT_MS = 1000;
    private static final int TRANSACTION_ANSWER_TIMEOUT_MS = 60000;
    private static final int TEST_ANSWER_TIMEOUT_MS = 2000;
    private static final int CANCEL_ANSWER_TIMEOUT_MS = 10000;

    /**
     * The counter starts at 0, so the first token is "0001".
     */
    private static final AtomicInteger tokenCounter = new AtomicInteger();

    private FrobHelper() {
    }

    /**
     * Transaction request: token, S1, operation (e.g. 'Z' refund), reference text, amount in
     * minor units.
     */
    static byte[] makeS1(char operation, String reference, int amount) {
        // A null reference becomes an empty field, so S1 always has five fields. An amount of 1234
        // is sent as the text "1234".
        return frame(nextToken(), TYPE_S1, String.valueOf(operation),
                reference == null ? "" : reference, String.valueOf(amount));
    }

    static byte[] makeT1() {
        return frame(nextToken(), TYPE_T1);
    }

    static byte[] makeP1() {
        return frame(nextToken(), TYPE_P1);
    }

    /**
     * Builds one frame from its fields; each field is followed by FS.
     */
    static byte[] frame(String... fields) {
        var out = new ByteArrayOutputStream();
        // Nothing is escaped: each field's bytes go onto the line exactly as encoded, between STX
        // and the FS that ends it.
        out.write(STX);
        for (String field : fields) {
            // ISO-8859-1 gives one byte per character. Characters outside that set are replaced by
            // '?'.
            byte[] bytes = field.getBytes(StandardCharsets.ISO_8859_1);
            out.write(bytes, 0, bytes.length);
            out.write(FS);
        }
        out.write(ETX);
        byte[] body = out.toByteArray();
        byte[] packet = new byte[body.length + 1];
        System.arraycopy(body, 0, packet, 0, body.length);
        // The LRC covers every byte after STX through ETX. For example, frame("0001","T1") gives
        // STX 0001 FS T1 FS ETX with LRC 0x67, 11 bytes in all.
        packet[body.length] = lrc(body, 1, body.length);
        return packet;
    }

    /**
     * XOR of the bytes from start (inclusive) to end (exclusive).
     */
    static byte lrc(byte[] data, int start, int end) {
        // Starting from 0, a range with start equal to end yields 0.
        byte lrc = 0;
        for (int i = start; i < end; ++i) {
            lrc ^= data[i];
        }
        return lrc;
    }

    static boolean validateLRC(byte[] packet) {
        // Three bytes is the smallest possible frame: STX, ETX and the LRC.
        if (packet == null || packet.length < 3) {
            return false;
        }
        if (packet[0] != STX || packet[packet.length - 2] != ETX) {
            return false;
        }
        // This is the same range that frame uses: from index 1 up to and including the ETX at
        // length-2, compared with the final byte.
        return lrc(packet, 1, packet.length - 1) == packet[packet.length - 1];
    }

    static String getResponsePacketType(FullPacket request) {
        switch (request.getType()) {
            case TYPE_S1: return TYPE_S2;
            case TYPE_T1: return TYPE_T2;
            case TYPE_P1: return TYPE_P2;
            // A DD frame or any unknown type gives the empty string, which equals no real type.
            default: return "";
        }
    }

    /**
     * Frames the terminal starts on its own (receipt data).
     */
    static boolean isEftRequestPacket(FullPacket packet) {
        return TYPE_DD.equals(packet.getType());
    }

    static boolean isBufferable(FullPacket packet) {
        // DD frames are both unsolicited and kept, so this test matches isEftRequestPacket.
        return TYPE_DD.equals(packet.getType());
    }

    /**
     * A DD frame needs nothing beyond the ACK that FrobHandler sends for every valid frame.
     */
    static Packet prepareAnswerForEftRequest(FullPacket packet) {
        return null;
    }

    /**
     * Frames the ECR sends that the terminal answers.
     */
    static boolean isEcrRequestPacket(FullPacket packet) {
        String type = packet.getType();
        return TYPE_S1.equals(type) || TYPE_T1.equals(type) || TYPE_P1.equals(type);
    }

    static int getAckResponseTimeout(FullPacket packet) {
        // Every frame gets the same one second to be acknowledged, whatever its type.
        return ACK_RESPONSE_TIMEOUT_MS;
    }

    static int getAnswerTimeout(FullPacket packet) {
        // A transaction may take a minute and a cancel ten seconds. T1 and any other type get two
        // seconds.
        switch (packet.getType()) {
            case TYPE_S1: return TRANSACTION_ANSWER_TIMEOUT_MS;
            case TYPE_P1: return CANCEL_ANSWER_TIMEOUT_MS;
            default: return TEST_ANSWER_TIMEOUT_MS;
        }
    }

    /**
     * Takes [request, response, buffered EFT frames...]. A transaction succeeded when its answer
     * came and carries result 0.
     */
    static boolean analyzeResponse(List<FullPacket> requestAndResponse) {
        // With only the request in the list, the answer never came, so the result is false.
        if (requestAndResponse.size() < 2) {
            return false;
        }
        FullPacket response = requestAndResponse.get(1);
        // Only an S2 answer counts. A T2 or P2 in second place yields false, even though it
        // answered its request.
        if (response == null || !TYPE_S2.equals(response.getType())) {
            return false;
        }
        // The result field's text must equal the decimal string of RESULT_SUCCESS exactly. A
        // missing field gives null, which never matches.
        return String.valueOf(FullPacket.RESULT_SUCCESS)
                .equals(response.getField(FullPacket.INDEX_RESULT_S2));
    }

    static Packet makePacket(SocketClient.IOBuffer buffer, int begin, int end, Packet.Type type) {
        // The bytes from begin up to end are copied into a new array; for example, begin 4 and end
        // 15 give 11 bytes. If end is before begin, the array is empty, which avoids a
        // negative-size exception.
        byte[] bytes = new byte[Math.max(0, end - begin)];
        System.arraycopy(buffer.getBuffer(), begin, bytes, 0, bytes.length);
        switch (type) {
            case FULL: return new FullPacket(bytes);
            case ACKNOWLEDGE: return new AcknowledgePacket(bytes);
            default: return new RawPacket(bytes);
        }
    }

    /**
     * Control bytes by name (e.g. {@code <STX>}, {@code <FS>}), printable bytes as they are, the
     * rest in hex.
     */
    static String toReadable(byte[] data, int size) {
        var sb = new StringBuilder();
        // size is capped at data.length, so a size that is too large prints just the array.
        for (int i = 0; i < size && i < data.length; ++i) {
            byte b = data[i];
            switch (b) {
                case STX: sb.append("<STX>"); break;
                case ETX: sb.append("<ETX>"); break;
                case ACK: sb.append("<ACK>"); break;
                case NAK: sb.append("<NAK>"); break;
                case FS:  sb.append("<FS>"); break;
                default:
                    // byte is signed, so values from 0x80 to 0xFF are negative and go to hex.
                    // Masking with 0xFF prints (byte) 0xE9 as "<E9>" rather than with sign
                    // extension.
                    if (b >= 0x20 && b < 0x7F) {
                        sb.append((char) b);
                    } else {
                        sb.append(String.format("<%02X>", b & 0xFF));
                    }
            }
        }
        return sb.toString();
    }

    private static String nextToken() {
        // The modulo keeps tokens at four digits, so counter 10000 gives "0000" and 10001 gives
        // "0001" again. Tokens therefore repeat every 10000 messages.
        return String.format("%04d", tokenCounter.incrementAndGet() % 10000);
    }

}
