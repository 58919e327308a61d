package com.velneria.timapi.constants;

/**
 * This enum provides short names for all possible merchant specific data items.
 */
public enum MerchantOptionType {
    /**
     * The first nine constants and ORDER_ID share names with ReceiptItemType entries. The others
     * have no receipt counterpart of that name.
     */
    ADDITIONAL_MERCHANT_DATA,
    MULTI_ACCOUNT_INDEX,
    MULTI_CONTRACT_INDEX,
    MERCHANT_TID,
    CLERK_IDENTIFIER,
    FUEL_DISPENSER_NUMBER,
    POSDNUMBER,
    RECEIPT_NUMBER,
    SHIFT_NUMBER,
    ACCOUNTING_DEPARTMENT,
    ACCOUNTING_PERIOD,
    DEVICE_TYPE,
    KTUCODE,
    STATION_CODE,
    WSNUMBER,
    VOUCHER_ID,
    DSP_MSG_SUPPRESS_FLAG,
    ORDER_ID,
    PAYER_NOTE
}
