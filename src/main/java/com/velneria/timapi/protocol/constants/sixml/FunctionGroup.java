/*
 * Pairs each function group with its attribute string, for example FIN_TRANSACTION with
 * "FinTransaction". Only the constant-to-string direction is provided, through value.
 */
package com.velneria.timapi.protocol.constants.sixml;

/**
 * The SIXml function groups, as written in the FunctionGroup attribute of a message.
 */
public enum FunctionGroup
{
	ADMIN("Admin"),
	DIALOG("Dialog"),
	FIN_TRANSACTION("FinTransaction"),
	NON_FIN_TRANSACTION("NonFinTransaction"),
	REMOTE("Remote"),
	STATUS("Status");

	public final String value;

	FunctionGroup(String value)
	{
		this.value = value;
	}
}
