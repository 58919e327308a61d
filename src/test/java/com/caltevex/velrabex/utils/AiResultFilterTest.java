/*
 * Calls AiResultFilter's static filters directly on lists of boxes, each filter editing its list
 * in place. The result is compared as a "class@left" string in list order, so the test checks both
 * which boxes survive and in what order. The order of calls matters: in the two-bottle case,
 * filterBottleWithoutCap still needs the cap, so removeCap runs after it.
 */
package com.caltevex.velrabex.utils;

import static org.junit.Assert.assertEquals;

import com.brametec.rknn_yolov5.YoloDetector.DetectionInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import caltevex.velrabex.base.BaseApplication;

/**
 * The rules ZTL_YoloV8_app and the fraud handlers apply to the detector's boxes: bottles count only
 * with a cap, unsure boxes at the entrance side and the right edge go, duplicate boxes of one
 * container merge, and phantoms at the frame's borders are dropped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class AiResultFilterTest {

    /**
     * Every box gets class id 1 and an empty float array; only the class name, confidence and
     * corners vary.
     */
    private static DetectionInfo box(String name, float confidence, int left, int top, int right, int bottom) {
        return new DetectionInfo(name, confidence, left, top, right, bottom, new float[0], 1);
    }

    /**
     * Joins the boxes in list order, so the comparison also catches reordering.
     */
    private static String names(List<DetectionInfo> results) {
        return results.stream().map(d -> d.getClassName() + "@" + d.getLeft()).collect(Collectors.joining(","));
    }

    @Test
    public void bottlesNeedACapAndTheOneNearestTheCapIsKept() {
        // There is no cap in the frame, so the bottle goes while the can is untouched.
        List<DetectionInfo> noCap = new ArrayList<>(Arrays.asList(box("bottle", 0.9f, 500, 300, 900, 700), box("can", 0.9f, 1000, 300, 1200, 700)));
        AiResultFilter.filterBottleWithoutCap(noCap);
        assertEquals("can@1000", names(noCap));

        // The cap at 780..850 overlaps the right bottle (800..1200) and is far from the left one
        // (100..500), so only the right bottle is kept.
        List<DetectionInfo> twoBottles = new ArrayList<>(Arrays.asList(box("bottle", 0.9f, 100, 300, 500, 700),
                box("bottle", 0.9f, 800, 300, 1200, 700), box("cap", 0.9f, 780, 350, 850, 450)));
        AiResultFilter.filterBottleWithoutCap(twoBottles);
        // The cap is removed only after the bottles have been matched against it.
        AiResultFilter.removeCap(twoBottles);
        assertEquals("bottle@800", names(twoBottles));
    }

    @Test
    public void unsureBoxesAtTheEntranceOrTheRightEdgeAndCapsAndHandsAreDropped() {
        // Three boxes share confidence 0.5, yet the ones at left 400 and left 1750 go while the
        // one at 900 stays, so removal depends on position as well as confidence; the 0.8 box at
        // 300 survives, and the cap and the hand both go.
        List<DetectionInfo> results = new ArrayList<>(Arrays.asList(box("can", 0.5f, 400, 300, 600, 700),
                box("can", 0.5f, 1750, 300, 1900, 700), box("can", 0.5f, 900, 300, 1100, 700),
                box("can", 0.8f, 300, 300, 500, 700), box("cap", 0.9f, 950, 250, 1000, 300),
                box("hand", 0.9f, 1200, 200, 1500, 600)));
        AiResultFilter.removeCap(results);
        AiResultFilter.removeLowConfidence(results);
        AiResultFilter.removeLowConfidenceRightEdge(results);
        assertEquals("can@900,can@300", names(results));
    }

    @Test
    public void overlappingBoxesOfOneContainerKeepTheSurerOne() {
        // The first two boxes cover almost the same area; the 0.95 bottle is kept over the 0.7 can
        // even though the classes differ, and the separate can at 1200 is untouched.
        List<DetectionInfo> results = new ArrayList<>(Arrays.asList(box("can", 0.7f, 500, 300, 900, 700),
                box("bottle", 0.95f, 510, 310, 890, 690), box("can", 0.8f, 1200, 300, 1400, 700)));
        AiResultFilter.removeOverlappingResults(results);
        assertEquals("bottle@510,can@1200", names(results));
    }

    @Test
    public void phantomsAtTheBordersAreDropped() {
        // Left edge: only with another container to its right; a lone one stays.
        List<DetectionInfo> left = new ArrayList<>(Arrays.asList(box("can", 0.6f, 0, 500, 400, 900), box("can", 0.9f, 900, 300, 1200, 700)));
        AiResultFilter.removeLeftEdgePhantom(left);
        assertEquals("can@900", names(left));
        List<DetectionInfo> lone = new ArrayList<>(Arrays.asList(box("can", 0.6f, 0, 500, 400, 900)));
        AiResultFilter.removeLeftEdgePhantom(lone);
        assertEquals("can@0", names(lone));

        // Lower band: below the frame or wide and low; upper band: wide, short, on the top border.
        List<DetectionInfo> bands = new ArrayList<>(Arrays.asList(box("bottle", 0.9f, 100, 900, 1800, 1070),
                box("can", 0.9f, 700, 600, 900, 1100), box("bottle", 0.9f, 100, 0, 1300, 200),
                box("can", 0.9f, 800, 300, 1000, 800)));
        AiResultFilter.removeLowerBandPhantom(bands);
        AiResultFilter.removeUpperBandPhantom(bands);
        assertEquals("can@800", names(bands));
    }
}
