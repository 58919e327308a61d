/*
 * Maps the HTTP status numbers of Saferpay responses to constants. Both lookups scan values() and
 * compare the numbers with ==. The two lookups differ only for a number that is not listed:
 * withValue throws, withValueIfValid returns null.
 */
package com.velneria.timapi.protocol.constants.saferpay;

/**
 * The HTTP status codes of Saferpay JSON API responses.
 */
public enum StatusCode
{
	OK(200),
	VALIDATION_ERROR(400),
	AUTHENTICATION_FAILED(401),
	REQUEST_FAILED(402),
	ACCESS_DENIED(403),
	NOT_ACCEPTABLE(406),
	UNSUPPORTED_MEDIA_TYPE(415),
	INTERNAL_ERROR(500);

	public final int value;

	StatusCode(int value)
	{
		this.value = value;
	}

	/**
	 * For example, 402 gives REQUEST_FAILED, while 404 is not listed, so this throws
	 * IllegalArgumentException and withValueIfValid gives null.
	 */
	public static StatusCode withValue(int value)
	{
		for (StatusCode function : values()) {
			if (function.value == value) {
				return function;
			}
		}
		throw new IllegalArgumentException();
	}

	public static StatusCode withValueIfValid(int value)
	{
		for (StatusCode function : values()) {
			if (function.value == value) {
				return function;
			}
		}
		return null;
	}
}
