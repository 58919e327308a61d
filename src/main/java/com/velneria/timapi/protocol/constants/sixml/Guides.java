/*
 * Converts between a set of API guide constants and the protocol's integer bit mask, where each
 * guide owns one distinct power-of-two bit from 0x01 to 0x800. Encoding ORs together the bits of
 * the set's members, and decoding tests every known bit against the mask. The two maps must list
 * the same pairs, and a new guide needs a bit not already in use, or decoding would report extra
 * guides.
 */
package com.velneria.timapi.protocol.constants.sixml;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public final class Guides
{
	/**
	 * One bit per guide across twelve entries, no two sharing a bit, so OR-ing any combination
	 * loses no information.
	 */
	private static final Map<com.velneria.timapi.constants.Guides, Integer> timApi2Protocol = new HashMap<com.velneria.timapi.constants.Guides, Integer>();

	private static final Map<Integer, com.velneria.timapi.constants.Guides> protocol2TimApi;

	static
	{
		timApi2Protocol.put(com.velneria.timapi.constants.Guides.RETAIL, 0x01);
		timApi2Protocol.put(com.velneria.timapi.constants.Guides.UNATTENDED, 0x02);
		timApi2Protocol.put(com.velneria.timapi.constants.Guides.ADVANCED_RETAIL, 0x04);
		timApi2Protocol.put(com.velneria.timapi.constants.Guides.BANKING, 0x08);
		timApi2Protocol.put(com.velneria.timapi.constants.Guides.PETROL, 0x10);
		timApi2Protocol.put(com.velneria.timapi.constants.Guides.DIALOG, 0x20);
		timApi2Protocol.put(com.velneria.timapi.constants.Guides.REMOTE, 0x40);
		timApi2Protocol.put(com.velneria.timapi.constants.Guides.GASTRO, 0x80);
		timApi2Protocol.put(com.velneria.timapi.constants.Guides.HOSPITALITY, 0x100);
		timApi2Protocol.put(com.velneria.timapi.constants.Guides.VALUE_ADDED_SERVICES, 0x200);
		timApi2Protocol.put(com.velneria.timapi.constants.Guides.AUSTRIAN_USE_CASES, 0x400);
		timApi2Protocol.put(com.velneria.timapi.constants.Guides.CERTIFICATION, 0x800);

		protocol2TimApi = new HashMap<Integer, com.velneria.timapi.constants.Guides>();
		protocol2TimApi.put(0x01, com.velneria.timapi.constants.Guides.RETAIL);
		protocol2TimApi.put(0x02, com.velneria.timapi.constants.Guides.UNATTENDED);
		protocol2TimApi.put(0x04, com.velneria.timapi.constants.Guides.ADVANCED_RETAIL);
		protocol2TimApi.put(0x08, com.velneria.timapi.constants.Guides.BANKING);
		protocol2TimApi.put(0x10, com.velneria.timapi.constants.Guides.PETROL);
		protocol2TimApi.put(0x20, com.velneria.timapi.constants.Guides.DIALOG);
		protocol2TimApi.put(0x40, com.velneria.timapi.constants.Guides.REMOTE);
		protocol2TimApi.put(0x80, com.velneria.timapi.constants.Guides.GASTRO);
		protocol2TimApi.put(0x100, com.velneria.timapi.constants.Guides.HOSPITALITY);
		protocol2TimApi.put(0x200, com.velneria.timapi.constants.Guides.VALUE_ADDED_SERVICES);
		protocol2TimApi.put(0x400, com.velneria.timapi.constants.Guides.AUSTRIAN_USE_CASES);
		protocol2TimApi.put(0x800, com.velneria.timapi.constants.Guides.CERTIFICATION);
	}

	private Guides()
	{
	}

	/**
	 * An empty set gives 0, and {RETAIL, BANKING} gives 0x01 | 0x08 = 0x09. A guide with no entry
	 * here makes get return null, and unboxing it for |= throws NullPointerException.
	 */
	public static int convert(EnumSet<com.velneria.timapi.constants.Guides> guides)
	{
		int result = 0;

		for (com.velneria.timapi.constants.Guides g : guides)
		{
			result |= timApi2Protocol.get(g);
		}

		return result;
	}

	public static EnumSet<com.velneria.timapi.constants.Guides> convert(int guides)
	{
		EnumSet<com.velneria.timapi.constants.Guides> result = EnumSet.noneOf(com.velneria.timapi.constants.Guides.class);

		for (Map.Entry<Integer, com.velneria.timapi.constants.Guides> entry : protocol2TimApi.entrySet())
		{
			// A guide is added when its bit is set in the mask; bits with no entry are ignored, so
			// 0x1009 decodes to {RETAIL, BANKING}. HashMap iteration order does not matter because
			// the result is an EnumSet.
			if ((entry.getKey() & guides) != 0)
			{
				result.add(entry.getValue());
			}
		}

		return result;
	}
}
