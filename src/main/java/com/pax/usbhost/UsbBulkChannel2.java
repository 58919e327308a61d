/*
 * Moves raw bytes over a bulk endpoint pair with no framing. bulkWrite splits data into transfers
 * of the OUT endpoint's max packet size. read serves bytes from a 10 KiB ring buffer that open
 * creates. When that buffer is empty, read pulls one IN packet into it and returns 0, so callers
 * repeat read to get the data. readAvailable drains the ring buffer, or otherwise does one 10 ms
 * transfer into a 1024-byte array.
 */
package com.pax.usbhost;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

class UsbBulkChannel2 extends UsbBulkChannel {
	private static final String TAG = "UsbHost";

	public static final int DEFAULT_TIMEOUT_MS = 100;

	private static UsbBulkChannel2 instance;

	/**
	 * Resized in read to the IN endpoint's max packet size, so each transfer asks for exactly one
	 * packet.
	 */
	private static byte[] receiveBuffer = new byte[512];
	private static final byte[] readBuffer = new byte[1024];

	private RingBuffer buffer;

	private UsbBulkChannel2() {
		super();
	}

	public static UsbBulkChannel2 getInstance() {
		if (instance == null) {
			instance = new UsbBulkChannel2();
		}

		return instance;
	}

	@Override
	public void open(UsbDeviceConnection connection, UsbEndpoint epOut, UsbEndpoint epIn) {
		super.open(connection, epOut, epIn);
		createBuffer(10 * 1024);
	}

	@Override
	public void close() {
		super.close();
	}

	/**
	 * Returns the byte count, or -101 if the connection closed before a chunk. It returns -100
	 * when any chunk transfer gives 0 or less, dropping the count already sent.
	 */
	public int bulkWrite(byte[] data, int offset, int len, int timeout) {
		int nBytesWrite = 0;
		int dataLen = len;
		int chunkLen;
		int result;

		UsbHostLog.logDebug(TAG, "bulkTransferOut, to be send data len=" + dataLen + " mEndpointOutMaxSize=" + firstEndpoint.getMaxPacketSize());
		while (nBytesWrite < dataLen) {
			chunkLen = Math.min(dataLen - nBytesWrite, firstEndpoint.getMaxPacketSize());
			if (!isOpen()) {
				UsbHostLog.logError(TAG, "bulkTransferOut,connection is closed!");
				return -101;
			}
			result = transferBulk(firstEndpoint, data,
							offset + nBytesWrite, chunkLen, timeout);
			if (result > 0) {
				nBytesWrite += result;
			} else {
				UsbHostLog.logError(TAG, "bulkTransferOut, err:" + result);
				handleError();
				return -100;
			}
		}
		UsbHostLog.logDebug(TAG, "bulkTransferOut, has send data len=" + nBytesWrite);

		return nBytesWrite;
	}

	public int read(byte[] buf, int offset, int len, int timeout) {
		int nBytesRead;
		int length = buffer.available();

		if (length > 0) {
			// Serves at most len bytes; for example, 700 buffered with len 512 returns 512 and
			// leaves 188.
			nBytesRead = length >= len ? len : length;
			buffer.read(buf, offset, nBytesRead);

		} else {
			if (receiveBuffer.length != secondEndpoint.getMaxPacketSize()) {
				receiveBuffer = new byte[secondEndpoint.getMaxPacketSize()];
			}

			int buffLen = transferBulk(secondEndpoint, receiveBuffer, 0, receiveBuffer.length, timeout);
			if (buffLen > 0) {
				// the packet is kept in the ring buffer for the next read
				buffer.write(receiveBuffer, buffLen);
			} else if (buffLen < 0) {
				return buffLen;
			}

			nBytesRead = 0;
		}

		return nBytesRead;
	}

	public byte[] readAvailable() {
		if (buffer != null && buffer.available() > 0) {
			return buffer.readAll();
		}

		// A short 10 ms wait keeps the call from blocking long when nothing is pending.
		int timeout = 10;
		int validDataLen;

		do {
			validDataLen = transferBulk(secondEndpoint, readBuffer, 0, readBuffer.length, timeout);
			if (validDataLen > 0) {
				// A full 1024-byte read returns a copy of the whole shared static array; shorter
				// reads return a copy of the valid part.
				if (validDataLen == readBuffer.length) {
					return readBuffer.clone();
				}

				byte[] buffer = new byte[validDataLen];
				System.arraycopy(readBuffer, 0, buffer, 0, validDataLen);
				return buffer;
			}
			else if(validDataLen == -101)	// connection closed
			{
				// null marks a closed connection; any other failure or an empty transfer gives an
				// empty array.
				return null;
			}
			else {
				return new byte[0];
			}

		} while (true);
	}

	public void createBuffer(int len) {
		buffer = new RingBuffer(len);
	}

	public void flushBuffer() {
		if (buffer != null) {
			buffer.clear();
		}
	}

	private void handleError() {
	}
}
