package com.torlarex.logic.vision;

import com.torlarex.domain.detection.Detection;
import com.torlarex.domain.optical.AiDimension;
import com.torlarex.logic.detection.DetectionGeometry;
import com.torlarex.logic.dimension.CameraPerspektiveCorrection;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/**
 * Decides the size of the container in the chamber from successive frames of
 * detections.
 *
 * <p>A container is sized when enough measurements within the record's limits
 * agree in height, on a few lucky frames in a row that fit the limits, or when
 * the running median of accepted frames stays steady. Hands, flattened
 * containers and several containers at once end the cycle as findings. After
 * too many frames the last measurement within the limits is taken, or the
 * cycle times out.
 */
public final class ContainerSizing {

    private static final String BOTTLE = "bottle";
    private static final String CAN = "can";
    private static final String FLAT_BOTTLE = "flatten-bottle";
    private static final String FLAT_CAN = "flatten-can";
    private static final String HAND = "hand";

    /**
     * Counted over every frame of the cycle, including frames with no container, and never reset
     * before start.
     */
    private static final int MAX_DETECTION_ATTEMPTS = 30;

    /** Frames within the limits in a row that are accepted without a baseline. */
    private static final int FAST_ACCEPT_REQUIRED_COUNT = 3;

    /** Accepted frames kept for the running median. */
    private static final int MEDIAN_WINDOW_SIZE = 5;
    /** Largest change between the measurement and the median that still counts as steady. */
    private static final float STABILITY_THRESHOLD = 10.0f;
    /** Frames agreeing within {@link #STABILITY_THRESHOLD} needed before we stop counting. */
    private static final int STABLE_REQUIRED_COUNT = 5;

    /** A length below this share of the baseline at a steady height is ignored as jitter. */
    private static final float SHRINK_OUTLIER_RATIO = 0.92f;
    /** Tolerance on the steady side of that test. */
    private static final float HEIGHT_OUTLIER_TOLERANCE = 3.0f;

    /** Unmeasurable or unstable frames in a row before the baseline is reset. */
    private static final int MAX_BAD_FRAMES = 3;

    /** Two container boxes overlapping more than this are one container seen twice. */
    private static final double OVERLAP_IOU = 0.5;

    /** Or one box more than this much inside the other: one container seen twice. */
    private static final double OVERLAP_CONTAINMENT = 0.9;

    /** Detections whose left edge is at or below this pixel are ignored. */
    private static final int MIN_LEFT_PIXEL = 10;

    private final CameraPerspektiveCorrection correction;
    private final double widthRatio;
    private final double heightRatio;
    private final float confidenceFloor;
    private final Trace trace;

    /**
     * NONE makes allow() always false, so fast accept, the candidate vote and the timeout fallback
     * can never fire.
     */
    private Limits limits = Limits.NONE;
    private final Deque<AiDimension> recent = new ArrayDeque<>();
    /**
     * Kept across baseline resets until too many frames without a container clear it; the timeout
     * falls back on it.
     */
    private AiDimension lastValidWithinLimits;
    private String lastClassName;
    /**
     * Left, top, width and height in pixels of the last container measured; it goes into every
     * SIZED result.
     */
    private int[] lastBox;
    
    private int attempts;
    private int stableCount;
    private int badFrames;
    private int fastAcceptCount;
    private boolean finished;

    public ContainerSizing(CameraPerspektiveCorrection correction, double widthRatio,
                           double heightRatio, float confidenceFloor, Trace trace) {
        this.correction = correction;
        this.widthRatio = widthRatio;
        this.heightRatio = heightRatio;
        this.confidenceFloor = confidenceFloor;
        this.trace = trace;
    }

    /**
     * Starts a fresh cycle against the given limits; {@code null} means no limits.
     * Everything the previous cycle learned is forgotten.
     */
    public void start(Limits limits) {
        this.limits = limits == null ? Limits.NONE : limits;
        recent.clear();
        // validCandidates is declared further down with its own constants and must be cleared here
        // as well.
        validCandidates.clear();
        lastValidWithinLimits = null;
        lastClassName = null;
        lastBox = null;

        attempts = 0;
        stableCount = 0;
        badFrames = 0;
        fastAcceptCount = 0;
        finished = false;
        log("[ContainerSizing.start] measuring against " + this.limits.minLengthMm + "-"
                + this.limits.maxLengthMm + " mm long, " + this.limits.minHeightMm + "-"
                + this.limits.maxHeightMm + " mm across"
                + (this.limits.unspecified() ? " (the record names no size)" : ""));
    }

    /** @return {@code true} as long as the measurement of this cycle is not decided */
    public boolean isRunning() {
        return !finished;
    }

    /**
     * Considers one chamber frame.
     *
     * @param detections raw detections of the frame
     * @return what this frame has to decide
     */
    public Result onFrame(List<Detection> detections) {
        // Later frames do not count as attempts and never replace the result that finished the
        // cycle.
        if (finished) {
            // The cycle is decided; further frames change nothing.
            return new Result(Outcome.PENDING, null, null, null);
        }

        attempts++;
        List<Detection> kept = usable(detections);

        // Hand, flattened and several-container findings are checked before measuring, so any one
        // of them wins over a steady size.
        Result terminal = terminalFinding(kept);
        if (terminal != null) {
            return finish(terminal);
        }

        AiDimension measured = measureSingleContainer(kept);
        if (measured == null) {
            // A frame without a container breaks the fast-accept run
            fastAcceptCount = 0;

            // badFrames is shared with the unstable-frame count below, so disagreeing frames and
            // empty frames add to the same run.
            if (++badFrames >= MAX_BAD_FRAMES) {
                // Too many frames without a measurement: forget everything learned so far
                log("[ContainerSizing.onFrame] " + badFrames + " frames without a measurement — starting over");
                recent.clear();
                validCandidates.clear();
                lastValidWithinLimits = null;
                stableCount = 0;
                badFrames = 0;
            }
            return timeoutOrPending();
        }

        trackCandidate(measured);
        // Tracked for the timeout even when it later breaks stability.
        if (limits.allow(measured)) {
            lastValidWithinLimits = measured;
        }

        // The height vote goes first and needs no baseline, so four agreeing frames within the
        // limits finish even while recent is unsteady.
        if (hasSteadyCandidates()) {
            return finish(new Result(Outcome.SIZED, median(validCandidates), lastClassName, "validCandidates", lastBox));
        }

        // Frames within the limits in a row may be accepted directly, with or without a baseline
        if (limits.allow(measured)) {
            fastAcceptCount++;
            if (fastAcceptCount >= FAST_ACCEPT_REQUIRED_COUNT) {
                return finish(new Result(Outcome.SIZED, measured, lastClassName, "fastAccept", lastBox));
            }
        } else {
            fastAcceptCount = 0;
        }

        // recent is empty only at the start of a cycle or after an empty-frame reset; the
        // unstable-frame reset below always leaves one entry.
        if (recent.isEmpty()) {
            // The measurement becomes the first entry of the baseline
            remember(measured);
            // The frame that seeds the baseline already counts as the first stable frame, so four
            // further agreeing frames reach five.
            stableCount = 1;
            badFrames = 0;
            return timeoutOrPending();
        }

        // Median of up to five remembered frames; with an even count the upper middle value is
        // taken.
        AiDimension baseline = median(recent);
        float dw = Math.abs(measured.getWidth() - baseline.getWidth());
        float dh = Math.abs(measured.getHeight() - baseline.getHeight());
        // Both width and height must lie within 10 mm of the median; e.g. median 200x65 and a
        // frame of 208x70 is stable.
        if (dw <= STABILITY_THRESHOLD && dh <= STABILITY_THRESHOLD) {
            stableCount++;
            badFrames = 0;
            remember(measured);

            if (stableCount >= STABLE_REQUIRED_COUNT) {
                return finish(new Result(Outcome.SIZED, median(recent), lastClassName, "stableMedian", lastBox));
            }
        } else if (isShrinkOutlier(measured, baseline)) {
            // A shorter length at a steady height is ignored without counting as a bad frame
            int shrinkPercent = (measured.getWidth() * 100) / Math.max(1, baseline.getWidth());
            log("[ContainerSizing.onFrame] frame ignored: length shrank to " + shrinkPercent + "% at a steady height");
        } else {
            // Repeated disagreement: the new measurement becomes the baseline
            if (++badFrames >= MAX_BAD_FRAMES) {
                log("[ContainerSizing.onFrame] " + badFrames + " unstable frames — baseline reset to "
                        + measured.getWidth() + "x" + measured.getHeight() + " mm");
                recent.clear();
                // The old baseline is dropped entirely and the disagreeing frame starts a new one,
                // counting as one stable frame.
                remember(measured);
                stableCount = 1;
                badFrames = 0;
            }
        }

        return timeoutOrPending();
    }

    /**
     * The detections of one frame as the state machine is allowed to see them.
     *
     * <p>Detections below the confidence floor or too close to the left edge are
     * dropped, and double sightings of one container are removed.
     *
     * @param detections raw detections from the frame
     * @return filtered detections, which the state machine may base its decision on
     */
    private List<Detection> usable(List<Detection> detections) {
        List<Detection> kept = new ArrayList<>();
        if (detections == null) {
            return kept;
        }
        for (Detection d : detections) {
            if (d == null) {
                continue;
            }
            if (d.getConfidence() < confidenceFloor) {
                continue;
            }
            // Boxes touching the left edge, within 10 pixels, are ignored, as are frames below the
            // confidence floor.
            if (d.getLeft() <= MIN_LEFT_PIXEL) {
                continue;
            }
            kept.add(d);
        }
        removeDoubleSightings(kept);
        return kept;
    }

    /**
     * One container seen twice is not two containers: of two container boxes that
     * overlap strongly, only the more confident sighting counts.
     */
    private void removeDoubleSightings(List<Detection> kept) {
        boolean removed = true;
        // Restarts the scan after every removal because removing shifts the indices; it ends when
        // a full pass removes nothing.
        while (removed && kept.size() > 1) {
            removed = false;
            seek:
            for (int i = 0; i < kept.size(); i++) {
                for (int j = i + 1; j < kept.size(); j++) {
                    Detection first = kept.get(i);
                    Detection second = kept.get(j);
                    // Only bottle and can boxes are merged; hands and flattened boxes are kept
                    // whatever they overlap.
                    if (!isContainer(first) || !isContainer(second)) {
                        continue;
                    }
                    // A pair is one container if either IoU exceeds 0.5 or containment exceeds
                    // 0.9.
                    if (DetectionGeometry.iou(first, second) <= OVERLAP_IOU
                            && DetectionGeometry.containmentRatio(first, second) <= OVERLAP_CONTAINMENT) {
                        continue;
                    }
                    // Keep the more confident sighting; on a tie the earlier one stays.
                    int loser = first.getConfidence() >= second.getConfidence() ? j : i;
                    kept.remove(loser);
                    removed = true;
                    break seek;
                }
            }
        }
    }

    /**
     * The findings of a frame that end the sizing at once.
     *
     * <ul>
     *   <li>HAND — a hand is in the chamber</li>
     *   <li>FLATTENED — a flattened bottle or can was detected</li>
     *   <li>MULTIPLE — more than one container is in the frame</li>
     * </ul>
     */
    private Result terminalFinding(List<Detection> kept) {
        int containers = 0;
        // The first hand or flattened detection in list order is returned, even if several
        // containers were counted before it.
        for (Detection d : kept) {
            String className = d.getClassName();
            if (HAND.equals(className)) {
                log("[ContainerSizing.terminalFinding] a hand is in the chamber");
                return new Result(Outcome.HAND, null, HAND, "detection");
            }
            if (FLAT_BOTTLE.equals(className) || FLAT_CAN.equals(className)) {
                log("[ContainerSizing.terminalFinding] the container is already flattened (" + className + ")");
                return new Result(Outcome.FLATTENED, null, className, "detection");
            }
            if (isContainer(d)) {
                containers++;
            }
        }
        if (containers > 1) {
            log("[ContainerSizing.terminalFinding] " + containers + " containers in one frame");
            return new Result(Outcome.MULTIPLE, null, null, "detection");
        }
        return null;
    }

    /**
     * Measures the first container of the frame and remembers its class and box.
     *
     * @return a measurement, or {@code null} if the frame holds no container
     */
    private AiDimension measureSingleContainer(List<Detection> kept) {
        // Only the first container in list order is measured; with several containers
        // terminalFinding has already finished the cycle.
        for (Detection d : kept) {
            if (!isContainer(d)) {
                continue;
            }
            lastClassName = d.getClassName();
            // The box is stored as left, top, width, height, matching the order passed to the
            // correction.
            lastBox = new int[]{d.getLeft(), d.getTop(), d.getRight() - d.getLeft(),
                    d.getBottom() - d.getTop()};
            return correction.calculateDimensionInMillimeters(
                    d.getLeft(),
                    d.getTop(),
                    d.getRight() - d.getLeft(),
                    d.getBottom() - d.getTop(),
                    widthRatio,
                    heightRatio);
        }
        return null;
    }

    /** Memorises one accepted frame, at most as many as the median window holds. */
    private void remember(AiDimension measured) {
        recent.addLast(measured);
        while (recent.size() > MEDIAN_WINDOW_SIZE) {
            recent.removeFirst();
        }
    }

    // Measurements within the limits, kept for a vote on a steady height.
    private static final int VALID_CANDIDATE_WINDOW_SIZE = 8;
    private static final float VALID_CANDIDATE_HEIGHT_THRESHOLD = 4.0f;
    private static final int VALID_WITHIN_LIMIT_REQUIRED_COUNT = 4;
    private final Deque<AiDimension> validCandidates = new ArrayDeque<>();

    private void trackCandidate(AiDimension measured) {
        // Any measurement outside the limits empties the vote, so agreeing frames must come
        // without such a frame between them.
        if (!limits.allow(measured)) {
            // A measurement outside the limits breaks the run of candidates
            validCandidates.clear();
            return;
        }
        validCandidates.addLast(measured);
        // At most the eight latest candidates vote; older ones drop out so an early wrong height
        // cannot block agreement forever.
        while (validCandidates.size() > VALID_CANDIDATE_WINDOW_SIZE) {
            validCandidates.removeFirst();
        }
    }

    /** @return whether enough valid candidates have collected with nearly identical height */
    private boolean hasSteadyCandidates() {
        // Needs at least four candidates; e.g. heights 64, 66, 67 and 68 span 4 mm and pass, while
        // 64 and 69 would not.
        if (validCandidates.size() < VALID_WITHIN_LIMIT_REQUIRED_COUNT) {
            return false;
        }
        float minH = Float.MAX_VALUE;
        float maxH = -Float.MAX_VALUE;
        for (AiDimension d : validCandidates) {
            minH = Math.min(minH, d.getHeight());
            maxH = Math.max(maxH, d.getHeight());
        }
        return (maxH - minH) <= VALID_CANDIDATE_HEIGHT_THRESHOLD;
    }

    /** @return {@code true} if {@code measured} is clearly shorter than the baseline at a steady height */
    private static boolean isShrinkOutlier(AiDimension measured, AiDimension baseline) {
        // A zero or negative baseline would make every frame look shorter, so such a baseline
        // never yields an outlier.
        if (baseline.getWidth() <= 0 || baseline.getHeight() <= 0) {
            return false;
        }
        boolean shorter = measured.getWidth() < baseline.getWidth() * SHRINK_OUTLIER_RATIO;
        boolean same = Math.abs(measured.getHeight() - baseline.getHeight()) <= HEIGHT_OUTLIER_TOLERANCE;
        return shorter && same;
    }

    /**
     * The component-wise median of the memorised measurements.
     *
     * @return the median, or {@code null} if nothing was memorised yet
     */
    private static AiDimension median(Deque<AiDimension> values) {
        if (values.isEmpty()) {
            return null;
        }
        // Widths and heights are sorted separately, so the median size can mix two frames and need
        // not match any one measurement.
        int[] widths = new int[values.size()];
        int[] heights = new int[values.size()];
        int i = 0;
        for (AiDimension d : values) {
            widths[i] = d.getWidth();
            heights[i] = d.getHeight();
            i++;
        }
        Arrays.sort(widths);
        Arrays.sort(heights);
        return new AiDimension(widths[widths.length / 2], heights[heights.length / 2]);
    }

    private Result timeoutOrPending() {
        // PENDING until attempt 30; on that frame the cycle ends either way.
        if (attempts < MAX_DETECTION_ATTEMPTS) {
            return new Result(Outcome.PENDING, null, null, null);
        }
        if (lastValidWithinLimits != null) {
            log("[ContainerSizing.timeoutOrPending] " + attempts + " frames without agreement — " +
                    "taking the last measurement the record allowed");
            return finish(new Result(
                    Outcome.SIZED, lastValidWithinLimits, lastClassName, "timeoutLastValid", lastBox));
        }
        log("[ContainerSizing.timeoutOrPending] " + attempts + " frames and nothing measurable");
        return finish(new Result(Outcome.TIMEOUT, null, null, "timeout"));
    }

    private Result finish(Result result) {
        finished = true;
        log("[ContainerSizing.finish] " + result + " after " + attempts + " frame(s)");
        return result;
    }

    /** @return {@code true} if the detection is a bottle or a can */
    private static boolean isContainer(Detection d) {
        String className = d.getClassName();
        return BOTTLE.equals(className) || CAN.equals(className);
    }

    private void log(String line) {
        if (trace != null) {
            trace.line(line);
        }
    }

    /**
     * The size window of the record, in millimetres. A window with neither a
     * maximum length nor a maximum height is unspecified and allows no
     * measurement.
     */
    public static final class Limits {

        /** No window: only the steady median or the timeout can end the sizing. */
        public static final Limits NONE = new Limits(0, 0, 0, 0);

        public final int minLengthMm;
        public final int maxLengthMm;
        public final int minHeightMm;
        public final int maxHeightMm;

        public Limits(int minLengthMm, int maxLengthMm, int minHeightMm, int maxHeightMm) {
            this.minLengthMm = minLengthMm;
            this.maxLengthMm = maxLengthMm;
            this.minHeightMm = minHeightMm;
            this.maxHeightMm = maxHeightMm;
        }

        /** @return {@code true} if the record names no window at all */
        public boolean unspecified() {
            // Minimums alone do not specify a window; both maximums at or below zero make it
            // unspecified.
            return maxLengthMm <= 0 && maxHeightMm <= 0;
        }

        boolean allow(AiDimension measured) {
            // An unspecified window rejects every measurement rather than allowing all of them.
            if (measured == null || unspecified()) {
                return false;
            }
            return measured.getWidth() >= minLengthMm
                    && (maxLengthMm <= 0 || measured.getWidth() <= maxLengthMm)
                    && measured.getHeight() >= minHeightMm
                    && (maxHeightMm <= 0 || measured.getHeight() <= maxHeightMm);
        }
    }

    /** The destination of the cycle trace. */
    public interface Trace {

        /**
         * One line of the cycle trace.
         *
         * @param line trace line
         */
        void line(String line);
    }

    public enum Outcome {

        /** No decision on this frame: more frames are needed. */
        PENDING,

        /** One container was measured. */
        SIZED,

        /** A hand is in the chamber. */
        HAND,

        /** The container is already flattened. */
        FLATTENED,

        /** More than one container is in the chamber. */
        MULTIPLE,

        /** Too many frames without a usable measurement. */
        TIMEOUT
    }

    /**
     * What one frame decided about the sizing.
     */
    public static final class Result {

        /** What the frame decided. */
        public final Outcome outcome;

        /** The measurement; set only at {@link Outcome#SIZED}. */
        public final AiDimension dimension;

        /** The detector class name of the container or finding. */
        public final String className;

        /**
         * How the decision was reached: {@code validCandidates}, {@code fastAccept},
         * {@code stableMedian}, {@code timeoutLastValid}, {@code timeout} or
         * {@code detection}.
         */
        public final String source;

        /** Left, top, width and height in pixels of the measured container box. */
        public final int[] boxPixels;

        /**
         * Used for results without a box: findings, timeout and pending.
         */
        Result(Outcome outcome, AiDimension dimension, String className, String source) {
            this(outcome, dimension, className, source, null);
        }

        Result(Outcome outcome, AiDimension dimension, String className, String source, int[] boxPixels) {
            this.outcome = outcome;
            this.dimension = dimension;
            this.className = className;
            this.source = source;
            this.boxPixels = boxPixels;
        }

        /** @return {@code true} if this result ends the cycle */
        public boolean isFinal() {
            return outcome != Outcome.PENDING;
        }

        @Override
        public String toString() {
            return "ContainerSizing.Result[" + outcome
                    + (dimension == null ? "" : " " + dimension.getWidth() + "x" + dimension.getHeight() + "mm")
                    + (className == null ? "" : " " + className)
                    + (source == null ? "" : " via " + source) + "]";
        }
    }
}
