/*
 * Checks when ContainerSizing.onFrame returns a final result. Each frame is the same list of
 * detections, fed for at most 40 frames. The output is the outcome and the frame number at which
 * it was decided. A steady bottle is sized sooner when the start limits give a window than with
 * Limits.NONE. A hand or a second bottle ends the cycle at the first frame. start resets the cycle
 * between cases.
 */
package com.torlarex.logic.vision;

import static org.junit.Assert.assertEquals;

import com.torlarex.domain.detection.Detection;
import com.torlarex.logic.dimension.CameraPerspektiveCorrection;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The sizing rules of {@link ContainerSizing} on the detections of successive chamber frames: a
 * container whose record names a size is sized once four frames within it agree, one whose record
 * names none once five frames agree; a hand or a second container ends the cycle as a finding.
 */
public class ContainerSizingRulesTest {

    /**
     * The numeric arguments are passed as the production code expects them, and the log is
     * dropped.
     */
    private final ContainerSizing sizing = new ContainerSizing(new CameraPerspektiveCorrection(), 1.0, 1.0, 0.7f, line -> { });

    /**
     * A bottle with the given left edge and a box 520 wide.
     */
    private static Detection bottle(int left) {
        return new Detection("bottle", 0.9f, left, 450, left + 520, 610, 1);
    }

    /** Frames until the cycle decides; the outcome and the number of frames it took. */
    private String frames(List<Detection> frame) {
        // Every frame gets a fresh copy of the list, so changes made inside onFrame cannot carry
        // over into the next frame. After 40 frames without a final result, the helper reports
        // undecided.
        for (int n = 1; n <= 40; n++) {
            ContainerSizing.Result result = sizing.onFrame(new ArrayList<>(frame));
            if (result.isFinal()) {
                return result.outcome + " after " + n;
            }
        }
        return "undecided";
    }

    @Test
    public void aSteadyContainerIsSizedSoonerWhenItsRecordNamesTheSize() {
        // The window runs from 1 to 10 000 in both ranges, so the steady bottle's measurements
        // fall inside it.
        sizing.start(new ContainerSizing.Limits(1, 10_000, 1, 10_000));
        // Three measurements in a row within the record's window are accepted at once.
        assertEquals("SIZED after 3", frames(Arrays.asList(bottle(700))));

        // Without a window, five frames must agree with their running median.
        sizing.start(ContainerSizing.Limits.NONE);
        assertEquals("SIZED after 5", frames(Arrays.asList(bottle(700))));
    }

    @Test
    public void aHandOrASecondContainerEndsTheCycle() {
        sizing.start(ContainerSizing.Limits.NONE);
        // The hand appears in the first frame together with the bottle, so the cycle ends at frame
        // 1.
        assertEquals("HAND after 1", frames(Arrays.asList(bottle(700),
                new Detection("hand", 0.9f, 200, 300, 400, 500, 2))));

        sizing.start(ContainerSizing.Limits.NONE);
        // A second bottle at left edge 100 in the first frame gives MULTIPLE at once.
        assertEquals("MULTIPLE after 1", frames(Arrays.asList(bottle(700), bottle(100))));
    }
}
