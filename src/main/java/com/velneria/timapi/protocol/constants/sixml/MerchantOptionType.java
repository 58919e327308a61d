/*
 * Translates merchant option types between the library's own enum and the option-name strings used
 * in the protocol, in both directions. Two static lookup maps are filled once during class
 * initialization, and the three static methods only read them. The maps are kept as mirror images,
 * with 19 pairs each. Adding a constant therefore means adding it to both maps, or one direction
 * will return null for it.
 */
package com.velneria.timapi.protocol.constants.sixml;

import java.util.HashMap;
import java.util.Map;

/**
 * Constants for merchant options.
 *
 */
public final class MerchantOptionType {
    /**
     * Outbound table, keyed by the library enum and giving the exact protocol spelling, for
     * example MERCHANT_TID to "MerchantTid". A constant missing here makes convert return null
     * instead of failing.
     */
    private static final Map<com.velneria.timapi.constants.MerchantOptionType, String> timApi2Protocol = new HashMap<com.velneria.timapi.constants.MerchantOptionType, String>();
    /**
     * Inbound table, the inverse of timApi2Protocol. Keys are compared with String.equals, so
     * matching is case-sensitive: "merchanttid" finds nothing.
     */
    private static final Map<String, com.velneria.timapi.constants.MerchantOptionType> protocol2TimApi = new HashMap<String, com.velneria.timapi.constants.MerchantOptionType>();

    static {
        // Every put below needs a matching reverse put further down. Both maps must stay
        // one-to-one so that a round trip through convert gives back the starting value.
        timApi2Protocol.put(com.velneria.timapi.constants.MerchantOptionType.ADDITIONAL_MERCHANT_DATA, "AdditionalMerchantData");
        timApi2Protocol.put(com.velneria.timapi.constants.MerchantOptionType.MULTI_ACCOUNT_INDEX, "MultiAccountIndex");
        timApi2Protocol.put(com.velneria.timapi.constants.MerchantOptionType.MULTI_CONTRACT_INDEX, "MultiContractIndex");
        timApi2Protocol.put(com.velneria.timapi.constants.MerchantOptionType.MERCHANT_TID, "MerchantTid");
        timApi2Protocol.put(com.velneria.timapi.constants.MerchantOptionType.CLERK_IDENTIFIER, "ClerkIdentifier");
        timApi2Protocol.put(com.velneria.timapi.constants.MerchantOptionType.FUEL_DISPENSER_NUMBER, "FuelDispenserNumber");
        timApi2Protocol.put(com.velneria.timapi.constants.MerchantOptionType.POSDNUMBER, "POSDNumber");
        timApi2Protocol.put(com.velneria.timapi.constants.MerchantOptionType.RECEIPT_NUMBER, "ReceiptNumber");
        timApi2Protocol.put(com.velneria.timapi.constants.MerchantOptionType.SHIFT_NUMBER, "ShiftNumber");
        timApi2Protocol.put(com.velneria.timapi.constants.MerchantOptionType.ACCOUNTING_DEPARTMENT, "AccountingDepartment");
        timApi2Protocol.put(com.velneria.timapi.constants.MerchantOptionType.ACCOUNTING_PERIOD, "AccountingPeriod");
        timApi2Protocol.put(com.velneria.timapi.constants.MerchantOptionType.DEVICE_TYPE, "DeviceType");
        timApi2Protocol.put(com.velneria.timapi.constants.MerchantOptionType.KTUCODE, "KTUCode");
        timApi2Protocol.put(com.velneria.timapi.constants.MerchantOptionType.STATION_CODE, "StationCode");
        timApi2Protocol.put(com.velneria.timapi.constants.MerchantOptionType.WSNUMBER, "WSNumber");
        timApi2Protocol.put(com.velneria.timapi.constants.MerchantOptionType.VOUCHER_ID, "VoucherId");
        timApi2Protocol.put(com.velneria.timapi.constants.MerchantOptionType.DSP_MSG_SUPPRESS_FLAG, "DspMsgSuppressFlag");
        timApi2Protocol.put(com.velneria.timapi.constants.MerchantOptionType.ORDER_ID, "OrderId");
        timApi2Protocol.put(com.velneria.timapi.constants.MerchantOptionType.PAYER_NOTE, "PayerNote");

        // Reverse direction, listed in the same order as the block above so the two lists can be
        // checked side by side.
        protocol2TimApi.put("AdditionalMerchantData", com.velneria.timapi.constants.MerchantOptionType.ADDITIONAL_MERCHANT_DATA);
        protocol2TimApi.put("MultiAccountIndex", com.velneria.timapi.constants.MerchantOptionType.MULTI_ACCOUNT_INDEX);
        protocol2TimApi.put("MultiContractIndex", com.velneria.timapi.constants.MerchantOptionType.MULTI_CONTRACT_INDEX);
        protocol2TimApi.put("MerchantTid", com.velneria.timapi.constants.MerchantOptionType.MERCHANT_TID);
        protocol2TimApi.put("ClerkIdentifier", com.velneria.timapi.constants.MerchantOptionType.CLERK_IDENTIFIER);
        protocol2TimApi.put("FuelDispenserNumber", com.velneria.timapi.constants.MerchantOptionType.FUEL_DISPENSER_NUMBER);
        protocol2TimApi.put("POSDNumber", com.velneria.timapi.constants.MerchantOptionType.POSDNUMBER);
        protocol2TimApi.put("ReceiptNumber", com.velneria.timapi.constants.MerchantOptionType.RECEIPT_NUMBER);
        protocol2TimApi.put("ShiftNumber", com.velneria.timapi.constants.MerchantOptionType.SHIFT_NUMBER);
        protocol2TimApi.put("AccountingDepartment", com.velneria.timapi.constants.MerchantOptionType.ACCOUNTING_DEPARTMENT);
        protocol2TimApi.put("AccountingPeriod", com.velneria.timapi.constants.MerchantOptionType.ACCOUNTING_PERIOD);
        protocol2TimApi.put("DeviceType", com.velneria.timapi.constants.MerchantOptionType.DEVICE_TYPE);
        protocol2TimApi.put("KTUCode", com.velneria.timapi.constants.MerchantOptionType.KTUCODE);
        protocol2TimApi.put("StationCode", com.velneria.timapi.constants.MerchantOptionType.STATION_CODE);
        protocol2TimApi.put("WSNumber", com.velneria.timapi.constants.MerchantOptionType.WSNUMBER);
        protocol2TimApi.put("VoucherId", com.velneria.timapi.constants.MerchantOptionType.VOUCHER_ID);
        protocol2TimApi.put("DspMsgSuppressFlag", com.velneria.timapi.constants.MerchantOptionType.DSP_MSG_SUPPRESS_FLAG);
        protocol2TimApi.put("OrderId", com.velneria.timapi.constants.MerchantOptionType.ORDER_ID);
        protocol2TimApi.put("PayerNote", com.velneria.timapi.constants.MerchantOptionType.PAYER_NOTE);
    }

    /**
     * Private so the class is used only through its static methods.
     */
    private MerchantOptionType() {
    }

    /**
     * Plain HashMap lookup: gives the protocol string, or null for a constant with no entry. A
     * null argument also gives null, because HashMap accepts a null key on get.
     */
    public static String convert(com.velneria.timapi.constants.MerchantOptionType option) {
        return timApi2Protocol.get(option);
    }

    /**
     * Gives null for an unknown string or for null, so callers must check the result before using
     * it.
     */
    public static com.velneria.timapi.constants.MerchantOptionType convert(String option) {
        return protocol2TimApi.get(option);
    }


    /**
     * The containsKey check returns null for unknown names. Because no stored value is null, this
     * gives the same result as convert(String), for example "OrderId" gives ORDER_ID and "Foo"
     * gives null.
     */
    public static com.velneria.timapi.constants.MerchantOptionType convertIfValid(String option) {
        if (!protocol2TimApi.containsKey(option)) {
            return null;
        }
        return protocol2TimApi.get(option);
    }

}
