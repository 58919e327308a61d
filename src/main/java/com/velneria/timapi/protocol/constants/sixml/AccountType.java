package com.velneria.timapi.protocol.constants.sixml;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides methods for converting {@link AccountType} to its corresponding SIXML value and vice versa.
 */
public final class AccountType {

	private static final Map<com.velneria.timapi.constants.AccountType, String> timApi2Protocol;

	private static final Map<String, com.velneria.timapi.constants.AccountType> protocol2TimApi;

	static {
		// The SIXML strings are case sensitive and must equal the keys in protocol2TimApi below.
		timApi2Protocol = new HashMap<>();
		timApi2Protocol.put(com.velneria.timapi.constants.AccountType.CHEQUE, "Cheque");
		timApi2Protocol.put(com.velneria.timapi.constants.AccountType.SAVINGS, "Savings");
		timApi2Protocol.put(com.velneria.timapi.constants.AccountType.CREDIT, "Credit");
	}

	static {
		protocol2TimApi = new HashMap<>();
		protocol2TimApi.put("Cheque", com.velneria.timapi.constants.AccountType.CHEQUE);
		protocol2TimApi.put("Savings", com.velneria.timapi.constants.AccountType.SAVINGS);
		protocol2TimApi.put("Credit", com.velneria.timapi.constants.AccountType.CREDIT);
	}

	private AccountType() {
		// suppresses default constructor, ensuring non-instantiability
	}

	/**
	 * Converts {@link com.velneria.timapi.constants.AccountType} to its corresponding SIXML value.
	 * @param accountType an instance of {@link com.velneria.timapi.constants.AccountType} to convert.
	 * @return the corresponding SIXML value.
	 */
	public static String convert(com.velneria.timapi.constants.AccountType accountType) {
		// Null for a constant without an entry.
		return timApi2Protocol.get(accountType);
	}

	/**
	 * Converts from the SIXML value to the corresponding value of {@link com.velneria.timapi.constants.AccountType}.
	 * <br>
	 * <br>
	 * Note that this method returns <code>null</code> if provided SIXML value is not supported.
	 *
	 * @param sixmlAccountType a SIXML value not null.
	 * @return the corresponding value of {@link com.velneria.timapi.constants.AccountType}.
	 */
	public static com.velneria.timapi.constants.AccountType convert(String sixmlAccountType) {
		// Unknown strings, other capitalisations and null all give null.
		return protocol2TimApi.get(sixmlAccountType);
	}

	/**
	 * Converts from the SIXML value to the corresponding value of {@link com.velneria.timapi.constants.AccountType}.
	 * Or <code>null</code> if provided SIXML value is not present on {@link com.velneria.timapi.constants.AccountType}.
	 * @param sixmlAccountType value not null.
	 * @return the corresponding value of {@link com.velneria.timapi.constants.AccountType} or <code>null</code>.
	 */
	public static com.velneria.timapi.constants.AccountType convertIfValid(String sixmlAccountType) {
		// Same result as convert(String), since no value in the map is null.
		if (!protocol2TimApi.containsKey(sixmlAccountType)) {
			return null;
		}
		return protocol2TimApi.get(sixmlAccountType);
	}
}
