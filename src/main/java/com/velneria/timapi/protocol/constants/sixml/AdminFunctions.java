/*
 * Translates between an EnumSet of admin functions and the single int bitmask used for them in
 * SIXML. Each function owns one bit, recorded in two static maps that are filled once at class
 * load, one for each direction. convert(EnumSet) ORs together the bits of the set's elements.
 * convert(int) checks every known bit against the mask and collects the matching functions. Bits
 * that no function owns are dropped on the way in. Both methods are static and keep no state
 * beyond the two maps, which are never changed after they are built.
 */
package com.velneria.timapi.protocol.constants.sixml;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides methods for converting an {@link EnumSet} of {@link AdminFunctions} to its corresponding SIXML value and
 * vice versa.
 */
public final class AdminFunctions {

	/**
	 * Holds 24 entries, and each value is a different power of two from 1 (bit 0) up to 8388608
	 * (bit 23), so every subset of functions ORs to a different int and the mask can be decoded
	 * without ambiguity.
	 */
	private static final Map<com.velneria.timapi.constants.AdminFunctions, Integer> timApi2Protocol = new HashMap<>();

	static {
		timApi2Protocol.put(com.velneria.timapi.constants.AdminFunctions.LOGIN, 1);
		timApi2Protocol.put(com.velneria.timapi.constants.AdminFunctions.LOGOUT, 2);
		timApi2Protocol.put(com.velneria.timapi.constants.AdminFunctions.RECONFIG, 4);
		timApi2Protocol.put(com.velneria.timapi.constants.AdminFunctions.REBOOT, 8);
		timApi2Protocol.put(com.velneria.timapi.constants.AdminFunctions.SOFTWARE_UPDATE, 16);
		timApi2Protocol.put(com.velneria.timapi.constants.AdminFunctions.ACTIVATE, 32);
		timApi2Protocol.put(com.velneria.timapi.constants.AdminFunctions.DEACTIVATE, 64);
		timApi2Protocol.put(com.velneria.timapi.constants.AdminFunctions.COUNTER_REQUEST, 128);
		timApi2Protocol.put(com.velneria.timapi.constants.AdminFunctions.RECONCILIATION, 256);
		timApi2Protocol.put(com.velneria.timapi.constants.AdminFunctions.BALANCE, 512);
		timApi2Protocol.put(com.velneria.timapi.constants.AdminFunctions.OPEN_DIALOG_MODE, 1024);
		timApi2Protocol.put(com.velneria.timapi.constants.AdminFunctions.CLOSE_DIALOG_MODE, 2048);
		timApi2Protocol.put(com.velneria.timapi.constants.AdminFunctions.TRANSMIT_LOG, 4096);
		timApi2Protocol.put(com.velneria.timapi.constants.AdminFunctions.START_READER_CLEANING, 8192);
		timApi2Protocol.put(com.velneria.timapi.constants.AdminFunctions.DCC_RATES, 16384);
		timApi2Protocol.put(com.velneria.timapi.constants.AdminFunctions.CHANGE_SETTINGS, 32768);
		timApi2Protocol.put(com.velneria.timapi.constants.AdminFunctions.RECEIPT_REQUEST, 65536);
		timApi2Protocol.put(com.velneria.timapi.constants.AdminFunctions.CLOSE_READER, 131072);
		timApi2Protocol.put(com.velneria.timapi.constants.AdminFunctions.OPEN_READER, 262144);
		timApi2Protocol.put(com.velneria.timapi.constants.AdminFunctions.EJECT_CARD, 524288);
		timApi2Protocol.put(com.velneria.timapi.constants.AdminFunctions.OPEN_MAINTENANCE_WINDOW, 1048576);
		timApi2Protocol.put(com.velneria.timapi.constants.AdminFunctions.CLOSE_MAINTENANCE_WINDOW, 2097152);
		timApi2Protocol.put(com.velneria.timapi.constants.AdminFunctions.ACTIVATE_SERVICE_MENU, 4194304);
		timApi2Protocol.put(com.velneria.timapi.constants.AdminFunctions.MOBILE_TOPUP_ISSUER_INFO, 8388608);
	}

	/**
	 * Keyed by bit value, this map must stay the exact inverse of timApi2Protocol: if a function
	 * gets one bit above and another here, a set converted to an int and back comes out changed.
	 */
	private static final Map<Integer, com.velneria.timapi.constants.AdminFunctions> protocol2TimApi = new HashMap<>();

	static {
		protocol2TimApi.put(1, com.velneria.timapi.constants.AdminFunctions.LOGIN);
		protocol2TimApi.put(2, com.velneria.timapi.constants.AdminFunctions.LOGOUT);
		protocol2TimApi.put(4, com.velneria.timapi.constants.AdminFunctions.RECONFIG);
		protocol2TimApi.put(8, com.velneria.timapi.constants.AdminFunctions.REBOOT);
		protocol2TimApi.put(16, com.velneria.timapi.constants.AdminFunctions.SOFTWARE_UPDATE);
		protocol2TimApi.put(32, com.velneria.timapi.constants.AdminFunctions.ACTIVATE);
		protocol2TimApi.put(64, com.velneria.timapi.constants.AdminFunctions.DEACTIVATE);
		protocol2TimApi.put(128, com.velneria.timapi.constants.AdminFunctions.COUNTER_REQUEST);
		protocol2TimApi.put(256, com.velneria.timapi.constants.AdminFunctions.RECONCILIATION);
		protocol2TimApi.put(512, com.velneria.timapi.constants.AdminFunctions.BALANCE);
		protocol2TimApi.put(1024, com.velneria.timapi.constants.AdminFunctions.OPEN_DIALOG_MODE);
		protocol2TimApi.put(2048, com.velneria.timapi.constants.AdminFunctions.CLOSE_DIALOG_MODE);
		protocol2TimApi.put(4096, com.velneria.timapi.constants.AdminFunctions.TRANSMIT_LOG);
		protocol2TimApi.put(8192, com.velneria.timapi.constants.AdminFunctions.START_READER_CLEANING);
		protocol2TimApi.put(16384, com.velneria.timapi.constants.AdminFunctions.DCC_RATES);
		protocol2TimApi.put(32768, com.velneria.timapi.constants.AdminFunctions.CHANGE_SETTINGS);
		protocol2TimApi.put(65536, com.velneria.timapi.constants.AdminFunctions.RECEIPT_REQUEST);
		protocol2TimApi.put(131072, com.velneria.timapi.constants.AdminFunctions.CLOSE_READER);
		protocol2TimApi.put(262144, com.velneria.timapi.constants.AdminFunctions.OPEN_READER);
		protocol2TimApi.put(524288, com.velneria.timapi.constants.AdminFunctions.EJECT_CARD);
		protocol2TimApi.put(1048576, com.velneria.timapi.constants.AdminFunctions.OPEN_MAINTENANCE_WINDOW);
		protocol2TimApi.put(2097152, com.velneria.timapi.constants.AdminFunctions.CLOSE_MAINTENANCE_WINDOW);
		protocol2TimApi.put(4194304, com.velneria.timapi.constants.AdminFunctions.ACTIVATE_SERVICE_MENU);
		protocol2TimApi.put(8388608, com.velneria.timapi.constants.AdminFunctions.MOBILE_TOPUP_ISSUER_INFO);
	}

	private AdminFunctions() {
		// suppresses default constructor, ensuring non-instantiability
	}

	/**
	 * Converts {@link EnumSet} of {@link com.velneria.timapi.constants.AdminFunctions} to its corresponding SIXML value.
	 * @param adminFunctions an instance of {@link EnumSet} of {@link com.velneria.timapi.constants.AdminFunctions} to convert.
	 * @return the corresponding SIXML value.
	 */
	public static int convert(EnumSet<com.velneria.timapi.constants.AdminFunctions> adminFunctions) {
		// Starting at 0 means an empty set converts to 0. Each element's bit is then ORed in, so
		// {LOGIN, REBOOT} gives 1 | 8 = 9. Because the bits don't overlap, the OR equals their
		// sum.
		int result = 0;
		for (com.velneria.timapi.constants.AdminFunctions adminFunction : adminFunctions) {
			result |= timApi2Protocol.get(adminFunction);
		}
		return result;
	}

	/**
	 * Converts from the SIXML value to the corresponding value of {@link EnumSet} of {@link com.velneria.timapi.constants.AdminFunctions}.
	 *
	 * @param sixmlAdminFunction a SIXML value (int).
	 * @return the corresponding value of {@link EnumSet} of {@link com.velneria.timapi.constants.AdminFunctions}.
	 */
	public static EnumSet<com.velneria.timapi.constants.AdminFunctions> convert(int sixmlAdminFunction) {
		// Rather than reading the int apart bit by bit, this tests each mapped bit against it. Any
		// bit with no entry, such as 16777216 or the sign bit of a negative value, is ignored
		// silently. For example, 9 yields {LOGIN, REBOOT} and 0 yields an empty set.
		EnumSet<com.velneria.timapi.constants.AdminFunctions> result = EnumSet.noneOf(com.velneria.timapi.constants.AdminFunctions.class);
		// HashMap iteration order is unspecified, but that has no effect here because an EnumSet
		// always keeps its elements in the enum's declaration order, whatever order they are added
		// in.
		for (Map.Entry<Integer, com.velneria.timapi.constants.AdminFunctions> entry : AdminFunctions.protocol2TimApi.entrySet()) {
			if ((entry.getKey() & sixmlAdminFunction) != 0) {
				result.add(entry.getValue());
			}
		}
		return result;
	}
}
