/*
 * Translates the three API maintenance types to and from their protocol strings through a pair of
 * static maps filled once at class load. Both maps must list the same pairs so that every string
 * produced by convert converts back to the same type.
 */
package com.velneria.timapi.protocol.constants.sixml;

import java.util.HashMap;
import java.util.Map;

public final class MaintenanceType
{
	private static final Map<com.velneria.timapi.constants.MaintenanceType, String> timApi2Protocol = new HashMap<com.velneria.timapi.constants.MaintenanceType, String>();

	private static final Map<String, com.velneria.timapi.constants.MaintenanceType> protocol2TimApi;

	static
	{
		timApi2Protocol.put(com.velneria.timapi.constants.MaintenanceType.CLEAN_READERS, "CleanReaders");
		timApi2Protocol.put(com.velneria.timapi.constants.MaintenanceType.CALIBRATE_TOUCH_SCREEN, "CalibrateTouchScreen");
		timApi2Protocol.put(com.velneria.timapi.constants.MaintenanceType.TRANSMIT_TELD, "TransmitTeld");

		protocol2TimApi = new HashMap<String, com.velneria.timapi.constants.MaintenanceType>();
		protocol2TimApi.put("CleanReaders", com.velneria.timapi.constants.MaintenanceType.CLEAN_READERS);
		protocol2TimApi.put("CalibrateTouchScreen", com.velneria.timapi.constants.MaintenanceType.CALIBRATE_TOUCH_SCREEN);
		protocol2TimApi.put("TransmitTeld", com.velneria.timapi.constants.MaintenanceType.TRANSMIT_TELD);
	}

	private MaintenanceType()
	{
	}

	public static String convert(com.velneria.timapi.constants.MaintenanceType maintenanceType)
	{
		// Returns null for a type with no entry rather than throwing.
		return timApi2Protocol.get(maintenanceType);
	}

	public static com.velneria.timapi.constants.MaintenanceType convert(String maintenanceType)
	{
		// Case-sensitive: "CleanReaders" gives CLEAN_READERS, while "cleanreaders" or null gives
		// null.
		return protocol2TimApi.get(maintenanceType);
	}

	public static com.velneria.timapi.constants.MaintenanceType convertIfValid(String maintenanceType)
	{
		// Membership is checked before the lookup so that unknown or null strings return null
		// explicitly; a hit never returns null because every stored value is a constant.
		if (!protocol2TimApi.containsKey(maintenanceType))
		{
			return null;
		}
		return protocol2TimApi.get(maintenanceType);
	}
}
