package com.velneria.timapi.protocol.constants.sixml;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts reconfig modes between the public enum and sixml strings. Only three modes are mapped,
 * and any other constant converts to null.
 */
public final class ReconfigMode {
	private static final Map<com.velneria.timapi.constants.ReconfigMode, String> timApi2Protocol =
			new HashMap<com.velneria.timapi.constants.ReconfigMode, String>();

	/**
	 * Inverse of timApi2Protocol. Both tables must be changed together to keep conversions
	 * symmetric.
	 */
	private static final Map<String, com.velneria.timapi.constants.ReconfigMode> protocol2TimApi =
			new HashMap<String, com.velneria.timapi.constants.ReconfigMode>();

	static {
		timApi2Protocol.put(com.velneria.timapi.constants.ReconfigMode.FULL_RECONFIG, "FullReconfig");
		timApi2Protocol.put(com.velneria.timapi.constants.ReconfigMode.TRM_CONFIG, "TrmConfig");
		timApi2Protocol.put(com.velneria.timapi.constants.ReconfigMode.ACQ_INIT, "AcqInit");

		protocol2TimApi.put("FullReconfig", com.velneria.timapi.constants.ReconfigMode.FULL_RECONFIG);
		protocol2TimApi.put("TrmConfig", com.velneria.timapi.constants.ReconfigMode.TRM_CONFIG);
		protocol2TimApi.put("AcqInit", com.velneria.timapi.constants.ReconfigMode.ACQ_INIT);
	}

	private ReconfigMode() {
		// private
	}
	
	/**
	 * Converts from reconfig mode to sixml protocol.
	 * 
	 * @param reconfigMode reconfig mode
	 * @return sixml value
	 */
	public static String convert(com.velneria.timapi.constants.ReconfigMode reconfigMode){
		// Returns null for null or for a mode not listed in the static block.
		return timApi2Protocol.get(reconfigMode);
	}
	
	/**
	 * Converts from sixml protocol reconfig mode to reconfig mode.
	 * 
	 * @param reconfigMode sixml value
	 * @return reconfig mode
	 */
	public static com.velneria.timapi.constants.ReconfigMode convert(String reconfigMode){
		// Case-sensitive lookup. For example, "AcqInit" maps to ACQ_INIT while "acqinit" gives
		// null.
		return protocol2TimApi.get(reconfigMode);
	}
	
	/**
	 * Converts from sixml protocol reconfig mode to reconfig mode if valid value passed.
	 *
	 *
	 * @param reconfigMode reconfig mode as string in sixml protocol format
	 * @return your reconfig mode enum of null if used with invalid reconfig mode string
	 */
	public static com.velneria.timapi.constants.ReconfigMode convertIfValid(String reconfigMode){
		if(!protocol2TimApi.containsKey(reconfigMode)){
			return null;
		}else{
			return protocol2TimApi.get(reconfigMode);
		}		
	}
}
