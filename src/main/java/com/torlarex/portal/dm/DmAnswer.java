package com.torlarex.portal.dm;

/**
 * The answer of the DM reserve/commit/release calls.
 *
 * <p>An HTTP 200 answer is not automatically the deposit's permission:
 * {@code result} decides.
 */
public final class DmAnswer {

    public static final String OK = "OK";
    public static final String REJECTED = "REJECTED";
    public static final String DOUBLE = "DOUBLE";
    public static final String NOT_RESERVED = "NOT_RESERVED";
    public static final String RELEASED = "RELEASED";

    /** OK / REJECTED / DOUBLE / NOT_RESERVED / RELEASED. */
    public String result;

    /**
     * Null when the answer does not contain this field.
     */
    public Boolean shadow;

    public String depositId;
    public String code;
    public String reservedUntil;

    public DmProduct product;

    /** Optional reason code accompanying the result. */
    public String reason;

    public Boolean agrees;

    /** Set on a commit that arrived after the reservation had expired. */
    public Boolean late;

    /**
     * False for a null result as well as for every other value.
     */
    public boolean ok() {
        return OK.equals(result);
    }
}
