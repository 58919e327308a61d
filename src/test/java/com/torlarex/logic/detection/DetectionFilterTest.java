package com.torlarex.logic.detection;

import static org.junit.Assert.assertEquals;

import com.torlarex.domain.detection.Detection;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The detection filters of {@link DetectionFilter} on the boxes of one camera frame.
 */
public class DetectionFilterTest {

    @Test
    public void aHandBecomesABottleOnlyWhenItSpansACap() {
        // A hand at the left frame edge, no cap in view: nothing to add.
        List<Detection> frame = new ArrayList<>(Arrays.asList(new Detection("hand", 0.9f, 0, 300, 400, 700, 1)));
        DetectionFilter.changeWrongDetectedHand(frame);
        assertEquals(1, frame.size());

        // The same hand holding a cap: a bottle with the hand's box is added.
        frame.add(new Detection("cap", 0.9f, 150, 320, 250, 380, 2));
        DetectionFilter.changeWrongDetectedHand(frame);
        assertEquals(3, frame.size());
        assertEquals("bottle", frame.get(2).getClassName());
        assertEquals(400, frame.get(2).getRight());
    }
}
