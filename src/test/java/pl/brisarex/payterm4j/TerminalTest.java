package pl.brisarex.payterm4j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
        frame[frame.length - 1] ^= 0x01;
        assertFalse(new FullPacket(frame).isValid());
    }
}
