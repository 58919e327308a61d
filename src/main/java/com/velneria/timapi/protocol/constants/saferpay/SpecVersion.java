/*
 * Holds the single version constant; value is its version string, "1.27" for V1_27. No reverse
 * lookup is provided.
 */
package com.velneria.timapi.protocol.constants.saferpay;

/**
 * The Saferpay JSON API specification version the requests follow.
 */
public enum SpecVersion
{
	V1_27("1.27");

	public final String value;

	SpecVersion(String value)
	{
		this.value = value;
	}
}
