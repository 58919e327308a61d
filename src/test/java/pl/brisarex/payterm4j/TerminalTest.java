package pl.brisarex.payterm4j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

import standin.terminal.FrobTerminalStandIn;

/** payterm4j against the Frob terminal stand-in: link test, refund, declined refund, bad frames. */
public class TerminalTest {

    private static boolean refund(FrobTerminalStandIn standIn, int amount) throws Exception {
        Terminal terminal = new Terminal(new InetSocketAddress("127.0.0.1", standIn.getPort()));
        CountDownLatch connected = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        AtomicBoolean success = new AtomicBoolean();
        terminal.setConnectActionListener(new Terminal.ConnectActionListener() {
            @Override public void onConnected() { connected.countDown(); }
            @Override public void onConnectionFailed() { }
            @Override public void onDisconnected() { }
        });
        terminal.setTransactionActionListener(new Terminal.TransactionActionListener() {
            @Override public void onSuccess() { success.set(true); done.countDown(); }
            @Override public void onFailed() { done.countDown(); }
        });
        try {
            terminal.start();
            assertTrue(connected.await(10, TimeUnit.SECONDS));
            // The SDK opens with a T1 link test and drops a request queued while that test runs
            // (PolandBrisarexTerminal resends such a refund); wait until the test is over.
            while (standIn.received().isEmpty()) Thread.sleep(50);
            Thread.sleep(FrobHelper.getAnswerTimeout(new FullPacket(FrobHelper.makeT1())) + 1000);
            terminal.doRefund(amount);
            assertTrue(done.await(20, TimeUnit.SECONDS));
            return success.get();
        } finally {
            terminal.stop();
        }
    }

    @Test
    public void refundIsSentAsS1AndApproved() throws Exception {
        try (FrobTerminalStandIn standIn = new FrobTerminalStandIn(5000)) {
            assertTrue(refund(standIn, 1234));
            List<List<String>> frames = standIn.received();
            // the link test goes first, then the refund with its amount
            assertEquals("T1", frames.get(0).get(1));
            List<String> s1 = frames.get(frames.size() - 1);
            assertEquals(List.of("S1", "Z", "", "1234"), s1.subList(1, 5));
        }
    }

    @Test
    public void declinedRefundFails() throws Exception {
        try (FrobTerminalStandIn standIn = new FrobTerminalStandIn(1000)) {
            assertFalse(refund(standIn, 1001));
        }
    }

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
