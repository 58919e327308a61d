/*
 * Packs a set of remote function flags into an integer bit mask for sixml, and unpacks such a mask
 * back into a set, using paired tables that give each flag its own bit.
 */
package com.velneria.timapi.protocol.constants.sixml;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class RemoteFunctions {
	/**
	 * Each flag owns one distinct bit, SCREENSHOT 1 and DEVICE_MAINTENANCE 2, so OR combines flags
	 * without collisions.
	 */
	private static final Map<com.velneria.timapi.constants.RemoteFunctions, Integer> timApi2Protocol =
			new HashMap<com.velneria.timapi.constants.RemoteFunctions, Integer>();

	private static final Map<Integer, com.velneria.timapi.constants.RemoteFunctions> protocol2TimApi =
			new HashMap<Integer, com.velneria.timapi.constants.RemoteFunctions>();

	static {
		timApi2Protocol.put(com.velneria.timapi.constants.RemoteFunctions.SCREENSHOT, 1);
		timApi2Protocol.put(com.velneria.timapi.constants.RemoteFunctions.DEVICE_MAINTENANCE, 2);

		protocol2TimApi.put(1, com.velneria.timapi.constants.RemoteFunctions.SCREENSHOT);
		protocol2TimApi.put(2, com.velneria.timapi.constants.RemoteFunctions.DEVICE_MAINTENANCE);
	}

	private RemoteFunctions() {
		// private
	}
	
	/**
	 * Converts from remote functions set to protocol.
	 *
	 * @param remoteFunctions remote functions set
	 * @return sixml bit mask
	 */
	public static int convert(EnumSet<com.velneria.timapi.constants.RemoteFunctions> remoteFunctions) {
		int value = 0;
		for(com.velneria.timapi.constants.RemoteFunctions remoteFunction : remoteFunctions){
			// A flag with no entry makes get return null, and unboxing it throws
			// NullPointerException; an empty set gives 0, and both flags give 1 | 2 = 3.
			value = value | timApi2Protocol.get(remoteFunction);
		}
		return value;
	}
	
	/**
	 * Converts from sixml protocol remote functions bit map to remote functions set.
	 *
	 * @param remoteFunctions sixml bit mask
	 * @return remote functions set
	 */
	public static EnumSet<com.velneria.timapi.constants.RemoteFunctions> convert(int remoteFunctions) {
		EnumSet<com.velneria.timapi.constants.RemoteFunctions> enumSet =
				EnumSet.noneOf(com.velneria.timapi.constants.RemoteFunctions.class);

		Set<Map.Entry<Integer, com.velneria.timapi.constants.RemoteFunctions>> enumEntries =
				protocol2TimApi.entrySet();

		for(Map.Entry<Integer, com.velneria.timapi.constants.RemoteFunctions> enumEntry : enumEntries){
			// Tests each known bit on its own, so mask 2 yields {DEVICE_MAINTENANCE}, 3 yields
			// both, and unknown bits such as 4 are ignored.
			if((enumEntry.getKey() & remoteFunctions) != 0){
				enumSet.add(enumEntry.getValue());
			}
		}

		return enumSet;
	}
}
