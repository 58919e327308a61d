/*
 * Holds each Saferpay endpoint path together with its constant, and looks a constant up from its
 * path. Both lookups scan values() in declaration order and compare whole strings. withValue
 * throws IllegalArgumentException when nothing matches; withValueIfValid returns null instead.
 */
package com.velneria.timapi.protocol.constants.saferpay;

/**
 * The Saferpay JSON API endpoints, relative to the base URL.
 */
public enum HttpPostCode
{
	AUTHORIZE_DIRECT("/Payment/v1/Transaction/AuthorizeDirect"),
	AUTHORIZE_REFERENCED("/Payment/v1/Transaction/AuthorizeReferenced"),
	REFUND_DIRECT("/Payment/v1/Transaction/RefundDirect"),
	REFUND("/Payment/v1/Transaction/Refund"),
	CAPTURE("/Payment/v1/Transaction/Capture"),
	CANCEL("/Payment/v1/Transaction/Cancel"),
	INQUIRE("/Payment/v1/Transaction/Inquire"),
	ACQUIRE_TRANSACTION("/Payment/v1/Transaction/AcquireTransaction"),
	BATCH_CLOSE("/Payment/v1/Batch/Close"),
	INSERT_ALIAS("/Payment/v1/Alias/Insert");

	public final String value;

	HttpPostCode(String value)
	{
		this.value = value;
	}

	/**
	 * The match is exact. "/Payment/v1/Transaction/Capture" gives CAPTURE, but the same path
	 * without its leading slash, with a trailing slash, or in other letter case throws
	 * IllegalArgumentException.
	 */
	public static HttpPostCode withValue(String value)
	{
		for (HttpPostCode function : values()) {
			if (function.value.equals(value)) {
				return function;
			}
		}
		throw new IllegalArgumentException();
	}

	public static HttpPostCode withValueIfValid(String value)
	{
		for (HttpPostCode function : values()) {
			if (function.value.equals(value)) {
				return function;
			}
		}
		return null;
	}
}
