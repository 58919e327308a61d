/*
 * Maps Saferpay capture status strings to constants. withValue and withValueIfValid both scan
 * values() for an exact, case-sensitive match and differ only on a miss: the first throws
 * IllegalArgumentException and the second returns null. A null argument also counts as a miss.
 */
package com.velneria.timapi.protocol.constants.saferpay;

/**
 * The status of a Saferpay capture.
 */
public enum CaptureStatus
{
	CAPTURED("CAPTURED"),
	PENDING("PENDING");

	public final String value;

	CaptureStatus(String value)
	{
		this.value = value;
	}

	public static CaptureStatus withValue(String value)
	{
		for (CaptureStatus function : values()) {
			if (function.value.equals(value)) {
				return function;
			}
		}
		throw new IllegalArgumentException();
	}

	public static CaptureStatus withValueIfValid(String value)
	{
		for (CaptureStatus function : values()) {
			if (function.value.equals(value)) {
				return function;
			}
		}
		return null;
	}
}
