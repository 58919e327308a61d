/*
 * Runs a framed link protocol over an IProtoComm channel. send splits a package into numbered
 * frames and waits for an ACK or NAK after each one; recv reassembles frames and confirms each
 * one. Every frame has an 8-byte header (STX, head code, then big-endian pack, frame and
 * data-length numbers), followed by the data, an XOR LRC and an ETX or ETB marker. A sync
 * handshake fetches packSize and frameSize from the peer when they are unknown. The counters and
 * sizes are instance state shared by sync, send and receive.
 */
package pax.comm.protocol.api;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import pax.comm.protocol.exception.EcrProtocolException;
import pax.comm.protocol.icomm.IProtoComm;

public class CommProtocol {
	private static final String TAG = "CommProtocol";

	/**
	 * Result of one received data frame: its payload, and whether an ETB marker says more frames
	 * follow.
	 */
	private static class RecvResult {
		private byte[] data;
		private boolean hasMore;
	}

	/**
	 * One raw frame split as it was read: 8 header bytes, the payload, and 2 tail bytes (LRC then
	 * end marker).
	 */
	private static class CommFrame {
		private byte[] head;
		private byte[] data;
		private byte[] tail;
	}

	private IProtoComm comm;
	/**
	 * Negotiated maximum package and frame payload sizes; -1, or any value not above zero, makes
	 * sendPack run a sync first.
	 */
	int packSize = -1;
	int frameSize = -1;
	/**
	 * Pack number written into data frames and expected on received ones; frameNo counts frames
	 * within the current package from 1.
	 */
	int packNo = 1000;
	int frameNo = 0;

	/**
	 * stx, etx, ack, nak and etbNext hold the ASCII control codes their names match; headCode is
	 * the second byte of every frame and must match on receive.
	 */
	private byte headCode = 1;
	private byte stx = 2;
	private byte etbNext = 23;
	private byte etx = 3;
	private byte ack = 6;
	private byte nak = 21;

	public CommProtocol(IProtoComm comm) {
		this.comm = comm;
		this.resetState();
	}

	/**
	 * Synchronized, so concurrent send and recv calls on one instance run one at a time.
	 */
	public synchronized void send(byte[] data) throws EcrProtocolException {
		this.sendPack(data);
	}

	public synchronized byte[] recv() throws EcrProtocolException {
		return this.recvPack();
	}

	private void resetState() {
		this.packSize = -1;
		this.frameSize = -1;
		this.packNo = 1000;
		this.frameNo = 0;
	}

	/**
	 * A null channel counts as disconnected; most methods here check this first and throw
	 * ERR_PROTO_CONN.
	 */
	private boolean checkConnected() {
		return this.comm != null && this.comm.isConnected();
	}

	/**
	 * XOR of length bytes from offset. For bytes 02 01 00 01 the result is 02^01^00^01 = 02.
	 */
	private byte calcLrc(byte[] data, int offset, int length) {
		byte lrc = 0;

		for (int i = 0; i < length; ++i) {
			lrc ^= data[i + offset];
		}

		return lrc;
	}

	/**
	 * Called after framing or LRC errors: sleeps 500 ms, then resets the channel; does nothing
	 * when disconnected.
	 */
	private void clearIncoming() {
		if (this.checkConnected()) {
			Debug.debug(TAG, "clearFlush clearing incoming garbage bytes");
			SystemClock.sleep(500L);
			this.comm.reset();
		}

	}

	/**
	 * Handshake with up to three attempts. Each attempt sends the sync frame, awaits a confirm for
	 * frame 1 and, on ACK, reads the size response. A NAK or any protocol exception just moves to
	 * the next attempt.
	 */
	public void synWithSlave() throws EcrProtocolException {
		if (!this.checkConnected()) {
			Debug.warn(TAG, "synWithSlave isConnect false");
			throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_CONN);
		} else {
			int retry = 0;

			while(true) {
				int attempt = retry++;
				if (attempt < 3) {
					Debug.info(TAG, "synWithSlave start sync");

					try {
						this.sendSynFrame();
						int confirm = this.recvConfirm(1);
						if (confirm == this.ack) {
							Debug.debug(TAG, "sendFrame has recved ACK, send package: " + this.packNo + ", frame: " + this.frameNo + " sucess");
							this.recvSynResp();
							return;
						}

						if (confirm == this.nak) {
							Debug.debug(TAG, "sendFrame recved NAK " + this.frameNo);
						}
					} catch (EcrProtocolException ex) {
						Debug.error(TAG, "synWithSlave, error:" + ex.getExceptionCode());
					}
					continue;
				}

				// After three failed attempts the sizes go back to -1, so the next sendPack
				// retries the handshake.
				Debug.warn(TAG, "synWithSlave failed");
				this.packSize = -1;
				this.frameSize = -1;
				throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_SYNC);
			}
		}
	}

	/**
	 * Builds a 10-byte control frame with pack number 1, frame 1 and no data. Its LRC is the XOR
	 * of the 8 header bytes: 02 01 00 01 00 01 00 00 gives 03.
	 */
	private void sendSynFrame() throws EcrProtocolException {
		if (!this.checkConnected()) {
			Debug.warn(TAG, "sendSynFrame isConnect false");
			throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_CONN);
		} else {
			Debug.info(TAG, "sendSynFrame start");
			byte[] synData;
			int idx = 0;
			synData = new byte[10];

			synData[idx++] = stx; //STX
			synData[idx++] = headCode; // head code
			synData[idx++] = 0; // data type
			synData[idx++] = 1;
			synData[idx++] = 0; // frame number
			synData[idx++] = 1;
			synData[idx++] = 0; // data length
			synData[idx++] = 0;
			synData[idx++] = calcLrc(synData, 0, idx); //LRC

			synData[idx++] = etx; //ETX
			Debug.debug(TAG, "sendSynFrame synData = " + ByteUtil.toHex(synData));
			this.comm.reset();
			this.comm.send(synData);
			//初始化请求同步帧
			this.packNo = 1000;
			this.frameNo = 1;
		}
	}

	/**
	 * Reads the peer's reply to sync. The pack number must be 1, and the 8 data bytes are two
	 * big-endian ints, packSize then frameSize; data 00 00 04 00 00 00 01 00 gives 1024 and 256.
	 * The peer frame number is only logged.
	 */
	private void recvSynResp() throws EcrProtocolException {
		Debug.info(TAG, "recvSynResp try to recv sync response");
		CommProtocol.CommFrame recvFrame = new CommProtocol.CommFrame();
		this.recvFrame(recvFrame);
		if (recvFrame.data.length != 8) {
			Debug.error(TAG, "recvSynResp sync resp's data must be 8 bytes");
			throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_SYNC);
		} else {
			short peerPackNo = ByteUtil.getShort(recvFrame.head, 2);
			short peerFrameNo = ByteUtil.getShort(recvFrame.head, 4);
			Debug.debug(TAG, "recvSynResp peerPackNo = " + peerPackNo);
			Debug.debug(TAG, "recvSynResp peerFrameNo = " + peerFrameNo);
			if (peerPackNo != 1) {
				Debug.error(TAG, "recvSynResp frame is not sync Frame");
				throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_SYNC);
			} else {
				Debug.debug(TAG, "recvSynResp recv sync resp success ");
				this.packSize = ByteUtil.getInt(recvFrame.data, 0);
				this.frameSize = ByteUtil.getInt(recvFrame.data, 4);
				this.packNo = 1000;
				Debug.debug(TAG, "recvSynResp packSize = " + this.packSize);
				Debug.debug(TAG, "recvSynResp frameSize = " + this.frameSize);
			}
		}
	}

	/**
	 * Fills recvFrame in three reads: 8 header bytes, then as many data bytes as the header's
	 * length field, then 2 tail bytes. A short or missing read throws ERR_PROTO_NO_ENOUGH_DATA
	 * without clearing the channel. A bad STX, head code or end marker throws
	 * ERR_PROTO_DATA_FORMAT and a bad LRC throws ERR_PROTO_CHECKSUM, both after clearIncoming.
	 */
	private void recvFrame(CommProtocol.CommFrame recvFrame) throws EcrProtocolException {
		if (!this.checkConnected()) {
			Debug.warn(TAG, "recvFrame isConnect false");
			throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_CONN);
		} else {
			Debug.warn(TAG, "recvFrame");
			recvFrame.head = this.comm.recv(8);
			int headlen = 0;
			if (recvFrame.head != null) {
				headlen = recvFrame.head.length;
			}

			Debug.debug(TAG, "recvFrame head len = " + headlen);
			if (recvFrame.head != null && headlen == 8) {
				Debug.debug(TAG, "recvFrame head = " + ByteUtil.toHex(recvFrame.head));
				if (recvFrame.head[0] == this.stx && recvFrame.head[1] == this.headCode) {
					// The LRC is accumulated piecewise: header, then data, then the received LRC
					// byte; a correct frame XORs to zero.
					byte head_lrc = this.calcLrc(recvFrame.head, 0, 8);        //LRC

					short dataLen = ByteUtil.getShort(recvFrame.head, 6);        //data length
					Debug.debug(TAG, "recvFrame head dataLen = " + dataLen);
					recvFrame.data = this.comm.recv(dataLen);
					if (recvFrame.data != null && recvFrame.data.length == dataLen) {
						Debug.debug(TAG, "recvFrame recv data = " + ByteUtil.toHex(recvFrame.data));

						byte data_lrc = (byte) (head_lrc ^ this.calcLrc(recvFrame.data, 0, dataLen));
						recvFrame.tail = this.comm.recv(2);
						if (recvFrame.tail != null && recvFrame.tail.length == 2) {
							Debug.debug(TAG, "recvFrame recv tail = " + ByteUtil.toHex(recvFrame.tail));
							// The end marker is checked before the LRC, so a frame with both
							// faults reports a data format error.
							if (recvFrame.tail[1] != this.etx && recvFrame.tail[1] != this.etbNext) {
								Debug.error(TAG, "recv tail[1] not MSG_ETX_END or MSG_ETX_NEXT");
								this.clearIncoming();
								throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_DATA_FORMAT);
							}

							byte lrc = (byte) (recvFrame.tail[0] ^ data_lrc);
							if (lrc != 0) {
								Debug.error(TAG, "recvFrame check lrc failed lrc = " + lrc);
								this.clearIncoming();
								throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_CHECKSUM);
							}
							Debug.debug(TAG, "recvFrame end ");
						} else {
							Debug.error(TAG, "recvFrame receive tail fail");
							throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_NO_ENOUGH_DATA);
						}
					} else {
						Debug.error(TAG, "recvFrame receive data fail");
						if (recvFrame.data != null) {
							Debug.info(TAG, "just receive data len:" + recvFrame.data.length);
						}

						throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_NO_ENOUGH_DATA);
					}
				} else {
					Debug.error(TAG, "recvFrame receive head fail, first byte is not stx");
					this.clearIncoming();
					throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_DATA_FORMAT);
				}
			} else {
				Debug.error(TAG, "recvFrame  receive head fail");
				throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_NO_ENOUGH_DATA);
			}
		}
	}

	/**
	 * Builds an 11-byte confirm frame: pack number 0, the given frame number big-endian, data
	 * length 1 and a single ACK or NAK byte. It does not wait for any reply.
	 */
	private void sendConfirmFrame(int frameNo, byte confirmCode) throws EcrProtocolException {
		if (!this.checkConnected()) {
			Debug.warn(TAG, "sendConfirmFrame isConnect false");
			throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_CONN);
		} else {
			Debug.info(TAG, "sendConfirmFrame frameNo = " + frameNo + ", confirmCode = " + confirmCode);
			byte[] sendData;
			int idx = 0;
			sendData = new byte[11];

			sendData[idx++] = stx; //STX
			sendData[idx++] = headCode; // head code
			sendData[idx++] = 0; // data type

			sendData[idx++] = 0;
			sendData[idx++] = (byte) (frameNo >> 8); // frame number
			sendData[idx++] = (byte) frameNo;
			sendData[idx++] = 0; // data length
			sendData[idx++] = 1;

			sendData[idx++] = confirmCode; // ACK or NAK
			sendData[idx++] = calcLrc(sendData, 0, idx); //LRC

			sendData[idx++] = etx; //ETX
			Debug.debug(TAG, "sendConfirmFrame sendData = " + ByteUtil.toHex(sendData));
			this.comm.send(sendData);
			Debug.warn(TAG, "sendConfirmFrame finished");
		}
	}

	/**
	 * Reads one frame and classifies it by pack number. 1000 or more is a data frame and throws
	 * ERR_PROTO_RECV. 0 with a matching frame number must carry exactly one ACK or NAK byte, which
	 * is returned. 2 returns 2, which sendFrame answers with a sync. Anything else throws
	 * ERR_PROTO_RECV.
	 */
	private byte recvConfirm(int frameNo) throws EcrProtocolException {
		Debug.warn(TAG, "recvConfirm confirm frame:" + frameNo);
		CommProtocol.CommFrame recvFrame = new CommProtocol.CommFrame();
		this.recvFrame(recvFrame);
		short peerPackNo = ByteUtil.getShort(recvFrame.head, 2);
		short peerFrameNo = ByteUtil.getShort(recvFrame.head, 4);
		Debug.debug(TAG, "recvConfirm peerPackNo = " + peerPackNo + ",peerFrameNo:" + peerFrameNo);
		if (peerPackNo >= 1000) {
			Debug.warn(TAG, "recvConfirm  frame is not confirm frame, retry to recv confirm  frame ");
			throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_RECV);
		} else if (peerPackNo == 0 && frameNo == peerFrameNo) {
			// && binds tighter than ||: the frame is rejected when its length is not 1, or when
			// its byte is neither ACK nor NAK.
			if (recvFrame.data.length != 1 || recvFrame.data[0] != this.ack && recvFrame.data[0] != this.nak) {
				Debug.warn(TAG, "recvConfirm frame data invalid, data is not 0x06 or 0x15");
				throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_RECV);
			} else {
				return recvFrame.data[0];
			}
		} else if (peerPackNo == 2) {
			return 2;
		} else {
			Debug.warn(TAG, "recvConfirm frame number dose not match, peerPackNo:" + peerPackNo);
			Debug.warn(TAG, "recvConfirm recv out step frame, do sync");
			throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_RECV);
		}
	}

	/**
	 * Sends one data frame of data.length + 10 bytes using the current packNo and frameNo, ending
	 * in ETX if isEnd and ETB otherwise, with up to three attempts. Returns 0 on ACK, and 1 when
	 * an out-of-step reply forced a sync, which tells sendPack to restart the package. A NAK or a
	 * short read resends the same bytes.
	 */
	private int sendFrame(byte[] data, boolean isEnd) throws EcrProtocolException {
		if (!this.checkConnected()) {
			Debug.warn(TAG, "sendFrame isConnect false");
			throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_CONN);
		} else {
			Debug.debug(TAG, "sendFrame try to send package " + this.packNo + " frame " + this.frameNo);
			byte[] sendData = new byte[data.length + 10];
			int idx = 0;

			sendData[idx++] = stx;
			sendData[idx++] = headCode;
			sendData[idx++] = (byte) (this.packNo >> 8);
			sendData[idx++] = (byte) this.packNo;
			sendData[idx++] = (byte) (this.frameNo >> 8);
			sendData[idx++] = (byte) this.frameNo;
			sendData[idx++] = (byte) (data.length >> 8);
			sendData[idx++] = (byte) data.length;
			System.arraycopy(data, 0, sendData, idx, data.length);
			idx += data.length;
			// The LRC covers the 8 header bytes and the payload, matching what recvFrame checks.
			sendData[idx] = calcLrc(sendData, 0, 8 + data.length);

			if (isEnd)
				sendData[idx + 1] = etx;
			else
				sendData[idx + 1] = etbNext;

			Debug.debug(TAG, "sendFrame current frame data: " + ByteUtil.toHex(sendData));
			int retry = 0;

			while (retry++ < 3) {
				if (retry > 1) {
					Debug.debug(TAG, "sendFrame re-sending data... countdown:" + (retry + 1));
				} else {
					Debug.debug(TAG, "sendFrame sending data...");
				}


				try {
					this.comm.reset();

					this.comm.send(sendData);

					Debug.debug(TAG, "sendFrame waiting for resp ACK/NAK...");
					int confirm = this.recvConfirm(this.frameNo);
					if (confirm == this.ack) {
						Debug.debug(TAG, "sendFrame has recved ACK, send package: " + this.packNo + ",frame: " + this.frameNo + " success");
						return 0;
					}

					if (confirm == this.nak) {
						Debug.debug(TAG, "sendFrame recved NAK, resend frame:" + this.frameNo + ", continue...");
					} else if (confirm == 2) {
						Debug.warn(TAG, "sendFrame  receive out step frame, need sync:" + this.frameNo + ", continue...");
						this.synWithSlave();
						return 1;
					}
				} catch (EcrProtocolException ex) {
					if (ex.getExceptionCode() == EcrProtocolException.ERR_PROTO_NO_ENOUGH_DATA) {
						continue;
					}
					if (ex.getExceptionCode() == EcrProtocolException.ERR_PROTO_CANCEL) {
						throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_SEND);
					}

					if (ex.getExceptionCode() == EcrProtocolException.ERR_PROTO_SYNC) {
						throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_SEND);
					}

					Debug.error(TAG, "sendFrame EcrProtocolException: " + ex.getLocalizedMessage());
					Debug.error(TAG, "sendFrame recvMsg error (timeout(recv nothing,not enough data), data format error, lrc check error), try resend fram");
					throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_RECV);
				}
			}

			Debug.error(TAG, "sendFrame retry recv frame fail");
			throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_RECV);
		}
	}

	/**
	 * Splits data into frames of at most frameSize bytes, numbered from 1, syncing first if the
	 * sizes are not yet known. For 600 bytes and frameSize 256 the frames are 256, 256 and 88
	 * bytes, numbered 1 to 3, and only the last carries ETX. Data longer than packSize is rejected
	 * before anything is sent.
	 */
	private void sendPack(byte[] data) throws EcrProtocolException {
		if (!this.checkConnected()) {
			Debug.warn(TAG, "sendPack isConnect false");
			throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_CONN);
		} else {
			Debug.info(TAG, "begin sendPack " + " this.packSize=" + this.packSize + ", this.packNo=" + this.packNo + ", this.frameSize=" + this.frameSize);
			if (this.packSize <= 0 || this.frameSize <= 0) {
				this.synWithSlave();
			}

			Debug.info(TAG, "begin sendPack " + " sendData.length=" + data.length);
			int frames;
			if (data.length > this.packSize) {
				throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_PACKAGE_TOO_LONG);
			} else {
				frameNo = 0;
				Debug.debug(TAG, "sendPack begin send data");
				frames = (data.length + this.frameSize - 1) / this.frameSize;
				Debug.debug(TAG, "sendPack this package include : " + frames + " frame");
				int offset = 0;

				// Empty data sends no frame at all.
				while (offset < data.length) {
					++this.frameNo;
					int remain;
					boolean isLast;
					byte[] dataToSend;
					// Strict less-than means a remainder exactly equal to frameSize still goes out
					// as the last frame: 512 bytes give two 256-byte frames, the second ending in
					// ETX.
					if (offset + this.frameSize < data.length) {
						remain = this.frameSize;
						dataToSend = new byte[remain];
						System.arraycopy(data, offset, dataToSend, 0, remain);
						offset += this.frameSize;
						isLast = false;
					} else {
						int lastLength = data.length - offset;
						Debug.debug(TAG, "sendPack last remain bytes = " + lastLength);
						dataToSend = new byte[lastLength];
						System.arraycopy(data, offset, dataToSend, 0, lastLength);
						offset += data.length - offset;
						isLast = true;
					}

					int sendResult = this.sendFrame(dataToSend, isLast);
					Debug.info(TAG, "sendFrame,ret=" + sendResult + ",frameNo:" + frameNo);
					if (sendResult == 0) {
						if (isLast) {
							Debug.debug(TAG, "sendPack send package: " + this.packNo + " success");
							return;
						}
					} else if (sendResult == 1) {
						Debug.info(TAG, "sendPack try resend whole package");
						offset = 0;
						frameNo = 0;
					}
				}

			}
		}
	}

	/**
	 * Waits for the frame numbered this.frameNo over up to three attempts. Control frames (pack
	 * number below 1000) are discarded. A repeat of the previous frame is re-acknowledged and
	 * ignored. An LRC or format error sends a NAK for the current frame. Each of these uses one
	 * attempt. On success it ACKs the frame and fills result.
	 */
	private void recvDataFrame(CommProtocol.RecvResult result) throws EcrProtocolException {
		if (!this.checkConnected()) {
			Debug.warn(TAG, "recvDataFram isConnect false");
			throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_CONN);
		} else {
			Debug.info(TAG, "recvDataFrame try to recv package: " + this.packNo + " frame: " + this.frameNo);
			// The same CommFrame is reused across attempts; recvFrame overwrites its fields each
			// time.
			CommProtocol.CommFrame recvFrame = new CommProtocol.CommFrame();
			int retryCnt = 0;

			while (retryCnt++ < 3) {
				try {
					this.recvFrame(recvFrame);
					short peerPackNo = ByteUtil.getShort(recvFrame.head, 2);
					short peerFrameNo = ByteUtil.getShort(recvFrame.head, 4);
					Debug.debug(TAG, "recvDataFrame peerPackNo = " + peerPackNo);
					Debug.debug(TAG, "recvDataFrame peerFrameNo = " + peerFrameNo);
					Debug.debug(TAG, "recvDataFrame this.packNo = " + this.packNo);
					Debug.debug(TAG, "recvDataFrame this.frameNo = " + this.frameNo);
					// Pack number 2 forces a sync; the ERR_PROTO_RECV thrown here passes through
					// the catch below and is rethrown.
					if (peerPackNo == 2) {
						Debug.debug(TAG, "recvDataFrame, received out step frame, request to sync...");
						this.synWithSlave();
						throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_RECV);
					}

					if (peerPackNo < 1000) {
						Debug.debug(TAG, "recvDataFrame, received control frame, discard, continue recv data frame");
					} else {
						// Out of step when the pack number differs, or when the frame number is
						// neither the current one nor the previous one. With packNo 1000 and
						// frameNo 3, only frames 3 and 2 of pack 1000 pass.
						if (peerPackNo != this.packNo || peerFrameNo != this.frameNo && peerFrameNo != this.frameNo - 1) {
							Debug.debug(TAG, "recvDataFrame outof step, request do sync, then terminate recv");
							this.synWithSlave();
							throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_RECV);
						}

						if (peerFrameNo != this.frameNo - 1) {
							Debug.debug(TAG, "recvDataFrame recv package: " + this.packNo + " frame: " + this.frameNo + " success");
							this.sendConfirmFrame(this.frameNo, this.ack);
							result.data = recvFrame.data;
							// recvFrame lets only ETX or ETB through, so one of these branches
							// always sets hasMore.
							if (recvFrame.tail[1] == this.etbNext) {
								Debug.warn(TAG, "recvDataFrame has next frame, continue to recv next frame");
								result.hasMore = true;
							} else if (recvFrame.tail[1] == this.etx) {
								Debug.warn(TAG, "recvDataFrame last frame");
								result.hasMore = false;
							}

							return;
						}

						Debug.debug(TAG, "recvDataFrame it is previous frame, discard, send ACK and continue to recv...");
						this.sendConfirmFrame(this.frameNo - 1, this.ack);
					}
				} catch (EcrProtocolException ex) {
					Debug.error(TAG, "recvDataFrame, e:" + ex);
					if (ex.getExceptionCode() == EcrProtocolException.ERR_PROTO_CHECKSUM || ex.getExceptionCode() == EcrProtocolException.ERR_PROTO_DATA_FORMAT) {
						Debug.error(TAG, "recvDataFrame LRC error, send NAK, continue recv...");
						this.sendConfirmFrame(this.frameNo, this.nak);
						continue;
					}

					Debug.error(TAG, "recvDataFrame EcrProtocolException: " + ex.getExceptionCode());
					throw ex;
				}
			}

			Debug.error(TAG, "recvDataFrame retry recv frame fail");
			throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_RECV);
		}
	}

	/**
	 * Receives one package by calling recvDataFrame with frameNo 1, 2, 3 and so on until a frame
	 * ends in ETX, appending each payload. Any exception from recvDataFrame aborts the package and
	 * discards what was gathered.
	 */
	private byte[] recvPack() throws EcrProtocolException {
		if (!this.checkConnected()) {
			Debug.warn(TAG, "recvPack isConnect false");
			throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_CONN);
		} else {
			Debug.info(TAG, "recvPack begin to recv data");
			CommProtocol.RecvResult frame = new CommProtocol.RecvResult();
			frame.hasMore = true;
			this.frameNo = 0;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			while (frame.hasMore) {
				++this.frameNo;
				this.recvDataFrame(frame);

				try {
					bos.write(frame.data);
				} catch (IOException ex) {
					Debug.error(TAG, "recvPack IOException：" + ex);
				}
			}

			if (this.packNo == 0) {
				Debug.error(TAG, "recvPack reset currentPageNum");
				this.packNo = 1000;
			}

			byte[] pack = bos.toByteArray();
			Debug.debug(TAG, "recvPack ++++++++++++++++++Received Package++++++++++++++++++++");
			Debug.debug(TAG, "recvPack total len: " + pack.length);
			Debug.debug(TAG, "recvPack received data : " + ByteUtil.toHex(pack));
			Debug.debug(TAG, "+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
			return pack;
		}
	}

	/**
	 * Tries sendCancelFrame up to three times. Success means the write returned without an
	 * exception, since no confirm is awaited; after three failures it throws ERR_PROTO_SEND.
	 */
	public void sendCancelPack() throws EcrProtocolException {
		if (!this.checkConnected()) {
			Debug.warn(TAG, "sendCancelPack isConnect false");
			throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_CONN);
		} else {
			Debug.info(TAG, "start sendCancelPack");
			int attempt = 0;

			while (attempt++ < 3) {
				try {
					this.sendCancelFrame();
					Debug.warn(TAG, "sendCancelPack send cancel frame,success");
					return;
				} catch (EcrProtocolException ex) {
					Debug.error(TAG, "sendCancelPack EcrProtocolException: " + ex.getMessage() + "continue do cancel...");
					Debug.error(TAG, "the " + attempt + " times to cancel");
				}
			}

			Debug.warn(TAG, "sendCancelPack try to do  cancel,failed");
			throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_SEND);
		}
	}

	/**
	 * Sends a 10-byte control frame with pack number 4, frame 1 and no data; the LRC of 02 01 00
	 * 04 00 01 00 00 is 06. packNo and frameNo are only logged, not changed.
	 */
	private void sendCancelFrame() throws EcrProtocolException {
		if (!this.checkConnected()) {
			Debug.warn(TAG, "sendCancelFrame isConnect false");
			throw new EcrProtocolException(EcrProtocolException.ERR_PROTO_CONN);
		} else {
			Debug.debug(TAG, "sendCancelFrame try to send package " + this.packNo + " frame " + this.frameNo);
			byte[] sendData;
			int idx = 0;
			sendData = new byte[10];

			sendData[idx++] = stx; //STX
			sendData[idx++] = headCode; // head code
			sendData[idx++] = 0; // data type
			sendData[idx++] = 4;
			sendData[idx++] = 0; // frame number
			sendData[idx++] = 1;
			sendData[idx++] = 0; // data length
			sendData[idx++] = 0;
			sendData[idx++] = this.calcLrc(sendData, 0, 8); //LRC

			sendData[idx++] = etx; //ETX
			Debug.debug(TAG, "sendCancelFrame Data = " + ByteUtil.toHex(sendData));
			this.comm.send(sendData);
			Debug.debug(TAG, "sendCancelFrame current frame data: " + ByteUtil.toHex(sendData));
		}
	}
}
