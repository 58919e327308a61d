/*
 * Tests the receive side of CommProtocol over an in-memory link. Frames are built byte by byte and
 * queued as incoming data, and whatever the protocol sends back is captured. One test checks that
 * a single frame is returned and acknowledged. The other checks that a frame repeated after a
 * missed acknowledgement is acknowledged again under its own number, and that its data is not
 * taken twice.
 */
package pax.comm.protocol.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pax.comm.protocol.icomm.IProtoComm;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CommProtocolTest {

	/** A link whose incoming bytes are what the test wrote; what the protocol sends is kept. */
	private static class BytePipe implements IProtoComm {
		/**
		 * Bytes not yet read, first in first out; recv drains them from the front.
		 */
		final ArrayDeque<Byte> incoming = new ArrayDeque<>();
		/**
		 * Each send call is kept whole and in order, so tests can pick acknowledgements by index.
		 */
		final List<byte[]> sent = new ArrayList<>();

		void write(byte[] bytes) {
			for (byte b : bytes) incoming.add(b);
		}

		@Override public void send(byte[] data) { sent.add(data); }

		/**
		 * Returns at most len bytes, and fewer or none once the queue runs dry; it never blocks.
		 */
		@Override public byte[] recv(int len) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			while (len-- > 0 && !incoming.isEmpty()) out.write(incoming.poll());
			return out.toByteArray();
		}

		/**
		 * Drops unread incoming bytes but keeps the log of what was sent.
		 */
		@Override public void reset() { incoming.clear(); }

		@Override public boolean isConnected() { return true; }
	}

	/** STX, head code 1, pack 1000, frame, length, data, LRC (XOR of all before it), ETX. */
	private static byte[] dataFrame(int frameNo, byte[] data, boolean spoilLrc) {
		// The header is eight bytes: 2, 1, then 1000, the frame number and the data length, each
		// as two bytes with the high byte first.
		ByteArrayOutputStream f = new ByteArrayOutputStream();
		f.write(2); f.write(1);
		f.write(1000 >> 8); f.write(1000 & 0xff);
		f.write(frameNo >> 8); f.write(frameNo & 0xff);
		f.write(data.length >> 8); f.write(data.length & 0xff);
		f.write(data, 0, data.length);
		byte lrc = 0;
		// The LRC XORs every byte written so far, STX included. E.g. frame 1 with no data gives
		// 0x02^0x01^0x03^0xE8^0x00^0x01^0x00^0x00 = 0xE9.
		for (byte b : f.toByteArray()) lrc ^= b;
		// spoilLrc flips bits of the LRC so that it no longer matches the frame.
		f.write(spoilLrc ? lrc ^ 0x55 : lrc);
		f.write(3);
		return f.toByteArray();
	}

	@Test
	public void receivesFramedPackAndAcknowledgesIt() throws Exception {
		BytePipe pipe = new BytePipe();
		byte[] payload = "SALE 0.01".getBytes();
		pipe.write(dataFrame(1, payload, false));

		// recv returns only the data, with header and trailer stripped.
		assertArrayEquals(payload, new CommProtocol(pipe).recv());
		byte[] confirm = pipe.sent.get(0);
		// Index 8 is the first byte after the eight header bytes of the confirmation.
		assertEquals(6, confirm[8]); // ACK for frame 1
	}

	@Test
	public void reAcksRepeatedPreviousFrameWithItsOwnNumber() throws Exception {
		BytePipe pipe = new BytePipe();
		byte[] first = dataFrame(1, "SALE ".getBytes(), false);
		// Swapping the trailing 3 for 23 makes recv keep reading. The LRC still holds because it
		// does not cover the trailer.
		first[first.length - 1] = 23; // ETB: more frames follow
		pipe.write(first);
		// The same bytes again, so the same frame number 1.
		pipe.write(first); // the peer missed our ACK and sends frame 1 again
		pipe.write(dataFrame(2, "0.01".getBytes(), false));

		assertArrayEquals("SALE 0.01".getBytes(), new CommProtocol(pipe).recv());
		// sent[0] acknowledges the first copy and sent[1] the repeat.
		byte[] reAck = pipe.sent.get(1);
		assertEquals(6, reAck[8]);
		// Bytes 4 and 5 hold the frame number, high byte first.
		assertEquals(1, ((reAck[4] & 0xff) << 8) | (reAck[5] & 0xff)); // frame 1, not 2
	}
}
