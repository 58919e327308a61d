package com.velneria.timapi.constants;

/**
 * Enumeration of non financial transactions.
 */
public enum NonFinancialTransactions {
	/**
	 * AGE_CHECK matches RequestType.AGE_CHECK by name. ACCOUNT_VERIFICATION and RESERVATION also
	 * appear in FunctionHint.
	 */
	CANCEL,
	INIT_TRANSACTION,
	HOLD_COMMIT,
	BALANCE_INQUIRY,
	ACCOUNT_VERIFICATION,
	CLIENT_IDENTIFICATION,
	RESERVATION,
	ADJUST_RESERVATION,
	CANCEL_RESERVATION,
	LOYALTY_DATA,
	START_CHECKOUT,
	FINISH_CHECKOUT,
	PROVIDE_LOYALTY_BASKET,
	PROVIDE_VAS_RESULT,
	THIRD_PARTY_APP_DATA,
	/**
	 * Age check using the card.
	 */
	AGE_CHECK
}
