/*
 * Holds each alias id mode with the string used for it. No lookup from a string back to a constant
 * is provided.
 */
package com.velneria.timapi.protocol.constants.saferpay;

/**
 * How Saferpay makes the id of a new alias.
 */
public enum IdGenerator
{
	MANUAL("MANUAL"),
	RANDOM("RANDOM"),
	RANDOM_UNIQUE("RANDOM_UNIQUE");

	public final String value;

	IdGenerator(String value)
	{
		this.value = value;
	}
}
