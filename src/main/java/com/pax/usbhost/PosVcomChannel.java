/*
 * Runs a framed request/reply protocol over a bulk OUT and bulk IN endpoint pair. Each operation
 * goes through sendCommand, which builds a frame in the shared frameBuffer, sends it on the first
 * endpoint and reads the reply from the second. The frame holds a sequence number, a command, a
 * 16-bit little-endian length, the payload and a checksum. write and read first issue a status
 * command so parseBufferSizes refreshes how much the peer can send and accept, then move data in
 * chunks bounded by those sizes. open picks old or new framing from the device release number: the
 * new one appends an XOR byte counted in the length, the old one folds a nibble checksum into
 * bytes 0 and 1.
 */
package com.pax.usbhost;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.os.SystemClock;

import java.nio.ByteOrder;

class PosVcomChannel extends UsbBulkChannel {
	private static final String TAG = "UsbHost";

	public static final int DEFAULT_TIMEOUT = 200;
	/**
	 * Largest payload; with the 4-byte header it exactly fills the 65536-byte frameBuffer.
	 */
	private static final int MAX_LENGTH = 64 * 1024 - 4;
	private static final int CHUNK_SIZE = 512 - 4;
	private static PosVcomChannel instance;
	/**
	 * Shared by every command for both the outgoing frame and its reply, so a reply's bytes stay
	 * valid only until the next sendCommand call.
	 */
	private static final byte[] frameBuffer = new byte[MAX_LENGTH + 4];

	/**
	 * Peer buffer sizes from the last status reply: -1 until one arrives and again after close,
	 * which makes read and write return 0.
	 */
	private int peerSendBufferSize = -1;
	private int peerRecvBufferSize = -1;
	private int maxChunkSize = -1;
	private boolean newProtocol;

	/**
	 * Four-bit counter, advanced once per command and reused on that command's retries; a reply
	 * counts only if its byte 0 matches it.
	 */
	private byte sequence;

	private PosVcomChannel() {
		super();
	}

	public static PosVcomChannel getInstance() {
		if (instance == null) {
			instance = new PosVcomChannel();
		}

		return instance;
	}

	@Override
	public void open(UsbDeviceConnection connection, UsbEndpoint epOut, UsbEndpoint epIn) {
		super.open(connection, epOut, epIn);

		short release = UsbProtocolUtil.getReleaseNumber(connection);

		detectProtocol(connection, release);
	}

	@Override
	public void close() {
		super.close();

		peerSendBufferSize = -1;
		peerRecvBufferSize = -1;
		maxChunkSize = -1;
	}

	private void detectProtocol(UsbDeviceConnection connection, short release) {
		// A release of 0x0300 or above first tries the new framing. If the 0x0300 vendor command
		// fails, or the release is older, the channel sends 0x0200 and keeps the old framing.
		boolean useNewProtocol = release >= 0x0300;
		if (useNewProtocol) {
			if (UsbProtocolUtil.sendVendorCommand(connection, 0x0300) >= 0) {
				newProtocol = true;
				UsbHostLog.logDebug(TAG, "set posvcom new protocol");
			} else {
				//fall back to the old protocol
				UsbProtocolUtil.sendVendorCommand(connection, 0x0200);
				newProtocol = false;
				UsbHostLog.logDebug(TAG, "set posvcom old protocol");
			}
		} else {
			//fall back to the old protocol
			UsbProtocolUtil.sendVendorCommand(connection, 0x0200);
			newProtocol = false;
			UsbHostLog.logDebug(TAG, "set posvcom old protocol");
		}
	}

	public int write(byte[] data, int offset, int len) {
		int ret = sendStatus();
		if (ret < 0) return ret;    //some error happened

		int sentLen = 0;
		// With nothing to send or no room reported by the peer, it waits 50 ms and reports 0 bytes
		// so the caller can poll again.
		if (len <= 0 || peerRecvBufferSize <= 0) {
			SystemClock.sleep(50);
			return 0;
		}

		if (newProtocol && maxChunkSize < 0 && queryMaxData() < 0) {
			//can not got peer's max data info
			maxChunkSize = CHUNK_SIZE;
		} else {
			maxChunkSize = CHUNK_SIZE;
		}
		// Caps one call at the peer's free receive space. For example, len 3000 with 2048 free
		// sends 2048 bytes as chunks of 508, 508, 508, 508 and 16.
		len = Math.min(len, peerRecvBufferSize);
		while (sentLen < len) {
			int frameLen = Math.min(len - sentLen, maxChunkSize);
			ret = writeFrame(data, sentLen + offset, frameLen);
			if (ret >= 0) {
				sentLen += ret;
			} else {
				UsbHostLog.logError(TAG, "cmdSend ret:" + ret);
				break;
			}
		}
		// A failure after some chunks went through reports the bytes sent; only a failure on the
		// first chunk returns the error code.
		if (ret < 0 && sentLen == 0) {
			return ret;
		}
		return sentLen;
	}

	public int read(byte[] buf, int offset, int explen, int timeout) {
		int ret = sendStatus();
		if (ret < 0) return ret;    //some error happened
		if (explen > 0 && peerSendBufferSize > 0) {

			if (newProtocol && maxChunkSize < 0 && queryMaxData() < 0) {
				//can not got peer's max data info
				maxChunkSize = CHUNK_SIZE;
			} else {
				maxChunkSize = CHUNK_SIZE;
			}

			// One call reads at most one frame, bounded by the caller's room, the peer's pending
			// bytes and the chunk size.
			explen = Math.min(explen, Math.min(peerSendBufferSize, maxChunkSize));
			ret = readFrame(buf, offset, explen, timeout);
			UsbHostLog.logDebug(TAG, "cmdRecv ret:" + ret + " explen:" + explen);

		} else {
			SystemClock.sleep(50);
			ret = 0;
		}
		return ret;
	}

	public byte[] readAll() {
		int ret = sendStatus();
		if (ret < 0 || peerSendBufferSize <= 0) return new byte[0];  //some error happened

		// Sizes the result from the peer's pending byte count in the status reply. It then reads
		// until the array is full or a read yields nothing or fails, and copies a short result
		// into a trimmed array.
		int total = peerSendBufferSize;
		byte[] recv = new byte[total];
		int len = 0;
		while (len < total) {
			ret = read(recv, len, total - len, DEFAULT_TIMEOUT);
			UsbHostLog.logDebug(TAG, "recv ret:" + ret);
			if (ret > 0) {
				len += ret;
			} else break;
		}
		UsbHostLog.logDebug(TAG, "recvAll len:" + len);
		if (len > 0) {
			if (len < total) {
				byte[] buf = new byte[len];
				System.arraycopy(recv, 0, buf, 0, len);
				return buf;
			}
			return recv;
		} else {
			// null signals a closed connection only when no bytes were read; other failures give
			// an empty array.
			if (ret == -101) //connection closed
				return null;
			else return new byte[0];
		}
	}

	private int writeFrame(byte[] data, int offset, int len) {
		UsbHostLog.logDebug(TAG, ">>cmdBulkOut");
		// A successful bulk out is answered by a status frame, so its buffer sizes are taken at
		// once.
		int ret = sendCommand((byte) 0, DEFAULT_TIMEOUT, data, offset, len);
		if (ret == 0) {
			parseBufferSizes();
			return len;
		} else {
			return ret;
		}
	}

	private int readFrame(byte[] recv, int offset, int len, int timeout) {
		UsbHostLog.logDebug(TAG, ">>cmdBulkIn");
		// The old framing limits the request to 507 bytes.
		int ret = sendCommand((byte) 1, timeout, null, 0, newProtocol ? len : Math.min(507, len));
		if (ret == 0) {
			// the peer answered with a status frame instead of data
			if (frameBuffer[1] == 2) {
				parseBufferSizes();
				return 0;
			}
			// The reply length is the 16-bit field at bytes 2 and 3, less the XOR byte in the new
			// framing; for example, bytes 0x0B 0x00 give 10 data bytes.
			int dataLen = (frameBuffer[2] & 0xFF | 0xFF00 & frameBuffer[3] << 8) - (newProtocol ? 1 : 0);
			// Rejects lengths beyond what was asked for or what frameBuffer holds, before anything
			// is copied.
			if (dataLen < 0 || dataLen > len || 4 + dataLen > frameBuffer.length) {
				UsbHostLog.logError(TAG, "cmdBulkIn invalid data len:" + dataLen + " explen:" + len);
				return -3;
			}
			System.arraycopy(frameBuffer, 4, recv, offset, dataLen);
			if (!newProtocol) {
				//send a zero-length package
				int vcomFrameLen = 4 + dataLen;
				int packetSize = secondEndpoint.getMaxPacketSize();
				// Triggers when the frame ends exactly on a packet boundary, for example 60 data
				// bytes plus the 4-byte header against 64-byte packets.
				if (vcomFrameLen % packetSize == 0) {
					flushZeroLengthPacket();
				}
			}
			return dataLen;
		} else {
			return ret;
		}
	}

	private int sendStatus() {
		UsbHostLog.logDebug(TAG, ">>cmdStatus");
		int ret = sendCommand((byte) 2, DEFAULT_TIMEOUT, null, 0, 0);
		if (ret == 0) {
			parseBufferSizes();
		}
		UsbHostLog.logDebug(TAG, "cmd status ret:" + ret);
		return ret;
	}

	private int sendReset() {
		UsbHostLog.logDebug(TAG, ">>cmdReset");
		int ret = sendCommand((byte) 3, DEFAULT_TIMEOUT, null, 0, 0);
		UsbHostLog.logDebug(TAG, "cmd reset ret:" + ret);
		return ret;
	}

	private int queryMaxData() {
		UsbHostLog.logDebug(TAG, ">>cmdMaxData");
		int ret = sendCommand((byte) 4, DEFAULT_TIMEOUT, null, 0, 0);
		if (ret == 0) {
			maxChunkSize = frameBuffer[4] & 0xFF | 0xFF00 & frameBuffer[5] << 8;
			UsbHostLog.logDebug(TAG, "peer device max data info:" + maxChunkSize);
		}
		UsbHostLog.logDebug(TAG, "cmd maxdata ret:" + ret);
		return ret;
	}

	/**
	 * Returns 0 on a verified reply, and -101 as soon as the connection is closed. After three
	 * failed attempts it returns the last error: -1 send failed, -2 receive failed or bad length,
	 * -3 wrong checksum, sequence or command. Reset only sends and reads no reply.
	 */
	private int sendCommand(byte cmd, int timeout, byte[] data, int offset, int len) {
		int sendLen = 0;
		int recvLen = 0;
		byte expectCMD = cmd;
		int crcLen = newProtocol ? 1 : 0;

		switch (cmd) {
			case 1: // bulk in
				sendLen = 4 + 2 + crcLen;
				// Leaves at least 16 bytes of payload room so a status reply, which may come
				// instead of data, still fits.
				recvLen = 4 + crcLen + Math.max(len, 16);
				break;
			case 0: // bulk out
				sendLen = 4 + len + crcLen;
				recvLen = 4 + 16 + crcLen;
				// A bulk out is acknowledged with a status frame, not an echo of command 0.
				expectCMD = 2;
				break;
			case 2: // status
				sendLen = 4 + crcLen;
				recvLen = 4 + 16 + crcLen;
				break;
			case 4: // max data
				sendLen = 4 + crcLen;
				recvLen = 6 + crcLen;
				break;
			case 3: // reset
				sendLen = 4 + crcLen;
				break;
		}

		// The sequence runs 1 through 15, then wraps to 0.
		sequence = (byte) (sequence + 1 & 0xF);
		int verify = 0;
		for (int i = 0; i < 3; i++) {
			int ret = 0;
			// The frame is rebuilt on every attempt because a previous reply may have overwritten
			// frameBuffer.
			frameBuffer[0] = sequence;
			frameBuffer[1] = cmd;
			switch (cmd) {
				case 0: // bulk out
					int dataLen = len + crcLen;
					frameBuffer[2] = (byte) (dataLen & 0xFF);
					frameBuffer[3] = (byte) (dataLen >> 8 & 0xFF);
					System.arraycopy(data, offset, frameBuffer, 4, len);
					if (newProtocol) {
						// New framing example: 10 data bytes give length 11, the XOR of bytes 0 to
						// 13 goes into byte 14, and 15 bytes are sent.
						frameBuffer[4 + len] = UsbProtocolUtil.xorChecksum(frameBuffer, 4 + len);
					} else {
						UsbProtocolUtil.addChecksum(frameBuffer);
					}
					break;
				case 1: // bulk in
					frameBuffer[2] = (byte) ((crcLen + 2) & 0xFF);
					frameBuffer[3] = 0;
					frameBuffer[4] = (byte) (len & 0xFF);
					frameBuffer[5] = (byte) (len >> 8 & 0xFF);
					if (newProtocol) {
						frameBuffer[6] = UsbProtocolUtil.xorChecksum(frameBuffer, 6);
					} else {
						UsbProtocolUtil.addChecksum(frameBuffer);
					}
					break;
				case 4: // max data
				case 2: // status
				case 3: // reset
					frameBuffer[2] = (byte) (crcLen & 0xFF);
					frameBuffer[3] = 0;
					if (newProtocol) {
						frameBuffer[4] = UsbProtocolUtil.xorChecksum(frameBuffer, 4);
					} else {
						UsbProtocolUtil.addChecksum(frameBuffer);
					}
					break;
			}
			ret = transferBulk(firstEndpoint, frameBuffer, 0,
					sendLen, timeout);

			if (ret == -101) {
				//connection closed
				return -101;
			}

			if (ret < 0) {
				UsbHostLog.logError(TAG, "get status0 err:" + ret + " seq:" + sequence);
				verify = -1;
				continue;//try again
			}
			if (cmd == 3) {
				return 0;
			}

			ret = transferBulk(secondEndpoint, frameBuffer, 0,
					recvLen, timeout);
			if (ret == -101) {
				//connection closed
				return -101;
			}

			if (ret < 0) {
				verify = -2;
				continue;//try again

			} else if (ret == 0) {
				return 0;
			}

			if (newProtocol) {
				// For an intact frame, the XOR over header, payload and trailing check byte is 0,
				// so verify also serves as the pass value.
				int replyDataLen = (frameBuffer[2] & 0xFF | 0xFF00 & frameBuffer[3] << 8);
				if (4 + replyDataLen > frameBuffer.length) {
					verify = -2;
				} else {
					verify = UsbProtocolUtil.xorChecksum(frameBuffer, 4 + replyDataLen);
				}
				UsbHostLog.logDebug(TAG, "ret: " + verify + " tmpLen: " + replyDataLen + " recvLen:" + recvLen);
			} else {
				verify = UsbProtocolUtil.verifyChecksum(frameBuffer);
				UsbHostLog.logDebug(TAG, "ret: " + verify + " recvLen:" + recvLen + " stBulkIo[0]:" + frameBuffer[0] + " stBulkIo[1]:" + frameBuffer[1] + " stBulkIo[2]:" + frameBuffer[2] + " stBulkIo[3]:" + frameBuffer[3]);
			}

			if (verify == 0 && frameBuffer[0] == sequence) {
				// A bulk in may be answered by a status frame when the peer has no data; readFrame
				// checks for that case.
				if (cmd == 1 && frameBuffer[1] == 2) {
					return 0;
				}
				if (frameBuffer[1] == expectCMD) {
					return 0;
				} else {
					UsbHostLog.logError(TAG, "status verify err2:" + verify + " seq:" + sequence);
					verify = -3;
				}
			} else {
				UsbHostLog.logError(TAG, "status verify err1:" + verify + " seq:" + sequence + " stBulkIo[0]:" + frameBuffer[0] + " stBulkIo[1]:" + frameBuffer[1] + " stBulkIo[2]:" + frameBuffer[2] + " stBulkIo[3]:" + frameBuffer[3]);
				verify = -3;
			}
		}
		UsbHostLog.logError(TAG, "cmd posvcom err:" + verify);
		return verify;
	}

	private void parseBufferSizes() {
		// The status payload holds the peer's pending send count at byte 12 and its free receive
		// space at byte 16, both as little-endian 32-bit values.
		peerSendBufferSize = UsbProtocolUtil.readInt(frameBuffer, 12, ByteOrder.LITTLE_ENDIAN);
		peerRecvBufferSize = UsbProtocolUtil.readInt(frameBuffer, 16, ByteOrder.LITTLE_ENDIAN);
		UsbHostLog.logDebug(TAG, "peer device send buffer size:" + peerSendBufferSize);
		UsbHostLog.logDebug(TAG, "peer device recv buffer size:" + peerRecvBufferSize);
	}
}
