/*
 * Enumerates thirty financial transaction types; as with any Java enum, ordinal() and compareTo
 * follow this declaration order.
 */
package com.velneria.timapi.constants;

/**
 * Enumeration of transaction types.
 */
public enum FinancialTransactions {
    PURCHASE,
    CREDIT,
    REVERSAL,
    COMMIT,
    ROLLBACK,
    PRE_AUTHORIZATION,
    FINALIZE_PURCHASE,
    AMT_ADJUSTMENT,
    DEBT_RECOVERY,
    CASH_ADVANCE,
    PURCHASE_FORCED_ACCEPTANCE,
    PURCHASE_WITH_CASHBACK,
    PURCHASE_PHONE_AUTHORIZED,
    PURCHASE_PHONE_ORDERED,
    PURCHASE_MAIL_ORDERED,
    GIRO,
    COMBINED,
    AUTHORIZE_CREDIT,
    AUTHORIZE_DEPOSIT,
    PURCHASE_RESERVATION,
    PURCHASE_RESERVATION_PHONE_AUTHORIZED,
    LOAD_VOUCHER, // Load voucher on prepaid card.
    COLLECT_POINTS,
    ACTIVATE_CARD,
    LOAD, // Load prepaid card.
    UNLOAD,
    FUNDING,
    REFUNDING,
    /**
     * The two mobile top-up entries come last, at ordinals 28 and 29; inserting a constant
     * anywhere above them shifts the ordinal of every later entry.
     */
    MOBILE_TOPUP_PURCHASE,
    MOBILE_TOPUP_REVERSAL
}
