/*
 * Translates resource parameter type enum constants to and from their sixml string names. It uses
 * two hash maps, one per direction, and the static initializer fills both with the same 16 pairs
 * when the class loads. The convert overloads are direct lookups that return null for anything
 * unmapped, and convertIfValid performs the reverse lookup after an explicit membership check.
 * Since each mapping is one-to-one, a constant converted to its string and back comes back
 * unchanged.
 */
package com.velneria.timapi.protocol.constants.sixml;

import java.util.HashMap;
import java.util.Map;

/**
 * Final with a private constructor, so it only holds static lookups shared by all callers.
 */
public final class ResourceParameterType {
	/**
	 * Read by convert(enum); an enum constant missing here converts to null.
	 */
	private static final Map<com.velneria.timapi.constants.ResourceParameterType, String> timApi2Protocol =
			new HashMap<com.velneria.timapi.constants.ResourceParameterType, String>();

	/**
	 * Read by both string-taking methods; keys match exactly and case-sensitively, so "aid" finds
	 * nothing while "Aid" returns AID.
	 */
	private static final Map<String, com.velneria.timapi.constants.ResourceParameterType> protocol2TimApi =
			new HashMap<String, com.velneria.timapi.constants.ResourceParameterType>();

	static {
		// Every entry here needs a twin in the reverse block with the identical string, or that
		// parameter type would convert in one direction only.
		timApi2Protocol.put(com.velneria.timapi.constants.ResourceParameterType.CODE_CHECK_TYPE, "CodeCheckType");
		timApi2Protocol.put(com.velneria.timapi.constants.ResourceParameterType.CODE_CHECK_KEY_ID, "CodeCheckKeyId");
		timApi2Protocol.put(com.velneria.timapi.constants.ResourceParameterType.CODE_CHECK_DATA, "CodeCheckData");
		timApi2Protocol.put(com.velneria.timapi.constants.ResourceParameterType.REGULAR_DATA_QUERY_TYPE, "RegularDataQueryType");
		timApi2Protocol.put(com.velneria.timapi.constants.ResourceParameterType.REGULAR_DATA, "RegularData");
		timApi2Protocol.put(com.velneria.timapi.constants.ResourceParameterType.PETROL_CARD_DATA1, "PetrolCardData1");
		timApi2Protocol.put(com.velneria.timapi.constants.ResourceParameterType.PETROL_CARD_DATA2, "PetrolCardData2");
		timApi2Protocol.put(com.velneria.timapi.constants.ResourceParameterType.PETROL_CARD_DATA3, "PetrolCardData3");
		timApi2Protocol.put(com.velneria.timapi.constants.ResourceParameterType.ACTIVE_READERS, "ActiveReaders");
		timApi2Protocol.put(com.velneria.timapi.constants.ResourceParameterType.EXPONENT, "Exponent");
		timApi2Protocol.put(com.velneria.timapi.constants.ResourceParameterType.KEY_MODE_F1, "KeyModeF1");
		timApi2Protocol.put(com.velneria.timapi.constants.ResourceParameterType.KEY_MODE_F2, "KeyModeF2");
		timApi2Protocol.put(com.velneria.timapi.constants.ResourceParameterType.KEY_MODE_F3, "KeyModeF3");
		timApi2Protocol.put(com.velneria.timapi.constants.ResourceParameterType.PIN_RETRY_COUNTER, "PinRetryCounter");
		timApi2Protocol.put(com.velneria.timapi.constants.ResourceParameterType.AID, "Aid");
		timApi2Protocol.put(com.velneria.timapi.constants.ResourceParameterType.BUTTON_MODE, "ButtonMode");

		// Reverse of the block above; each string must match the forward one character for
		// character, as with "KeyModeF1".
		protocol2TimApi.put("CodeCheckType", com.velneria.timapi.constants.ResourceParameterType.CODE_CHECK_TYPE);
		protocol2TimApi.put("CodeCheckKeyId", com.velneria.timapi.constants.ResourceParameterType.CODE_CHECK_KEY_ID);
		protocol2TimApi.put("CodeCheckData", com.velneria.timapi.constants.ResourceParameterType.CODE_CHECK_DATA);
		protocol2TimApi.put("RegularDataQueryType", com.velneria.timapi.constants.ResourceParameterType.REGULAR_DATA_QUERY_TYPE);
		protocol2TimApi.put("RegularData", com.velneria.timapi.constants.ResourceParameterType.REGULAR_DATA);
		protocol2TimApi.put("PetrolCardData1", com.velneria.timapi.constants.ResourceParameterType.PETROL_CARD_DATA1);
		protocol2TimApi.put("PetrolCardData2", com.velneria.timapi.constants.ResourceParameterType.PETROL_CARD_DATA2);
		protocol2TimApi.put("PetrolCardData3", com.velneria.timapi.constants.ResourceParameterType.PETROL_CARD_DATA3);
		protocol2TimApi.put("ActiveReaders", com.velneria.timapi.constants.ResourceParameterType.ACTIVE_READERS);
		protocol2TimApi.put("Exponent", com.velneria.timapi.constants.ResourceParameterType.EXPONENT);
		protocol2TimApi.put("KeyModeF1", com.velneria.timapi.constants.ResourceParameterType.KEY_MODE_F1);
		protocol2TimApi.put("KeyModeF2", com.velneria.timapi.constants.ResourceParameterType.KEY_MODE_F2);
		protocol2TimApi.put("KeyModeF3", com.velneria.timapi.constants.ResourceParameterType.KEY_MODE_F3);
		protocol2TimApi.put("PinRetryCounter", com.velneria.timapi.constants.ResourceParameterType.PIN_RETRY_COUNTER);
		protocol2TimApi.put("Aid", com.velneria.timapi.constants.ResourceParameterType.AID);
		protocol2TimApi.put("ButtonMode", com.velneria.timapi.constants.ResourceParameterType.BUTTON_MODE);
	}

	/**
	 * Prevents instantiation; callers use the static methods only.
	 */
	private ResourceParameterType() {
		// private
	}

	/**
	 * Converts from resource parameter type to sixml protocol.
	 *
	 * @param resourceParameterType resource parameter type
	 * @return sixml value
	 */
	public static String convert(com.velneria.timapi.constants.ResourceParameterType resourceParameterType){
		// Returns null both for an unmapped constant and for a null argument, since HashMap.get
		// returns null for a key it does not hold.
		return timApi2Protocol.get(resourceParameterType);
	}

	/**
	 * Converts from sixml protocol resource parameter type to resource parameter type.
	 *
	 * @param resourceParameterType sixml value
	 * @return resource parameter type
	 */
	public static com.velneria.timapi.constants.ResourceParameterType convert(String resourceParameterType){
		// For example "PinRetryCounter" returns PIN_RETRY_COUNTER, while an unknown, misspelled or
		// null string returns null.
		return protocol2TimApi.get(resourceParameterType);
	}

	/**
	 * Converts from sixml protocol resource parameter type to resource parameter type if valid value passed.
	 *
	 *
	 * @param resourceParameterType resource parameter type as string in sixml protocol format
	 * @return your resource parameter type enum of null if used with invalid resource parameter type string
	 */
	public static com.velneria.timapi.constants.ResourceParameterType convertIfValid(String resourceParameterType){
		// No stored value is null, so this check and a bare get agree for every input, and unknown
		// strings come back as null either way.
		if(!protocol2TimApi.containsKey(resourceParameterType)){
			return null;
		}else{
			// Only reached for a recognised string, so the result is never null.
			return protocol2TimApi.get(resourceParameterType);
		}
	}
}
