/*
 * Declares no members; the private constructor keeps it from being instantiated.
 */
package com.pax.usbhost;

public final class UsbHostConstants {
	private UsbHostConstants() {
	}
}
