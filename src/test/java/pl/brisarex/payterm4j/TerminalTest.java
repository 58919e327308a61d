/*
 * Tests payterm4j framing and retry. An S1 frame is built, parsed, checked and then corrupted in
 * its last byte. A handler given a request that is never acknowledged is polled past several
 * one-second gaps until it reports that request as failed.
 */
package pl.brisarex.payterm4j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** payterm4j's frames: the LRC is checked and the fields are split. */
public class TerminalTest {

    @Test
    public void lrcIsCheckedAndFieldsSplit() {
        byte[] frame = FrobHelper.makeS1('Z', "", 50);
        FullPacket packet = new FullPacket(frame);
        assertTrue(packet.isValid());
        assertEquals("S1", packet.getType());
        assertTrue(FrobHelper.toReadable(frame, frame.length).contains("<FS>S1<FS>"));
        // Flipping the lowest bit of the last byte must make the packet invalid.
        frame[frame.length - 1] ^= 0x01;
        assertFalse(new FullPacket(frame).isValid());
    }

    @Test
    public void unacknowledgedRequestIsAbandonedAfterThreeAttempts() throws Exception {
        FrobHandler handler = new FrobHandler();
        assertTrue(handler.addMessage(new FullPacket(FrobHelper.makeS1('Z', "", 50))));
        Grip<Packet> grip = new Grip<>();
        assertTrue(handler.takePacket(grip)); // attempt 1, never acknowledged
        // Each pass sleeps 1.1 s before polling, so every poll comes more than a second after the
        // previous one.
        for (int i = 0; i < 3; i++) { // attempts 2 and 3, then the handler gives up
            Thread.sleep(1100);
            handler.takePacket(grip);
        }
        List<FullPacket> result = new ArrayList<>();
        assertTrue(handler.tryGetResponse(result)); // reported as failed
        // A null at index 1 marks the failure; the content of index 0 is not checked.
        assertNull(result.get(1));
        // A new message is accepted afterwards, so the failed one no longer holds the handler.
        assertTrue(handler.addMessage(new FullPacket(FrobHelper.makeS1('Z', "", 60))));
    }
}
