/*
 * Feeds hand-built detection frames to the AiDetectionProcessor singleton and reads the decision
 * it stores in the L88LogicHandler singleton. setUp allows sizes from 0 to 500 in both directions,
 * clears the result to -1 and starts a check. processFrame returns false while the check is still
 * undecided and true on the frame that decides it. tearDown resets the processor, because both
 * singletons carry over between tests.
 */
package com.caltevex.velrabex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brametec.rknn_yolov5.YoloDetector.DetectionInfo;
import com.caltevex.velrabex.handler.L88LogicHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import caltevex.velrabex.base.BaseApplication;

/**
 * The size decision of a deposit's AI check (AiDetectionProcessor over the detector's frames) besides
 * the in-range case of AiDetectionJobTest: 1 once an out-of-range size is stable, 2 for several
 * containers and 99 for a hand, each ending the check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class AiDetectionProcessorTest {
    private final AiDetectionProcessor processor = AiDetectionProcessor.getInstance();
    private final L88LogicHandler logic = L88LogicHandler.getInstance();

    /**
     * Copied into an ArrayList so the frame can be resized, which the fixed-size list from
     * Arrays.asList cannot be.
     */
    private static List<DetectionInfo> frame(DetectionInfo... boxes) {
        return new ArrayList<>(Arrays.asList(boxes));
    }

    /**
     * Only the horizontal extent changes; top 300, bottom 800, confidence 0.9 and class id 1 are
     * fixed.
     */
    private static DetectionInfo can(int left, int right) {
        return new DetectionInfo("can", 0.9f, left, 300, right, 800, new float[0], 1);
    }

    @Before
    public void setUp() {
        logic.setMinLength(0);
        logic.setMaxLength(500);
        logic.setMinHeight(0);
        logic.setMaxHeight(500);
        // -1 is not one of the outcomes asserted here, so a decision shows up as a change from it.
        logic.setAiResult(-1);
        processor.startDetection();
    }

    @After
    public void tearDown() {
        processor.reset();
    }

    @Test
    public void containerLongerThanAllowedIsOutOfRangeOnceItsSizeIsStable() {
        // With the maximum length lowered to 40, the 200-pixel-wide box at 860..1060 is out of
        // range; four identical frames give no decision and the fifth ends the check with 1.
        logic.setMaxLength(40);
        for (int i = 0; i < 4; i++) {
            assertFalse(processor.processFrame(null, frame(can(860, 1060))));
        }
        assertTrue(processor.processFrame(null, frame(can(860, 1060))));
        assertEquals(1, logic.getAiResult());
    }

    @Test
    public void twoContainersOrAHandEndTheCheckAtOnce() {
        // Two containers in a single frame end the check on that frame with result 2, without
        // waiting for a stable size.
        assertTrue(processor.processFrame(null, frame(can(300, 500), can(1000, 1200))));
        assertEquals(2, logic.getAiResult());

        // The previous check has ended, so a new one must be started before the hand frame is fed
        // in.
        processor.startDetection();
        assertTrue(processor.processFrame(null, frame(new DetectionInfo("hand", 0.9f, 600, 200, 900, 600, new float[0], 2))));
        assertEquals(99, logic.getAiResult());
    }
}
