package com.velneria.timapi.protocol.constants.sixml;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts terminal setting types between the public enum and sixml strings through two fixed
 * lookup tables.
 */
public final class SettingType {
	private static final Map<com.velneria.timapi.constants.SettingType, String> timApi2Protocol =
			new HashMap<com.velneria.timapi.constants.SettingType, String>();

	private static final Map<String, com.velneria.timapi.constants.SettingType> protocol2TimApi =
			new HashMap<String, com.velneria.timapi.constants.SettingType>();

	static {
		timApi2Protocol.put(com.velneria.timapi.constants.SettingType.DISPLAY_BRIGHTNESS, "DisplayBrightness");
		timApi2Protocol.put(com.velneria.timapi.constants.SettingType.DISPLAY_CONTRAST, "DisplayContrast");
		timApi2Protocol.put(com.velneria.timapi.constants.SettingType.KEYPAD_TONES, "KeypadTones");
		timApi2Protocol.put(com.velneria.timapi.constants.SettingType.ALERT_TONES, "AlertTones");
		timApi2Protocol.put(com.velneria.timapi.constants.SettingType.LANGUAGE, "Language");
		// The wire name "PowerMode" differs from the constant name POWER_MANAGEMENT_MODE. Keep
		// this pair and the matching one below the same.
		timApi2Protocol.put(com.velneria.timapi.constants.SettingType.POWER_MANAGEMENT_MODE, "PowerMode");
		timApi2Protocol.put(com.velneria.timapi.constants.SettingType.OWN_RISK2ACTIVATION, "OwnRisk2Activation");

		// Inverse of the table above. Both must list the same pairs so that convert round-trips.
		protocol2TimApi.put("DisplayBrightness", com.velneria.timapi.constants.SettingType.DISPLAY_BRIGHTNESS);
		protocol2TimApi.put("DisplayContrast", com.velneria.timapi.constants.SettingType.DISPLAY_CONTRAST);
		protocol2TimApi.put("KeypadTones", com.velneria.timapi.constants.SettingType.KEYPAD_TONES);
		protocol2TimApi.put("AlertTones", com.velneria.timapi.constants.SettingType.ALERT_TONES);
		protocol2TimApi.put("Language", com.velneria.timapi.constants.SettingType.LANGUAGE);
		// Must match the literal used for POWER_MANAGEMENT_MODE above, or the reverse lookup of
		// "PowerMode" fails.
		protocol2TimApi.put("PowerMode", com.velneria.timapi.constants.SettingType.POWER_MANAGEMENT_MODE);
		protocol2TimApi.put("OwnRisk2Activation", com.velneria.timapi.constants.SettingType.OWN_RISK2ACTIVATION);
	}

	private SettingType() {
	}

	/**
	 * Converts from setting type to sixml protocol.
	 * 
	 * @param settingType setting type
	 * @return sixml value
	 */
	public static String convert(com.velneria.timapi.constants.SettingType settingType){
		// Returns null for null or for an unmapped setting type.
		return timApi2Protocol.get(settingType);
	}
	
	/**
	 * Converts from sixml protocol setting type to setting type.
	 * 
	 * @param settingType sixml value
	 * @return setting type
	 */
	public static com.velneria.timapi.constants.SettingType convert(String settingType){
		// Returns null for unknown input. The lookup is case-sensitive.
		return protocol2TimApi.get(settingType);
	}
	
	/**
	 * Converts from sixml protocol setting type to setting type if valid value passed.
	 *
	 *
	 * @param settingType setting type as string in sixml protocol format
	 * @return your setting type enum of null if used with invalid setting type string
	 */
	public static com.velneria.timapi.constants.SettingType convertIfValid(String settingType){
		if(!protocol2TimApi.containsKey(settingType)){
			return null;
		}else{
			return protocol2TimApi.get(settingType);
		}		
	}
}
