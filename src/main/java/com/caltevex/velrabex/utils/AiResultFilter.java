package com.caltevex.velrabex.utils;

import com.brametec.rknn_yolov5.YoloDetector;
import com.caltevex.velrabex.handler.logic.LogHandler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Post-processing filters over YOLO detection lists; every method edits the list it is given in
 * place, so the caller's list must be mutable.
 */
public class AiResultFilter {
    // We consider the frame size 1920x1080 for predefined regions
    // These constants should match the expected input frame size
    public static final int FRAME_WIDTH = 1920;
    public static final int FRAME_HEIGHT = 1080;

    // Upper band is the region near the top of image considered potential phantom region
    // and Lower band near the bottom of image. We only consider results with high width coverage & certain topness
    public static final float UPPER_BAND_MIN_WIDTH_FRACTION = 0.50f;
    public static final float LOWER_BAND_MIN_WIDTH_FRACTION = 0.78f;
    public static final float UPPER_BAND_MAX_TOP_FRACTION = 0.005f;
    public static final float UPPER_BAND_MAX_BOTTOM_FRACTION = 0.30f;
    public static final float LOWER_BAND_MIN_TOP_FRACTION = 0.65f;

    // Boxes starting or ending this far right count as right-edge detections.
    public static final int RIGHT_EDGE_LEFT_MIN = 1700;
    public static final int RIGHT_EDGE_RIGHT_MIN = 1880;


    // Container classes: bottle, can, flatten-bottle, flatten-can.
    private static boolean isContainerClass(String cls) {
        return "bottle".equals(cls) || "can".equals(cls)
                || "flatten-bottle".equals(cls) || "flatten-can".equals(cls);
    }

    // A container box counts as touching the left border when left <= 5.
    public static final int LEFT_EDGE_MAX = 5;

    // Minimum bottom of a left-edge box for it to count as lying low in the frame.
    public static final int LEFT_EDGE_PHANTOM_MIN_BOTTOM = FRAME_HEIGHT - 305; // 775

    // Maximum width of a left-edge phantom box, as a fraction of the frame width.
    public static final float LEFT_EDGE_PHANTOM_MAX_WIDTH_FRACTION = 0.47f; // 902.4 px ceiling

    // Another container box overrides a left-edge box when its right edge lies more than this
    // margin past the left-edge box's right edge and its confidence is higher by at least the gap.
    public static final int COMPANION_MIN_RIGHT_MARGIN = 300;
    public static final float COMPANION_MIN_CONFIDENCE_GAP = 0.15f;

    // A left-edge box below this confidence is treated as a possible phantom.
    public static final float LEFT_EDGE_PHANTOM_MAX_CONF = 0.75f;

    /**
     * Drop a container box that hugs the frame's left border, only when another container box
     * lies fully to its right or extends well past it at a clearly higher confidence.
     * <p>
     * A box counts as a left-edge phantom candidate when its left is at most {@link #LEFT_EDGE_MAX},
     * its width is at most {@link #LEFT_EDGE_PHANTOM_MAX_WIDTH_FRACTION} of the frame width, and it
     * either reaches down to {@link #LEFT_EDGE_PHANTOM_MIN_BOTTOM} or has a confidence below
     * {@link #LEFT_EDGE_PHANTOM_MAX_CONF}. Lists with fewer than two results are left untouched.
     */
    public static void removeLeftEdgePhantom(List<YoloDetector.DetectionInfo> results) {
        // Fewer than two results leaves nothing to compare against, so a lone left-edge box is
        // always kept.
        if (results == null || results.size() < 2) {
            return;
        }

        results.removeIf(box -> {
            if (!isContainerClass(box.getClassName())) {
                return false;
            }
            // Width ceiling is 1920 * 0.47 = 902.4 px; a box from left 0 to right 902 qualifies,
            // one to 903 does not.
            boolean hugsLeftOrigin = box.getLeft() <= LEFT_EDGE_MAX
                    && (box.getRight() - box.getLeft()) <= FRAME_WIDTH * LEFT_EDGE_PHANTOM_MAX_WIDTH_FRACTION;
            // Bottom limit is 1080 - 305 = 775, so a box reaching y = 775 or lower counts,
            // whatever its confidence.
            boolean onConveyor = hugsLeftOrigin && box.getBottom() >= LEFT_EDGE_PHANTOM_MIN_BOTTOM;
            boolean smokePhantom = hugsLeftOrigin && box.getConfidence() < LEFT_EDGE_PHANTOM_MAX_CONF;
            if (!onConveyor && !smokePhantom) {
                return false;
            }
            // The scan runs over the list removeIf is currently editing; a companion already
            // removed earlier in the same pass may or may not still be seen, so the result can
            // depend on list order.
            boolean dropped = results.stream().anyMatch(b ->
                    b != box
                            && isContainerClass(b.getClassName())
                            && (b.getLeft() > box.getRight() || overlappingCompanion(box, b)));
            if (dropped) {
                LogHandler.info("[AiResultFilter.removeLeftEdgePhantom] dropped left-edge phantom: " + detectionInfoString(box));
            }
            return dropped;
        });
    }

    /** True when {@code winner} reaches well past the right edge of {@code phantom} at a clearly higher confidence. */
    static boolean overlappingCompanion(YoloDetector.DetectionInfo phantom, YoloDetector.DetectionInfo winner) {
        // Example: phantom right 600 at 0.50 is overridden by a box ending past 900 at confidence
        // 0.65 or higher.
        return winner.getRight() > phantom.getRight() + COMPANION_MIN_RIGHT_MARGIN
                && winner.getConfidence() >= phantom.getConfidence() + COMPANION_MIN_CONFIDENCE_GAP;
    }

    /**
     * Remove lower band phantom containers: below the frame, or very wide boxes near the bottom.
     */
    public static void removeLowerBandPhantom(List<YoloDetector.DetectionInfo> results) {
        // No null or size guard here, unlike removeLeftEdgePhantom; a null list throws.
        results.removeIf(box -> {
            if (!isContainerClass(box.getClassName())) {
                return false;
            }
            // Any container box whose bottom passes 1080 is dropped, regardless of its width.
            boolean outOfFrame = box.getBottom() > FRAME_HEIGHT;
            // Lower band means width at least 0.78 * 1920 = 1497.6 px and top at or below 0.65 *
            // 1080 = 702 px.
            boolean wideLowerBand = (box.getRight() - box.getLeft()) >= LOWER_BAND_MIN_WIDTH_FRACTION * FRAME_WIDTH
                    && box.getTop() >= LOWER_BAND_MIN_TOP_FRACTION * FRAME_HEIGHT;
            if (outOfFrame || wideLowerBand) {
                LogHandler.info("[AiResultFilter.removeLowerBandPhantom] dropped lower-band phantom ("
                        + (outOfFrame ? "below the frame" : "too large and too low") + "): " + detectionInfoString(box));
                return true;
            }
            return false;
        });
    }

    /**
     * Remove wide, short container boxes hugging the top border.
     */
    public static void removeUpperBandPhantom(List<YoloDetector.DetectionInfo> results) {
        results.removeIf(box -> {
            if (!isContainerClass(box.getClassName())) {
                return false;
            }
            // All three bounds must hold: top at most 5.4 px, bottom at most 324 px, width at
            // least 960 px.
            boolean hugsTopBorder = box.getTop() <= UPPER_BAND_MAX_TOP_FRACTION * FRAME_HEIGHT;
            boolean shortUpperBand = box.getBottom() <= UPPER_BAND_MAX_BOTTOM_FRACTION * FRAME_HEIGHT;
            boolean wideUpperBand = (box.getRight() - box.getLeft()) >= UPPER_BAND_MIN_WIDTH_FRACTION * FRAME_WIDTH;
            if (hugsTopBorder && shortUpperBand && wideUpperBand) {
                LogHandler.info("[AiResultFilter.removeUpperBandPhantom] dropped upper-band phantom: " + detectionInfoString(box));
                return true;
            }
            return false;
        });
    }

    /**
     * Drops cap, no_cap and hand entries, so run it only after filterBottleWithoutCap and
     * changeWrongDetectedHand have read them.
     */
    public static void removeCap(List<YoloDetector.DetectionInfo> results) {
        results.removeIf(det ->
                det.getClassName().equals("cap") || det.getClassName().equals("no_cap") || det.getClassName().equals("hand"));
    }

    /**
     * Removes detections near the right edge whose confidence is below JianCe.
     */
    public static void removeLowConfidenceRightEdge(List<YoloDetector.DetectionInfo> results) {
        results.removeIf(det -> {
                    // Either test suffices: a box starting at x >= 1700 or ending at x >= 1880.
                    return (det.getLeft() >= 1700 || det.getRight() >= 1880)
                            && det.getConfidence() < ZTL_YoloV8_app.JianCe;
                }
        );
    }

    public static void removeLowConfidence(List<YoloDetector.DetectionInfo> results) {
        // Removes detections below JianCe confidence that start at or left of x = 450.
        results.removeIf(det -> det.getConfidence() < ZTL_YoloV8_app.JianCe && det.getLeft() <= 450);
    }

    /**
     * Calculates the area of a DetectionInfo bounding box.
     */
    public static double calculateArea(YoloDetector.DetectionInfo det) {
        // Negative extents clamp to 0, so an inverted box has area 0 rather than a negative area.
        return Math.max(0, det.getRight() - det.getLeft()) * Math.max(0, det.getBottom() - det.getTop());
    }

    /**
     * Calculates the Intersection over Union (IoU) of two bounding boxes.
     */
    public static double calculateOverlappingIoU(YoloDetector.DetectionInfo a, YoloDetector.DetectionInfo b) {
        int x1 = Math.max(a.getLeft(), b.getLeft());
        int y1 = Math.max(a.getTop(), b.getTop());
        int x2 = Math.min(a.getRight(), b.getRight());
        int y2 = Math.min(a.getBottom(), b.getBottom());

        // Touching edges give x2 == x1, which passes this check and yields an intersection of 0.
        if (x2 < x1 || y2 < y1) {
            return 0.0;
        }

        double intersection = (x2 - x1) * (y2 - y1);
        // If both boxes have zero area and touch, the denominator is 0 and the division gives NaN,
        // not 0.
        return intersection / (calculateArea(a) + calculateArea(b) - intersection);
    }

    /**
     * Calculates the ratio of the intersection area to the area of box {@code a}, capped at 1.
     * Useful when one container (e.g. bottle) is mostly inside another (e.g. can).
     */
    public static double calculateContainmentRatio(YoloDetector.DetectionInfo a, YoloDetector.DetectionInfo b) {
        int x1 = Math.max(a.getLeft(), b.getLeft());
        int y1 = Math.max(a.getTop(), b.getTop());
        int x2 = Math.min(a.getRight(), b.getRight());
        int y2 = Math.min(a.getBottom(), b.getBottom());

        if (x2 < x1 || y2 < y1) {
            return 0.0;
        }

        // Containment is measured against a only, so it is not symmetric; a zero-area a divides by
        // 0.
        return Math.min(1.0, (x2 - x1) * (y2 - y1) / calculateArea(a));
    }

    /**
     * Returns a formatted string representation of a DetectionInfo object for logging.
     */
    public static String detectionInfoString(YoloDetector.DetectionInfo determineInfo) {
        return "ClassName: " + determineInfo.getClassName()
                + ",Confidence: " + determineInfo.getConfidence()
                + ",Left:" + determineInfo.getLeft()
                + ",Top:" + determineInfo.getTop()
                + ",Right:" + determineInfo.getRight()
                + ",Bottom:" + determineInfo.getBottom();
    }

    /**
     * Removes overlapping can/bottle pairs based on IoU and containment ratio.
     * Keeps the box with higher confidence if an overlap is found.
     */
    public static void removeOverlappingResults(List<YoloDetector.DetectionInfo> dealInfoList) {
        // Only "can" and "bottle" take part; flattened classes are never deduplicated here.
        if (dealInfoList.size() <= 1) {
            return;
        }

        // We iterate through the list and check for overlaps between can and bottle
        for (int i = 0; i < dealInfoList.size(); i++) {
            YoloDetector.DetectionInfo determineInfoA = dealInfoList.get(i);
            for (int j = i + 1; j < dealInfoList.size(); j++) {
                YoloDetector.DetectionInfo determineInfoB = dealInfoList.get(j);

                // We specifically check for can/bottle overlaps
                boolean isCanA = determineInfoA.getClassName().equals("can") || determineInfoA.getClassName().equals("bottle");
                boolean isCanB = determineInfoB.getClassName().equals("can") || determineInfoB.getClassName().equals("bottle");

                if (isCanA && isCanB) {
                    double iou = calculateOverlappingIoU(determineInfoA, determineInfoB);
                    double containment = Math.max(calculateContainmentRatio(determineInfoA, determineInfoB),
                            calculateContainmentRatio(determineInfoB, determineInfoA));

                    LogHandler.d("[FraudDetectionHandler.removeOverlappingResults] Check Overlapping: A: " + detectionInfoString(determineInfoA));
                    LogHandler.d("[FraudDetectionHandler.removeOverlappingResults] Check Overlapping: B: " + detectionInfoString(determineInfoB));
                    LogHandler.d("[FraudDetectionHandler.removeOverlappingResults] Overlapping Threshold:" + iou + ",Containment Ration: " + containment);

                    // If they overlap significantly or one is mostly within the other
                    if (iou > 0.5 || containment > 0.9) {
                        // Remove the one with lower confidence
                        if (determineInfoA.getConfidence() >= determineInfoB.getConfidence()) {
                            dealInfoList.remove(j);
                            // After removal, the list size has changed, so we should restart the check
                            removeOverlappingResults(dealInfoList);
                            return;
                        } else {
                            dealInfoList.remove(i);
                            // After removal, the list size has changed, so we should restart the check
                            removeOverlappingResults(dealInfoList);
                            return;
                        }
                    }
                }
            }
        }
    }

    public static void filterBottleWithoutCap(List<YoloDetector.DetectionInfo> results) {
        // A single result passes untouched, even a lone bottle with no cap; an empty list goes on
        // to the checks.
        if (results.size() == 1) {
            return;
        }

        boolean hasBottle = results.stream().anyMatch(res -> "bottle".equals(res.getClassName()));
        boolean hasCap = results.stream().anyMatch(res -> "cap".equals(res.getClassName()) || "no_cap".equals(res.getClassName()));

        if (hasBottle && !hasCap) {
            List<YoloDetector.DetectionInfo> filteredList = results.stream()
                    .filter(res -> !"bottle".equals(res.getClassName()))
                    .collect(Collectors.toList());
            results.clear();
            results.addAll(filteredList);
            LogHandler.info("[AiResultFilter.filterBottleWithoutCap] Removed all bottles because no cap/no_cap detected.");
        } else if (hasBottle && hasCap) {
            long bottleCount = results.stream().filter(res -> "bottle".equals(res.getClassName())).count();
            if (bottleCount > 1) {
                LogHandler.info("[AiResultFilter.filterBottleWithoutCap] Multiple bottles detected. Count: " + bottleCount + ". Finding the best match with cap/no_cap...");

                // Find the first cap or no_cap box to use as reference
                int refLeft = results.stream()
                        .filter(res -> "cap".equals(res.getClassName()) || "no_cap".equals(res.getClassName()))
                        .findFirst()
                        .map(YoloDetector.DetectionInfo::getLeft)
                        .orElse(0);

                // Find the bottle that is closest to the reference cap/no_cap
                YoloDetector.DetectionInfo bestBottle = results.stream()
                        .filter(res -> "bottle".equals(res.getClassName()))
                        .min(Comparator.comparingInt(res -> Math.abs(res.getLeft() - refLeft)))
                        .orElse(null);

                if (bestBottle != null) {
                    // Create a new list and add the best bottle and all non-bottle objects
                    List<YoloDetector.DetectionInfo> finalResults = new ArrayList<>();
                    // The kept bottle moves to the front, so the list order changes.
                    finalResults.add(bestBottle);
                    finalResults.addAll(results.stream()
                            .filter(res -> !"bottle".equals(res.getClassName()))
                            .collect(Collectors.toList()));

                    results.clear();
                    results.addAll(finalResults);
                    LogHandler.info("[FraudDetectionHandler.filterBottleWithoutCap] Filtered multiple bottles. Only kept the one closest to cap/no_cap. Reference Left: " + refLeft + ", Kept Bottle Left: " + bestBottle.getLeft());
                }
            }
        }
    }

    public static void changeWrongDetectedHand(List<YoloDetector.DetectionInfo> results) {
        // 当 hand 的 left 不大于 cap/no_cap 的 left 且 hand 的 right 不小于 cap/no_cap 的 right 时（hand 包住瓶盖），
        // 按 hand 的位置新增一个 bottle，否则不做处理。
        // 获取 cap 或 no_cap 的 left 和 right 值（两者都有时以 no_cap 为准）
        Optional<YoloDetector.DetectionInfo> cap = results.stream().filter(res -> "cap".equals(res.getClassName())).findFirst();
        Optional<YoloDetector.DetectionInfo> no_cap = results.stream().filter(res -> "no_cap".equals(res.getClassName())).findFirst();
        // 获取hand的left和right值
        Optional<YoloDetector.DetectionInfo> hand = results.stream().filter(res -> "hand".equals(res.getClassName())).findFirst();
        // With neither cap nor no_cap, the targets stay 0 and no bottle is added.
        int target_left = 0;
        int target_right = 0;
        if (cap.isPresent()) {
            target_left = cap.get().getLeft();
            target_right = cap.get().getRight();
        }
        if (no_cap.isPresent()) {
            target_left = no_cap.get().getLeft();
            target_right = no_cap.get().getRight();
        }
        if (hand.isPresent() && (cap.isPresent() || no_cap.isPresent())
                && hand.get().getLeft() <= target_left && hand.get().getRight() >= target_right) {
            // 新增一个bottle(复制hand同样的left,top,right,bottom值)
            YoloDetector.DetectionInfo handAnchor = hand.get();
            // The synthetic bottle takes JianCe as its confidence, so it sits at the threshold
            // that the low-confidence filters test with a strict < and survives them.
            YoloDetector.DetectionInfo newBottle = new YoloDetector.DetectionInfo("bottle", (float) ZTL_YoloV8_app.JianCe,
                    handAnchor.getLeft(), handAnchor.getTop(), handAnchor.getRight(), handAnchor.getBottom(),
                    handAnchor.getKeypoints(), handAnchor.getTrackId());
            results.add(newBottle);
        }
    }

    /**
     * Only the first hand is checked in changeWrongDetectedHand, while this scans every entry.
     */
    private boolean hasHand(List<YoloDetector.DetectionInfo> results) {
        boolean handDetected = false;
        for (YoloDetector.DetectionInfo det : results) {
            if (det.getClassName().equals("hand")) {
                handDetected = true;
            }
        }
        return handDetected;
    }
}
