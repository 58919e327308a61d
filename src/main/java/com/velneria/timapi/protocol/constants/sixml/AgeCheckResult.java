package com.velneria.timapi.protocol.constants.sixml;

import java.util.HashMap;
import java.util.Map;

public final class AgeCheckResult {

	/**
	 * Unlike the flag classes, these are plain codes 0 to 3 rather than bits, so each value stands
	 * alone and values are not combined.
	 */
	private static final Map<com.velneria.timapi.constants.AgeCheckResult, Integer> timApi2Protocol;

	static {
		timApi2Protocol=new HashMap<>();
		timApi2Protocol.put(com.velneria.timapi.constants.AgeCheckResult.OK,0);
		timApi2Protocol.put(com.velneria.timapi.constants.AgeCheckResult.NOK,1);
		timApi2Protocol.put(com.velneria.timapi.constants.AgeCheckResult.NO_AGE_CHECK_PERFORMED,2);
		timApi2Protocol.put(com.velneria.timapi.constants.AgeCheckResult.NOT_SUPPORTED_BY_BANK,3);
	}

	private static final Map<Integer, com.velneria.timapi.constants.AgeCheckResult> protocol2TimApi;

	static {
		protocol2TimApi = new HashMap<>();
		protocol2TimApi.put(0, com.velneria.timapi.constants.AgeCheckResult.OK);
		protocol2TimApi.put(1, com.velneria.timapi.constants.AgeCheckResult.NOK);
		protocol2TimApi.put(2, com.velneria.timapi.constants.AgeCheckResult.NO_AGE_CHECK_PERFORMED);
		protocol2TimApi.put(3, com.velneria.timapi.constants.AgeCheckResult.NOT_SUPPORTED_BY_BANK);
	}

	private AgeCheckResult() {
		// suppresses default constructor, ensuring non-instantiability
	}

	/**
	 * Converts {@link com.velneria.timapi.constants.AgeCheckResult} to its corresponding SIXML value.
	 * @param ageCheckResult an instance of {@link com.velneria.timapi.constants.AgeCheckResult} to convert.
	 * @return the corresponding SIXML value.
	 */
	public static int convert(com.velneria.timapi.constants.AgeCheckResult ageCheckResult) {
		// Unboxing throws NullPointerException if the constant has no entry, because the return
		// type is a primitive int.
		return timApi2Protocol.get(ageCheckResult);
	}

	/**
	 * Converts from the SIXML value to the corresponding value of {@link com.velneria.timapi.constants.AgeCheckResult}.
	 * <br>
	 * <br>
	 * Note that this method returns <code>null</code> if provided SIXML value is not supported.
	 *
	 * @param sixmlAgeCheckResult a SIXML value not null.
	 * @return the corresponding value of {@link com.velneria.timapi.constants.AgeCheckResult}.
	 */
	public static com.velneria.timapi.constants.AgeCheckResult convert(int sixmlAgeCheckResult) {
		// Codes outside 0 to 3 give null.
		return protocol2TimApi.get(sixmlAgeCheckResult);
	}

	/**
	 * Converts from the SIXML value to the corresponding value of {@link com.velneria.timapi.constants.AgeCheckResult}.
	 * Or <code>null</code> if provided SIXML value is not present on {@link com.velneria.timapi.constants.AgeCheckResult}.
	 * @param sixmlAgeCheckResult value not null.
	 * @return the corresponding value of {@link com.velneria.timapi.constants.AgeCheckResult} or <code>null</code>.
	 */
	public static com.velneria.timapi.constants.AgeCheckResult convertIfValid(Integer sixmlAgeCheckResult) {
		// The boxed parameter lets a null reach the lookup; HashMap has no null key here, so null
		// also returns null.
		if (!protocol2TimApi.containsKey(sixmlAgeCheckResult)) {
			return null;
		}
		return protocol2TimApi.get(sixmlAgeCheckResult);
	}
}
