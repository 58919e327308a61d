/*
 * Converts byte arrays to uppercase hex text and reads big-endian integers from them; the protocol
 * code uses both for logging and for parsing frame headers.
 */
package pax.comm.protocol.api;

public class ByteUtil {
	private static final char[] hexChars = {
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
	};

	public static String toHex(byte[] value) {
		if (value == null) {
			return null;
		} else {
			StringBuilder hex = new StringBuilder(value.length * 2);

			for (byte v : value) {
				hex.append(hexChars[(v & 240) >>> 4]);
				hex.append(hexChars[v & 15]);
			}

			return hex.toString();
		}
	}

	/**
	 * Reads four bytes big-endian; the masks drop sign extension, so 00 00 01 80 gives 384.
	 */
	public static int getInt(byte[] value, int offset) {
		return value[offset] << 24 & -16777216
			| value[offset + 1] << 16 & 16711680
			| value[offset + 2] << 8 & '\uff00'
			| value[offset + 3] & 255;
	}

	public static short getShort(byte[] value, int offset) {
		return (short) (value[offset] << 8 & '\uff00' | value[offset + 1] & 255);
	}
}
