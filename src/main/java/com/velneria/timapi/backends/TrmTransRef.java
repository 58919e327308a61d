/*
 * Splits a terminal transaction reference into a type, read from its first two characters, and the
 * remaining characters, kept as a plain string. Prefixes "00" and "01" match the strings
 * SixTransactionReference builds for terminal and acquirer references.
 */
package com.velneria.timapi.backends;

public class TrmTransRef {

    private final ReferenceType type;
    private final String number;

    public TrmTransRef(String trmTransRef) {
        if (trmTransRef == null) {
            throw new IllegalArgumentException();
        }
        // Example: "001234567842" gives TID_TRANSSEQ and number "1234567842". An unknown prefix
        // throws IllegalArgumentException, and a string shorter than two characters fails in
        // substring.
        String typeIdentifier = trmTransRef.substring(0, 2);
        switch (typeIdentifier) {
            case "00":
                type = ReferenceType.TID_TRANSSEQ;
                break;
            case "01":
                type = ReferenceType.ACQID_TRANSREF;
                break;
            case "02":
                type = ReferenceType.PAN_HASH;
                break;
            case "03":
                type = ReferenceType.PAR;
                break;
            case "04":
                type = ReferenceType.TOKEN_PAN;
                break;
            case "09":
                type = ReferenceType.CTAP;
                break;
            default:
                throw new IllegalArgumentException();
        }
        number = trmTransRef.substring(2);
    }

    public ReferenceType getType() {
        return type;
    }

    public String getNumber() {
        return number;
    }

    public enum ReferenceType {
        TID_TRANSSEQ,
        ACQID_TRANSREF,
        PAN_HASH,
        PAR,
        TOKEN_PAN,
        CTAP
    }
}
