/*
 * Translates result codes in both directions between the library's ResultCode enum constants and
 * the integer values carried in protocol messages. Two static hash maps hold the pairs, one keyed
 * by constant and one keyed by integer, and the static blocks fill both once during class
 * initialization. The convert overloads and convertIfValid only read these maps, so each call is a
 * single hash lookup with no other shared state. The two tables are written out separately, so
 * they agree only while every pair appears in both blocks with the same number.
 */
package com.velneria.timapi.protocol.constants.sixml;

import java.util.HashMap;
import java.util.Map;

/**
 * Used to convert the com.velneria.timapi.constants.ResultCode into its corresponding int used by the SIX ML protocol.
 */
public final class ResultCode {
    /**
     * The empty private constructor keeps the class from being instantiated. Every member is
     * static and the class is final, so the class serves only as a holder for the two lookup
     * tables and the conversion methods built on them.
     */
    private ResultCode() {
    }

    /**
     * Maps an enum constant to its protocol integer by looking it up in timApi2Protocol. The map
     * returns an Integer that is unboxed to the int return type, so there is no sentinel value for
     * failure. A constant with no entry, or a null argument, makes get return null, and the
     * unboxing then throws a NullPointerException. For example, passing DECLINED_WRONG_PIN finds
     * 808 and returns 808, and passing OK returns 0.
     */
    public static int convert(final com.velneria.timapi.constants.ResultCode timApiCode) {
        // The result depends only on the first static block. Changing a number there changes what
        // this overload returns without touching the reverse table, so both blocks must be edited
        // together.
        return timApi2Protocol.get(timApiCode);
    }

    /**
     * Maps a protocol integer back to its enum constant through protocol2TimApi, after autoboxing
     * the int to an Integer key. An unknown value, such as 870 or any negative number, has no
     * entry, and the method returns null without throwing. Callers must check the result before
     * using it. For example, 552 returns CARD_REMOVED and 0 returns OK.
     */
    public static com.velneria.timapi.constants.ResultCode convert(final int protocolCode) {
        return protocol2TimApi.get(protocolCode);
    }

    /**
     * Converts the given protocol result code to the corresponding com.velneria.timapi.constants.ResultCode.
     * If "resultCode" does not match any known result code, NULL is returned.
     */
    public static com.velneria.timapi.constants.ResultCode convertIfValid(final int resultCode) {
        // The reverse map never stores a null value, so the result is null exactly when resultCode
        // has no key in it. For example, 870 gives null and 871 gives UNKNOWN_CARD. The
        // containsKey check comes first, so an absent key never reaches get.
        return protocol2TimApi.containsKey(resultCode) ? protocol2TimApi.get(resultCode) : null;
    }

    /**
     * Forward table from enum constant to protocol integer, created right here in its initializer.
     * Static initializers run in textual order, and the first static block reads this field, so
     * the declaration must stay above that block in the source.
     */
    private static final Map<com.velneria.timapi.constants.ResultCode, Integer> timApi2Protocol = new HashMap<>();
    /**
     * Reverse table from protocol integer to enum constant. Unlike the forward map, it is declared
     * blank final and assigned in the second static block, and Java requires that assignment to
     * happen exactly once during class initialization. It is therefore non-null before any
     * conversion method can run. Its keys are boxed Integer values, so lookups match by value
     * equality rather than by identity.
     */
    private static final Map<Integer, com.velneria.timapi.constants.ResultCode> protocol2TimApi;

    static {
        // OK is the only entry with the value 0, so a zero read from the protocol always converts
        // to OK. Each put replaces any earlier value for the same key, so a constant listed twice
        // here would silently take the later number.
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.OK, 0);
        // Codes 50 to 54 are the first run and belong to constants prefixed API_. Numbering is
        // contiguous inside each run, but the runs start at round values. Numbers between runs,
        // such as 55 to 99, have no entry and convert back to null.
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.API_CANCEL_ECR, 50);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.API_INVALID_ANSWER, 51);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.API_DISABLED_FEATURE, 52);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.API_FUNCTION_DISALLOWED, 53);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.API_PERSISTENCY_PROBLEM, 54);
        // Codes 100 to 107 form one unbroken run of connect-failure, lost-connection,
        // disconnection and timeout constants. The two API_TIMEOUT_ entries, 106 and 107, come
        // after the ETHERNET_ and RS232_ entries at 104 and 105.
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.API_CONNECT_FAIL_SERVER, 100);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.API_CONNECT_FAIL_TERMINAL, 101);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.API_CONNECTION_LOST_SERVER, 102);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.API_CONNECTION_LOST_TERMINAL, 103);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.ETHERNET_DISCONNECTED, 104);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.RS232_DISCONNECTED, 105);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.API_TIMEOUT_SERVER, 106);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.API_TIMEOUT_TERMINAL, 107);
        // The 600 run is listed here, ahead of the 200 to 500 runs, so insertion order does not
        // follow numeric order. HashMap keeps no order anyway, so only the key-value pairs matter,
        // not where a line sits in the block.
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.TIM_TIMEOUT_ECR, 600);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.TIM_CONNECT_FAIL_PAYMENT_HOST, 601);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.TIM_CONNECTION_LOST_PAYMENT_HOST, 602);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.TIM_TIMEOUT_ANSWER_RS232, 603);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.TIM_COMMUNICATION_FAILURE, 604);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.TIM_CONFIG_FAILURE, 605);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.TIM_INIT_FAILURE, 606);
        // HOST_TIMEOUT_OUTCOME_UNKNOWN takes 608 and is put before THIRD_PARTY_APP_NOT_AVAILABLE
        // at 607. The swapped order has no effect on lookups. Someone looking for the next free
        // number should still read the values rather than assume the last line of a run holds the
        // highest one.
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.HOST_TIMEOUT_OUTCOME_UNKNOWN, 608);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.THIRD_PARTY_APP_NOT_AVAILABLE, 607);
        // UNSUPPORTED_REFERENCE_AGE sits among the 600 entries in the listing but carries 711.
        // Numerically it follows TERMINAL_WAKEUP_FAILURE at 710 in the 700 run further down. The
        // reverse block repeats the same placement, so the two tables agree.
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.UNSUPPORTED_REFERENCE_AGE, 711);
        // Codes 200 to 203 are the SERVER_ run, and 250 to 252 follow for the SERVER_
        // terminal-connection constants. Numbers 204 to 249 have no entries.
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.SERVER_INVALID_ANSWER, 200);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.SERVER_INVALID_REQUEST, 201);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.SERVER_DISABLED_FEATURE, 202);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.SERVER_PERSISTENCY_PROBLEM, 203);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.SERVER_CONNECT_FAIL_TERMINAL, 250);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.SERVER_CONNECTION_LOST_TERMINAL, 251);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.SERVER_TIMEOUT_TERMINAL, 252);
        // Codes 300 to 309 form a complete run. The first seven constants end in _UNAVAILABLE or
        // _NOT_CONFIGURED, and the last three begin with SW_.
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.CCR_UNAVAILABLE, 300);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.MCR_UNAVAILABLE, 301);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.NFC_UNAVAILABLE, 302);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.DISPLAY_UNAVAILABLE, 303);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.PIN_PAD_UNAVAILABLE, 304);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.RS232_UNAVAILABLE, 305);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.RS232_NOT_CONFIGURED, 306);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.SW_INSTALLATION_FAILED, 307);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.SW_VERSION_NOT_SUITABLE, 308);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.SW_AUTHENTICATION_FAILED, 309);
        // Codes 400 to 416 hold the card and card reader constants in an unbroken run, so every
        // integer in that range converts to a constant. CARD_READ_TIMEOUT at 407 and CARD_TIMEOUT
        // at 411 are distinct values and must stay separate in both tables.
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.CARD_READER_ERROR_CCR, 400);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.CARD_READER_ERROR_MCR, 401);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.CARD_READER_ERROR_NFC, 402);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.CARD_ERROR_CCR, 403);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.CARD_ERROR_MCR, 404);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.CARD_ERROR_NFC, 405);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.CARD_READ_ERROR, 406);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.CARD_READ_TIMEOUT, 407);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.CARD_INSERTION_TIMEOUT, 408);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.CARD_READER_KEYS_LOST, 409);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.CARD_READER_SECURITY_ERROR, 410);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.CARD_TIMEOUT, 411);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.CARD_NOT_READABLE, 412);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.CARD_INVALID_DATA, 413);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.CARD_FUNCTION_NOT_FOUND, 414);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.CARD_FUNCTION_NOT_ALLOWED, 415);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.CARD_UNEXPECTEDLY_PRESENT_IN_READER, 416);
        // Codes 500 to 503 are the PIN pad and serial-number run. Codes 550 to 552 follow for the
        // cardholder stop, cardholder timeout and card removal constants.
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.PIN_PAD_SECURITY_ERROR, 500);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.PIN_PAD_TAMPERED, 501);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.PIN_PAD_KEYS_LOST, 502);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.SERIAL_NUMBER_MISMATCH, 503);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.CARDHOLDER_STOP, 550);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.CARDHOLDER_TIMEOUT, 551);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.CARD_REMOVED, 552);
        // Codes 700 to 710 hold the SIXML_, busy, pending and wakeup constants in consecutive
        // order. Together with 711, listed earlier, the 700 run has no gaps from 700 to 711.
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.SIXML_GENERAL_ERROR, 700);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.SIXML_INVALID_REQUEST, 701);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.SIXML_WRONG_CASHIER, 702);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.SIXML_WRONG_ECR_ID, 703);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.SIXML_UNKNOWN_REFERENCE_NUMBER, 704);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.SIXML_WRONG_STATE, 705);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.BUSY_OTHER_CONTROLLER, 706);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.BUSY_MAINTENANCE, 707);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.REQUEST_PENDING, 708);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.SIXML_UNSUPPORTED_REQUEST, 709);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.TERMINAL_WAKEUP_FAILURE, 710);
        // From 800 onward come the transaction and decline constants, the largest run. It is
        // consecutive from 800 to 869 and then from 871 to 877. For example,
        // DECLINED_SALDO_TOO_LOW maps to 807, and convert(807) maps back to it.
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.TRX_NO_COMMON_APPLICATIONS, 800);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.TRX_LIMIT_EXCEEDED, 801);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.TRX_NO_COMMON_CVM, 802);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.DECLINED_CVM_FAILED, 803);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.TRX_REFERRAL, 804);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.TRX_INVALID_AUTH_RESPONSE, 805);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.DECLINED_GENERIC, 806);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.DECLINED_SALDO_TOO_LOW, 807);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.DECLINED_WRONG_PIN, 808);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.DECLINED_CARD_BLOCKED, 809);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.DECLINED_SECURITY_ISSUE, 810);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.DECLINED_USAGE_CONTROL, 811);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.DECLINED_DOUBLE_TRANSACTION, 812);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.DECLINED_GENERIC_FIRST_AC, 813);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.DECLINED_GENERIC_SECOND_AC, 814);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.TRX_COMMIT_TIMEOUT, 815);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.TRX_ROLLBACK_IMPOSSIBLE, 816);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.CASHBACK_AMOUNT_TOO_LOW, 817);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.CASHBACK_AMOUNT_TOO_HIGH, 818);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.BASKET_DECLINED, 819);
        // NO_TRX_IN_GROUP_EXCEEDED at 820 and UNSUPPORTED_CHARACTERS_IN_MESSAGE at 821 continue
        // the run directly after BASKET_DECLINED at 819.
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.NO_TRX_IN_GROUP_EXCEEDED, 820);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.UNSUPPORTED_CHARACTERS_IN_MESSAGE, 821);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.LOYALTY_CHECK_IN_PENDING, 822);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.DECLINED_CARD_ERROR, 823);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.DECLINED_CARD_EXPIRED, 824);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.DECLINED_TRX_INVALID, 825);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.DECLINED_TRY_LATER, 826);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.DECLINED_TRY_ANOTHER_INTERFACE, 827);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.DECLINED_INVALID_MERCHANT, 828);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.DECLINED_RESTRICTION_DECLINED, 829);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.DECLINED_WRONG_CURRENCY, 830);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.DECLINED_AUTOREVERSAL_PENDING, 831);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.DECLINED_WRONG_CARD_NUMBER, 832);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.DECLINED_WRONG_CARD_EXPIRY_DATE, 833);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.DECLINED_RETRY_TEMPORARY_UNAVAILABLE, 834);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.DECLINED_SERVICE_NOT_ALLOWED, 835);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.DECLINED_CARDHOLDER_INFORMATION_ISSUE, 836);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.DECLINED_REFERRAL_WRONG_AUTH_CODE, 837);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.DECLINED_REFERRAL_WRONG_AMOUNT, 838);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.DECLINED_REFERRAL_OTHER_REASON, 839);
        // The DECLINED_CAPTURE_CARD_ constants occupy 840 to 843 as a group. Another variant would
        // need a number outside that run, because 844 already belongs to DECLINED_NOT_SUPPORTED.
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.DECLINED_CAPTURE_CARD_GENERIC, 840);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.DECLINED_CAPTURE_CARD_INFO_TO_CLIENT, 841);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.DECLINED_CAPTURE_CARD_ORDER_TO_CLIENT, 842);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.DECLINED_CAPTURE_CARD_TIMEOUT_REMOVING_CARD, 843);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.DECLINED_NOT_SUPPORTED, 844);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.VALUE_OUT_OF_RANGE_IN_THIS_CONTEXT, 845);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.VOUCHER_TYPE_NOT_AVAILABLE, 846);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.TRANSACTION_MISMATCH, 847);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.VOUCHER_CANNOT_BE_REVERSED, 848);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.DECLINED_AMOUNT_INVALID, 849);
        // Codes 850 to 860 hold the MOC_ constants, except MOC_INCORRECT_USER_ID and
        // MOC_INCORRECT_WORK_ORDER_PO_NO, which come last at 876 and 877.
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.MOC_PRODUCTS_NOT_ALLOWED, 850);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.MOC_INCORRECT_MILEAGE, 851);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.MOC_INCORRECT_CAR_NUMBER, 852);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.MOC_INCORRECT_DRIVER_CODE, 853);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.MOC_INCORRECT_FLEET_ID, 854);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.MOC_INCORRECT_ADDITIONAL_INFO, 855);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.MOC_INCORRECT_EMPLOYEE_NUMBER, 856);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.MOC_INCORRECT_COST_CENTRE, 857);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.MOC_INCORRECT_PROJECT_NUMBER, 858);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.MOC_INCORRECT_LICENSE_PLATE, 859);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.MOC_INCORRECT_REFERENCE, 860);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.CARD_BLACKLISTED, 861);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.PRODUCT_NOT_SUPPORTED, 862);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.NO_ACCOUNT_SELECTABLE_WITH_GIVEN_RESTRICTIONS, 863);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.TRANSACTION_TYPE_NOT_ALLOWED_FOR_SELECTED_ACCOUNT, 864);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.ACTION_NOT_ALLOWED_ON_THE_TRANSACTION, 865);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.AUTHORISATION_DECLINED_DIFFERENT_CARD_USED, 866);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.AUTHORISATION_DECLINED_PAN_KEY_ENTRY_NOT_ALLOWED, 867);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.AUTHORISATION_DECLINED_CVC2_ENTRY_NOT_ALLOWED, 868);
        // RESULT_UNKNOWN_ACQUIRER_SPECIFIC at 869 is followed directly by UNKNOWN_CARD at 871. No
        // constant has 870 in either table, so convert(870) and convertIfValid(870) both return
        // null.
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.RESULT_UNKNOWN_ACQUIRER_SPECIFIC, 869);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.UNKNOWN_CARD, 871);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.INVALID_TRANSACTION_REFERENCE_NO, 872);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.OWN_RISK_TRANSACTION_LOG_FULL, 873);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.GENERIC_BLACKLIST_MATCH, 874);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.DUPLICATE_REQUEST_IN_PROGRESS, 875);
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.MOC_INCORRECT_USER_ID, 876);
        // This is the highest number in the forward table. A constant added after it would take
        // 878 unless a free number inside a run is chosen. The same pair must then be added to the
        // second static block, or the int-to-constant direction will not find it.
        timApi2Protocol.put(com.velneria.timapi.constants.ResultCode.MOC_INCORRECT_WORK_ORDER_PO_NO, 877);
    }

    static {
        // The reverse map is assigned here, the single assignment its final declaration allows, so
        // this line must come before every put in the block. Each line below mirrors a forward
        // entry, in the same listing order as the first block, so the two blocks can be compared
        // line by line.
        protocol2TimApi = new HashMap<>();
        // Integer keys are autoboxed from int literals, and HashMap compares them with equals. Any
        // Integer with the value 0 therefore finds OK, however the caller's int was boxed.
        protocol2TimApi.put(0, com.velneria.timapi.constants.ResultCode.OK);
        protocol2TimApi.put(50, com.velneria.timapi.constants.ResultCode.API_CANCEL_ECR);
        protocol2TimApi.put(51, com.velneria.timapi.constants.ResultCode.API_INVALID_ANSWER);
        protocol2TimApi.put(52, com.velneria.timapi.constants.ResultCode.API_DISABLED_FEATURE);
        protocol2TimApi.put(53, com.velneria.timapi.constants.ResultCode.API_FUNCTION_DISALLOWED);
        protocol2TimApi.put(54, com.velneria.timapi.constants.ResultCode.API_PERSISTENCY_PROBLEM);
        protocol2TimApi.put(100, com.velneria.timapi.constants.ResultCode.API_CONNECT_FAIL_SERVER);
        protocol2TimApi.put(101, com.velneria.timapi.constants.ResultCode.API_CONNECT_FAIL_TERMINAL);
        protocol2TimApi.put(102, com.velneria.timapi.constants.ResultCode.API_CONNECTION_LOST_SERVER);
        protocol2TimApi.put(103, com.velneria.timapi.constants.ResultCode.API_CONNECTION_LOST_TERMINAL);
        protocol2TimApi.put(104, com.velneria.timapi.constants.ResultCode.ETHERNET_DISCONNECTED);
        protocol2TimApi.put(105, com.velneria.timapi.constants.ResultCode.RS232_DISCONNECTED);
        protocol2TimApi.put(106, com.velneria.timapi.constants.ResultCode.API_TIMEOUT_SERVER);
        protocol2TimApi.put(107, com.velneria.timapi.constants.ResultCode.API_TIMEOUT_TERMINAL);
        // Mirrors the forward 600 entries in the same position and order, including 608 before
        // 607, which keeps a side-by-side comparison with the first block aligned.
        protocol2TimApi.put(600, com.velneria.timapi.constants.ResultCode.TIM_TIMEOUT_ECR);
        protocol2TimApi.put(601, com.velneria.timapi.constants.ResultCode.TIM_CONNECT_FAIL_PAYMENT_HOST);
        protocol2TimApi.put(602, com.velneria.timapi.constants.ResultCode.TIM_CONNECTION_LOST_PAYMENT_HOST);
        protocol2TimApi.put(603, com.velneria.timapi.constants.ResultCode.TIM_TIMEOUT_ANSWER_RS232);
        protocol2TimApi.put(604, com.velneria.timapi.constants.ResultCode.TIM_COMMUNICATION_FAILURE);
        protocol2TimApi.put(605, com.velneria.timapi.constants.ResultCode.TIM_CONFIG_FAILURE);
        protocol2TimApi.put(606, com.velneria.timapi.constants.ResultCode.TIM_INIT_FAILURE);
        protocol2TimApi.put(608, com.velneria.timapi.constants.ResultCode.HOST_TIMEOUT_OUTCOME_UNKNOWN);
        protocol2TimApi.put(607, com.velneria.timapi.constants.ResultCode.THIRD_PARTY_APP_NOT_AVAILABLE);
        // 711 mirrors the forward entry for UNSUPPORTED_REFERENCE_AGE. If the forward number
        // changed and this line did not, converting the constant to an int and back would no
        // longer return the same constant.
        protocol2TimApi.put(711, com.velneria.timapi.constants.ResultCode.UNSUPPORTED_REFERENCE_AGE);
        protocol2TimApi.put(200, com.velneria.timapi.constants.ResultCode.SERVER_INVALID_ANSWER);
        protocol2TimApi.put(201, com.velneria.timapi.constants.ResultCode.SERVER_INVALID_REQUEST);
        protocol2TimApi.put(202, com.velneria.timapi.constants.ResultCode.SERVER_DISABLED_FEATURE);
        protocol2TimApi.put(203, com.velneria.timapi.constants.ResultCode.SERVER_PERSISTENCY_PROBLEM);
        protocol2TimApi.put(250, com.velneria.timapi.constants.ResultCode.SERVER_CONNECT_FAIL_TERMINAL);
        protocol2TimApi.put(251, com.velneria.timapi.constants.ResultCode.SERVER_CONNECTION_LOST_TERMINAL);
        protocol2TimApi.put(252, com.velneria.timapi.constants.ResultCode.SERVER_TIMEOUT_TERMINAL);
        protocol2TimApi.put(300, com.velneria.timapi.constants.ResultCode.CCR_UNAVAILABLE);
        protocol2TimApi.put(301, com.velneria.timapi.constants.ResultCode.MCR_UNAVAILABLE);
        protocol2TimApi.put(302, com.velneria.timapi.constants.ResultCode.NFC_UNAVAILABLE);
        protocol2TimApi.put(303, com.velneria.timapi.constants.ResultCode.DISPLAY_UNAVAILABLE);
        protocol2TimApi.put(304, com.velneria.timapi.constants.ResultCode.PIN_PAD_UNAVAILABLE);
        protocol2TimApi.put(305, com.velneria.timapi.constants.ResultCode.RS232_UNAVAILABLE);
        protocol2TimApi.put(306, com.velneria.timapi.constants.ResultCode.RS232_NOT_CONFIGURED);
        protocol2TimApi.put(307, com.velneria.timapi.constants.ResultCode.SW_INSTALLATION_FAILED);
        protocol2TimApi.put(308, com.velneria.timapi.constants.ResultCode.SW_VERSION_NOT_SUITABLE);
        protocol2TimApi.put(309, com.velneria.timapi.constants.ResultCode.SW_AUTHENTICATION_FAILED);
        // If two integers here pointed at the same constant, both would convert to it. The forward
        // map can hold only one number per constant, though, so converting that constant to an int
        // and back would fail for the other number.
        protocol2TimApi.put(400, com.velneria.timapi.constants.ResultCode.CARD_READER_ERROR_CCR);
        protocol2TimApi.put(401, com.velneria.timapi.constants.ResultCode.CARD_READER_ERROR_MCR);
        protocol2TimApi.put(402, com.velneria.timapi.constants.ResultCode.CARD_READER_ERROR_NFC);
        protocol2TimApi.put(403, com.velneria.timapi.constants.ResultCode.CARD_ERROR_CCR);
        protocol2TimApi.put(404, com.velneria.timapi.constants.ResultCode.CARD_ERROR_MCR);
        protocol2TimApi.put(405, com.velneria.timapi.constants.ResultCode.CARD_ERROR_NFC);
        protocol2TimApi.put(406, com.velneria.timapi.constants.ResultCode.CARD_READ_ERROR);
        protocol2TimApi.put(407, com.velneria.timapi.constants.ResultCode.CARD_READ_TIMEOUT);
        protocol2TimApi.put(408, com.velneria.timapi.constants.ResultCode.CARD_INSERTION_TIMEOUT);
        protocol2TimApi.put(409, com.velneria.timapi.constants.ResultCode.CARD_READER_KEYS_LOST);
        protocol2TimApi.put(410, com.velneria.timapi.constants.ResultCode.CARD_READER_SECURITY_ERROR);
        protocol2TimApi.put(411, com.velneria.timapi.constants.ResultCode.CARD_TIMEOUT);
        protocol2TimApi.put(412, com.velneria.timapi.constants.ResultCode.CARD_NOT_READABLE);
        protocol2TimApi.put(413, com.velneria.timapi.constants.ResultCode.CARD_INVALID_DATA);
        protocol2TimApi.put(414, com.velneria.timapi.constants.ResultCode.CARD_FUNCTION_NOT_FOUND);
        protocol2TimApi.put(415, com.velneria.timapi.constants.ResultCode.CARD_FUNCTION_NOT_ALLOWED);
        protocol2TimApi.put(416, com.velneria.timapi.constants.ResultCode.CARD_UNEXPECTEDLY_PRESENT_IN_READER);
        protocol2TimApi.put(500, com.velneria.timapi.constants.ResultCode.PIN_PAD_SECURITY_ERROR);
        protocol2TimApi.put(501, com.velneria.timapi.constants.ResultCode.PIN_PAD_TAMPERED);
        protocol2TimApi.put(502, com.velneria.timapi.constants.ResultCode.PIN_PAD_KEYS_LOST);
        protocol2TimApi.put(503, com.velneria.timapi.constants.ResultCode.SERIAL_NUMBER_MISMATCH);
        protocol2TimApi.put(550, com.velneria.timapi.constants.ResultCode.CARDHOLDER_STOP);
        protocol2TimApi.put(551, com.velneria.timapi.constants.ResultCode.CARDHOLDER_TIMEOUT);
        // For every constant listed in both blocks, converting it to an int and back returns the
        // same constant. For example, CARD_REMOVED goes to 552, and 552 goes back to CARD_REMOVED.
        protocol2TimApi.put(552, com.velneria.timapi.constants.ResultCode.CARD_REMOVED);
        // Reverse entries for 700 to 710. Any of these numbers converts to the matching SIXML_,
        // busy, pending or wakeup constant.
        protocol2TimApi.put(700, com.velneria.timapi.constants.ResultCode.SIXML_GENERAL_ERROR);
        protocol2TimApi.put(701, com.velneria.timapi.constants.ResultCode.SIXML_INVALID_REQUEST);
        protocol2TimApi.put(702, com.velneria.timapi.constants.ResultCode.SIXML_WRONG_CASHIER);
        protocol2TimApi.put(703, com.velneria.timapi.constants.ResultCode.SIXML_WRONG_ECR_ID);
        protocol2TimApi.put(704, com.velneria.timapi.constants.ResultCode.SIXML_UNKNOWN_REFERENCE_NUMBER);
        protocol2TimApi.put(705, com.velneria.timapi.constants.ResultCode.SIXML_WRONG_STATE);
        protocol2TimApi.put(706, com.velneria.timapi.constants.ResultCode.BUSY_OTHER_CONTROLLER);
        protocol2TimApi.put(707, com.velneria.timapi.constants.ResultCode.BUSY_MAINTENANCE);
        protocol2TimApi.put(708, com.velneria.timapi.constants.ResultCode.REQUEST_PENDING);
        protocol2TimApi.put(709, com.velneria.timapi.constants.ResultCode.SIXML_UNSUPPORTED_REQUEST);
        protocol2TimApi.put(710, com.velneria.timapi.constants.ResultCode.TERMINAL_WAKEUP_FAILURE);
        // The reverse transaction run has the same 870 gap as the forward run, so that number is
        // unmapped in both directions.
        protocol2TimApi.put(800, com.velneria.timapi.constants.ResultCode.TRX_NO_COMMON_APPLICATIONS);
        protocol2TimApi.put(801, com.velneria.timapi.constants.ResultCode.TRX_LIMIT_EXCEEDED);
        protocol2TimApi.put(802, com.velneria.timapi.constants.ResultCode.TRX_NO_COMMON_CVM);
        protocol2TimApi.put(803, com.velneria.timapi.constants.ResultCode.DECLINED_CVM_FAILED);
        protocol2TimApi.put(804, com.velneria.timapi.constants.ResultCode.TRX_REFERRAL);
        protocol2TimApi.put(805, com.velneria.timapi.constants.ResultCode.TRX_INVALID_AUTH_RESPONSE);
        protocol2TimApi.put(806, com.velneria.timapi.constants.ResultCode.DECLINED_GENERIC);
        protocol2TimApi.put(807, com.velneria.timapi.constants.ResultCode.DECLINED_SALDO_TOO_LOW);
        protocol2TimApi.put(808, com.velneria.timapi.constants.ResultCode.DECLINED_WRONG_PIN);
        protocol2TimApi.put(809, com.velneria.timapi.constants.ResultCode.DECLINED_CARD_BLOCKED);
        protocol2TimApi.put(810, com.velneria.timapi.constants.ResultCode.DECLINED_SECURITY_ISSUE);
        protocol2TimApi.put(811, com.velneria.timapi.constants.ResultCode.DECLINED_USAGE_CONTROL);
        protocol2TimApi.put(812, com.velneria.timapi.constants.ResultCode.DECLINED_DOUBLE_TRANSACTION);
        protocol2TimApi.put(813, com.velneria.timapi.constants.ResultCode.DECLINED_GENERIC_FIRST_AC);
        protocol2TimApi.put(814, com.velneria.timapi.constants.ResultCode.DECLINED_GENERIC_SECOND_AC);
        protocol2TimApi.put(815, com.velneria.timapi.constants.ResultCode.TRX_COMMIT_TIMEOUT);
        protocol2TimApi.put(816, com.velneria.timapi.constants.ResultCode.TRX_ROLLBACK_IMPOSSIBLE);
        protocol2TimApi.put(817, com.velneria.timapi.constants.ResultCode.CASHBACK_AMOUNT_TOO_LOW);
        protocol2TimApi.put(818, com.velneria.timapi.constants.ResultCode.CASHBACK_AMOUNT_TOO_HIGH);
        protocol2TimApi.put(819, com.velneria.timapi.constants.ResultCode.BASKET_DECLINED);
		protocol2TimApi.put(820, com.velneria.timapi.constants.ResultCode.NO_TRX_IN_GROUP_EXCEEDED);
		protocol2TimApi.put(821, com.velneria.timapi.constants.ResultCode.UNSUPPORTED_CHARACTERS_IN_MESSAGE);
        protocol2TimApi.put(822, com.velneria.timapi.constants.ResultCode.LOYALTY_CHECK_IN_PENDING);
		protocol2TimApi.put(823, com.velneria.timapi.constants.ResultCode.DECLINED_CARD_ERROR);
		protocol2TimApi.put(824, com.velneria.timapi.constants.ResultCode.DECLINED_CARD_EXPIRED);
		protocol2TimApi.put(825, com.velneria.timapi.constants.ResultCode.DECLINED_TRX_INVALID);
		protocol2TimApi.put(826, com.velneria.timapi.constants.ResultCode.DECLINED_TRY_LATER);
		protocol2TimApi.put(827, com.velneria.timapi.constants.ResultCode.DECLINED_TRY_ANOTHER_INTERFACE);
        protocol2TimApi.put(828, com.velneria.timapi.constants.ResultCode.DECLINED_INVALID_MERCHANT);
		protocol2TimApi.put(829, com.velneria.timapi.constants.ResultCode.DECLINED_RESTRICTION_DECLINED);
		protocol2TimApi.put(830, com.velneria.timapi.constants.ResultCode.DECLINED_WRONG_CURRENCY);
		protocol2TimApi.put(831, com.velneria.timapi.constants.ResultCode.DECLINED_AUTOREVERSAL_PENDING);
		protocol2TimApi.put(832, com.velneria.timapi.constants.ResultCode.DECLINED_WRONG_CARD_NUMBER);
		protocol2TimApi.put(833, com.velneria.timapi.constants.ResultCode.DECLINED_WRONG_CARD_EXPIRY_DATE);
		protocol2TimApi.put(834, com.velneria.timapi.constants.ResultCode.DECLINED_RETRY_TEMPORARY_UNAVAILABLE);
		protocol2TimApi.put(835, com.velneria.timapi.constants.ResultCode.DECLINED_SERVICE_NOT_ALLOWED);
		protocol2TimApi.put(836, com.velneria.timapi.constants.ResultCode.DECLINED_CARDHOLDER_INFORMATION_ISSUE);
		protocol2TimApi.put(837, com.velneria.timapi.constants.ResultCode.DECLINED_REFERRAL_WRONG_AUTH_CODE);
		protocol2TimApi.put(838, com.velneria.timapi.constants.ResultCode.DECLINED_REFERRAL_WRONG_AMOUNT);
		protocol2TimApi.put(839, com.velneria.timapi.constants.ResultCode.DECLINED_REFERRAL_OTHER_REASON);
		protocol2TimApi.put(840, com.velneria.timapi.constants.ResultCode.DECLINED_CAPTURE_CARD_GENERIC);
		protocol2TimApi.put(841, com.velneria.timapi.constants.ResultCode.DECLINED_CAPTURE_CARD_INFO_TO_CLIENT);
		protocol2TimApi.put(842, com.velneria.timapi.constants.ResultCode.DECLINED_CAPTURE_CARD_ORDER_TO_CLIENT);
		protocol2TimApi.put(843, com.velneria.timapi.constants.ResultCode.DECLINED_CAPTURE_CARD_TIMEOUT_REMOVING_CARD);
		protocol2TimApi.put(844, com.velneria.timapi.constants.ResultCode.DECLINED_NOT_SUPPORTED);
		protocol2TimApi.put(845, com.velneria.timapi.constants.ResultCode.VALUE_OUT_OF_RANGE_IN_THIS_CONTEXT);
		protocol2TimApi.put(846, com.velneria.timapi.constants.ResultCode.VOUCHER_TYPE_NOT_AVAILABLE);
		protocol2TimApi.put(847, com.velneria.timapi.constants.ResultCode.TRANSACTION_MISMATCH);
		protocol2TimApi.put(848, com.velneria.timapi.constants.ResultCode.VOUCHER_CANNOT_BE_REVERSED);
        protocol2TimApi.put(849, com.velneria.timapi.constants.ResultCode.DECLINED_AMOUNT_INVALID);
        // The reverse MOC_ entries from 850 to 860 must match the forward numbers exactly. If they
        // drifted, a received integer would convert to whatever constant this block names, even
        // when the forward block sends a different number for that constant.
        protocol2TimApi.put(850, com.velneria.timapi.constants.ResultCode.MOC_PRODUCTS_NOT_ALLOWED);
        protocol2TimApi.put(851, com.velneria.timapi.constants.ResultCode.MOC_INCORRECT_MILEAGE);
        protocol2TimApi.put(852, com.velneria.timapi.constants.ResultCode.MOC_INCORRECT_CAR_NUMBER);
        protocol2TimApi.put(853, com.velneria.timapi.constants.ResultCode.MOC_INCORRECT_DRIVER_CODE);
        protocol2TimApi.put(854, com.velneria.timapi.constants.ResultCode.MOC_INCORRECT_FLEET_ID);
        protocol2TimApi.put(855, com.velneria.timapi.constants.ResultCode.MOC_INCORRECT_ADDITIONAL_INFO);
        protocol2TimApi.put(856, com.velneria.timapi.constants.ResultCode.MOC_INCORRECT_EMPLOYEE_NUMBER);
        protocol2TimApi.put(857, com.velneria.timapi.constants.ResultCode.MOC_INCORRECT_COST_CENTRE);
        protocol2TimApi.put(858, com.velneria.timapi.constants.ResultCode.MOC_INCORRECT_PROJECT_NUMBER);
        protocol2TimApi.put(859, com.velneria.timapi.constants.ResultCode.MOC_INCORRECT_LICENSE_PLATE);
        protocol2TimApi.put(860, com.velneria.timapi.constants.ResultCode.MOC_INCORRECT_REFERENCE);
        protocol2TimApi.put(861, com.velneria.timapi.constants.ResultCode.CARD_BLACKLISTED);
        protocol2TimApi.put(862, com.velneria.timapi.constants.ResultCode.PRODUCT_NOT_SUPPORTED);
		protocol2TimApi.put(863, com.velneria.timapi.constants.ResultCode.NO_ACCOUNT_SELECTABLE_WITH_GIVEN_RESTRICTIONS);
        protocol2TimApi.put(864, com.velneria.timapi.constants.ResultCode.TRANSACTION_TYPE_NOT_ALLOWED_FOR_SELECTED_ACCOUNT);
		protocol2TimApi.put(865, com.velneria.timapi.constants.ResultCode.ACTION_NOT_ALLOWED_ON_THE_TRANSACTION);
        protocol2TimApi.put(866, com.velneria.timapi.constants.ResultCode.AUTHORISATION_DECLINED_DIFFERENT_CARD_USED);
        protocol2TimApi.put(867, com.velneria.timapi.constants.ResultCode.AUTHORISATION_DECLINED_PAN_KEY_ENTRY_NOT_ALLOWED);
        protocol2TimApi.put(868, com.velneria.timapi.constants.ResultCode.AUTHORISATION_DECLINED_CVC2_ENTRY_NOT_ALLOWED);
        protocol2TimApi.put(869, com.velneria.timapi.constants.ResultCode.RESULT_UNKNOWN_ACQUIRER_SPECIFIC);
        // 871 resumes the sequence after the 870 gap. convertIfValid checks containsKey against
        // this map, so leaving 870 out here is what makes it return null for that value.
        protocol2TimApi.put(871, com.velneria.timapi.constants.ResultCode.UNKNOWN_CARD);
        protocol2TimApi.put(872, com.velneria.timapi.constants.ResultCode.INVALID_TRANSACTION_REFERENCE_NO);
        protocol2TimApi.put(873, com.velneria.timapi.constants.ResultCode.OWN_RISK_TRANSACTION_LOG_FULL);
        protocol2TimApi.put(874, com.velneria.timapi.constants.ResultCode.GENERIC_BLACKLIST_MATCH);
        protocol2TimApi.put(875, com.velneria.timapi.constants.ResultCode.DUPLICATE_REQUEST_IN_PROGRESS);
        protocol2TimApi.put(876, com.velneria.timapi.constants.ResultCode.MOC_INCORRECT_USER_ID);
        // Last reverse entry, mirroring the forward table's final line. After this block finishes,
        // the shown code never writes to either map again, so every lookup sees the complete sets.
        protocol2TimApi.put(877, com.velneria.timapi.constants.ResultCode.MOC_INCORRECT_WORK_ORDER_PO_NO);
    }
}
