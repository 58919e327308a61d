/*
 * Maps non-financial transaction kinds between the library's EnumSet form and an integer bit mask
 * used in the protocol. Each mapped kind has its own single-bit value, so a set turns into a mask
 * by OR-ing its bits, and a mask turns back into a set by testing each known bit with AND. The two
 * static maps are filled once during class initialization and only read afterwards. They hold the
 * same 16 pairs in opposite directions.
 */
package com.velneria.timapi.protocol.constants.sixml;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Constants for supported non-financial transactions.
 *
 */
public final class NonFinancialTransactions {
    /**
     * Enum-to-bit table used when building a mask. Every value is a distinct power of two, so the
     * OR of any subset can be split back into its members without ambiguity.
     */
    private static final Map<com.velneria.timapi.constants.NonFinancialTransactions, Integer> timApi2Protocol = new HashMap<com.velneria.timapi.constants.NonFinancialTransactions, Integer>();
    /**
     * Bit-to-enum table. It is iterated, not indexed, when decoding a mask, so its iteration order
     * does not affect the resulting EnumSet.
     */
    private static final Map<Integer, com.velneria.timapi.constants.NonFinancialTransactions> protocol2TimApi = new HashMap<Integer, com.velneria.timapi.constants.NonFinancialTransactions>();

    static {
        // The entries are not in bit order; 0x4000 sits between 0x02 and 0x04. Any new bit must
        // not overlap an existing one, or decoding would report both kinds.
        timApi2Protocol.put(com.velneria.timapi.constants.NonFinancialTransactions.CANCEL, 0x01);
        timApi2Protocol.put(com.velneria.timapi.constants.NonFinancialTransactions.INIT_TRANSACTION, 0x08);
        timApi2Protocol.put(com.velneria.timapi.constants.NonFinancialTransactions.HOLD_COMMIT, 0x10);
        timApi2Protocol.put(com.velneria.timapi.constants.NonFinancialTransactions.BALANCE_INQUIRY, 0x02);
        timApi2Protocol.put(com.velneria.timapi.constants.NonFinancialTransactions.ACCOUNT_VERIFICATION, 0x4000);
        timApi2Protocol.put(com.velneria.timapi.constants.NonFinancialTransactions.CLIENT_IDENTIFICATION, 0x04);
        timApi2Protocol.put(com.velneria.timapi.constants.NonFinancialTransactions.RESERVATION, 0x20);
        timApi2Protocol.put(com.velneria.timapi.constants.NonFinancialTransactions.ADJUST_RESERVATION, 0x40);
        timApi2Protocol.put(com.velneria.timapi.constants.NonFinancialTransactions.CANCEL_RESERVATION, 0x80);
        timApi2Protocol.put(com.velneria.timapi.constants.NonFinancialTransactions.LOYALTY_DATA, 0x200);
        timApi2Protocol.put(com.velneria.timapi.constants.NonFinancialTransactions.START_CHECKOUT, 0x400);
        timApi2Protocol.put(com.velneria.timapi.constants.NonFinancialTransactions.FINISH_CHECKOUT, 0x800);
        timApi2Protocol.put(com.velneria.timapi.constants.NonFinancialTransactions.PROVIDE_LOYALTY_BASKET, 0x1000);
        timApi2Protocol.put(com.velneria.timapi.constants.NonFinancialTransactions.PROVIDE_VAS_RESULT, 0x2000);
        timApi2Protocol.put(com.velneria.timapi.constants.NonFinancialTransactions.THIRD_PARTY_APP_DATA, 0x8000);
        timApi2Protocol.put(com.velneria.timapi.constants.NonFinancialTransactions.AGE_CHECK, 0x10000);

        protocol2TimApi.put(0x01, com.velneria.timapi.constants.NonFinancialTransactions.CANCEL);
        protocol2TimApi.put(0x08, com.velneria.timapi.constants.NonFinancialTransactions.INIT_TRANSACTION);
        protocol2TimApi.put(0x10, com.velneria.timapi.constants.NonFinancialTransactions.HOLD_COMMIT);
        protocol2TimApi.put(0x02, com.velneria.timapi.constants.NonFinancialTransactions.BALANCE_INQUIRY);
        protocol2TimApi.put(0x4000, com.velneria.timapi.constants.NonFinancialTransactions.ACCOUNT_VERIFICATION);
        protocol2TimApi.put(0x04, com.velneria.timapi.constants.NonFinancialTransactions.CLIENT_IDENTIFICATION);
        protocol2TimApi.put(0x20, com.velneria.timapi.constants.NonFinancialTransactions.RESERVATION);
        protocol2TimApi.put(0x40, com.velneria.timapi.constants.NonFinancialTransactions.ADJUST_RESERVATION);
        protocol2TimApi.put(0x80, com.velneria.timapi.constants.NonFinancialTransactions.CANCEL_RESERVATION);
        protocol2TimApi.put(0x200, com.velneria.timapi.constants.NonFinancialTransactions.LOYALTY_DATA);
        protocol2TimApi.put(0x400, com.velneria.timapi.constants.NonFinancialTransactions.START_CHECKOUT);
        protocol2TimApi.put(0x800, com.velneria.timapi.constants.NonFinancialTransactions.FINISH_CHECKOUT);
        protocol2TimApi.put(0x1000, com.velneria.timapi.constants.NonFinancialTransactions.PROVIDE_LOYALTY_BASKET);
        protocol2TimApi.put(0x2000, com.velneria.timapi.constants.NonFinancialTransactions.PROVIDE_VAS_RESULT);
        protocol2TimApi.put(0x8000, com.velneria.timapi.constants.NonFinancialTransactions.THIRD_PARTY_APP_DATA);
        protocol2TimApi.put(0x10000, com.velneria.timapi.constants.NonFinancialTransactions.AGE_CHECK);
    }

    /**
     * Private so the class is used only through its static methods.
     */
    private NonFinancialTransactions() {
    }

    /**
     * Converts a set of {@link com.velneria.timapi.constants.NonFinancialTransactions} to the corresponding {@code bit mask} representation.
     *
     * @param timApiNFTs the {@link com.velneria.timapi.constants.NonFinancialTransactions} set to convert.
     * @return the corresponding {@code bit mask} representation.
     * @throws NullPointerException if {@code timApiNFTs} is {@code null}
     */
    public static int convert(EnumSet<com.velneria.timapi.constants.NonFinancialTransactions> timApiNFTs) {
        // Starting from zero means an empty set encodes to 0.
        int nfts = 0x00;
        for (com.velneria.timapi.constants.NonFinancialTransactions nft : timApiNFTs) {
            // Example: {CANCEL, BALANCE_INQUIRY, RESERVATION} gives 0x01 | 0x02 | 0x20 = 0x23. A
            // constant with no entry in timApi2Protocol makes get return null, and unboxing that
            // null for the OR throws NullPointerException.
            nfts |= timApi2Protocol.get(nft);
        }
        return nfts;
    }

    /**
     * Converts a {@code bit mask} representation to the corresponding set of {@link com.velneria.timapi.constants.NonFinancialTransactions}.
     *
     * @param nfts the {@code bit mask}.
     * @return the corresponding set of {@link com.velneria.timapi.constants.NonFinancialTransactions}.
     */
    public static EnumSet<com.velneria.timapi.constants.NonFinancialTransactions> convert(int nfts) {
        // Starts empty, so a mask of 0 returns an empty set, never null.
        EnumSet<com.velneria.timapi.constants.NonFinancialTransactions> timApiNFTs = EnumSet.noneOf(com.velneria.timapi.constants.NonFinancialTransactions.class);
        for (Map.Entry<Integer, com.velneria.timapi.constants.NonFinancialTransactions> entry : protocol2TimApi.entrySet()) {
            // Each known bit is tested on its own. Example: 0x23 matches 0x01, 0x02 and 0x20,
            // giving {CANCEL, BALANCE_INQUIRY, RESERVATION}. Bits with no entry, such as 0x100,
            // are silently ignored, and -1 yields all 16 mapped kinds.
            if ((entry.getKey() & nfts) != 0) {
                timApiNFTs.add(entry.getValue());
            }
        }
        return timApiNFTs;
    }

}
