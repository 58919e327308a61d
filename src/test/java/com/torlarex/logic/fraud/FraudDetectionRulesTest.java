/*
 * Checks the rules that FraudDetection applies to successive frames and photo-eye states. frames
 * builds one bottle per frame at a given left edge, or an empty frame for a negative value, with
 * times 100 ms apart. A container that enters as far as the exit and then disappears is clean,
 * while one pulled back out of view throws FraudException. Two detections in one frame throw
 * TooManyObjectsException. A fourth eye that stays uncovered for 1.5 s is reported, and one that
 * was covered is not. startFraudDetection resets the watch before each case.
 */
package com.torlarex.logic.fraud;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torlarex.domain.detection.Detection;
import com.torlarex.domain.fraud.FraudException;
import com.torlarex.domain.fraud.TooManyObjectsException;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The fraud rules of {@link FraudDetection} on the detections of successive camera frames (times
 * relative to the start of the watch): the container must reach the exit before it leaves the
 * view, must come in alone, and must cover the last photo eye in time.
 */
public class FraudDetectionRulesTest {

    /**
     * The instance is kept between the cases of one test and reset with startFraudDetection.
     */
    private final FraudDetection fraud = new FraudDetection();

    @Before
    public void watch() {
        fraud.startFraudDetection();
    }

    /**
     * One bottle with the given left edge and a box 500 wide. The list can be changed, so a second
     * detection can be added to it.
     */
    private static List<Detection> bottleAt(int left) {
        return new ArrayList<>(Arrays.asList(new Detection("bottle", 0.9f, left, 450, left + 500, 610, 1)));
    }

    /**
     * Frame times run 100, 200 and so on, counted from the last start. A negative value gives an
     * empty frame, meaning the container is out of view.
     */
    private void frames(int... lefts) throws Exception {
        long time = 0;
        for (int left : lefts) {
            fraud.processNewFrame(time += 100, left < 0 ? new ArrayList<>() : bottleAt(left));
        }
    }

    @Test
    public void aContainerMustReachTheExitBeforeItLeavesTheView() throws Exception {
        // In as far as the exit (left edge 450 or more), then out of view: clean.
        frames(100, 200, 300, 400, 500, 600, -1);

        // Resets the watch, so the second sequence is judged on its own.
        fraud.startFraudDetection();
        try {
            // Pulled back out of view at 250.
            frames(100, 200, 250, -1);
            fail("a container taken back out is fraud");
        } catch (FraudException expected) {
            // the rule
        }
    }

    @Test(expected = TooManyObjectsException.class)
    public void containersComeInOneAtATime() throws Exception {
        // Two bottles in the same frame, with left edges 900 and 100 and ids 1 and 2.
        List<Detection> two = bottleAt(900);
        two.add(new Detection("bottle", 0.9f, 100, 450, 500, 610, 2));
        fraud.processNewFrame(100, two);
    }

    @Test
    public void theLastPhotoEyeMustBeCoveredWithinItsTime() {
        // The fourth flag stands for eye 4. At 100 ms eye 1 is covered, which is not fraud. At 1
        // 600 ms eye 4 has never been covered, so the call returns true.
        assertFalse(fraud.verifyEyeLightHistory(100, true, false, false, false));
        assertTrue("eye 4 never covered after 1.5 s", fraud.verifyEyeLightHistory(1_600, false, false, true, false));

        fraud.startFraudDetection();
        // After a reset, eye 4 is covered at 100 ms. At 1 600 ms it no longer counts as never
        // covered.
        assertFalse(fraud.verifyEyeLightHistory(100, false, false, false, true));
        assertFalse("eye 4 was covered", fraud.verifyEyeLightHistory(1_600, false, false, false, false));
    }
}
