/*
 * Maps Saferpay transaction status strings to constants by a linear, case-sensitive scan of
 * values(). On a miss, or on null, withValue throws IllegalArgumentException while
 * withValueIfValid returns null. CAPTURED and PENDING use the same strings as CaptureStatus but
 * belong to a separate type.
 */
package com.velneria.timapi.protocol.constants.saferpay;

/**
 * The status of a Saferpay transaction.
 */
public enum Status
{
	AUTHORIZED("AUTHORIZED"),
	CANCELED("CANCELED"),
	CAPTURED("CAPTURED"),
	PENDING("PENDING");

	public final String value;

	Status(String value)
	{
		this.value = value;
	}

	public static Status withValue(String value)
	{
		for (Status function : values()) {
			if (function.value.equals(value)) {
				return function;
			}
		}
		throw new IllegalArgumentException();
	}

	public static Status withValueIfValid(String value)
	{
		for (Status function : values()) {
			if (function.value.equals(value)) {
				return function;
			}
		}
		return null;
	}
}
