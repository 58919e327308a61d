/*
 * Enumerates twenty function hints in a fixed declaration order.
 */
package com.velneria.timapi.constants;

/**
 * Enumeration of function hints.
 */
public enum FunctionHint {
	PURCHASE,
	CREDIT,
	REVERSAL,
	/**
	 * PRE_AUTHORIZATION is ordinal 3 here but 5 among the financial transaction types, so the
	 * ordinals of same-named constants are not interchangeable.
	 */
	PRE_AUTHORIZATION,
	FINALIZE_PURCHASE,
	CASH_ADVANCE,
	PURCHASE_FORCED_ACCEPTANCE,
	PURCHASE_WITH_CASHBACK,
	PURCHASE_PHONE_AUTHORIZED,
	PURCHASE_PHONE_ORDERED,
	PURCHASE_MAIL_ORDERED,
	ACCOUNT_VERIFICATION,
	GIRO,
	COMBINED,
	AUTHORIZE_CREDIT,
	AUTHORIZE_DEPOSIT,
	RESERVATION,
    LOAD_VOUCHER,
    COLLECT_POINTS,
    LOAD
}
