/*
 * Feeds WeightSettling timed, numbered load-cell readings after a start with a tare of 40 g, and
 * checks when offer returns a settled weight. In the first case, agreeing readings settle at or
 * after 500 ms, and a broken run with an empty reading and a repeated frame starts over. In the
 * second case, readings that never agree settle on the median of three.
 */
package com.torlarex.hardware.deposit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * How the deposit weight settles from the load cell's frames (a tare of 40 g): readings count from
 * 500 ms on, a frame seen twice counts once, readings within 2 g of the tare are empty and break
 * the run; three readings within 3 g or two within 1 g settle it, else the median of three.
 */
public class WeightSettlingTest {

    /**
     * JUnit creates a new test instance for each test, so each test starts with a fresh settling
     * and sequence 0.
     */
    private final WeightSettling settling = new WeightSettling();
    /**
     * The last frame number offered. start takes its current value, so the next offer is a new
     * frame.
     */
    private long sequence;

    /**
     * Each call offers the next frame number, so none of them counts as a repeat.
     */
    private Integer offer(long at, int grams) {
        return settling.offer(at, ++sequence, grams);
    }

    @Test
    public void agreeingReadingsSettleAfterTheSettleTime() {
        settling.start(0, sequence, 40);
        // Three readings of 70. The first two, at 100 and 200 ms, return null because they come
        // before 500 ms. The reading at 600 ms settles on 70.
        assertNull(offer(100, 70));
        assertNull("too early", offer(200, 70));
        assertEquals(Integer.valueOf(70), offer(600, 70));
        assertTrue(settling.agreed());

        // A run broken by an empty reading and a repeated frame starts again.
        settling.start(0, sequence, 40);
        // The restart at time 0 keeps the current sequence. 600 then 42, where 42 is within 2 g of
        // the 40 g tare and so counts as empty and breaks the run.
        assertNull(offer(600, 70));
        assertNull("empty", offer(700, 42));
        // Passes the same sequence as the last frame, so this 71 is a repeat and counts once.
        assertNull(settling.offer(800, sequence, 71));
        // 75 and then 76 are two readings within 1 g, so the run settles on the later one, 76.
        assertNull(offer(900, 75));
        assertEquals(Integer.valueOf(76), offer(1000, 76));
    }

    @Test
    public void withoutAgreementTheMedianOfThreeIsTaken() {
        settling.start(0, sequence, 40);
        // 100, 106 and 112 are 6 g apart, so no two agree. The median of the three, 106, is
        // returned and agreed() is false.
        assertNull(offer(600, 100));
        assertNull(offer(700, 106));
        assertEquals(Integer.valueOf(106), offer(800, 112));
        assertFalse(settling.agreed());
    }
}
