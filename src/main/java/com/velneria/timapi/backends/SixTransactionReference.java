/*
 * Models a transaction reference written as "source:acquirer:type:reference" and converts between
 * that colon-separated text and typed fields. The string constructor parses and validates,
 * toString writes the same layout back, and each static helper parses a string and then extracts
 * one value from the reference field according to its type. REF_NUM and TID_SEQ_CNT references
 * hold one value each, and COMBINED packs terminal ID, sequence counter and transaction reference
 * into one string. For types that lack the requested value the helpers return null.
 */
package com.velneria.timapi.backends;

public class SixTransactionReference {

    private final SourceID sourceID;
    private final long acqID;
    private final ReferenceType refType;
    private final String reference;

    /**
     * Stores the fields without checks; toString switches on both enums, so they must be non-null
     * there.
     */
    public SixTransactionReference(SourceID sourceID, long acqID, ReferenceType refType, String reference) {
        this.sourceID = sourceID;
        this.acqID = acqID;
        this.refType = refType;
        this.reference = reference;
    }

    public SixTransactionReference(String trxRefNum) {
        // String.split splits on every colon and drops trailing empty strings, so a reference
        // containing ':' or an empty one ("1:5:1:") does not give four parts and is rejected.
        // Example: "1:12345:1:987654" gives {"1","12345","1","987654"}.
        String[] parts = trxRefNum.split(":");

        if(parts.length != 4)
            throw new IllegalArgumentException(String.format("SixTrxRefNum Invalid format: '%s'", trxRefNum));

        // Non-numeric fields make parseInt or parseLong throw NumberFormatException, which is
        // itself an IllegalArgumentException, so every bad input surfaces as that exception
        // family.
        int iSourceID = Integer.parseInt(parts[0]);
        // Codes 0, 1 and 2 map to SOURCE_SPECIAL, SOURCE_SIX and SOURCE_EP2, and reference type
        // codes 1 to 4 follow ReferenceType's declaration order; toString reverses both mappings
        // so parse and print round-trip.
        switch(iSourceID) {
            case 0:
                sourceID = SourceID.SOURCE_SPECIAL;
                break;
            case 1:
                sourceID = SourceID.SOURCE_SIX;
                break;
            case 2:
                sourceID = SourceID.SOURCE_EP2;
                break;
            default:
                throw new IllegalArgumentException(String.format("SixTrxRefNum: Invalid SourceID: '%s'", trxRefNum));
        }

        acqID = Long.parseLong(parts[1]);

        int iRefType = Integer.parseInt(parts[2]);
        switch(iRefType) {
            case 1:
                refType = ReferenceType.REFTYPE_REF_NUM;
                break;
            case 2:
                refType = ReferenceType.REFTYPE_TID_SEQ_CNT;
                break;
            case 3:
                refType = ReferenceType.REFTYPE_SAFERPAY;
                break;
            case 4:
                refType = ReferenceType.REFTYPE_COMBINED;
                break;
            default:
                throw new IllegalArgumentException(String.format("SixTrxRefNum: Invalid TrxRefType: '%s'", trxRefNum));
        }

        reference = parts[3];
    }

    public SourceID getSourceID() {
        return sourceID;
    }

    public long getAcqID() {
        return acqID;
    }

    public ReferenceType getRefType() {
        return refType;
    }

    public String getReference() {
        return reference;
    }

    @Override
    public String toString() {
        String[] parts = new String[4];
        switch(sourceID) {
            case SOURCE_SPECIAL:
                parts[0] = "0";
                break;
            case SOURCE_SIX:
                parts[0] = "1";
                break;
            case SOURCE_EP2:
                parts[0] = "2";
                break;
        }
        // The acquirer ID is printed without padding, so "1:00012345:1:x" parses to 12345 and
        // prints back as "1:12345:1:x".
        parts[1] = String.format("%d", acqID);
        switch(refType) {
            case REFTYPE_REF_NUM:
                parts[2] = "1";
                break;
            case REFTYPE_TID_SEQ_CNT:
                parts[2] = "2";
                break;
            case REFTYPE_SAFERPAY:
                parts[2] = "3";
                break;
            case REFTYPE_COMBINED:
                parts[2] = "4";
                break;
        }
        parts[3] = reference;
        return String.format("%s:%s:%s:%s", (Object[])parts);
    }

    public static long parseAcqId(String trxRefNum) {
        SixTransactionReference ref = new SixTransactionReference(trxRefNum);
        return ref.getAcqID();
    }

    /**
     * An explicit acqId wins, then transRef, then trxRefNum, and null comes back if all three are
     * null. Once transRef is non-null, trxRefNum is never consulted: the call either returns or
     * throws.
     */
    public static Long parseAcqId(String trxRefNum, String transRef, Long acqId)
    {
        if(acqId != null) {
            return acqId;
        } else if(transRef != null) {
            try {
                // Example: "0100000012345987654" has prefix "01", so characters 2 to 12
                // ("00000012345") give 12345, matching what parseAcqTransRef builds; "09" yields
                // null. Other prefixes, short strings and non-digits all end in the throw below.
                switch (transRef.substring(0, 2)) {
                    case "01": {
                        return Long.parseLong(transRef.substring(2, 13));
                    }
                    case "09": {
                        return null;
                    }
                }
            } catch(Exception ex) {
                // Ignore
            }
            throw new IllegalArgumentException(String.format("AcqTransRef: Invalid format: '%s'", transRef));
        } else if(trxRefNum != null) {
            return SixTransactionReference.parseAcqId(trxRefNum);
        } else {
            return null;
        }
    }

    public static String parseAcqTransRef(String trxRefNum) {
        SixTransactionReference ref = new SixTransactionReference(trxRefNum);

        // Only REF_NUM and COMBINED carry an acquirer transaction reference; other types return
        // null, which the two-argument overload replaces with its default.
        switch(ref.getRefType()) {
            case REFTYPE_REF_NUM:
                // AcqTransRef = 01 + AcqID + RefNum
                return String.format("01%011d%s", ref.getAcqID(), ref.getReference());
            case REFTYPE_COMBINED:
                // AcqTransRef = 01 + AcqID + TransRef
                try {
                    // In a COMBINED reference, characters 0-7 are the terminal ID, 8-15 the
                    // sequence counter and 16 onward the transaction reference; a shorter
                    // reference is rethrown as IllegalArgumentException.
                    return String.format("01%011d%s", ref.getAcqID(), ref.getReference().substring(16));
                } catch(Exception ex) {
                    throw new IllegalArgumentException(String.format("SixTrxRefNum: Invalid format (TransRef): '%s'", trxRefNum));
                }
            default:
                return null;
        }
    }

    /**
     * A null trxRefNum or a type without this value gives defaultValue, but a malformed non-null
     * string still throws.
     */
    public static String parseAcqTransRef(String trxRefNum, String defaultValue) {
        String acquirerReference = (trxRefNum != null) ? parseAcqTransRef(trxRefNum) : null;
        return (acquirerReference != null) ? acquirerReference : defaultValue;
    }

    public static String parseTrmTransRef(String trxRefNum) {
        SixTransactionReference ref = new SixTransactionReference(trxRefNum);

        switch(ref.getRefType()) {
            case REFTYPE_TID_SEQ_CNT:
                // TrmTransRef = 00 + TID + TransSeq
                return "00" + ref.getReference().substring(0, 8) + Long.parseLong(ref.getReference().substring(8));
            case REFTYPE_COMBINED:
                // TrmTransRef = 00 + TID + TransSeq
                try {
                    // Only characters 8-15 are the sequence here, so "1234567800000042999" also
                    // gives "001234567842".
                    return "00" + ref.getReference().substring(0, 8) + Long.parseLong(ref.getReference().substring(8, 16));
                } catch(Exception ex) {
                    throw new IllegalArgumentException(String.format("SixTrxRefNum: Invalid format (TID + TransSeq): '%s'", trxRefNum));
                }
            default:
                return null;
        }
    }

    public static String parseTrmTransRef(String trxRefNum, String defaultValue)
    {
        String terminalReference = (trxRefNum != null) ? parseTrmTransRef(trxRefNum) : null;
        return (terminalReference != null) ? terminalReference : defaultValue;
    }

    public static Long parseTransSeq(String trxRefNum) {
        SixTransactionReference ref = new SixTransactionReference(trxRefNum);

        switch(ref.getRefType()) {
            case REFTYPE_TID_SEQ_CNT:
                return Long.parseLong(ref.getReference().substring(8));
            case REFTYPE_COMBINED:
                try {
                    return Long.parseLong(ref.getReference().substring(8, 16));
                } catch(Exception ex) {
                    throw new IllegalArgumentException(String.format("SixTrxRefNum: Invalid format (TransSeq): '%s'", trxRefNum));
                }
            default:
                return null;
        }
    }

    public static Long parseTransSeq(String trxRefNum, Long defaultValue) {
        Long transSeq = (trxRefNum != null) ? parseTransSeq(trxRefNum) : null;
        return (transSeq != null) ? transSeq : defaultValue;
    }

    public static Long parseTransRef(String trxRefNum) {
        SixTransactionReference ref = new SixTransactionReference(trxRefNum);

        switch(ref.getRefType()) {
            case REFTYPE_REF_NUM:
                // A REF_NUM reference must be entirely numeric; for COMBINED only the tail from
                // index 16 is parsed, e.g. "999" in the example above.
                return Long.parseLong(ref.getReference());
            case REFTYPE_COMBINED:
                try {
                    return Long.parseLong(ref.getReference().substring(16));
                } catch(Exception ex) {
                    throw new IllegalArgumentException(String.format("SixTrxRefNum: Invalid format (TransRef): '%s'", trxRefNum));
                }
            default:
                return null;
        }
    }

    public static Long parseTransRef(String trxRefNum, Long defaultValue) {
        Long transRef = (trxRefNum != null) ? parseTransRef(trxRefNum) : null;
        return (transRef != null) ? transRef : defaultValue;
    }

    public enum SourceID {
        SOURCE_SIX,
        SOURCE_EP2,
        SOURCE_SPECIAL
    }

    public enum ReferenceType {
        REFTYPE_REF_NUM,
        REFTYPE_TID_SEQ_CNT,
        REFTYPE_SAFERPAY,
        REFTYPE_COMBINED
    }
}
