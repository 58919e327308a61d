/*
 * Names the two log provider types with their wire strings and resolves a string to a constant:
 * withValue throws IllegalArgumentException on no match, while withValueIfValid returns null.
 */
package com.velneria.timapi.protocol.constants.sixml;

public enum LogProviderType
{
	TIMAPI("TIMAPI"), TIMSERVER("TIMSERVER");

	public final String value;

	private LogProviderType(String value)
	{
		this.value = value;
	}

	public static LogProviderType withValue(String value)
	{
		for (LogProviderType type : values())
		{
			if (type.value.equals(value))
			{
				return type;
			}
		}
		throw new IllegalArgumentException();
	}

	public static LogProviderType withValueIfValid(String value)
	{
		for (LogProviderType type : values()) {
			if (type.value.equals(value)) {
				return type;
			}
		}
		return null;
	}
}
