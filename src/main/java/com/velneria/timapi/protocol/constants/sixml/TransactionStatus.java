/*
 * Converts the terminal's transaction status between the library enum and the protocol's
 * PascalCase strings. The two static maps carry the same thirteen pairs mirrored, so a status read
 * from the protocol and written back gives the same string. Both maps are filled in static
 * initializers at class load and never changed. A status added to the enum needs an entry in each
 * map, or it will convert to null.
 */
package com.velneria.timapi.protocol.constants.sixml;

import java.util.HashMap;
import java.util.Map;

public final class TransactionStatus {
    /**
     * Enum-to-string direction, read only by convert(TransactionStatus).
     */
    private static final Map<com.velneria.timapi.constants.TransactionStatus, String> timApi2Protocol = new HashMap<>();

    static {
        timApi2Protocol.put(com.velneria.timapi.constants.TransactionStatus.BUSY, "Busy");
        timApi2Protocol.put(com.velneria.timapi.constants.TransactionStatus.IDLE, "Idle");
        timApi2Protocol.put(com.velneria.timapi.constants.TransactionStatus.WAIT_FOR_CARD, "WaitForCard");
        timApi2Protocol.put(com.velneria.timapi.constants.TransactionStatus.READING_CARD, "ReadingCard");
        timApi2Protocol.put(com.velneria.timapi.constants.TransactionStatus.APPLICATION_SELECTION, "ApplicationSelection");
        timApi2Protocol.put(com.velneria.timapi.constants.TransactionStatus.WAIT_FOR_PROCEED, "WaitForProceed");
        timApi2Protocol.put(com.velneria.timapi.constants.TransactionStatus.DCC_SELECTION, "DccSelection");
        timApi2Protocol.put(com.velneria.timapi.constants.TransactionStatus.ENTER_TIP, "EnterTip");
        timApi2Protocol.put(com.velneria.timapi.constants.TransactionStatus.PIN_ENTRY, "PinEntry");
        timApi2Protocol.put(com.velneria.timapi.constants.TransactionStatus.SIGNATURE_CAPTURE, "SignatureCapture");
        timApi2Protocol.put(com.velneria.timapi.constants.TransactionStatus.PROCESSING, "Processing");
        timApi2Protocol.put(com.velneria.timapi.constants.TransactionStatus.WAIT_FOR_COMMIT, "WaitForCommit");
        timApi2Protocol.put(com.velneria.timapi.constants.TransactionStatus.ACCOUNT_SELECTION, "AccountSelection");
    }

    /**
     * String-to-enum direction; its keys are the only status strings recognised, and they are
     * matched case-sensitively.
     */
    private static final Map<String, com.velneria.timapi.constants.TransactionStatus> protocol2TimApi = new HashMap<>();

    static {
        protocol2TimApi.put("Busy", com.velneria.timapi.constants.TransactionStatus.BUSY);
        protocol2TimApi.put("Idle", com.velneria.timapi.constants.TransactionStatus.IDLE);
        protocol2TimApi.put("WaitForCard", com.velneria.timapi.constants.TransactionStatus.WAIT_FOR_CARD);
        protocol2TimApi.put("ReadingCard", com.velneria.timapi.constants.TransactionStatus.READING_CARD);
        protocol2TimApi.put("ApplicationSelection", com.velneria.timapi.constants.TransactionStatus.APPLICATION_SELECTION);
        protocol2TimApi.put("WaitForProceed", com.velneria.timapi.constants.TransactionStatus.WAIT_FOR_PROCEED);
        protocol2TimApi.put("DccSelection", com.velneria.timapi.constants.TransactionStatus.DCC_SELECTION);
        protocol2TimApi.put("EnterTip", com.velneria.timapi.constants.TransactionStatus.ENTER_TIP);
        protocol2TimApi.put("PinEntry", com.velneria.timapi.constants.TransactionStatus.PIN_ENTRY);
        protocol2TimApi.put("SignatureCapture", com.velneria.timapi.constants.TransactionStatus.SIGNATURE_CAPTURE);
        protocol2TimApi.put("Processing", com.velneria.timapi.constants.TransactionStatus.PROCESSING);
        protocol2TimApi.put("WaitForCommit", com.velneria.timapi.constants.TransactionStatus.WAIT_FOR_COMMIT);
        protocol2TimApi.put("AccountSelection", com.velneria.timapi.constants.TransactionStatus.ACCOUNT_SELECTION);
    }

    private TransactionStatus() {
    }

    /**
     * A constant missing from the map, or a null argument, gives null rather than an exception, so
     * callers must check the result before using the string.
     */
    public static String convert(final com.velneria.timapi.constants.TransactionStatus timApiValue) {
        return timApi2Protocol.get(timApiValue);
    }

    /**
     * For example "WaitForCard" gives WAIT_FOR_CARD, while "waitForCard" or "Wait_For_Card" gives
     * null.
     */
    public static com.velneria.timapi.constants.TransactionStatus convert(final String protocolValue) {
        return protocol2TimApi.get(protocolValue);
    }

    /**
     * Returns exactly what convert(String) would: the mapped constant for a known string,
     * otherwise null.
     */
    public static com.velneria.timapi.constants.TransactionStatus convertIfValid(final String protocolValue) {
        return (!protocol2TimApi.containsKey(protocolValue)) ? null : protocol2TimApi.get(protocolValue);
    }
}
