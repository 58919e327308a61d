/*
 * Maps API kernel types to the integer codes used in the protocol and back, through two static
 * maps filled when the class loads. The entry point and the numbered kernels use codes 0 to 8, and
 * the remaining three types take the negative codes -1, -2 and -3. Both maps must hold the same
 * twelve pairs for a value to survive a round trip.
 */
package com.velneria.timapi.protocol.constants.sixml;

import java.util.HashMap;
import java.util.Map;

public final class KernelType
{
	private static final Map<com.velneria.timapi.constants.KernelType, Integer> timApi2Protocol = new HashMap<com.velneria.timapi.constants.KernelType, Integer>();

	private static final Map<Integer, com.velneria.timapi.constants.KernelType> protocol2TimApi;

	static
	{
		timApi2Protocol.put(com.velneria.timapi.constants.KernelType.KERNEL_PURE, -2);
		timApi2Protocol.put(com.velneria.timapi.constants.KernelType.EMV_CONTACT, -1);
		timApi2Protocol.put(com.velneria.timapi.constants.KernelType.ENTRY_POINT, 0);
		timApi2Protocol.put(com.velneria.timapi.constants.KernelType.KERNEL1, 1);
		timApi2Protocol.put(com.velneria.timapi.constants.KernelType.KERNEL2, 2);
		timApi2Protocol.put(com.velneria.timapi.constants.KernelType.KERNEL3, 3);
		timApi2Protocol.put(com.velneria.timapi.constants.KernelType.KERNEL4, 4);
		timApi2Protocol.put(com.velneria.timapi.constants.KernelType.KERNEL5, 5);
		timApi2Protocol.put(com.velneria.timapi.constants.KernelType.KERNEL6, 6);
		timApi2Protocol.put(com.velneria.timapi.constants.KernelType.KERNEL7, 7);
		timApi2Protocol.put(com.velneria.timapi.constants.KernelType.KERNEL8, 8);
		// KERNEL2A is paired with -3, not with a code next to KERNEL2; the order of puts has no
		// effect on a HashMap.
		timApi2Protocol.put(com.velneria.timapi.constants.KernelType.KERNEL2A, -3);

		protocol2TimApi = new HashMap<Integer, com.velneria.timapi.constants.KernelType>();
		protocol2TimApi.put(-2, com.velneria.timapi.constants.KernelType.KERNEL_PURE);
		protocol2TimApi.put(-1, com.velneria.timapi.constants.KernelType.EMV_CONTACT);
		protocol2TimApi.put(0, com.velneria.timapi.constants.KernelType.ENTRY_POINT);
		protocol2TimApi.put(1, com.velneria.timapi.constants.KernelType.KERNEL1);
		protocol2TimApi.put(2, com.velneria.timapi.constants.KernelType.KERNEL2);
		protocol2TimApi.put(3, com.velneria.timapi.constants.KernelType.KERNEL3);
		protocol2TimApi.put(4, com.velneria.timapi.constants.KernelType.KERNEL4);
		protocol2TimApi.put(5, com.velneria.timapi.constants.KernelType.KERNEL5);
		protocol2TimApi.put(6, com.velneria.timapi.constants.KernelType.KERNEL6);
		protocol2TimApi.put(7, com.velneria.timapi.constants.KernelType.KERNEL7);
		protocol2TimApi.put(8, com.velneria.timapi.constants.KernelType.KERNEL8);
		protocol2TimApi.put(-3, com.velneria.timapi.constants.KernelType.KERNEL2A);
	}

	private KernelType()
	{
	}

	/**
	 * The return type is int, so a type with no entry makes get return null, and auto-unboxing
	 * then throws NullPointerException instead of returning a code.
	 */
	public static int convert(com.velneria.timapi.constants.KernelType kernelType)
	{
		return timApi2Protocol.get(kernelType);
	}

	public static com.velneria.timapi.constants.KernelType convert(int kernelType)
	{
		// The int is boxed for the lookup, and an unknown code such as 9 or -4 yields null.
		return protocol2TimApi.get(kernelType);
	}

	/**
	 * Takes an Integer so that a null code can be passed; HashMap permits null keys, but none is
	 * stored, so containsKey(null) is false and null is returned.
	 */
	public static com.velneria.timapi.constants.KernelType convertIfValid(Integer kernelType)
	{
		if (!protocol2TimApi.containsKey(kernelType)) {
			return null;
		}
		return protocol2TimApi.get(kernelType);
	}
}
