package com.velneria.timapi.protocol.constants.saferpay;

/**
 * Values of ErrorName-System in THE SAFERPAY XML API
 *
 */
public enum ErrorName {

	/**
	 * Each constant carries its wire string in value; withValue and withValueIfValid match on that
	 * string, not on the constant name.
	 */
	ACTION_NOT_SUPPORTED("ACTION_NOT_SUPPORTED"),
	ALIAS_INVALID("ALIAS_INVALID"),
	AMOUNT_INVALID("AMOUNT_INVALID"),
	AUTHENTICATION_FAILED("AUTHENTICATION_FAILED"),
	BLOCKED_BY_RISK_MANAGEMENT("BLOCKED_BY_RISK_MANAGEMENT"),
	CARD_CHECK_FAILED("CARD_CHECK_FAILED"),
	CARD_CVC_INVALID("CARD_CVC_INVALID"),
	CARD_CVC_REQUIRED("CARD_CVC_REQUIRED"),
	CARD_EXPIRED("CARD_EXPIRED"),
	COMMUNICATION_FAILED("COMMUNICATION_FAILED"),
	COMMUNICATION_TIMEOUT("COMMUNICATION_TIMEOUT"),
	CONDITION_NOT_SATISFIED("CONDITION_NOT_SATISFIED"),
	CURRENCY_INVALID("CURRENCY_INVALID"),
	GENERAL_DECLINED("GENERAL_DECLINED"),
	INTERNAL_ERROR("INTERNAL_ERROR"),
	NO_CONTRACT("NO_CONTRACT"),
	NO_CREDITS_AVAILABLE("NO_CREDITS_AVAILABLE"),
	PAYMENTMEANS_INVALID("PAYMENTMEANS_INVALID"),
	PERMISSION_DENIED("PERMISSION_DENIED"),
	/**
	 * The wire string starts with a digit, which a Java identifier cannot, so the constant name
	 * differs from its value here alone.
	 */
	V3DS_AUTHENTICATION_FAILED("3DS_AUTHENTICATION_FAILED"),
	TOKEN_EXPIRED("TOKEN_EXPIRED"),
	TOKEN_INVALID("TOKEN_INVALID"),
	TRANSACTION_ABORTED("TRANSACTION_ABORTED"),
	TRANSACTION_ALREADY_CAPTURED("TRANSACTION_ALREADY_CAPTURED"),
	TRANSACTION_DECLINED("TRANSACTION_DECLINED"),
	TRANSACTION_IN_WRONG_STATE("TRANSACTION_IN_WRONG_STATE"),
	TRANSACTION_NOT_FOUND("TRANSACTION_NOT_FOUND"),
	TRANSACTION_NOT_STARTED("TRANSACTION_NOT_STARTED"),
	VALIDATION_FAILED("VALIDATION_FAILED"),

	LOOKUP_FAILED("LOOKUP_FAILED");

	// Elements
	public final String value;

	// Constructor
	ErrorName(String value) {
		this.value = value;
	}

	/**
	 * Return Enumerator with specified value.<br>
	 * 
	 * If value is not found, a IllegalArgumentException is thrown
	 *
	 * @param val
	 *            String with value to be searched for
	 * @return Enum
	 */
	public static ErrorName withValue(String val) {
		// Linear scan over all constants on every call; a null argument matches nothing, because
		// equals is called on the stored value.
		for (ErrorName item : ErrorName.values()) {
			if (item.value.equals(val)) {
				return item;
			}
		}
		// Unknown or null input ends here with no message; callers that must tolerate unknown
		// codes should use withValueIfValid.
		throw new IllegalArgumentException();
	}

	/**
	 * Return Enumerator with specified value.<br>
	 * 
	 * If value is not found, null is returned
	 *
	 * @param val
	 *            String with value to be searched for
	 * @return Enum
	 */
	public static ErrorName withValueIfValid(String val) {
		for (ErrorName item : ErrorName.values()) {
			if (item.value.equals(val)) {
				return item;
			}
		}
		// Null, rather than an exception, for unknown or null input.
		return null;
	}
}
