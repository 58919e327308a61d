/*
 * Converts between the 18-byte USB standard device descriptor and named fields, reading and
 * writing 16-bit fields in little-endian order. parse and toBytes use the same offsets, so a
 * parsed descriptor passed back through toBytes gives the same 18 bytes.
 */
package com.pax.usbhost;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class UsbDeviceDescriptor {
	byte bLength;
	byte bDescriptorType;
	short bcdUsb;
	byte bDeviceClass;
	byte bDeviceSubClass;
	byte bDeviceProtocol;
	byte bMaxPacketSize0;
	short idVendor;
	short idProduct;
	short bcdDevice;
	byte iManufacturer;
	byte iProduct;
	byte iSerialNumber;
	byte bNumConfigurations;

	private UsbDeviceDescriptor() {

	}

	/**
	 * Returns null for a null or shorter-than-18-byte buffer; bytes past 18, such as configuration
	 * descriptors, are ignored.
	 */
	public static UsbDeviceDescriptor parse(byte[] buffer) {
		if (buffer == null || buffer.length < 18) {
			return null;
		}

		UsbDeviceDescriptor descriptor = new UsbDeviceDescriptor();

		descriptor.bLength = buffer[0];
		descriptor.bDescriptorType = buffer[1];
		descriptor.bcdUsb = readShort(buffer, 2, 2, ByteOrder.LITTLE_ENDIAN);
		descriptor.bDeviceClass = buffer[4];
		descriptor.bDeviceSubClass = buffer[5];
		descriptor.bDeviceProtocol = buffer[6];
		descriptor.bMaxPacketSize0 = buffer[7];
		descriptor.idVendor = readShort(buffer, 8, 2, ByteOrder.LITTLE_ENDIAN);
		descriptor.idProduct = readShort(buffer, 10, 2, ByteOrder.LITTLE_ENDIAN);
		// Reads bcdDevice from bytes 12 and 13; for example, 0x00 0x03 give 0x0300, the value
		// detectProtocol compares against.
		descriptor.bcdDevice = readShort(buffer, 12, 2, ByteOrder.LITTLE_ENDIAN);
		descriptor.iManufacturer = buffer[14];
		descriptor.iProduct = buffer[15];
		descriptor.iSerialNumber = buffer[16];
		descriptor.bNumConfigurations = buffer[17];

		return descriptor;
	}

	public static byte[] toBytes(UsbDeviceDescriptor descriptor) {
		if (descriptor == null) {
			return null;
		}

		byte[] buffer = new byte[18];

		buffer[0] = descriptor.bLength;
		buffer[1] = descriptor.bDescriptorType;
		System.arraycopy(shortToBytes(descriptor.bcdUsb, ByteOrder.LITTLE_ENDIAN), 0, buffer, 2, 2);
		buffer[4] = descriptor.bDeviceClass;
		buffer[5] = descriptor.bDeviceSubClass;
		buffer[6] = descriptor.bDeviceProtocol;
		buffer[7] = descriptor.bMaxPacketSize0;
		System.arraycopy(shortToBytes(descriptor.idVendor, ByteOrder.LITTLE_ENDIAN), 0, buffer, 8, 2);
		System.arraycopy(shortToBytes(descriptor.idProduct, ByteOrder.LITTLE_ENDIAN), 0, buffer, 10, 2);
		System.arraycopy(shortToBytes(descriptor.bcdDevice, ByteOrder.LITTLE_ENDIAN), 0, buffer, 12, 2);
		buffer[14] = descriptor.iManufacturer;
		buffer[15] = descriptor.iProduct;
		buffer[16] = descriptor.iSerialNumber;
		buffer[17] = descriptor.bNumConfigurations;

		return buffer;
	}

	/**
	 * ByteBuffer.wrap positions at offset, so getShort reads bytes offset and offset+1.
	 */
	private static short readShort(byte[] bytes, int offset, int length, ByteOrder byteOrder) {
		return ByteBuffer.wrap(bytes, offset, length).order(byteOrder).getShort();
	}

	private static byte[] shortToBytes(short s, ByteOrder byteOrder) {
		return ByteBuffer.allocate(2).order(byteOrder).putShort(s).array();
	}
}
