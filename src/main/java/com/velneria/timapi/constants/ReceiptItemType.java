/*
 * Declares 103 receipt item names in a fixed order, so ordinal() runs from ACT_ID at 0 to OFFLINE
 * at 102; masked and original-transaction variants are constants of their own.
 */
package com.velneria.timapi.constants;

/**
 * This enum provides all possible short names of the receipt data that may exist in a finished
 * TIM transaction.
 */
public enum ReceiptItemType {
    ACT_ID,
    ACC_PER,
    ACQ_ID,
    AID,
    AMOUNT,
    AMOUNT_DCC,
    AMOUNT_OTHER,
    AMOUNT_RESERVATION,
    AMOUNT_SALDO,
    AMOUNT_TIP,
    AUTH_CODE,
    AUTH_RESLT,
    AUTH_RESP_C,
    AUTH_RESP_TEXT_C,
    BRAND_NAME,
    CURRENCY,
    CURRENCY_DCC,
    DCC_DISCLAIMER,
    DISCLAIMER,
    EXPONENT,
    EXPONENT_DCC,
    MARKUP_DCC,
    MARKUP_EXPONENT_DCC,
    /**
     * The printable card number comes in merchant and cardholder variants, while CARD_NUMBER_ENC
     * and LAST4DIGITS_OF_PAN are separate items further down.
     */
    CARD_NUMBER_PRINTABLE_MERCHANT,
    CARD_NUMBER_PRINTABLE_CARDHOLDER,
    RATE_DCC,
    RATE_EXPONENT_DCC,
    TIME_STAMP_DATE,
    TIME_STAMP_TIME,
    TRM_ID,
    TRX_REF_NUM,
    TRX_SEQ_CNT,
    POS_ENTRY_MODE,
    CARD_EXPIRY_DATE,
    CARD_NUMBER_ENC,
    ECR_SEQ_COUNTER,
    PAN_RECEIPT_DOL,
    PAN_RECEIPT_DOL_INDEX,
    PRE_AUTHORIZATION_EXP_DATE,
    TENDER_NAME,
    NUMBER_OF_INSTALLMENTS,
    INSTALLMENT_DISCLAIMER,
    ORIGINAL_AID,
    ORIGINAL_CARD_NUMBER_PRINTABLE,
    ORIGINAL_BRAND_NAME,
    ORIGINAL_CARD_COUNTRY_CODE,
    ORIGINAL_TENDER_NAME,
    ORIGINAL_TRANS_REF,
    AMOUNT_INSTALLMENT_FEE,
    AMOUNT_INSTALLMENT_TOTAL,
    AMOUNT_INSTALLMENT_FIRST,
    AMOUNT_INSTALLMENT_ONE,
    INTEREST_INSTALLMENT,
    MARKUP_DCC_REGULATED,
    MARKUP_EXPONENT_DCC_REGULATED,
    RATE_DCC_REGULATED,
    RATE_EXPONENT_DCC_REGULATED,
    KEY_PAN_RECEIPT_INDEX,
    /**
     * These nine items repeat the first nine merchant option names in the same order, but the
     * ordinals differ: ADDITIONAL_MERCHANT_DATA is 58 here and 0 there.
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
    CARD_PRODUCT_TYPE,
    ACCOUNT_TYPE,
    SURCHARGE_AMOUNT,
    ORIGINAL_TRX_REF_NUM,
    SIGNATURE_LINE,
    ORIGINAL_TRANS_SEQ,
    BALANCE_EXP_DATE,
    AMOUNT_OF_GOODS,
    AMOUNT_DUE,
    AMOUNT_TOTAL,
    HOST_CARDHOLDER_TEXT,
    HOST_MERCHANT_TEXT,
    TRX_OK,
    VERIFIED_BY_DEVICE,
    PFA_EVT_SEQ_CNT,
    TRANSACTION_TYPE,
    LAST4DIGITS_OF_PAN,
    ORDER_ID,
    LANGUAGE_CARDHOLDER,
    LANGUAGE_MERCHANT,
    /**
     * Plain and masked identifiers are separate constants, as ACCOUNT_NUMBER and
     * ACCOUNT_NUMBER_MASKED show, so each form must be looked up by its own name.
     */
    ACCOUNT_NUMBER,

    /**
     * Masked account number, e.g. 1234*****67890
     */
    ACCOUNT_NUMBER_MASKED,

    CARD_SEQ_NO,

    CDGM,

    EMV_DATA,

    /**
     * Terminal ID for EP2 protocol
     */
    EP2TRM_ID,

    IBAN,

    /**
     * ONLINE, at ordinal 94, and OFFLINE, at 102, are independent items, not two values of one
     * item.
     */
    ONLINE,
    SHORT_BANK_CODE,

    /**
     * Masked short bank code, for example 1234*****7890
     */
    SHORT_BANK_CODE_MASKED,

    TRACE_NUMBER,
    ELV_CREDITOR_ID,
    ELV_LEGAL_TEXT,
    IBAN_MASKED,
    MANDATE_ID,

    /**
     * Appending new items after this last constant leaves every existing ordinal unchanged, while
     * inserting one earlier shifts all later ones.
     */
    OFFLINE

}
