/*
 * Low-level helpers for the framed bulk protocol. They read the device release number, send a
 * vendor control request, compute and check the two checksum schemes, and decode 32-bit integers
 * from reply frames.
 */
package com.pax.usbhost;

import android.hardware.usb.UsbDeviceConnection;

import java.nio.ByteOrder;

class UsbProtocolUtil {
	private static final String TAG = "UsbHost";

	private UsbProtocolUtil() {

	}

	public static short getReleaseNumber(UsbDeviceConnection connection) {
		UsbDeviceDescriptor descriptor = UsbDeviceDescriptor.parse(connection.getRawDescriptors());
		short release = descriptor.bcdDevice;
		UsbHostLog.logDebug(TAG, "Device release number: 0x" + Integer.toHexString(release));
		return release;
	}

	/**
	 * send vendor command to usb device
	 *
	 * @param connection
	 * @param cmd        : vendor command value
	 * @return non-negative if success, otherwise failed
	 */
	public static int sendVendorCommand(UsbDeviceConnection connection, int cmd) {
		// 0x40 is a host-to-device vendor request to the device, with request 1, the command in
		// wValue, no data stage and a 200 ms timeout.
		return connection.controlTransfer(0x40, 1, cmd, 0, null, 0, 0, 200);
	}

	/**
	 * XOR of bytes 0 to end-1; storing it as the next byte makes the XOR of the whole frame 0.
	 */
	public static byte xorChecksum(byte[] frameBuffer, int end) {
		byte checksum = 0;
		for (int i = 0; i < end; i++) {
			checksum ^= frameBuffer[i];
		}
		return checksum;
	}

	/**
	 * Old framing: XORs bytes 2 through the end of the payload and folds in the low nibbles of
	 * bytes 0 and 1. It stores the result's high nibble in byte 0's upper half and its low nibble
	 * in byte 1's upper half, so byte 1's upper half must start as 0.
	 */
	public static void addChecksum(byte[] frameBuffer) {
		int end = 4 + (frameBuffer[3] << 8 & 0xFF00 | frameBuffer[2] & 0xFF);
		byte ecc = 0;
		for (int i = 2; i < end; i++) {
			ecc ^= frameBuffer[i];
		}
		byte b = (byte) ((byte) (frameBuffer[0] & 0x0F ^ ecc) ^ frameBuffer[1] & 0x0F);
		frameBuffer[0] = (byte) ((frameBuffer[0] & 0x0F) | (b & 0xF0));
		frameBuffer[1] = (byte) (b << 4 & 0xF0 | frameBuffer[1]);
	}

	public static int verifyChecksum(byte[] packageBuffer) {
		// Returns -2 if the length field reaches past the buffer and -1 on a mismatch. On a match
		// it clears the checksum nibbles so bytes 0 and 1 hold the plain sequence and command,
		// then returns 0.
		int dn = 4 + (packageBuffer[3] << 8 & 0xFF00 | packageBuffer[2] & 0xFF);
		if (dn > packageBuffer.length) {
			UsbHostLog.logError(TAG, "verify_checksum:dn=" + dn + ",buffer len=" + packageBuffer.length + ",dn > buffer len");
			return -2;
		}
		byte verify = 0;
		for (int i = 2; i < dn; i++) {
			verify ^= packageBuffer[i];
		}
		byte ecc1 = (byte) (packageBuffer[0] & 0x0F);
		byte ecc2 = (byte) (packageBuffer[1] & 0x0F);
		verify = (byte) (ecc1 ^ verify ^ ecc2);
		byte altecc1 = (byte) (packageBuffer[0] & 0xF0);
		byte altecc2 = (byte) (packageBuffer[1] >> 4 & 0x0F);

		if (verify != (altecc1 | altecc2)) {
			return -1;

		} else {
			packageBuffer[0] = ecc1;
			packageBuffer[1] = ecc2;
			return 0;
		}
	}

	/**
	 * Little-endian example: bytes 0x10 0x27 0x00 0x00 give 10000; any other ByteOrder reads
	 * big-endian.
	 */
	public static int readInt(byte[] buf, int offset, ByteOrder byteOrder) throws IllegalArgumentException {

		int result;
		if (byteOrder == ByteOrder.BIG_ENDIAN) {
			result = ((int) buf[offset] << 24) & 0xFF000000;
			result |= ((int) buf[offset + 1] << 16) & 0x00FF0000;
			result |= ((int) buf[offset + 2] << 8) & 0x0000FF00;
			result |= ((int) buf[offset + 3]) & 0x000000FF;
		} else {
			result = ((int) buf[offset + 3] << 24) & 0xFF000000;
			result |= ((int) buf[offset + 2] << 16) & 0x00FF0000;
			result |= ((int) buf[offset + 1] << 8) & 0x0000FF00;
			result |= ((int) buf[offset]) & 0x000000FF;
		}

		return result;
	}
}
