package com.velneria.timapi.protocol.constants.sixml;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public final class AllowedAccounts {

	/**
	 * Bit flags 1, 2 and 4, so any combination of accounts fits in one int; keep protocol2TimApi
	 * in step.
	 */
	private static final Map<com.velneria.timapi.constants.AllowedAccounts, Integer> timApi2Protocol = new HashMap<>();

	static {
		timApi2Protocol.put(com.velneria.timapi.constants.AllowedAccounts.CHEQUE, 1);
		timApi2Protocol.put(com.velneria.timapi.constants.AllowedAccounts.SAVINGS, 2);
		timApi2Protocol.put(com.velneria.timapi.constants.AllowedAccounts.CREDIT, 4);
	}

	private static final Map<Integer, com.velneria.timapi.constants.AllowedAccounts> protocol2TimApi;

	static {
		protocol2TimApi = new HashMap<>();
		protocol2TimApi.put(1, com.velneria.timapi.constants.AllowedAccounts.CHEQUE);
		protocol2TimApi.put(2, com.velneria.timapi.constants.AllowedAccounts.SAVINGS);
		protocol2TimApi.put(4, com.velneria.timapi.constants.AllowedAccounts.CREDIT);
	}

	private AllowedAccounts() {
		// suppresses default constructor, ensuring non-instantiability
	}

	/**
	 * Converts {@link EnumSet} of {@link com.velneria.timapi.constants.AllowedAccounts} to its corresponding SIXML value.
	 * @param allowedAccounts an instance of {@link EnumSet} of {@link com.velneria.timapi.constants.AllowedAccounts} to convert.
	 * @return the corresponding SIXML value.
	 */
	public static int convert(EnumSet<com.velneria.timapi.constants.AllowedAccounts> allowedAccounts) {
		int result = 0;
		for (com.velneria.timapi.constants.AllowedAccounts adminFunction : allowedAccounts) {
			// Throws NullPointerException through unboxing for an account with no entry. Example:
			// CHEQUE and CREDIT give 1 | 4 = 5.
			result |= timApi2Protocol.get(adminFunction);
		}
		return result;
	}

	/**
	 * Converts from the SIXML value to the corresponding value of {@link EnumSet} of {@link com.velneria.timapi.constants.AllowedAccounts}.
	 *
	 * @param allowedAccounts a SIXML value (int).
	 * @return the corresponding value of {@link EnumSet} of {@link com.velneria.timapi.constants.AllowedAccounts}.
	 */
	public static EnumSet<com.velneria.timapi.constants.AllowedAccounts> convert(int allowedAccounts) {
		EnumSet<com.velneria.timapi.constants.AllowedAccounts> result = EnumSet.noneOf(com.velneria.timapi.constants.AllowedAccounts.class);
		for (Map.Entry<Integer, com.velneria.timapi.constants.AllowedAccounts> entry : AllowedAccounts.protocol2TimApi.entrySet()) {
			// Bits other than 1, 2 and 4 are ignored. Example: 5 gives CHEQUE and CREDIT, and 0
			// gives an empty set.
			if ((entry.getKey() & allowedAccounts) != 0) {
				result.add(entry.getValue());
			}
		}
		return result;
	}

}
