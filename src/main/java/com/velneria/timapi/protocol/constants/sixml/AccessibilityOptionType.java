package com.velneria.timapi.protocol.constants.sixml;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides methods for converting {@link AccessibilityOptionType} to its corresponding SIXML value and vice versa.
 */
public final class AccessibilityOptionType {
	
	/**
	 * Both maps must be kept in step: every constant added to one direction needs its inverse in
	 * the other, or a round trip loses it.
	 */
	private static final Map<com.velneria.timapi.constants.AccessibilityOptionType, String> timApi2Protocol;
	
	private static final Map<String, com.velneria.timapi.constants.AccessibilityOptionType> protocol2TimApi;

	static {
		timApi2Protocol = new HashMap<>();
		timApi2Protocol.put(com.velneria.timapi.constants.AccessibilityOptionType.VOLUME, "Volume");
	}

	static {
		protocol2TimApi = new HashMap<>();
		protocol2TimApi.put("Volume", com.velneria.timapi.constants.AccessibilityOptionType.VOLUME);
	}

	private AccessibilityOptionType() {
		// suppresses default constructor, ensuring non-instantiability
	}

	/**
	 * Converts {@link com.velneria.timapi.constants.AccessibilityOptionType} to its corresponding SIXML value.
	 * @param accessibilityOptionType an instance of {@link com.velneria.timapi.constants.AccessibilityOptionType} to convert.
	 * @return the corresponding SIXML value.
	 */
	public static String convert(com.velneria.timapi.constants.AccessibilityOptionType accessibilityOptionType) {
		// Returns null for a constant with no entry, including any constant added to the enum
		// later but not put here.
		return timApi2Protocol.get(accessibilityOptionType);
	}

	/**
	 * Converts from the SIXML value to the corresponding value of {@link com.velneria.timapi.constants.AccessibilityOptionType}.
	 * <br>
	 * <br>
	 * Note that this method returns <code>null</code> if provided SIXML value is not supported.
	 *
	 * @param sixmlStatus a SIXML value not null.
	 * @return the corresponding value of {@link com.velneria.timapi.constants.AccessibilityOptionType}.
	 */
	public static com.velneria.timapi.constants.AccessibilityOptionType convert(String sixmlStatus) {
		// Matching is exact and case sensitive, so "volume" yields null.
		return protocol2TimApi.get(sixmlStatus);
	}

	/**
	 * Converts from the SIXML value to the corresponding value of {@link com.velneria.timapi.constants.AccessibilityOptionType}.
	 * Or <code>null</code> if provided SIXML value is not present on {@link com.velneria.timapi.constants.AccessibilityOptionType}.
	 * @param sixmlAccessibilityOptionType value not null.
	 * @return the corresponding value of {@link com.velneria.timapi.constants.AccessibilityOptionType} or <code>null</code>.
	 */
	public static com.velneria.timapi.constants.AccessibilityOptionType convertIfValid(String sixmlAccessibilityOptionType) {
		// Gives the same result as convert(String), since no key maps to a null value; the
		// containsKey check only adds a second lookup.
		if (!protocol2TimApi.containsKey(sixmlAccessibilityOptionType)) {
			return null;
		}
		return protocol2TimApi.get(sixmlAccessibilityOptionType);
	}
}
