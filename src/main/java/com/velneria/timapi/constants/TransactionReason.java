/*
 * Enumerates transaction reasons: installment, unscheduled, and several recurring kinds, fixed or
 * subsequent.
 */
package com.velneria.timapi.constants;

/**
 * transaction reason
 */
public enum TransactionReason
{

	INSTALLMENT,
	RECURRING,
	UNSCHEDULED,
	RECURRING_FIXED,
	RECURRING_SUBSEQUENT,
	RECURRING_FIXED_SUBSEQUENT,
}
