/*
 * Runs a per-cycle fraud check on a stream of object-detector boxes (bottle, can, hand, cap
 * classes) and on eye light samples, kept as a single shared instance. startFraudDetection loads
 * the reference container and resets all cycle state through initValues. Each frame then goes to
 * processNewFrame, which keeps a raw copy, runs a fixed chain of removal filters, sorts the rest
 * right to left and sends them to the main track or to secondAiPositions, throwing
 * TooManyObjectsException, HandFoundException or FraudException. Empty frames count toward a
 * finished state that turns movement checks off. addEyeLightHistory checks light samples
 * separately, and stopFraudDetection ends the cycle.
 */
package com.caltevex.velrabex.handler.logic;

import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.brametec.rknn_yolov5.YoloDetector;
import com.caltevex.velrabex.handler.L88LogicHandler;
import com.caltevex.velrabex.handler.Timeouts;
import com.caltevex.velrabex.handler.logic.exception.FraudException;
import com.caltevex.velrabex.handler.logic.exception.HandFoundException;
import com.caltevex.velrabex.handler.logic.exception.TooManyObjectsException;
import com.caltevex.velrabex.utils.AiDetectionProcessor;
import com.caltevex.velrabex.utils.AiResultFilter;
import com.caltevex.velrabex.utils.ZTL_YoloV8_infer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.entity.Containers;
import caltevex.velrabex.base.utils.FileUtil;

/**
 * All cycle state lives in instance fields that initValues resets. stopFraudDetection resets most
 * of them again but leaves storedFrames and mainObjectLeftPosition as they were. Callers reach the
 * single instance through getInstance.
 */
public class FraudDetectionHandler {

    /**
     * Largest gap between right edges for removeStaticLeftEdgeFindings to count a left-edge box as
     * unmoved since the previous raw frame. For example, right edges at 210 and 235 differ by 25
     * and match.
     */
    private static final int STATIC_LEFT_EDGE_TOLERANCE = 30;
    /**
     * Share of a box's own area that must lie inside the door rectangle before
     * removeDoorRegionFindings may drop it.
     */
    private static final double DOOR_REGION_MIN_CONTAINMENT = 0.80;
    /**
     * Together with NEXT_CONTAINER_MAIN_MIN_RIGHT, this is the minimum extent of the right-hand
     * box for the left-border-mirror exemption in checkToManyObjectsNearTogether.
     */
    private static final int NEXT_CONTAINER_MAIN_MIN_LEFT = 600;
    /**
     * A right-hand box must reach at least this right edge, and start at
     * NEXT_CONTAINER_MAIN_MIN_LEFT or later, before a box at the left border next to it is exempt
     * from the touching-pair exception.
     */
    private static final int NEXT_CONTAINER_MAIN_MIN_RIGHT = 1500;
    private static final int NEXT_CONTAINER_ENTRY_MAX_LEFT = 60;
    /**
     * When both boxes of the checked pair end at or before this right edge,
     * checkToManyObjectsNearTogether treats the pair as entry-zone fragments and does not throw.
     */
    private static final int NEXT_CONTAINER_ENTRY_RIGHT_MAX = 520;
    // ===== LOGIC SETTINGS
    private static final int DOOR_REGION_LEFT = 1640;
    /**
     * Right edge of the door rectangle. Also used by checkPersistentLeftInsertedSecondObject as
     * the largest allowed right edge of the latest main box.
     */
    private static final int DOOR_REGION_RIGHT = 1920;
    /**
     * Top edge of the door rectangle. Box parts above it do not count toward door containment.
     */
    private static final int DOOR_REGION_TOP = 120;
    /**
     * A door-region box whose top is at or above this value (a smaller number) is removed even
     * when it is short.
     */
    private static final int DOOR_REGION_HIGH_TOP = 350;
    /**
     * A door-region box at least this tall is removed wherever its top lies.
     */
    private static final int DOOR_REGION_TALL_HEIGHT = 320;
    /**
     * Bottom edge of the door rectangle. Box parts below it do not count toward containment, so a
     * box hanging far below the door gets a lower ratio.
     */
    private static final int DOOR_REGION_BOTTOM = 950;
    /**
     * Largest top-edge difference allowed when relateToMainAiPositions or
     * relateToSecondAiPositions match a new box to the last tracked one.
     */
    private static final int RELATE_MAX_TOP_DELTA = 200;
    /**
     * Number of consecutive opening frames, each with several boxes and all but the rightmost at
     * the left border, that are tolerated. processNewFrame returns on frame 1 and throws
     * TooManyObjectsException on frame 2.
     */
    private static final int INITIAL_MULTI_OBJECT_FRAMES = 2;
    /**
     * Speed limit for isObjectSwitch. For example, a 900 jump in 50 ms is 18 per ms and counts as
     * a switch; the same jump in 100 ms is 9 per ms and does not.
     */
    static final float OBJECT_SWITCH_SPEED_PX_PER_MS = 15f;
    /**
     * Smallest jump, taken from the smaller of the two edge moves, that isObjectSwitch can treat
     * as an object switch.
     */
    static final int OBJECT_SWITCH_MIN_JUMP = 800;
    /**
     * Reference container rectangle (AiX, AiY, AiW, AiH), loaded in startFraudDetection. While it
     * is null, the measured-frame, phantom, persistent-pair checks and the test-file export all do
     * nothing.
     */
    private Containers checkContainer;
    /**
     * Eye light samples for verifyEyeLightHistory, in arrival order. The last entry is the newest
     * state.
     */
    private List<EyeLightState> lightStates;
    /**
     * Track of the main object in arrival order. Its last entry is the reference for
     * relateToMainAiPositions, the residual filters and calculateMovementVector, so the list's
     * order matters.
     */
    private List<AiPosition> mainAiPositions;
    /**
     * Detections not matched to the main track. Once it has any entry, hasSecondObjectFound is
     * true and every later unrelated single detection goes here.
     */
    private List<AiPosition> secondAiPositions;
    /**
     * Unfiltered copy of every frame passed to processNewFrame. The current frame is appended
     * first, so size-2 is the previous frame. The list is also serialized into the test JSON.
     */
    private List<TimedFrame> storedFrames;
    /**
     * Gate for isFraudDetected, isMovementFraudDetected, addEyeLightHistory and
     * setHasFinishedAiDetection. Set by initValues and cleared by stopFraudDetection.
     */
    private boolean activeFraudDetection;
    /**
     * Start time in epoch milliseconds. processNewFrame(List) and addEyeLightHistory subtract it
     * from the current time, so it must be set (initValues does this) before either runs, or
     * unboxing the null Long throws.
     */
    private Long startFraud;
    /**
     * When false, logFrameHistoryForUnitTests returns without building or writing JSON.
     */
    private boolean writeAiTestFiles = true;
    /**
     * A movement vector below this value is fraud. For example, the reference left edge at 900 and
     * a new left edge at 600 give -300, which is fraud; a new left edge at 700 gives -200, which
     * is not.
     */
    private int fraudDetectionVectorThreshold = -250;
    /**
     * Left edge of the last box that moved forward. A value of 0 means calculateMovementVector
     * takes it from the previous track entry on its next call.
     */
    private int lastCorrectDetectedMovementPosition = 0;
    /**
     * Right edge paired with lastCorrectDetectedMovementPosition. It can also advance on its own
     * when a partial detection moves its right edge forward.
     */
    private int lastCorrectDetectedMovementRightPosition = 0;
    /**
     * Box that last advanced the reference. Its confidence and vertical extent feed the
     * unreliable-expansion and partial-detection tests.
     */
    private YoloDetector.DetectionInfo lastCorrectDetectedMovementBox = null;
    /**
     * Once true, isMovementFraudDetected returns false for the rest of the cycle. It is set after
     * enough empty results with a main track, or by an entry-plus-exit frame.
     */
    private boolean finishedGettingAiResults = false;

    /**
     * Number of setHasFinishedAiDetection calls since the last box joined the main track, where it
     * is reset to 0. Many filters read it as the count of quiet frames after the main object.
     */
    private int emptyResultsDetectedCount = 0;

    /**
     * With a non-empty main track, the 10th counted empty result sets finishedGettingAiResults.
     */
    private int emptyResultsDetectedCountThreshold = 10;
    /**
     * Furthest left edge of the main object seen so far. addMainAiPosition only raises it, while
     * calculateMainLeftPosition overwrites it directly.
     */
    private int mainObjectLeftPosition = 0;

    /**
     * Time (milliseconds since the start of the fraud detection) of the latest frame that contained a
     * relevant right-side residual after the main object finished, or -1 if there was none.
     */
    private long lastRightSideDetectionTime = -1;
    /**
     * Consecutive frames matching the dual-object pattern of checkPersistentSecondaryRightObject,
     * each within 220 ms of the last.
     */
    private int consecutiveSecondaryRightObjectFrames = 0;
    /**
     * Time of the last matching dual-object frame, or -1 after a break in the sequence.
     */
    private long lastSecondaryRightObjectTime = -1;
    /**
     * Consecutive frames matching checkPersistentLeftInsertedSecondObject, each within 180 ms of
     * the last.
     */
    private int consecutivePersistentLeftLargeObjectFrames = 0;
    /**
     * Consecutive opening frames with more than one box, compared against
     * INITIAL_MULTI_OBJECT_FRAMES.
     */
    private int consecutiveInitialMultiObjectFrames = 0;

    /**
     * Time of the last frame matching checkPersistentLeftInsertedSecondObject, or -1 after a break
     * in the sequence.
     */
    private long lastPersistentLeftLargeObjectTime = -1;

    public boolean isActiveFraudDetection() {
        return activeFraudDetection;
    }

    public void setActiveFraudDetection(boolean active) {
        activeFraudDetection = active;
    }

    public void setWriteAiTestFiles(boolean writeAiTestFiles) {
        this.writeAiTestFiles = writeAiTestFiles;
    }

    public void setLightStates(List<EyeLightState> states) {
        this.lightStates = states;
    }

    public void setStartFraud(Long startFraud) {
        this.startFraud = startFraud;
    }

    public void setCheckContainer(Containers checkContainers) {
        this.checkContainer = checkContainers;
    }

    /**
     * Returns the live field reference, not a copy, so changes by the caller affect the tracking.
     */
    public List<AiPosition> getMainAiPositions() {
        return this.mainAiPositions;
    }

    public List<AiPosition> getSecondAiPositions() {
        return this.secondAiPositions;
    }

    /**
     * initValues must run before the light sample is added, because it replaces lightStates with a
     * new list. The first stored state is at time 0 and reads the current lights from
     * EyeLightHandler.
     */
    public void startFraudDetection() {
        LogHandler.debug("[FraudDetectionHandler] start fraud detection");
        checkContainer = AiDetectionProcessor.getInstance().getContainers();
        L88LogicHandler.getInstance().setAiResult(1);
        initValues();
        lightStates.add(new EyeLightState(0, EyeLightHandler.getInstance().isLight1(),
                EyeLightHandler.getInstance().isLight2(), EyeLightHandler.getInstance().isLight3(),
                EyeLightHandler.getInstance().isLight4(), false));
        writeStates();
    }

    /**
     * Starts a new cycle: the time origin is set to now, fraud detection is switched on, and fresh
     * CopyOnWriteArrayList instances replace the track, frame and light lists.
     */
    public void initValues() {
        lightStates = new CopyOnWriteArrayList<>();
        startFraud = System.currentTimeMillis();
        lastCorrectDetectedMovementPosition = 0;
        lastCorrectDetectedMovementRightPosition = 0;
        lastCorrectDetectedMovementBox = null;
        lastRightSideDetectionTime = -1;
        consecutiveSecondaryRightObjectFrames = 0;
        lastSecondaryRightObjectTime = -1;
        consecutivePersistentLeftLargeObjectFrames = 0;
        lastPersistentLeftLargeObjectTime = -1;
        consecutiveInitialMultiObjectFrames = 0;
        finishedGettingAiResults = false;
        emptyResultsDetectedCount = 0;
        mainObjectLeftPosition = 0;
        activeFraudDetection = true;
        mainAiPositions = new CopyOnWriteArrayList<>();
        secondAiPositions = new CopyOnWriteArrayList<>();
        storedFrames = new CopyOnWriteArrayList<>();
    }

    /**
     * Whether more than five empty results were counted in the current fraud cycle.
     */
    public boolean hasEmptyResults() {
        return emptyResultsDetectedCount > 5;
    }

    /**
     * Drops small bottle/can boxes at the far left border that show up after the main object has
     * reached its exit. For example, a box at left 10, 200 wide and 250 high is removed after 3
     * empty results when the latest main right edge is at 1850.
     */
    private void removeLateLeftResidualFindings(List<YoloDetector.DetectionInfo> list) {
        if (list.isEmpty()) {
            return;
        }
        // Without a main track, there is no exit position to compare against, so nothing is
        // removed.
        if (mainAiPositions == null || mainAiPositions.isEmpty()) {
            return;
        }

        AiPosition latestMain = mainAiPositions.get(mainAiPositions.size() - 1);
        int latestMainRight = latestMain.resultEntity.getRight();

        list.removeIf(yoloResultEntity -> {

            // Nur Bottle/Can filtern
            if (!("bottle".equals(yoloResultEntity.getClassName()) || "can".equals(yoloResultEntity.getClassName()))) {
                return false;
            }

            int width = Math.max(0, yoloResultEntity.getRight() - yoloResultEntity.getLeft());
            int height = Math.max(0, yoloResultEntity.getBottom() - yoloResultEntity.getTop());

            // 1. Ist das Objekt sehr weit links am Rand?
            boolean atFarLeftBorder = yoloResultEntity.getLeft() <= 40;

            // 2. Ist es klein genug für einen Flaschen-Rest?
            boolean smallDebrisSize = width <= 300 && height <= 320;

            // Lateness is shown either by three counted empty results or by the finished state.
            boolean emptyResults = emptyResultsDetectedCount >= 3 || finishedGettingAiResults;

            // Exit is reached by either the furthest main left edge or the latest main right edge.
            // The thresholds come from Timeouts.
            boolean latestMainAlreadyAtExit = mainObjectLeftPosition >= Timeouts.PASS_LEFT_POSITION || latestMainRight >= Timeouts.MAIN_RIGHT_EXIT_POSITION;

            boolean latestMainFarAhead = latestMainRight >= 1800;

            // A second bottle/can starting at 1650 or beyond in the same frame also confirms the
            // case, as the alternative to the latest main box reaching right edge 1800.
            boolean rightResidualStillPresent = list.stream()
                    .filter(otherEntity -> otherEntity != yoloResultEntity)
                    .anyMatch(otherEntity -> ("bottle".equals(otherEntity.getClassName()) || "can".equals(otherEntity.getClassName()))
                            && otherEntity.getLeft() >= 1650);

            boolean shouldRemove = atFarLeftBorder && smallDebrisSize && emptyResults && latestMainAlreadyAtExit
                    && (latestMainFarAhead || rightResidualStillPresent);

            if (shouldRemove) {
                LogHandler.info("[FraudDetectionHandler.removeLateLeftResidualFindings] remove late left residual: "
                        + detectionInfoString(yoloResultEntity)+ ", emptyResultsDetectedCount=" + emptyResultsDetectedCount
                        + ", finishedGettingAiResults=" + finishedGettingAiResults
                        + ", latestMain=" + detectionInfoString(latestMain.resultEntity) + ", rightSideResidualAlsoPresent="
                        + rightResidualStillPresent);
            }

            return shouldRemove;
        });
    }

    /**
     * Raises TooManyObjectsException when exactly two bottles appear early in the cycle: a large
     * one entering at the left border and a second one where the latest main box is, side by side
     * with a small gap. The exception fires on the 4th matching frame, each within 180 ms of the
     * last. For example, matches at 100, 250, 400 and 550 ms throw at 550 ms.
     */
    private void checkPersistentLeftInsertedSecondObject(long timeMillis, List<YoloDetector.DetectionInfo> list)
            throws TooManyObjectsException {
        // Any precondition failing also breaks the consecutive-frame sequence.
        if (checkContainer == null || mainAiPositions == null || mainAiPositions.isEmpty() || finishedGettingAiResults) {
            consecutivePersistentLeftLargeObjectFrames = 0;
            lastPersistentLeftLargeObjectTime = -1;
            return;
        }

        List<YoloDetector.DetectionInfo> largeObjects = list.stream()
                .filter(item -> "bottle".equals(item.getClassName()) || "can".equals(item.getClassName()))
                .sorted(Comparator.comparingInt(YoloDetector.DetectionInfo::getLeft))
                .collect(Collectors.toList());

        // Any count other than exactly two large boxes breaks the sequence.
        if (largeObjects.size() != 2) {
            consecutivePersistentLeftLargeObjectFrames = 0;
            lastPersistentLeftLargeObjectTime = -1;
            return;
        }

        YoloDetector.DetectionInfo first = largeObjects.get(0);
        YoloDetector.DetectionInfo second = largeObjects.get(1);
        YoloDetector.DetectionInfo latestMain = mainAiPositions.get(mainAiPositions.size() - 1).resultEntity;

        int firstWidth = Math.max(1, first.getRight() - first.getLeft());
        int secondWidth = Math.max(1, second.getRight() - second.getLeft());
        int firstHeight = Math.max(1, first.getBottom() - first.getTop());
        int secondHeight = Math.max(1, second.getBottom() - second.getTop());
        // Negative when the boxes overlap horizontally, which fails clearlySeparatedHorizontally.
        int horizontalGap = second.getLeft() - first.getRight();
        int verticalOverlap = Math.min(first.getBottom(), second.getBottom()) - Math.max(first.getTop(), second.getTop());
        // The vertical overlap is divided by the shorter height. For example, tops and bottoms at
        // 200-800 and 300-700 overlap by 400 over a height of 400, giving 1.0.
        double verticalOverlapRatio = verticalOverlap > 0 ? verticalOverlap / (double) Math.min(firstHeight, secondHeight) : 0;
        double unionIoU = calculateOverlappingIoU(first, second);
        double containmentAB = calculateContainmentRatio(first, second);
        double containmentBA = calculateContainmentRatio(second, first);

        int aiTop = checkContainer.getAiY();
        int aiBottom = checkContainer.getAiY() + checkContainer.getAiH();

        boolean bothLabelsAreBottles = "bottle".equals(first.getClassName()) && "bottle".equals(second.getClassName());
        boolean firstIsLarge = firstWidth >= 540;
        boolean secondIsLarge = secondWidth >= 900;
        boolean confidentPair = first.getConfidence() >= 0.87f && second.getConfidence() >= 0.90f;
        boolean firstStartsAtEntry = first.getLeft() <= 40;
        boolean secondStartsBeforeMidFrame = second.getLeft() <= 1050;
        // The right bottle must lie within 200 on the left edge and within 240 on the right edge
        // of the latest main box, so it is taken to be the tracked object.
        boolean secondMatchesLatestMainArea = Math.abs(second.getLeft() - latestMain.getLeft()) <= 200
                && Math.abs(second.getRight() - latestMain.getRight()) <= 240;
        boolean mainNotMostlyLeft = latestMain.getRight() <= DOOR_REGION_RIGHT && latestMain.getLeft() <= 1100;
        boolean noRecentQuietFrames = emptyResultsDetectedCount == 0;
        // Only frames in the first 900 ms of the cycle can match.
        boolean earlyInCycle = timeMillis <= 900;
        boolean clearlySeparatedHorizontally = horizontalGap >= 60 && horizontalGap <= 220;
        boolean highVerticalOverlap = verticalOverlapRatio >= 0.50;
        // Vertical limits are relative to the reference container's top and bottom. The left box
        // gets looser limits than the right one.
        boolean samePlausibleTransportHeightBand = first.getTop() >= aiTop - 180 && second.getTop() >= aiTop - 40
                && first.getBottom() <= aiBottom + 260 && second.getBottom() <= aiBottom + 80;
        boolean minimalIsolatedSeparation = unionIoU < 0.06 && containmentAB < 0.15 && containmentBA < 0.15;

        boolean currentFrameMatch = bothLabelsAreBottles
                && firstIsLarge
                && secondIsLarge
                && confidentPair
                && firstStartsAtEntry
                && secondStartsBeforeMidFrame
                && secondMatchesLatestMainArea
                && mainNotMostlyLeft
                && noRecentQuietFrames
                && earlyInCycle
                && clearlySeparatedHorizontally
                && highVerticalOverlap
                && samePlausibleTransportHeightBand
                && minimalIsolatedSeparation;

        if (!currentFrameMatch) {
            consecutivePersistentLeftLargeObjectFrames = 0;
            lastPersistentLeftLargeObjectTime = -1;
            return;
        }

        // A match more than 180 ms after the previous one restarts the count at 1 instead of
        // continuing it.
        if (lastPersistentLeftLargeObjectTime >= 0
                && timeMillis - lastPersistentLeftLargeObjectTime <= 180) {
            consecutivePersistentLeftLargeObjectFrames++;
        } else {
            consecutivePersistentLeftLargeObjectFrames = 1;
        }
        lastPersistentLeftLargeObjectTime = timeMillis;

        LogHandler.warn("[FraudDetectionHandler.checkPersistentLeftInsertedSecondObject] separate TMO candidate: left="
                + detectionInfoString(first) + ", right=" + detectionInfoString(second)
                + ", latestMain=" + detectionInfoString(latestMain) + ", horizontalGap=" + horizontalGap
                + ", verticalOverlapRatio=" + verticalOverlapRatio + ", overlap=" + unionIoU
                + ", containmentAB=" + containmentAB + ", containmentBA=" + containmentBA
                + ", consecutiveFrames=" + consecutivePersistentLeftLargeObjectFrames);

        if (consecutivePersistentLeftLargeObjectFrames >= 4) {
            throw new TooManyObjectsException();
        }
    }

    /**
     * Removes boxes at the left border (left at most 5) that stay in place from the previous raw
     * frame. Another box in the current frame must lie entirely to their right. processNewFrame
     * only calls this on opening frames with several boxes.
     */
    private void removeStaticLeftEdgeFindings(List<YoloDetector.DetectionInfo> list) {
        if (storedFrames == null || storedFrames.size() < 2) {
            return;
        }

        // storedFrames already holds the current frame, so size-2 is the previous one. That frame
        // is unfiltered, so boxes later filtered out can still match.
        List<YoloDetector.DetectionInfo> previousFrame = storedFrames.get(storedFrames.size() - 2).getAiResult();
        if (previousFrame == null || previousFrame.isEmpty()) {
            return;
        }

        list.removeIf(current -> {
            if (current.getLeft() > 5) {
                return false;
            }

            // A left-edge box is only a candidate when some other box starts beyond its right
            // edge. A lone left-edge box is never removed.
            boolean hasBaseObject = list.stream()
                    .anyMatch(candidate -> candidate != current && candidate.getLeft() > current.getRight());
            if (!hasBaseObject) {
                return false;
            }

            boolean matchesPreviousStaticLeftEdge = previousFrame.stream()
                    .anyMatch(previous -> previous.getLeft() <= 5
                            && Math.abs(previous.getRight() - current.getRight()) <= STATIC_LEFT_EDGE_TOLERANCE);
            if (matchesPreviousStaticLeftEdge) {
                LogHandler.info("[FraudDetectionHandler.removeStaticLeftEdgeFindings] dropped a left-edge finding that did not move: "
                        + detectionInfoString(current));
            }
            return matchesPreviousStaticLeftEdge;
        });
    }

    /**
     * True only before any detection has been tracked in the cycle. processNewFrame uses it to
     * pick the opening-frame branch.
     */
    private boolean hasEmptyAiPositions() {
        return mainAiPositions.isEmpty() && secondAiPositions.isEmpty();
    }

    private boolean hasSecondObjectFound() {
        return !secondAiPositions.isEmpty();
    }

    /**
     * Scans the whole list. An entry of class "hand" anywhere makes the result true.
     */
    private boolean hasHand(List<YoloDetector.DetectionInfo> resultEntities) {
        boolean foundHand = false;
        for (YoloDetector.DetectionInfo resultEntity : resultEntities) {
            if (resultEntity.getClassName().equals("hand")) {
                foundHand = true;
            }
        }
        return foundHand;
    }

    /**
     * Relies on the descending left-edge sort in processNewFrame: index 0 is the rightmost box and
     * index 1 the next one. For example, the rightmost box at left 1700 and the next box ending at
     * 1400 give a gap of 300, at most 390, so the rightmost box is dropped. Overlapping pairs
     * (negative gap) also qualify.
     */
    private void removeWrongRightDoorFindings(List<YoloDetector.DetectionInfo> resultEntities) {
        if (resultEntities.size() >= 2) {
            YoloDetector.DetectionInfo lastResultEntity = resultEntities.get(0);
            YoloDetector.DetectionInfo beforeLastResultEntity = resultEntities.get(1);
            if (lastResultEntity.getLeft() - beforeLastResultEntity.getRight() <= 390 && lastResultEntity.getLeft() >= DOOR_REGION_LEFT) {
                LogHandler.warn("[FraudDetectionHandler] FOUND WRONG RESULT last.Left: " + lastResultEntity.getLeft() +
                        " before.Right:" + beforeLastResultEntity.getRight() + " Difference: " + (lastResultEntity.getLeft() - beforeLastResultEntity.getRight()));
                resultEntities.remove(0);
            }
        }
    }

    /**
     * Under the descending sort, the first box is the right one and the second box the left one.
     * The exception is thrown when the two touch or nearly touch (gap at most 20), the right box
     * starts before 1000, they do not overlap strongly, and no exemption applies. For example,
     * boxes at 100-600 and 610-1200 have a gap of 10 and no overlap, none of the exemptions hold,
     * and the exception is thrown.
     */
    private void checkToManyObjectsNearTogether(List<YoloDetector.DetectionInfo> resultEntities) throws TooManyObjectsException {
        if (resultEntities.size() >= 2) {
            YoloDetector.DetectionInfo firstResultEntity = resultEntities.get(0);
            YoloDetector.DetectionInfo secondResultEntity = resultEntities.get(1);
            double overlap = calculateOverlappingIoU(firstResultEntity, secondResultEntity);
            double containmentAB = calculateContainmentRatio(firstResultEntity, secondResultEntity);
            double containmentBA = calculateContainmentRatio(secondResultEntity, firstResultEntity);

            // Strongly overlapping or nested pairs are not treated as two objects by this check.
            boolean isProblem = overlap > 0.30 || containmentAB > 0.50 || containmentBA > 0.50;
            // Left edge of the right box minus right edge of the left box. It is negative when
            // they overlap.
            int markerAwareHorizontalGap = firstResultEntity.getLeft() - secondResultEntity.getRight();
            int secondWidth = Math.max(1, secondResultEntity.getRight() - secondResultEntity.getLeft());
            int firstWidth = Math.max(1, firstResultEntity.getRight() - firstResultEntity.getLeft());
            int firstHeight = Math.max(1, firstResultEntity.getBottom() - firstResultEntity.getTop());
            int secondHeight = Math.max(1, secondResultEntity.getBottom() - secondResultEntity.getTop());
            int verticalOverlap = Math.min(firstResultEntity.getBottom(), secondResultEntity.getBottom())
                    - Math.max(firstResultEntity.getTop(), secondResultEntity.getTop());
            double verticalOverlapRatio = verticalOverlap > 0 ? verticalOverlap / (double) Math.min(firstHeight, secondHeight) : 0;
            // Exempts a narrow box at the left border directly beside a somewhat wider box ending
            // by 520, at the same height. For example, boxes 0-150 and 155-500 of equal height
            // qualify, since 150 is at most 180 and at most 65% of 345.
            boolean leftMarkerResidualBeforeMainContainer = secondResultEntity.getLeft() <= 40
                    && firstResultEntity.getRight() <= 520
                    && markerAwareHorizontalGap >= -10
                    && markerAwareHorizontalGap <= 25
                    && secondWidth <= 180
                    && secondWidth <= (int) (firstWidth * 0.65f)
                    && verticalOverlapRatio >= 0.70;
            // Exempts a box at the left border next to a large right box spanning at least 600 to
            // 1500.
            boolean leftBorderMirrorBeforeLargeMainContainer = secondResultEntity.getLeft() <= 60
                    && firstResultEntity.getLeft() >= NEXT_CONTAINER_MAIN_MIN_LEFT
                    && firstResultEntity.getRight() >= NEXT_CONTAINER_MAIN_MIN_RIGHT;
            // Exempts pairs where both boxes end within the entry zone, at 520 or less.
            boolean bothMarkerResidualsInLeftEntryZone = firstResultEntity.getRight() <= NEXT_CONTAINER_ENTRY_RIGHT_MAX
                    && secondResultEntity.getRight() <= NEXT_CONTAINER_ENTRY_RIGHT_MAX;
            boolean exemptMarkerLeftEdgeJump = leftMarkerResidualBeforeMainContainer;
            boolean exemptLeftBorderMirror = leftBorderMirrorBeforeLargeMainContainer;
            boolean exemptMarkerPairInLeftEntryZone = bothMarkerResidualsInLeftEntryZone;

            if (markerAwareHorizontalGap <= 20 && firstResultEntity.getLeft() < 1000 && !isProblem
                    && !exemptMarkerLeftEdgeJump
                    && !exemptLeftBorderMirror
                    && !exemptMarkerPairInLeftEntryZone
            ) {
                throw new TooManyObjectsException();
            }
        }
    }

    /**
     * Throws when the two leftmost bottle/can boxes are both at least 450 wide, separated by a gap
     * of at least 40 with little overlap, and placed in the middle region. The left box must not
     * touch the entry border, and no wide hand may be on it. For example, boxes 100-600 and
     * 700-1200 throw; moving the left one to start at 10 suppresses it.
     */
    private void checkTwoLargeObjectsPresent(List<YoloDetector.DetectionInfo> resultEntities) throws TooManyObjectsException {
        List<YoloDetector.DetectionInfo> largeObjects = resultEntities.stream()
                .filter(resultEntity -> "bottle".equals(resultEntity.getClassName()) || "can".equals(resultEntity.getClassName()))
                .sorted(Comparator.comparingInt(YoloDetector.DetectionInfo::getLeft))
                .collect(Collectors.toList());
        if (largeObjects.size() < 2) {
            return;
        }

        YoloDetector.DetectionInfo first = largeObjects.get(0);
        YoloDetector.DetectionInfo second = largeObjects.get(1);
        int firstWidth = Math.max(1, first.getRight() - first.getLeft());
        int secondWidth = Math.max(1, second.getRight() - second.getLeft());
        int horizontalGap = second.getLeft() - first.getRight();
        double overlap = calculateOverlappingIoU(first, second);
        double containmentAB = calculateContainmentRatio(first, second);
        double containmentBA = calculateContainmentRatio(second, first);

        boolean looksLikeTwoSeparateContainers = firstWidth >= 450
                && secondWidth >= 450
                && horizontalGap >= 40
                && overlap < 0.20
                && containmentAB < 0.30
                && containmentBA < 0.30
                && first.getRight() >= 500
                && second.getLeft() <= 1400;

        boolean firstLagsAtEntry = first.getLeft() <= 20;
        // A hand at the left border, at least 250 wide, counts when it overlaps the left box by
        // IoU over 0.25 or lies more than half inside it.
        boolean handWithLargeContainer = resultEntities.stream()
                .filter(resultEntity -> "hand".equals(resultEntity.getClassName()))
                .anyMatch(hand -> {
                    int handWidth = Math.max(1, hand.getRight() - hand.getLeft());
                    double handOverlap = calculateOverlappingIoU(hand, first);
                    // Note the argument order: this is the share of the left box that lies inside
                    // the hand.
                    double handContainmentInFirst = calculateContainmentRatio(first, hand);
                    return hand.getLeft() <= 40
                            && handWidth >= 250
                            && (handOverlap > 0.25 || handContainmentInFirst > 0.50);
                });
        if (looksLikeTwoSeparateContainers && !firstLagsAtEntry && !handWithLargeContainer) {
            LogHandler.warn("[FraudDetectionHandler.checkTwoLargeObjectsPresent] two large separate objects detected: left="
                    + detectionInfoString(first) + ", right=" + detectionInfoString(second)
                    + ", horizontalGap=" + horizontalGap + ", overlap=" + overlap
                    + ", containmentAB=" + containmentAB + ", containmentBA=" + containmentBA
                    + ", leftTouchesEntryBorder=" + firstLagsAtEntry
                    + ", strongHandAtLeftObject=" + handWithLargeContainer);
            throw new TooManyObjectsException();
        }
    }

    /**
     * Throws TooManyObjectsException when exactly two confident, container-sized bottle/can boxes
     * sit side by side inside the reference container field. The exception fires on the 3rd
     * matching frame, each within 220 ms of the last.
     */
    private void checkPersistentSecondaryRightObject(long timeMillis, List<YoloDetector.DetectionInfo> list) throws TooManyObjectsException {
        if (checkContainer == null) {
            consecutiveSecondaryRightObjectFrames = 0;
            lastSecondaryRightObjectTime = -1;
            return;
        }

        List<YoloDetector.DetectionInfo> largeObjects = list.stream()
                .filter(item -> "bottle".equals(item.getClassName()) || "can".equals(item.getClassName()))
                .sorted(Comparator.comparingInt(YoloDetector.DetectionInfo::getLeft))
                .collect(Collectors.toList());

        if (largeObjects.size() != 2) {
            consecutiveSecondaryRightObjectFrames = 0;
            lastSecondaryRightObjectTime = -1;
            return;
        }

        YoloDetector.DetectionInfo left = largeObjects.get(0);
        YoloDetector.DetectionInfo right = largeObjects.get(1);
        int leftWidth = Math.max(1, left.getRight() - left.getLeft());
        int rightWidth = Math.max(1, right.getRight() - right.getLeft());
        int leftHeight = Math.max(1, left.getBottom() - left.getTop());
        int rightHeight = Math.max(1, right.getBottom() - right.getTop());
        int horizontalGap = right.getLeft() - left.getRight();
        int verticalOverlap = Math.min(left.getBottom(), right.getBottom()) - Math.max(left.getTop(), right.getTop());
        double verticalOverlapRatio = verticalOverlap > 0 ? verticalOverlap / (double) Math.min(leftHeight, rightHeight) : 0;

        double overlap = calculateOverlappingIoU(left, right);
        double containmentAB = calculateContainmentRatio(left, right);
        double containmentBA = calculateContainmentRatio(right, left);

        int aiLeft = checkContainer.getAiX();
        int aiRight = checkContainer.getAiX() + checkContainer.getAiW();
        int aiTop = checkContainer.getAiY();
        int aiBottom = checkContainer.getAiY() + checkContainer.getAiH();

        // The pair must lie inside the container rectangle shrunk by 60 on the left and right and
        // grown by 60 at the top and bottom.
        boolean bothInsideContainerField = left.getLeft() >= aiLeft + 60
                && right.getRight() <= aiRight - 60
                && left.getTop() >= aiTop - 60
                && right.getBottom() <= aiBottom + 60;
        boolean bothHaveContainerLikeSize = leftWidth >= 320 && rightWidth >= 320;
        boolean bothConfident = left.getConfidence() >= 0.80f && right.getConfidence() >= 0.80f;
        // A gap of 40 to 260 between the boxes. For example, boxes ending at 800 and starting at
        // 900 have a gap of 100 and match.
        boolean clearlySeparated = horizontalGap >= 40 && horizontalGap <= 260;
        boolean sameHeightBand = verticalOverlapRatio >= 0.60;
        boolean rawIoUSplit = overlap < 0.10 && containmentAB < 0.20 && containmentBA < 0.20;

        boolean currentFrameMatch = bothInsideContainerField
                && bothHaveContainerLikeSize
                && bothConfident
                && clearlySeparated
                && sameHeightBand
                && rawIoUSplit;

        if (!currentFrameMatch) {
            consecutiveSecondaryRightObjectFrames = 0;
            lastSecondaryRightObjectTime = -1;
            return;
        }

        // The count continues only when this match is at most 220 ms after the previous one;
        // otherwise it restarts at 1.
        if (lastSecondaryRightObjectTime >= 0 && timeMillis - lastSecondaryRightObjectTime <= 220) {
            consecutiveSecondaryRightObjectFrames++;
        } else {
            consecutiveSecondaryRightObjectFrames = 1;
        }
        lastSecondaryRightObjectTime = timeMillis;

        LogHandler.warn("[FraudDetectionHandler.checkPersistentSecondaryRightObject] conservative dual-object candidate: left="
                + detectionInfoString(left) + ", right=" + detectionInfoString(right)
                + ", horizontalGap=" + horizontalGap + ", verticalOverlapRatio=" + verticalOverlapRatio
                + ", overlap=" + overlap
                + ", containmentAB=" + containmentAB + ", containmentBA=" + containmentBA
                + ", consecutiveFrames=" + consecutiveSecondaryRightObjectFrames);

        if (consecutiveSecondaryRightObjectFrames >= 3) {
            throw new TooManyObjectsException();
        }
    }

    /**
     * Runs after changeWrongDetectedHand, so a hand that was copied to a bottle leaves only its
     * bottle copy behind.
     */
    private void removeHand(List<YoloDetector.DetectionInfo> resultEntities) {
        resultEntities.removeIf(yoloResultEntity -> yoloResultEntity.getClassName().equals("hand"));
    }

    /**
     * When a hand box spans the cap horizontally, a "bottle" with confidence 0.5 is appended using
     * the hand's box, keypoints and track id. The hand itself stays in the list until removeHand.
     * If both "cap" and "no_cap" exist, the no_cap coordinates are used.
     */
    private void changeWrongDetectedHand(List<YoloDetector.DetectionInfo> resultEntities) {
        Optional<YoloDetector.DetectionInfo> cap = resultEntities.stream().filter(yoloResultEntity -> "cap".equals(yoloResultEntity.getClassName())).findFirst();
        Optional<YoloDetector.DetectionInfo> noCap = resultEntities.stream().filter(yoloResultEntity -> "no_cap".equals(yoloResultEntity.getClassName())).findFirst();
        Optional<YoloDetector.DetectionInfo> hand = resultEntities.stream().filter(yoloResultEntity -> "hand".equals(yoloResultEntity.getClassName())).findFirst();
        boolean foundCap = false;
        int capLeft = 0;
        int capRight = 0;
        if (cap.isPresent()) {
            foundCap = true;
            capLeft = cap.get().getLeft();
            capRight = cap.get().getRight();
        }
        if (noCap.isPresent()) {
            foundCap = true;
            capLeft = noCap.get().getLeft();
            capRight = noCap.get().getRight();
        }

        if (foundCap && hand.isPresent() && hand.get().getLeft() <= capLeft && hand.get().getRight() >= capRight) {
            YoloDetector.DetectionInfo foundHand = hand.get();
            YoloDetector.DetectionInfo newDetectionInfo = new YoloDetector.DetectionInfo("bottle", 0.5f, foundHand.getLeft(), foundHand.getTop(), foundHand.getRight(), foundHand.getBottom(),
                    foundHand.getKeypoints(), foundHand.getTrackId());
            resultEntities.add(newDetectionInfo);
        }
    }

    /**
     * Runs after calculateMainLeftPosition, so cap boxes can still set the main left position
     * before they are dropped.
     */
    private void removeCap(List<YoloDetector.DetectionInfo> resultEntities) {
        resultEntities.removeIf(yoloResultEntity -> yoloResultEntity.getClassName().equals("cap") || yoloResultEntity.getClassName().equals("no_cap"));
    }

    /**
     * A negative width or height is clamped to 0, giving area 0 for inverted boxes.
     */
    private double calculateArea(YoloDetector.DetectionInfo yoloResultEntity) {
        int width = Math.max(0, yoloResultEntity.getRight() - yoloResultEntity.getLeft());
        int height = Math.max(0, yoloResultEntity.getBottom() - yoloResultEntity.getTop());
        return width * height;
    }

    /**
     * Intersection over union of the two boxes. For example, A at 0-100 by 0-100 and B at 50-150
     * by 0-100 share 5000 of a 15000 union, giving 0.333. Boxes that only touch have a zero-area
     * intersection and give 0.
     */
    public double calculateOverlappingIoU(YoloDetector.DetectionInfo A, YoloDetector.DetectionInfo B) {
        int xLeft = Math.max(A.getLeft(), B.getLeft());
        int yTop = Math.max(A.getTop(), B.getTop());
        int xRight = Math.min(A.getRight(), B.getRight());
        int yBottom = Math.min(A.getBottom(), B.getBottom());
        if (xRight < xLeft || yBottom < yTop) return 0;

        double intersectionArea = (xRight - xLeft) * (yBottom - yTop);
        double areaA = calculateArea(A);
        double areaB = calculateArea(B);
        double unionArea = areaA + areaB - intersectionArea;
        return intersectionArea / unionArea;
    }

    /**
     * Share of A's area covered by B, capped at 1.0, so argument order matters. For example, A at
     * 0-100 inside B at 0-200 with equal heights gives 1.0, while the reverse gives 0.5.
     */
    public double calculateContainmentRatio(YoloDetector.DetectionInfo A, YoloDetector.DetectionInfo B) {
        int xLeft = Math.max(A.getLeft(), B.getLeft());
        int yTop = Math.max(A.getTop(), B.getTop());
        int xRight = Math.min(A.getRight(), B.getRight());
        int yBottom = Math.min(A.getBottom(), B.getBottom());
        if (xRight < xLeft || yBottom < yTop) return 0;

        double intersectionArea = (xRight - xLeft) * (yBottom - yTop);
        double areaA = calculateArea(A);
        return Math.min(1.0, intersectionArea / areaA);
    }

    private void removeOverlappingResults(List<YoloDetector.DetectionInfo> resultEntities) {
        // With 0 or 1 entries there is no pair to compare.
        if (resultEntities.size() <= 1) return;

        // Removes bottle/can boxes that are contained in another one or overlap strongly,
        // restarting the pair scan after every removal.
        boolean found;
        do {
            found = false;

            // The size is read once per pass. This works because the scan breaks out right after
            // any removal and restarts.
            int resultCount = resultEntities.size();
            for (int i = 0; i < resultCount; i++) {
                YoloDetector.DetectionInfo resultEntityA = resultEntities.get(i);

                for (int j = i + 1; j < resultCount; j++) {
                    YoloDetector.DetectionInfo resultEntityB = resultEntities.get(j);
                    if ((resultEntityA.getClassName().equals("can") || resultEntityA.getClassName().equals("bottle"))
                            && (resultEntityB.getClassName().equals("can") || resultEntityB.getClassName().equals("bottle"))) {

                        double overlap = calculateOverlappingIoU(resultEntityA, resultEntityB);
                        double containmentAB = calculateContainmentRatio(resultEntityA, resultEntityB);
                        double containmentBA = calculateContainmentRatio(resultEntityB, resultEntityA);
                        LogHandler.d("[FraudDetectionHandler.removeOverlappingResults] Check Overlapping: A: " + detectionInfoString(resultEntityA));
                        LogHandler.d("[FraudDetectionHandler.removeOverlappingResults] Check Overlapping: B: " + detectionInfoString(resultEntityB));
                        LogHandler.d("[FraudDetectionHandler.removeOverlappingResults] Overlapping Threshold:" + overlap + ",Containment Ratio AB: " + containmentAB + ",Containment Ratio BA: " + containmentBA);

                        // Containment is tested before IoU, so a box more than 90% inside another
                        // is dropped whatever its confidence. A is checked first.
                        if (containmentAB > 0.90) {
                            LogHandler.info("[FraudDetectionHandler.removeOverlappingResults] remove contained result A: " + detectionInfoString(resultEntityA) + ", container=" + detectionInfoString(resultEntityB));
                            resultEntities.remove(i);
                            found = true;
                            break;
                        }

                        if (containmentBA > 0.90) {
                            LogHandler.info("[FraudDetectionHandler.removeOverlappingResults] remove contained result B: " + detectionInfoString(resultEntityB) + ", container=" + detectionInfoString(resultEntityA));
                            resultEntities.remove(j);
                            found = true;
                            break;
                        }

                        // On an IoU above 0.5, the box with lower confidence goes. A tie keeps A,
                        // the earlier entry.
                        if (overlap > 0.50) {
                             if (resultEntityA.getConfidence() >= resultEntityB.getConfidence()) {
                                LogHandler.info("[FraudDetectionHandler.removeOverlappingResults] remove overlapping result B: " + detectionInfoString(resultEntityB));
                                resultEntities.remove(j);
                            } else {
                                LogHandler.info("[FraudDetectionHandler.removeOverlappingResults] remove overlapping result A: " + detectionInfoString(resultEntityA));
                                resultEntities.remove(i);
                            }
                            found = true;
                            break;
                        }
                    }
                }

                if (found) break;
            }
        } while (found);
    }

    /**
     * Drops a small bottle/can box lying just around the right edge of a larger one and vertically
     * inside it, once the larger box reaches 1600. Bottle and can may be mixed in the pair. For
     * example, main 900-1700 by 200-800 and a box 1560-1800 by 300-600 (240 wide, 300 high) is
     * removed when both confidences are high enough.
     */
    private void removeLabelSplitFindings(List<YoloDetector.DetectionInfo> list) {
        if (list.size() <= 1) {
            return;
        }

        boolean changed;
        do {
            changed = false;
            for (int i = 0; i < list.size(); i++) {
                YoloDetector.DetectionInfo first = list.get(i);
                for (int j = i + 1; j < list.size(); j++) {
                    YoloDetector.DetectionInfo second = list.get(j);
                    if (!("bottle".equals(first.getClassName()) || "can".equals(first.getClassName()))
                            || !("bottle".equals(second.getClassName()) || "can".equals(second.getClassName()))) {
                        continue;
                    }

                    // The box with the larger area is the main one. On equal areas, the earlier
                    // entry is main.
                    YoloDetector.DetectionInfo main = calculateArea(first) >= calculateArea(second) ? first : second;
                    YoloDetector.DetectionInfo possibleLabelSplit = main == first ? second : first;
                    int mainWidth = Math.max(1, main.getRight() - main.getLeft());
                    int mainHeight = Math.max(1, main.getBottom() - main.getTop());
                    int splitWidth = Math.max(1, possibleLabelSplit.getRight() - possibleLabelSplit.getLeft());
                    int splitHeight = Math.max(1, possibleLabelSplit.getBottom() - possibleLabelSplit.getTop());

                    // Despite the name, this only requires the smaller box to start no more than
                    // 180 before the main box's right edge.
                    boolean centeredUnderMainLeft = possibleLabelSplit.getLeft() >= main.getRight() - 180;
                    boolean startsInsideOrNearMainRight = possibleLabelSplit.getLeft() <= main.getRight() + 60;
                    boolean belowMainLabelOrBar = possibleLabelSplit.getTop() >= main.getTop() + 60
                            && possibleLabelSplit.getBottom() <= main.getBottom() - 20;
                    boolean splitIsClearlySmaller = splitWidth <= (int) (mainWidth * 0.45f)
                            && splitHeight <= (int) (mainHeight * 0.60f);
                    boolean onRightSideOfContainerLabel = main.getRight() >= 1600;
                    boolean highConfidenceSplit = main.getConfidence() >= 0.75f && possibleLabelSplit.getConfidence() >= 0.70f;

                    if (centeredUnderMainLeft && startsInsideOrNearMainRight && belowMainLabelOrBar
                            && splitIsClearlySmaller && onRightSideOfContainerLabel && highConfidenceSplit) {
                        LogHandler.info("[FraudDetectionHandler.removeLabelSplitFindings] remove right-side split fragment: "
                                + detectionInfoString(possibleLabelSplit) + ", main=" + detectionInfoString(main));
                        list.remove(possibleLabelSplit);
                        changed = true;
                        break;
                    }
                }
                if (changed) {
                    break;
                }
            }
        } while (changed);
    }

    /**
     * Keeps one of two boxes of the same class that start together (left and top within 40) and
     * overlap horizontally by at least 85% of the narrower width. For example, boxes at 500-900
     * and 520-910 with tops 200 and 215 overlap by 380 of 390, so the lower-confidence box is
     * removed; on a tie, the second is removed.
     */
    private void removeSameObjectSplitFindings(List<YoloDetector.DetectionInfo> list) {
        if (list.size() <= 1) {
            return;
        }

        boolean changed;
        do {
            changed = false;
            for (int i = 0; i < list.size(); i++) {
                YoloDetector.DetectionInfo first = list.get(i);
                for (int j = i + 1; j < list.size(); j++) {
                    YoloDetector.DetectionInfo second = list.get(j);
                    if (!first.getClassName().equals(second.getClassName())) {
                        continue;
                    }
                    if (!("bottle".equals(first.getClassName())
                            || "can".equals(first.getClassName()))) {
                        continue;
                    }

                    int leftDiff = Math.abs(first.getLeft() - second.getLeft());
                    int topDiff = Math.abs(first.getTop() - second.getTop());
                    int horizontalOverlap = Math.min(first.getRight(), second.getRight())
                            - Math.max(first.getLeft(), second.getLeft());
                    int minWidth = Math.min(
                            Math.max(1, first.getRight() - first.getLeft()),
                            Math.max(1, second.getRight() - second.getLeft())
                    );
                    double horizontalOverlapRatio = horizontalOverlap > 0 ? horizontalOverlap / (double) minWidth : 0;
                    boolean nearSameStart = leftDiff <= 40 && topDiff <= 40;
                    boolean verySimilarBoxes = horizontalOverlapRatio >= 0.85;

                    if (!nearSameStart || !verySimilarBoxes) {
                        continue;
                    }

                    YoloDetector.DetectionInfo removeEntity = first.getConfidence() >= second.getConfidence() ? second : first;
                    YoloDetector.DetectionInfo keepEntity = removeEntity == first ? second : first;
                    LogHandler.info("[FraudDetectionHandler.removeSameObjectSplitFindings] remove same-object split finding: "
                            + detectionInfoString(removeEntity) + ", keep=" + detectionInfoString(keepEntity)
                            + ", leftDiff=" + leftDiff + ", topDiff=" + topDiff
                            + ", horizontalOverlapRatio=" + horizontalOverlapRatio);
                    list.remove(removeEntity);
                    changed = true;
                    break;
                }
                if (changed) {
                    break;
                }
            }
        } while (changed);
    }

    /**
     * Drops a narrow same-class box at the entry border that sits right beside a wider box at the
     * same height, when it is no more confident than its neighbour. For example, boxes 0-150 and
     * 160-480 qualify: 150 is at most 180 and at most 65% of 320 (208), the gap is 10, and the
     * right box ends by 520.
     */
    private void removeLeftEntrySplitFindings(List<YoloDetector.DetectionInfo> list) {
        if (list.size() <= 1) {
            return;
        }

        boolean changed;
        do {
            changed = false;
            for (int i = 0; i < list.size(); i++) {
                YoloDetector.DetectionInfo first = list.get(i);
                for (int j = i + 1; j < list.size(); j++) {
                    YoloDetector.DetectionInfo second = list.get(j);
                    if (!first.getClassName().equals(second.getClassName())) {
                        continue;
                    }
                    if (!("bottle".equals(first.getClassName())
                            || "can".equals(first.getClassName()))) {
                        continue;
                    }

                    // The box with the smaller left edge is the entry fragment. On equal left
                    // edges, the earlier entry is taken.
                    YoloDetector.DetectionInfo leftEntity = first.getLeft() <= second.getLeft() ? first : second;
                    YoloDetector.DetectionInfo rightEntity = leftEntity == first ? second : first;
                    int leftWidth = Math.max(1, leftEntity.getRight() - leftEntity.getLeft());
                    int rightWidth = Math.max(1, rightEntity.getRight() - rightEntity.getLeft());
                    int leftHeight = Math.max(1, leftEntity.getBottom() - leftEntity.getTop());
                    int rightHeight = Math.max(1, rightEntity.getBottom() - rightEntity.getTop());
                    int horizontalGap = rightEntity.getLeft() - leftEntity.getRight();
                    int verticalOverlap = Math.min(leftEntity.getBottom(), rightEntity.getBottom())
                            - Math.max(leftEntity.getTop(), rightEntity.getTop());
                    double verticalOverlapRatio = verticalOverlap > 0 ? verticalOverlap / (double) Math.min(leftHeight, rightHeight) : 0;

                    boolean leftAtEntry = leftEntity.getLeft() <= 40 && rightEntity.getRight() <= 520;
                    boolean rightStartsClose = horizontalGap >= -10 && horizontalGap <= 25;
                    boolean leftObjectSmallerThanRight = leftWidth <= 180
                            && leftWidth <= (int) (rightWidth * 0.65f);
                    boolean heightAligned = verticalOverlapRatio >= 0.70;
                    boolean leftIsLessConfident = leftEntity.getConfidence() <= rightEntity.getConfidence();

                    if (!leftAtEntry || !rightStartsClose || !leftObjectSmallerThanRight
                            || !heightAligned || !leftIsLessConfident) {
                        continue;
                    }

                    LogHandler.info("[FraudDetectionHandler.removeLeftEntrySplitFindings] remove left-entry split fragment: "
                            + detectionInfoString(leftEntity) + ", keep=" + detectionInfoString(rightEntity)
                            + ", horizontalGap=" + horizontalGap
                            + ", verticalOverlapRatio=" + verticalOverlapRatio);
                    list.remove(leftEntity);
                    changed = true;
                    break;
                }
                if (changed) {
                    break;
                }
            }
        } while (changed);
    }

    /**
     * Drops a small, weak bottle/can box at the left border that lies vertically inside a large
     * main box (at least 900 wide, starting at 450 or later). Without such a large box, nothing is
     * removed.
     */
    private void removeLeftBorderMirrorFindings(List<YoloDetector.DetectionInfo> list) {
        if (list.size() <= 1) {
            return;
        }

        List<YoloDetector.DetectionInfo> largeMainCandidates = list.stream()
                .filter(item -> "bottle".equals(item.getClassName()) || "can".equals(item.getClassName()))
                .filter(item -> Math.max(0, item.getRight() - item.getLeft()) >= 900)
                .filter(item -> item.getLeft() >= 450)
                .collect(Collectors.toList());
        if (largeMainCandidates.isEmpty()) {
            return;
        }

        list.removeIf(yoloResultEntity -> {
            if (!("bottle".equals(yoloResultEntity.getClassName()) || "can".equals(yoloResultEntity.getClassName()))) {
                return false;
            }

            int width = Math.max(0, yoloResultEntity.getRight() - yoloResultEntity.getLeft());
            int height = Math.max(0, yoloResultEntity.getBottom() - yoloResultEntity.getTop());
            boolean atVisibleLeftBorder = yoloResultEntity.getLeft() <= 5;
            boolean smallBorderRise = width <= 130 && height <= 260;
            boolean weakerThanReason = yoloResultEntity.getConfidence() <= 0.75f;
            // Vertically inside means at least 40 below the large box's top and at least 20 above
            // its bottom.
            boolean lowerThanMainObject = largeMainCandidates.stream()
                    .anyMatch(mainCandidate -> yoloResultEntity.getTop() >= mainCandidate.getTop() + 40
                            && yoloResultEntity.getBottom() <= mainCandidate.getBottom() - 20);

            boolean shouldRemove = atVisibleLeftBorder && smallBorderRise && weakerThanReason && lowerThanMainObject;
            if (shouldRemove) {
                LogHandler.info("[FraudDetectionHandler.removeLeftBorderMirrorFindings] remove left border mirror: "
                        + detectionInfoString(yoloResultEntity));
            }
            return shouldRemove;
        });
    }

    /**
     * Drops small, weak bottle/can boxes in the right exit zone once the latest main box has
     * reached its exit. Such a box must be at least 100 narrower than the latest main box and no
     * taller. For example, with a main box 700 wide ending at 1860, a box at 1650-1850 with
     * confidence 0.6 is removed.
     */
    private void removeExitResidualFindings(List<YoloDetector.DetectionInfo> resultEntities) {
        if (resultEntities.isEmpty()) {
            return;
        }
        if (mainAiPositions == null || mainAiPositions.isEmpty()) {
            return;
        }

        AiPosition latestMain = mainAiPositions.get(mainAiPositions.size() - 1);
        int latestMainEdge = latestMain.resultEntity.getRight();
        int latestMainWidth = Math.max(0, latestMain.resultEntity.getRight() - latestMain.resultEntity.getLeft());

        resultEntities.removeIf(yoloResultEntity -> {
            if (!("bottle".equals(yoloResultEntity.getClassName()) || "can".equals(yoloResultEntity.getClassName()))) {
                return false;
            }

            int width = Math.max(0, yoloResultEntity.getRight() - yoloResultEntity.getLeft());
            int height = Math.max(0, yoloResultEntity.getBottom() - yoloResultEntity.getTop());
            boolean rightExitZone = yoloResultEntity.getLeft() >= 1600 || yoloResultEntity.getRight() >= 1860;
            boolean smallResidual = width <= 240 && width < latestMainWidth - 100;
            boolean weakerThanLatestMain = yoloResultEntity.getConfidence() <= 0.65f;
            boolean latestMainAlreadyAtExit = latestMainEdge >= 1850 || mainObjectLeftPosition >= 1400;
            boolean notTallerThanMain = height <= (latestMain.resultEntity.getBottom() - latestMain.resultEntity.getTop());

            boolean shouldRemove = rightExitZone
                    && smallResidual
                    && weakerThanLatestMain
                    && latestMainAlreadyAtExit
                    && notTallerThanMain;

            if (shouldRemove) {
                LogHandler.info("[FraudDetectionHandler.removeExitResidualFindings] remove exit residual: "
                        + detectionInfoString(yoloResultEntity)
                        + ", latestMain=" + detectionInfoString(latestMain.resultEntity)
                        + ", latestMainWidth=" + latestMainWidth
                        + ", currentWidth=" + width);
            }

            return shouldRemove;
        });
    }

    /**
     * Drops residual-sized bottle/can boxes on the right once at least one empty result was
     * counted or the cycle is finished, and the main object has reached its exit (left at least
     * 1450 or right edge at least 1725). This uses looser limits than removeExitResidualFindings.
     */
    private void removeLateRightResidualFindings(List<YoloDetector.DetectionInfo> resultEntities) {
        if (resultEntities.isEmpty()) {
            return;
        }
        if (mainAiPositions == null || mainAiPositions.isEmpty()) {
            return;
        }

        AiPosition latestMain = mainAiPositions.get(mainAiPositions.size() - 1);
        int latestMainEdge = latestMain.resultEntity.getRight();

        resultEntities.removeIf(yoloResultEntity -> {
            if (!("bottle".equals(yoloResultEntity.getClassName()) || "can".equals(yoloResultEntity.getClassName()))) {
                return false;
            }

            int width = Math.max(0, yoloResultEntity.getRight() - yoloResultEntity.getLeft());
            int height = Math.max(0, yoloResultEntity.getBottom() - yoloResultEntity.getTop());
            boolean rightZone = yoloResultEntity.getLeft() >= 1600 || yoloResultEntity.getRight() >= 1840;
            // A narrow box between 1550 and 1800 that never reaches the right zone also counts.
            boolean rightTransportBeltGhost = yoloResultEntity.getLeft() >= 1550
                    && yoloResultEntity.getRight() <= 1800
                    && width <= 190
                    && height <= 360;
            boolean residualSizedBox = width <= 320 && height <= 360;
            boolean lateEnoughAfterMainFinished = emptyResultsDetectedCount >= 1 || finishedGettingAiResults;
            boolean latestMainAlreadyAtExit = mainObjectLeftPosition >= 1450 || latestMainEdge >= 1725;

            boolean shouldRemove = (rightZone || rightTransportBeltGhost)
                    && residualSizedBox
                    && lateEnoughAfterMainFinished
                    && latestMainAlreadyAtExit;
            if (shouldRemove) {
                LogHandler.info("[FraudDetectionHandler.removeLateRightResidualFindings] remove late right residual: "
                        + detectionInfoString(yoloResultEntity)
                        + ", emptyResultsDetectedCount=" + emptyResultsDetectedCount
                        + ", finishedGettingAiResults=" + finishedGettingAiResults
                        + ", stationaryBeltGhost=" + rightTransportBeltGhost
                        + ", latestMain=" + detectionInfoString(latestMain.resultEntity));
            }
            return shouldRemove;
        });
    }

    /**
     * Requires a non-empty main track, since it reads the last entry without checking. The new
     * left edge must lie strictly inside (last left - 80, last left + 180). For example, with the
     * last left at 1000, the left edges 921 to 1179 match, as long as the tops differ by at most
     * 200.
     */
    private boolean relateToMainAiPositions(YoloDetector.DetectionInfo resultEntity) {
        AiPosition lastMainPosition = mainAiPositions.get(mainAiPositions.size() - 1);

        boolean leftInside = resultEntity.getLeft() > lastMainPosition.resultEntity.getLeft() - 80
                && resultEntity.getLeft() < lastMainPosition.resultEntity.getLeft() + 180;
        boolean topRelated = Math.abs(resultEntity.getTop() - lastMainPosition.resultEntity.getTop()) <= RELATE_MAX_TOP_DELTA;
        if(leftInside && topRelated){
            LogHandler.d("[FraudDetectionHandler.relateToMainAiPositions] TRUE : " + detectionInfoString(resultEntity));
            return true;
        }
        LogHandler.d("[FraudDetectionHandler.relateToMainAiPositions] FALSE (leftMatches=" + leftInside + ", topMatches=" + topRelated + ") : " + detectionInfoString(resultEntity));
        return false;
    }

    /**
     * Same window test as relateToMainAiPositions, against the last second-object entry. It also
     * needs a non-empty secondAiPositions.
     */
    private boolean relateToSecondAiPositions(YoloDetector.DetectionInfo resultEntity) {
        AiPosition lastSecondPosition = secondAiPositions.get(secondAiPositions.size() - 1);

        boolean leftInside = resultEntity.getLeft() > lastSecondPosition.resultEntity.getLeft() - 80
                && resultEntity.getLeft() < lastSecondPosition.resultEntity.getLeft() + 180;
        boolean topRelated = Math.abs(resultEntity.getTop() - lastSecondPosition.resultEntity.getTop()) <= RELATE_MAX_TOP_DELTA;
        if(leftInside && topRelated){
            LogHandler.d("[FraudDetectionHandler.relateToSecondAiPositions] TRUE : " + detectionInfoString(resultEntity));
            return true;
        }
        LogHandler.d("[FraudDetectionHandler.relateToSecondAiPositions] FALSE (leftMatches=" + leftInside + ", topMatches=" + topRelated + ") : " + detectionInfoString(resultEntity));
        return false;
    }

    /**
     * If any box exactly equals the reference container rectangle, the whole frame is cleared and
     * true is returned. processNewFrame then stops handling the frame, so nothing counts as empty.
     */
    private boolean removeMeasuredContainerFrame(List<YoloDetector.DetectionInfo> resultEntities) {
        if (checkContainer == null) {
            return false;
        }

        int amount = resultEntities.size();
        resultEntities.removeIf(yoloResultEntity -> yoloResultEntity.getLeft() == checkContainer.getAiX()
                && yoloResultEntity.getTop() == checkContainer.getAiY()
                && yoloResultEntity.getRight() - yoloResultEntity.getLeft() == checkContainer.getAiW()
                && yoloResultEntity.getBottom() - yoloResultEntity.getTop() == checkContainer.getAiH());
        if (amount != resultEntities.size()) {
            resultEntities.clear();
            return true;
        }
        return false;
    }

    /**
     * Only low-confidence boxes (at most 0.4) starting at or before 450 are removed. Weak boxes
     * further right survive this step.
     */
    private void removeSmallConfidence(List<YoloDetector.DetectionInfo> resultEntities) {
        resultEntities.removeIf(yoloResultEntity -> yoloResultEntity.getConfidence() <= 0.4 && yoloResultEntity.getLeft() <= 450);
    }

    /**
     * Removes low-confidence detections that are much taller than the known container, start well
     * above it and lie inside the middle horizontal band of the frame.
     */
    private void removeOversizedPhantomFindings(List<YoloDetector.DetectionInfo> list) {
        // A missing or non-positive reference height disables the check, so the 1.30 factor has
        // something to scale.
        if (checkContainer == null || checkContainer.getAiH().intValue() <= 0) {
            return;
        }

        final int referenceTop = checkContainer.getAiY();
        final int referenceHeight = checkContainer.getAiH();
        list.removeIf(yoloResultEntity -> {
            int height = Math.max(0, yoloResultEntity.getBottom() - yoloResultEntity.getTop());
            boolean lowConfidence = yoloResultEntity.getConfidence() <= 0.40f;
            boolean abovePlausibleBottleTop = yoloResultEntity.getTop() <= referenceTop - 120;
            // For example, a reference height of 500 means a box must be at least 650 tall.
            boolean clearlyTallerThanKnownContainer = height >= referenceHeight * 1.30f;
            boolean insidePlausibleHorizontalBand = yoloResultEntity.getLeft() >= 200
                    && yoloResultEntity.getRight() <= 1700;

            boolean shouldRemove = lowConfidence
                    && abovePlausibleBottleTop
                    && clearlyTallerThanKnownContainer
                    && insidePlausibleHorizontalBand;

            if (shouldRemove) {
                LogHandler.info("[FraudDetectionHandler.removeOversizedPhantomFindings] remove oversized phantom: "
                        + detectionInfoString(yoloResultEntity)
                        + ", height=" + height
                        + ", referenceTop=" + referenceTop
                        + ", referenceHeight=" + referenceHeight);
            }
            return shouldRemove;
        });
    }

    private void removeFlattenObjects(List<YoloDetector.DetectionInfo> resultEntities) {
        resultEntities.removeIf(yoloResultEntity -> yoloResultEntity.getClassName().equals("flatten-bottle"));
        resultEntities.removeIf(yoloResultEntity -> yoloResultEntity.getClassName().equals("flatten-can"));
    }

    /**
     * Removes every class starting at 1700 or later. It runs after the entry/exit test in
     * processNewFrame, which needs those boxes.
     */
    private void removeBehindDoorFindings(List<YoloDetector.DetectionInfo> resultEntities) {
        resultEntities.removeIf(yoloResultEntity -> yoloResultEntity.getLeft() >= 1700);
    }

    /**
     * Removes bottle/can findings that lie mostly inside the door region on the right side of the frame.
     */
    private void removeDoorRegionFindings(List<YoloDetector.DetectionInfo> resultEntities) {
        // For example, a box at 1650-1900 by 200-600 lies fully in the door rectangle and starts
        // above 350, so it is removed. A box at 1650-1900 by 500-700 is 200 high and starts below
        // 350, so it is kept.
        resultEntities.removeIf(yoloResultEntity -> {
            if (!("bottle".equals(yoloResultEntity.getClassName()) || "can".equals(yoloResultEntity.getClassName()))) {
                return false;
            }

            int width = Math.max(0, yoloResultEntity.getRight() - yoloResultEntity.getLeft());
            int height = Math.max(0, yoloResultEntity.getBottom() - yoloResultEntity.getTop());
            // Zero-size boxes would divide by zero in the ratio, so they are left for
            // removeImpossibleFindings.
            if (width == 0 || height == 0) {
                return false;
            }

            int overlapLeft = Math.max(yoloResultEntity.getLeft(), DOOR_REGION_LEFT);
            int overlapTop = Math.max(yoloResultEntity.getTop(), DOOR_REGION_TOP);
            int overlapRight = Math.min(yoloResultEntity.getRight(), DOOR_REGION_RIGHT);
            int overlapBottom = Math.min(yoloResultEntity.getBottom(), DOOR_REGION_BOTTOM);

            boolean overlapsDoorRegion = overlapRight > overlapLeft && overlapBottom > overlapTop;
            if (!overlapsDoorRegion) {
                return false;
            }

            double containmentRatio = ((double) (overlapRight - overlapLeft) * (overlapBottom - overlapTop))
                    / ((double) width * height);

            // A box mostly inside the door region is removed when it is tall or starts high;
            // a short box that starts low in the door region is kept.
            boolean containedInDoorRegion = containmentRatio >= DOOR_REGION_MIN_CONTAINMENT;
            boolean tallOrStartingHigh = height >= DOOR_REGION_TALL_HEIGHT || yoloResultEntity.getTop() <= DOOR_REGION_HIGH_TOP;
            boolean removeResidual = containedInDoorRegion && tallOrStartingHigh;

            if (removeResidual) {
                LogHandler.info("[FraudDetectionHandler.removeDoorRegionFindings] remove door region finding: "
                        + detectionInfoString(yoloResultEntity)
                        + ", containment=" + containmentRatio
                        + ", height=" + height);
            }
            return removeResidual;
        });
    }

    /**
     * Zero-size boxes are always removed. Beyond that, the method removes weak, wide, flat, short
     * boxes low in the frame, and tiny weak boxes at the bottom. For example, a box 400 wide, 120
     * high at top 650 with confidence 0.4 has an aspect ratio of 3.33 and is removed.
     */
    private void removeImpossibleFindings(List<YoloDetector.DetectionInfo> resultEntities) {
        resultEntities.removeIf(yoloResultEntity -> {
            int width = Math.max(0, yoloResultEntity.getRight() - yoloResultEntity.getLeft());
            int height = Math.max(0, yoloResultEntity.getBottom() - yoloResultEntity.getTop());
            if (width == 0 || height == 0) {
                return true;
            }

            float aspectRatio = width / (float) height;
            boolean lowBottomArea = yoloResultEntity.getTop() >= 600 || yoloResultEntity.getBottom() >= 720;
            boolean tooSmall = height <= 130;
            boolean veryWide = width >= 320;
            boolean veryFlat = aspectRatio >= 2.8f;
            boolean weak = yoloResultEntity.getConfidence() <= 0.45f;

            boolean tinyBottomResidual = yoloResultEntity.getTop() >= 620
                    && yoloResultEntity.getBottom() >= 760
                    && width <= 220
                    && height <= 180
                    && yoloResultEntity.getConfidence() <= 0.35f;

            boolean impossible = (lowBottomArea && tooSmall && veryWide && veryFlat && weak) || tinyBottomResidual;

            if (impossible) {
                LogHandler.info("[FraudDetectionHandler.removeImpossibleFindings] remove impossible finding: "
                        + detectionInfoString(yoloResultEntity)
                        + ", width=" + width
                        + ", height=" + height
                        + ", aspectRatio=" + aspectRatio
                        + ", lowBottomResidual=" + tinyBottomResidual);
            }

            return impossible;
        });
    }

    /**
     * Remembers the frame time when, after at least one empty result, the frame still contains a
     * relevant bottle/can residual on the right side.
     */
    private void rememberRightSideDetections(long timeMillis, List<YoloDetector.DetectionInfo> resultEntities) {
        // Before any empty result has been counted, right-side boxes belong to the main object and
        // are not remembered.
        if (emptyResultsDetectedCount <= 0) {
            return;
        }
        for (YoloDetector.DetectionInfo resultEntity : resultEntities) {
            if (isRelevantRightSideResidual(resultEntity)) {
                // The first relevant box is enough, so the loop stops there.
                lastRightSideDetectionTime = timeMillis;
                LogHandler.d("[FraudDetectionHandler.rememberRightSideDetections] remember right-side residual at "
                        + timeMillis + "ms: " + detectionInfoString(resultEntity));
                return;
            }
        }
    }

    /**
     * Right side means starting at 1500 or ending at 1750 or beyond. The box must also be a
     * bottle/can at least 160 wide with confidence at least 0.55.
     */
    private boolean isRelevantRightSideResidual(YoloDetector.DetectionInfo resultEntity) {
        boolean rightSide = resultEntity.getLeft() >= 1500 || resultEntity.getRight() >= 1750;
        boolean knownObject = "bottle".equals(resultEntity.getClassName()) || "can".equals(resultEntity.getClassName());
        boolean largeEnough = Math.max(0, resultEntity.getRight() - resultEntity.getLeft()) >= 160;
        boolean confidentEnough = resultEntity.getConfidence() >= 0.55f;
        return rightSide && knownObject && largeEnough && confidentEnough;
    }

    /**
     * Moves a single far-left detection that is clearly separated from the main track into
     * secondAiPositions as the next container, but only after empty results and without a recent
     * right-side residual. Otherwise the detection stays in the main flow.
     */
    private void removeEarlyNextContainer(long timeMillis, List<YoloDetector.DetectionInfo> resultEntities) {
        // Only applies to a frame with exactly one box, while no second object exists yet and the
        // main track is non-empty.
        if (resultEntities.size() != 1 || hasSecondObjectFound() || mainAiPositions.isEmpty()) {
            return;
        }
        AiPosition lastMainPosition = mainAiPositions.get(mainAiPositions.size() - 1);
        YoloDetector.DetectionInfo single = resultEntities.get(0);
        // For example, with the last main left at 1300 and the new box at left 20, the separation
        // is 1280, which is at least 1200.
        boolean clearlySeparatedFromMainTrack = lastMainPosition.resultEntity.getLeft() - single.getLeft() >= 1200;
        boolean separatedFarLeftHandOrObject = single.getLeft() <= 40
                && single.getRight() <= 500
                && single.getTop() >= 270
                && single.getBottom() <= 800
                && single.getConfidence() >= 0.60f;
        boolean shouldConsiderSecondObject = clearlySeparatedFromMainTrack && separatedFarLeftHandOrObject;

        if (!shouldConsiderSecondObject) {
            return;
        }

        // Long.MAX_VALUE stands for "no right residual remembered", so the time tests pass.
        long timeSinceLastRightSideDetection = lastRightSideDetectionTime >= 0
                ? timeMillis - lastRightSideDetectionTime
                : Long.MAX_VALUE;
        boolean enoughQuietFrames = emptyResultsDetectedCount >= 1;
        boolean strongSeparationByEmptyFrames = emptyResultsDetectedCount >= 2;
        boolean noRecentRightResidual = timeSinceLastRightSideDetection >= 400;
        boolean previousMainFinishedOnlyByTime = strongSeparationByEmptyFrames && timeSinceLastRightSideDetection >= 500;
        // For example, with one empty result counted and a residual remembered at 2000 ms, a box
        // at 2300 ms (300 ms later) stays in the main flow, while one at 2500 ms (500 ms later) is
        // moved to secondAiPositions.
        boolean allowNextContainerFromLeft = enoughQuietFrames && (noRecentRightResidual || previousMainFinishedOnlyByTime);
        LogHandler.info("[FraudDetectionHandler.removeEarlyNextContainer] geometricMatch=" + shouldConsiderSecondObject
                + ", emptyResultsDetectedCount=" + emptyResultsDetectedCount
                + ", enoughQuietFrames=" + enoughQuietFrames
                + ", strongSeparationByEmptyFrames=" + strongSeparationByEmptyFrames
                + ", timeSinceLastRightSideDetection=" + timeSinceLastRightSideDetection
                + ", noRecentRightResidual=" + noRecentRightResidual
                + ", allowNextContainerFromLeft=" + allowNextContainerFromLeft
                + ", current=" + detectionInfoString(single));

        if (allowNextContainerFromLeft) {
            LogHandler.info("[FraudDetectionHandler] removeEarlyNextContainer: next container removed and stored as second object");
            secondAiPositions.add(new AiPosition(timeMillis, single));
            resultEntities.remove(0);
        } else {
            LogHandler.warn("[FraudDetectionHandler] removeEarlyNextContainer: keep detection in main flow because previous object ended too recently");
        }
    }

    /**
     * Raises mainObjectLeftPosition before appending, so both stay in step for the exit checks.
     */
    private void addMainAiPosition(long timeMillis, YoloDetector.DetectionInfo newPositionObject) {
        LogHandler.d("[FraudDetectionHandler.addMainAiPosition] newPositionObject:" + detectionInfoString(newPositionObject));
        setNewLeftPosition(newPositionObject.getLeft());
        mainAiPositions.add(new AiPosition(timeMillis, newPositionObject));
    }

    /**
     * Only raises the value. A box further left than the furthest seen leaves it unchanged.
     */
    private void setNewLeftPosition(int newLeft) {
        LogHandler.d("[FraudDetectionHandler.setNewLeftPosition] mainLeft: " + mainObjectLeftPosition + " new: " + newLeft);
        if (mainObjectLeftPosition < newLeft) {
            mainObjectLeftPosition = newLeft;
        }
    }

    /**
     * Only when no bottle/can remains. Every remaining box starting at 450 or later overwrites the
     * position in list order, so the last such box wins and the value can go down. Hands are
     * already removed by then, so caps and other classes drive this.
     */
    private void calculateMainLeftPosition(List<YoloDetector.DetectionInfo> resultEntities) {
        Optional<YoloDetector.DetectionInfo> optionalResultEntity = resultEntities.stream().filter(yoloResultEntity -> "bottle".equals(yoloResultEntity.getClassName())).findFirst();
        Optional<YoloDetector.DetectionInfo> optionalResultEntity2 = resultEntities.stream().filter(yoloResultEntity -> "can".equals(yoloResultEntity.getClassName())).findFirst();
        if (optionalResultEntity.isPresent() || optionalResultEntity2.isPresent()) {
            return;
        }
        for (YoloDetector.DetectionInfo resultEntity : resultEntities) {
            if (resultEntity.getLeft() >= 450) {
                mainObjectLeftPosition = resultEntity.getLeft();
                LogHandler.info("[FraudDetectionHandler.calculateMainLeftPosition] set left position without detected bottle or can: (" + detectionInfoString(resultEntity) + ")");
            }
        }
    }

    /**
     * Same exit test as verifyHasFinishedAiDetection, for callers outside the frame flow.
     */
    public boolean mainObjectReachedExit() {
        if (mainObjectLeftPosition >= Timeouts.PASS_LEFT_POSITION) {
            return true;
        }
        if (mainAiPositions == null || mainAiPositions.isEmpty()) {
            return false;
        }
        AiPosition latestMain = mainAiPositions.get(mainAiPositions.size() - 1);
        return latestMain.resultEntity.getRight() >= Timeouts.MAIN_RIGHT_EXIT_POSITION;
    }

    /**
     * Called for empty frames. With a main track that has reached neither exit threshold, an empty
     * frame is fraud (the object vanished mid-way). Otherwise one empty result is counted. Without
     * a main track, nothing is counted.
     */
    public void verifyHasFinishedAiDetection() throws FraudException {
        LogHandler.debug("[FraudDetectionHandler.verifyHasFinishedAiDetection] - do verification");
        if (mainAiPositions != null && !mainAiPositions.isEmpty()) {
            AiPosition latestMain = mainAiPositions.get(mainAiPositions.size() - 1);
            boolean latestMainReachedExit = latestMain.resultEntity.getRight() >= Timeouts.MAIN_RIGHT_EXIT_POSITION;
            if (mainObjectLeftPosition < Timeouts.PASS_LEFT_POSITION && !latestMainReachedExit) {
                LogHandler.warn("[FraudDetectionHandler.verifyHasFinishedAiDetection] FRAUD DETECTED - check PASS_LEFT_POSITION: "
                        + mainObjectLeftPosition + " latestMainRight: " + latestMain.resultEntity.getRight());
                logFrameHistoryForUnitTests("FRAUD-POSITION");
                throw new FraudException();
            }
            if (latestMainReachedExit && mainObjectLeftPosition < Timeouts.PASS_LEFT_POSITION) {
                LogHandler.info("[FraudDetectionHandler.verifyHasFinishedAiDetection] large container reached exit - left: "
                        + mainObjectLeftPosition + " latestMainRight: " + latestMain.resultEntity.getRight());
            }
            setHasFinishedAiDetection();
        } else {
            LogHandler.info("[FraudDetectionHandler.verifyHasFinishedAiDetection] empty frame on empty AI result check.");
        }
    }

    /**
     * The frame time is measured from startFraud, so startFraudDetection or initValues must have
     * run first.
     */
    public void processNewFrame(List<YoloDetector.DetectionInfo> resultEntities) throws TooManyObjectsException, HandFoundException, FraudException {
        processNewFrame(System.currentTimeMillis() - startFraud, resultEntities);
    }

    public String detectionInfoString(YoloDetector.DetectionInfo resultEntity) {
        return "ClassName: " + resultEntity.getClassName() +
                ",Confidence: " + resultEntity.getConfidence() +
                ",Left:" + resultEntity.getLeft() +
                ",Top:" + resultEntity.getTop() +
                ",Right:" + resultEntity.getRight() +
                ",Bottom:" + resultEntity.getBottom();
    }

    /**
     * The main pipeline for one frame. The list is changed in place, and the filter order matters,
     * since several filters read the main track, the empty-result count and the finished flag left
     * by earlier frames. foundResultsAmount only serves to log size changes.
     */
    public void processNewFrame(long timeMillis, List<YoloDetector.DetectionInfo> resultEntities) throws TooManyObjectsException, HandFoundException, FraudException {
        resultEntities.forEach(yoloResultEntity -> LogHandler.debug("[FraudDetectionHandler.processNewFrame]: ----- resultEntity("+detectionInfoString(yoloResultEntity)+")"));
        int foundResultsAmount = resultEntities.size();
        // The copy is stored before any filtering, so storedFrames records what the detector
        // produced. removeStaticLeftEdgeFindings reads the previous such copy.
        storedFrames.add(new TimedFrame(timeMillis, new ArrayList<>(resultEntities)));
        LogHandler.debug("[FraudDetectionHandler.processNewFrame] - Start - mainObjectLeftPosition:" + mainObjectLeftPosition + " resultEntities.count:" + resultEntities.size());
        // Runs first so the bottle copy of a hand goes through all later filters, while removeHand
        // later drops the hand itself.
        changeWrongDetectedHand(resultEntities);
        if (foundResultsAmount != resultEntities.size()) {
            foundResultsAmount = resultEntities.size();
            LogHandler.debug("[FraudDetectionHandler.processNewFrame] - changeWrongDetectedHand - resultEntities.count:" + resultEntities.size());
        }

        // Check if a measured container is found. In this case nothing will be done in this frame.
        boolean isMeasuring = removeMeasuredContainerFrame(resultEntities);
        // A measured-container frame is skipped entirely: no empty result, no fraud check.
        if (isMeasuring) {
            LogHandler.debug("[FraudDetectionHandler.processNewFrame] - measured container found... return and continue");
            return;
        }
        LogHandler.debug("[FraudDetectionHandler.processNewFrame] - removeMeasuredContainerFrame - resultEntities.count:" + resultEntities.size());
        removeSmallConfidence(resultEntities);
        if (foundResultsAmount != resultEntities.size()) {
            foundResultsAmount = resultEntities.size();
            LogHandler.debug("[FraudDetectionHandler.processNewFrame] - removeSmallConfidence - resultEntities.count:" + resultEntities.size());
        }
        removeOversizedPhantomFindings(resultEntities);
        if (foundResultsAmount != resultEntities.size()) {
            foundResultsAmount = resultEntities.size();
            LogHandler.debug("[FraudDetectionHandler.processNewFrame] - removeOversizedPhantomFindings - resultEntities.count:" + resultEntities.size());
        }
        removeFlattenObjects(resultEntities);
        if (foundResultsAmount != resultEntities.size()) {
            foundResultsAmount = resultEntities.size();
            LogHandler.debug("[FraudDetectionHandler.processNewFrame] - removeFlattenObjects - resultEntities.count:" + resultEntities.size());
        }
        removeImpossibleFindings(resultEntities);
        if (foundResultsAmount != resultEntities.size()) {
            foundResultsAmount = resultEntities.size();
            LogHandler.debug("[FraudDetectionHandler.processNewFrame] - removeImpossibleFindings - resultEntities.count:" + resultEntities.size());
        }

        // Needs the count of earlier empty results and the filtered list, but changes neither.
        rememberRightSideDetections(timeMillis, resultEntities);
        if (foundResultsAmount != resultEntities.size()) {
            foundResultsAmount = resultEntities.size();
            LogHandler.debug("[FraudDetectionHandler.processNewFrame] - rememberRightSideDetections - lastRightSideDetectionTime:" + lastRightSideDetectionTime);
        }
        // The three filter calls are followed by one shared size check, so their removals appear
        // in a single log line.
        AiResultFilter.removeLowerBandPhantom(resultEntities);
        AiResultFilter.removeUpperBandPhantom(resultEntities);
        AiResultFilter.removeLeftEdgePhantom(resultEntities);
        if (foundResultsAmount != resultEntities.size()) {
            foundResultsAmount = resultEntities.size();
            LogHandler.debug("[FraudDetectionHandler.processNewFrame] - removeLeftEdgePhantom - resultEntities.count:" + resultEntities.size());
        }
        // Entry means a confident box (at least 0.7) starting at 200 or earlier. Exit means any
        // box starting at 1700 or later.
        boolean isEntry = false;
        boolean isExit = false;
        for (YoloDetector.DetectionInfo resultEntity : resultEntities) {
            if (resultEntity.getLeft() <= 200 && resultEntity.getConfidence() >= 0.7f) {
                isEntry = true;
            }
            if (resultEntity.getLeft() >= 1700) {
                isExit = true;
            }
        }
        // Both in one frame sets the finished flag, which stops movement fraud for the rest of the
        // cycle. For example, boxes at left 50 (confidence 0.8) and left 1750 end the check here,
        // before removeBehindDoorFindings would drop the exit box.
        if ((isEntry && isExit)) {
            LogHandler.info("[FraudDetectionHandler.processNewFrame] entry + exit residual detected in same frame - skipping for fraud check (next container is entering while previous is leaving)");
            finishedGettingAiResults = true;
            return;
        }

        removeBehindDoorFindings(resultEntities);
        if (foundResultsAmount != resultEntities.size()) {
            foundResultsAmount = resultEntities.size();
            LogHandler.debug("[FraudDetectionHandler.processNewFrame] - removeBehindDoorFindings - resultEntities.count:" + resultEntities.size());
        }
        removeDoorRegionFindings(resultEntities);
        if (foundResultsAmount != resultEntities.size()) {
            foundResultsAmount = resultEntities.size();
            LogHandler.debug("[FraudDetectionHandler.processNewFrame] - removeDoorRegionFindings - resultEntities.count:" + resultEntities.size());
        }

        removeHand(resultEntities);
        if (foundResultsAmount != resultEntities.size()) {
            foundResultsAmount = resultEntities.size();
            LogHandler.debug("[FraudDetectionHandler.processNewFrame] - removeHand - resultEntities.count:" + resultEntities.size());
        }
        removeOverlappingResults(resultEntities);
        if (foundResultsAmount != resultEntities.size()) {
            foundResultsAmount = resultEntities.size();
            LogHandler.debug("[FraudDetectionHandler.processNewFrame] - removeOverlappingResults - resultEntities.count:" + resultEntities.size());
        }
        removeLabelSplitFindings(resultEntities);
        if (foundResultsAmount != resultEntities.size()) {
            foundResultsAmount = resultEntities.size();
            LogHandler.debug("[FraudDetectionHandler.processNewFrame] - removeLabelSplitFindings - resultEntities.count:" + resultEntities.size());
        }
        removeSameObjectSplitFindings(resultEntities);
        if (foundResultsAmount != resultEntities.size()) {
            foundResultsAmount = resultEntities.size();
            LogHandler.debug("[FraudDetectionHandler.processNewFrame] - removeSameObjectSplitFindings - resultEntities.count:" + resultEntities.size());
        }
        removeLeftEntrySplitFindings(resultEntities);
        if (foundResultsAmount != resultEntities.size()) {
            foundResultsAmount = resultEntities.size();
            LogHandler.debug("[FraudDetectionHandler.processNewFrame] - removeLeftEntrySplitFindings - resultEntities.count:" + resultEntities.size());
        }
        removeLeftBorderMirrorFindings(resultEntities);
        if (foundResultsAmount != resultEntities.size()) {
            foundResultsAmount = resultEntities.size();
            LogHandler.debug("[FraudDetectionHandler.processNewFrame] - removeLeftBorderMirrorFindings - resultEntities.count:" + resultEntities.size());
        }
        removeLateLeftResidualFindings(resultEntities);
        if (foundResultsAmount != resultEntities.size()) {
            foundResultsAmount = resultEntities.size();
            LogHandler.debug("[FraudDetectionHandler.processNewFrame] - removeLateLeftResidualFindings - resultEntities.count:" + resultEntities.size());
        }
        removeLateRightResidualFindings(resultEntities);
        if (foundResultsAmount != resultEntities.size()) {
            foundResultsAmount = resultEntities.size();
            LogHandler.debug("[FraudDetectionHandler.processNewFrame] - removeLateRightResidualFindings - resultEntities.count:" + resultEntities.size());
        }
        removeExitResidualFindings(resultEntities);
        if (foundResultsAmount != resultEntities.size()) {
            foundResultsAmount = resultEntities.size();
            LogHandler.debug("[FraudDetectionHandler.processNewFrame] - removeExitResidualFindings - resultEntities.count:" + resultEntities.size());
        }
        // Runs before removeCap so cap boxes can still move the main left position.
        if (!resultEntities.isEmpty()) {
            calculateMainLeftPosition(resultEntities);
        }
        removeCap(resultEntities);
        if (foundResultsAmount != resultEntities.size()) {
            foundResultsAmount = resultEntities.size();
            LogHandler.debug("[FraudDetectionHandler.processNewFrame] - removeCap - resultEntities.count:" + resultEntities.size());
        }

        // Handle the different results.
        if (resultEntities.isEmpty()) {
            consecutiveSecondaryRightObjectFrames = 0;
            lastSecondaryRightObjectTime = -1;
            consecutivePersistentLeftLargeObjectFrames = 0;
            lastPersistentLeftLargeObjectTime = -1;
            LogHandler.debug("[FraudDetectionHandler.processNewFrame] - Start - is empty:" + resultEntities.size());
            verifyHasFinishedAiDetection();
            return;
        }
        // Sorted by left edge, descending: index 0 is the rightmost box.
        // removeWrongRightDoorFindings, checkToManyObjectsNearTogether and the opening frame's
        // choice of main box rely on this.
        resultEntities.sort(Comparator.comparingInt((YoloDetector.DetectionInfo yoloResultEntity) -> yoloResultEntity.getLeft()).reversed());
        boolean hasFinishedAiDetection = false;
        // Opening branch, before anything is tracked. Only a single remaining box can start the
        // main track.
        if (hasEmptyAiPositions()) {
            // this contains the logic for the first detected results.
            if (resultEntities.size() > 1) {
                removeStaticLeftEdgeFindings(resultEntities);
            }
            if (resultEntities.size() > 1) {
                // With INITIAL_MULTI_OBJECT_FRAMES at 2, a first frame where every box but the
                // rightmost starts at 5 or less returns and waits. The next consecutive multi-box
                // frame throws. A multi-box frame without that pattern throws at once. Only a
                // single-box frame resets the count.
                consecutiveInitialMultiObjectFrames++;
                // The re-sort is ascending, so limit(size-1) skips the rightmost box and tests all
                // the others.
                boolean hasLeftEdgePhantom = resultEntities.stream()
                        .sorted(Comparator.comparingInt(YoloDetector.DetectionInfo::getLeft))
                        .limit(resultEntities.size() - 1L)
                        .allMatch(item -> item.getLeft() <= 5);
                if (hasLeftEdgePhantom && consecutiveInitialMultiObjectFrames < INITIAL_MULTI_OBJECT_FRAMES) {
                    LogHandler.info("[FraudDetectionHandler.processNewFrame] " + resultEntities.size() + " objects in the opening frame — waiting for confirmation (" + consecutiveInitialMultiObjectFrames + "/" + INITIAL_MULTI_OBJECT_FRAMES + ")");
                    return;
                }
                throw new TooManyObjectsException();
            } else {
                consecutiveInitialMultiObjectFrames = 0;
            }
            if (resultEntities.isEmpty()) {
                verifyHasFinishedAiDetection();
                return;
            }
            if (hasHand(resultEntities)) {
                throw new HandFoundException();
            }

            // No objects found in main AI
            addMainAiPosition(timeMillis, resultEntities.get(0));
        } else {
            LogHandler.debug("[FraudDetectionHandler.processNewFrame] NextFrame - resultEntities.count:" + resultEntities.size());
            // Follow-up branch. The door-region correction runs first, then the next-container
            // split.
            removeWrongRightDoorFindings(resultEntities);
            if (foundResultsAmount != resultEntities.size()) {
                foundResultsAmount = resultEntities.size();
                LogHandler.debug("[FraudDetectionHandler.processNewFrame] - removeWrongRightDoorFindings - resultEntities.count:" + resultEntities.size());
            }
            removeEarlyNextContainer(timeMillis, resultEntities);
            if (foundResultsAmount != resultEntities.size()) {
                foundResultsAmount = resultEntities.size();
                LogHandler.debug("[FraudDetectionHandler.processNewFrame] - removeEarlyNextContainer - resultEntities.count:" + resultEntities.size());
            }
            if (resultEntities.isEmpty()) {
                consecutiveSecondaryRightObjectFrames = 0;
                lastSecondaryRightObjectTime = -1;
                consecutivePersistentLeftLargeObjectFrames = 0;
                lastPersistentLeftLargeObjectTime = -1;
                LogHandler.debug("[FraudDetectionHandler.processNewFrame] - NextFrame - is empty" + resultEntities.size());
                verifyHasFinishedAiDetection();
                return;
            }
            // A single box either extends the main track or is judged as a next container, a late
            // residual or a replacement. Only the last two return before the fraud check.
            if (resultEntities.size() == 1) {
                YoloDetector.DetectionInfo foundResultEntity = resultEntities.get(0);
                if (relateToMainAiPositions(foundResultEntity)) {
                    addMainAiPosition(timeMillis, foundResultEntity);
                    // Joining the main track resets the empty-result count, so the quiet-frame
                    // conditions start over.
                    emptyResultsDetectedCount = 0;
                } else {
                    // The object does not relate to the main track. It becomes a second object only when it
                    // looks like the next container or a late residual; otherwise it stays in the main flow.
                    boolean separatedByEmptyFrames = emptyResultsDetectedCount >= 1;
                    boolean strongSeparationByEmptyFrames = emptyResultsDetectedCount >= 2;
                    // Long.MAX_VALUE stands for "no right residual remembered", so both time tests
                    // pass.
                    long timeSinceLastRightSideDetection = lastRightSideDetectionTime >= 0 ? timeMillis - lastRightSideDetectionTime : Long.MAX_VALUE;
                    boolean noRecentRightResidual = timeSinceLastRightSideDetection >= 400;
                    boolean timeSeparated = strongSeparationByEmptyFrames && timeSinceLastRightSideDetection >= 500;
                    boolean allowNextContainerFromLeft = separatedByEmptyFrames && (noRecentRightResidual || timeSeparated);
                    // A next-container candidate starts at 500 or earlier and ends at 700 or
                    // earlier.
                    boolean farLeftCandidate = !mainAiPositions.isEmpty() && foundResultEntity.getLeft() <= 500 && foundResultEntity.getRight() <= 700;
                    boolean newObjectCandidate = farLeftCandidate && allowNextContainerFromLeft;
                    LogHandler.info("[FraudDetectionHandler.processNewFrame] single object not related to main: "
                            + detectionInfoString(foundResultEntity)
                            + ", likelyNextContainerFromLeft=" + newObjectCandidate
                            + ", hasSecondObjectFound=" + hasSecondObjectFound()
                            + ", emptyResultsDetectedCount=" + emptyResultsDetectedCount
                            + ", enoughQuietFrames=" + separatedByEmptyFrames
                            + ", strongSeparationByEmptyFrames=" + strongSeparationByEmptyFrames
                            + ", timeSinceLastRightSideDetection=" + timeSinceLastRightSideDetection
                            + ", noRecentRightResidual=" + noRecentRightResidual
                            + ", allowNextContainerFromLeft=" + allowNextContainerFromLeft);

                    int residualWidth = Math.max(0, foundResultEntity.getRight() - foundResultEntity.getLeft());
                    int residualHeight = Math.max(0, foundResultEntity.getBottom() - foundResultEntity.getTop());
                    boolean belowTransportBeltResidual = foundResultEntity.getLeft() >= 1550
                            && foundResultEntity.getRight() <= 1800
                            && residualWidth <= 190
                            && residualHeight <= 360
                            && emptyResultsDetectedCount >= 1;
                    // Three late-residual shapes: a box in the far right corner, a narrow box
                    // under the belt after an empty result, or a small box at the left border
                    // after two empty results. For example, a box at 1650-1860 counts at any time.
                    boolean lateResidual = (foundResultEntity.getLeft() >= 1600 && foundResultEntity.getRight() >= 1840)
                            || belowTransportBeltResidual
                            || (foundResultEntity.getLeft() <= 40 && foundResultEntity.getRight() <= 320 && emptyResultsDetectedCount >= 2);
                    // Once any second object exists, each later unrelated single box joins it and
                    // counts as an empty result, in place of the main track.
                    if (newObjectCandidate || hasSecondObjectFound()) {
                        secondAiPositions.add(new AiPosition(timeMillis, foundResultEntity));
                        hasFinishedAiDetection = true;
                    } else if (lateResidual) {
                        LogHandler.info("[FraudDetectionHandler.processNewFrame] ignore non-related late residual: " + detectionInfoString(foundResultEntity)
                                + ", emptyResultsDetectedCount=" + emptyResultsDetectedCount
                                + ", finishedGettingAiResults=" + finishedGettingAiResults
                                + ", likelyStationaryBeltGhost=" + belowTransportBeltResidual);
                        // Stored as a second object and counted as an empty result, then return,
                        // so the movement check is skipped for this frame.
                        secondAiPositions.add(new AiPosition(timeMillis, foundResultEntity));
                        setHasFinishedAiDetection();
                        return;
                    } else {
                        YoloDetector.DetectionInfo latestMain =
                                mainAiPositions.isEmpty() ? null : mainAiPositions.get(mainAiPositions.size() - 1).resultEntity;
                        int latestMainRight = latestMain == null ? 0 : latestMain.getRight();
                        String latestMainClass = latestMain == null ? "" : latestMain.getClassName();
                        // The previous main object counts as gone when its furthest left edge
                        // reached 1400 or its latest right edge reached the exit value from
                        // Timeouts.
                        boolean previousMainReachedExitBeforeNewObject = mainObjectLeftPosition >= 1400
                                || latestMainRight >= Timeouts.MAIN_RIGHT_EXIT_POSITION;
                        // For example, with the latest main box a "bottle" and the new box a
                        // "can", the classes differ and a replacement is assumed.
                        boolean classLooksLikeReplacement = latestMainClass != null
                                && foundResultEntity.getClassName() != null
                                && !latestMainClass.equalsIgnoreCase(foundResultEntity.getClassName());
                        if (previousMainReachedExitBeforeNewObject
                                && foundResultEntity.getLeft() <= 500
                                && (classLooksLikeReplacement || allowNextContainerFromLeft)) {
                            LogHandler.info("[FraudDetectionHandler.processNewFrame] main already at exit + unrelated far-left detection -> next container, not backward fraud: "
                                    + detectionInfoString(foundResultEntity)
                                    + ", mainObjectLeftPosition=" + mainObjectLeftPosition
                                    + ", latestMainRight=" + latestMainRight
                                    + ", latestMainClass=" + latestMainClass
                                    + ", differentContainerClass=" + classLooksLikeReplacement
                                    + ", allowNextContainerFromLeft=" + allowNextContainerFromLeft);
                            secondAiPositions.add(new AiPosition(timeMillis, foundResultEntity));
                            setHasFinishedAiDetection();
                            return;
                        } else {
                            LogHandler.warn("[FraudDetectionHandler.processNewFrame] keep non-related single object in main flow");
                            // Kept in the main track, so the movement check below sees it. A box
                            // far behind the reference can then push the vector below the
                            // threshold.
                            addMainAiPosition(timeMillis, foundResultEntity);
                            emptyResultsDetectedCount = 0;
                        }
                    }
                }
            } else {
                // Multi-box frames first go through checks that may throw. Then each box is
                // assigned on its own.
                checkToManyObjectsNearTogether(resultEntities);
                checkPersistentSecondaryRightObject(timeMillis, resultEntities);

                // Is there more than one object?
                // Is one of the found object in first ai.
                // The main object counts as finished unless one of the objects still relates to it.
                hasFinishedAiDetection = true;
                // Each box matching the main track is appended, so one frame can add several main
                // entries. Boxes that do not match all go to secondAiPositions.
                for (YoloDetector.DetectionInfo foundResultEntity : resultEntities) {
                    if (relateToMainAiPositions(foundResultEntity)) {
                        addMainAiPosition(timeMillis, foundResultEntity);
                        emptyResultsDetectedCount = 0;
                        hasFinishedAiDetection = false;
                    } else {
                        secondAiPositions.add(new AiPosition(timeMillis, foundResultEntity));
                    }
                }
            }
        }

        // Runs after the track update, so the newest main entry is compared with the movement
        // reference.
        if (isFraudDetected()) {
            LogHandler.warn("[FraudDetectionHandler] FRAUD DETECTED");
            logFrameHistoryForUnitTests("FRAUD-DETECTED");
            throw new FraudException();
        }

        // Counts this frame as an empty result when it did not extend the main track.
        if (hasFinishedAiDetection) {
            LogHandler.debug("[FraudDetectionHandler] main object finished.");
            setHasFinishedAiDetection();
        }
    }

    /**
     * Fraud is either backward motion of the main track or 25 near-identical recent main
     * positions.
     */
    public boolean isFraudDetected() {
        if (!isActiveFraudDetection()) {
            LogHandler.debug("[FraudDetectionHandler] isFraudDetected INACTIVE");
            return false;
        }
        return isMovementFraudDetected(mainAiPositions) || hasEqualFrames(25);
    }

    /**
     * Only entries from 1000 ms on are used. The last N of them are each compared with the first
     * of those N, not pairwise, and every edge must stay within 3. For example, with 25 such
     * entries whose left edges lie between 500 and 503, the result is true; one at 504 makes it
     * false.
     */
    public boolean hasEqualFrames(int amountEqualFrames) {
        List<AiPosition> pureValues = mainAiPositions.stream()
                .filter(aiPosition -> aiPosition.timeMillis >= 1000)
                .collect(Collectors.toList());
        if (pureValues.size() < amountEqualFrames) {
            return false;
        }
        int index = pureValues.size() - amountEqualFrames;
        AiPosition lastPositionObject = pureValues.get(index);
        index++;
        while (index < pureValues.size()) {
            AiPosition newPositionObject = pureValues.get(index);
            if (Math.abs(newPositionObject.resultEntity.getTop() - lastPositionObject.resultEntity.getTop()) > 3
                    || Math.abs(newPositionObject.resultEntity.getLeft() - lastPositionObject.resultEntity.getLeft()) > 3
                    || Math.abs(newPositionObject.resultEntity.getBottom() - lastPositionObject.resultEntity.getBottom()) > 3
                    || Math.abs(newPositionObject.resultEntity.getRight() - lastPositionObject.resultEntity.getRight()) > 3) {
                return false;
            }
            index++;
        }
        LogHandler.d("[FraudDetectionHandler.hasEqualFrames] TRUE");
        return true;
    }

    /**
     * Returns false once finishedGettingAiResults is set, so late detections after the main object
     * has left cannot cause movement fraud.
     */
    private boolean isMovementFraudDetected(List<AiPosition> mainAiResults) {
        if (!isActiveFraudDetection()) {
            return false;
        }
        if (finishedGettingAiResults) {
            LogHandler.debug(String.format(Locale.ENGLISH, "[FraudDetectionHandler.isMovementFraudDetected] FraudDetected - %d - AI Results finished", System.currentTimeMillis() - startFraud));
            return false;
        }
        int movementVector = calculateMovementVector(mainAiResults);
        boolean fraudDetected = movementVector < fraudDetectionVectorThreshold;
        LogHandler.debug(String.format(Locale.ENGLISH, "[FraudDetectionHandler.isMovementFraudDetected] FraudDetected - %d - %d (%s)", System.currentTimeMillis() - startFraud, movementVector, fraudDetected ? "TRUE" : "FALSE"));
        return fraudDetected;
    }

    /**
     * Returns true when the latest travel between detections looks like an object switch instead of
     * one real movement: a large jump of both edges at a suspiciously high speed.
     */
    static boolean isObjectSwitch(int stepLeft, int stepRight, long elapsedMs) {
        // A zero or negative elapsed time never counts as a switch, which also avoids dividing by
        // zero.
        if (elapsedMs <= 0) {
            return false;
        }
        // The smaller of the two edge moves is used, so both edges must jump. For example, moves
        // of 900 and 950 in 50 ms use 900, which is 18 per ms and a switch.
        int deltaMag = Math.min(Math.abs(stepLeft), Math.abs(stepRight));
        return deltaMag >= OBJECT_SWITCH_MIN_JUMP
                && ((float) deltaMag / (float) elapsedMs) > OBJECT_SWITCH_SPEED_PX_PER_MS;
    }

    /**
     * Movement is measured from the last reference that moved forward, not from the previous
     * entry. Backward steps therefore add up: with the reference at 1000, entries at 950, 900 and
     * 740 give -50, -100 and then -260, which is fraud. A forward move resets the reference.
     */
    private int calculateMovementVector(List<AiPosition> mainAiResults) {
        if (mainAiResults.size() > 1) {
            YoloDetector.DetectionInfo lastPositionObject = mainAiResults.get(mainAiResults.size() - 2).resultEntity;
            YoloDetector.DetectionInfo newPositionObject = mainAiResults.get(mainAiResults.size() - 1).resultEntity;
            int newLeft = newPositionObject.getLeft();
            int newRight = newPositionObject.getRight();
            // A zero reference means none exists yet in this cycle, so it is taken from the
            // previous track entry.
            if (lastCorrectDetectedMovementPosition == 0) {
                lastCorrectDetectedMovementPosition = lastPositionObject.getLeft();
            }

            if (lastCorrectDetectedMovementRightPosition == 0) {
                lastCorrectDetectedMovementRightPosition = lastPositionObject.getRight();
            }

            if (lastCorrectDetectedMovementBox == null) {
                lastCorrectDetectedMovementBox = lastPositionObject;
            }

            int leftMovement = newLeft - lastCorrectDetectedMovementPosition;
            int rightMovement = newRight - lastCorrectDetectedMovementRightPosition;

            // A left edge that grows leftwards while the right edge stays put is treated as an
            // unreliable box when the track id is missing or the confidence dropped.
            boolean rightEdgeRoughlyStable = Math.abs(rightMovement) <= 80;
            boolean trackIdMissing = newPositionObject.getTrackId() == 0;
            boolean confidenceDropped = newPositionObject.getConfidence()
                    <= lastCorrectDetectedMovementBox.getConfidence() - 0.05f;
            // A left edge growing leftward while the right edge stays within 80 returns 0 when the
            // track id is 0 or the confidence fell by at least 0.05 against the reference. For
            // example, left -150 and right +30 with track id 0 are ignored.
            if (leftMovement < 0 && rightEdgeRoughlyStable && (trackIdMissing || confidenceDropped)) {
                LogHandler.d("[FraudDetectionHandler.calculateMovementVector] ignore unreliable left expansion leftVector="
                        + leftMovement + ", rightVector=" + rightMovement
                        + ", trackLost=" + trackIdMissing
                        + ", confidenceDropped=" + confidenceDropped);
                return 0;
            }

            // A fast, large jump between consecutive detections is an object switch, not a movement.
            long elapsedMs = mainAiResults.get(mainAiResults.size() - 1).getTimeMillis()
                    - mainAiResults.get(mainAiResults.size() - 2).getTimeMillis();
            // Step sizes use the previous entry, unlike leftMovement, which uses the reference.
            int stepLeft = newLeft - lastPositionObject.getLeft();
            int stepRight = newRight - lastPositionObject.getRight();
            if (isObjectSwitch(stepLeft, stepRight, elapsedMs)) {
                LogHandler.d("[FraudDetectionHandler.calculateMovementVector] ignore object switch stepLeft="
                        + stepLeft + ", stepRight=" + stepRight + ", elapsedMillis=" + elapsedMs);
                return 0;
            }

            boolean likelyPartialDetection = isLikelyPartialDetection(newPositionObject, leftMovement, rightMovement);
            int usedMovement = likelyPartialDetection ? rightMovement : leftMovement;
            LogHandler.d("[FraudDetectionHandler.calculateMovementVector] leftVector=" + leftMovement
                    + ", rightVector=" + rightMovement
                    + ", likelyPartialDetection=" + likelyPartialDetection
                    + ", usedVector=" + usedMovement);

            // For a partial box, the right-edge movement is the vector. Only a forward right edge
            // advances its reference, while the left reference and the reference box stay as they
            // were.
            if (likelyPartialDetection) {
                if (rightMovement > 0) {
                    lastCorrectDetectedMovementRightPosition = newRight;
                }
                return usedMovement;
            }

            // Only positive movement moves the references. Zero or negative movement keeps them,
            // so backward drift keeps adding up against the same point.
            if (usedMovement > 0) {
                lastCorrectDetectedMovementPosition = newLeft;
                lastCorrectDetectedMovementRightPosition = newRight;
                lastCorrectDetectedMovementBox = newPositionObject;
            }
            return usedMovement;
        }
        return 0;
    }

    /**
     * For example, with the reference at 800-1400 (width 600) and a new box at 1000-1420, the left
     * edge moved +200 and the right edge +20. The difference of 180 is at least 120, and the width
     * changed by 180, at least max(120, 120). With enough vertical overlap, +20 becomes the
     * vector.
     */
    private boolean isLikelyPartialDetection(YoloDetector.DetectionInfo newPositionObject, int leftMovement, int rightMovement) {
        int lastWidth = Math.max(1, lastCorrectDetectedMovementRightPosition - lastCorrectDetectedMovementPosition);
        int newWidth = Math.max(1, newPositionObject.getRight() - newPositionObject.getLeft());
        int widthDifference = Math.abs(newWidth - lastWidth);

        // Partial box: the right edge did not jump far left, both edges moved differently, the
        // width changed noticeably and the box stayed at the same height. Then the right edge
        // movement is used as the vector.
        boolean rightEdgeTrackedLeftward = rightMovement >= -80;
        boolean edgesMovedDifferently = Math.abs(leftMovement - rightMovement) >= 120;
        boolean widthChangedNearEdge = widthDifference >= Math.max(120, (int) (lastWidth * 0.20f));

        // Without a reference box, the new box is compared with itself, which always passes the
        // height test.
        YoloDetector.DetectionInfo referenceBox = lastCorrectDetectedMovementBox != null
                ? lastCorrectDetectedMovementBox : newPositionObject;
        int referenceHeight = Math.max(1, referenceBox.getBottom() - referenceBox.getTop());
        int newHeight = Math.max(1, newPositionObject.getBottom() - newPositionObject.getTop());
        int verticalOverlap = Math.min(referenceBox.getBottom(), newPositionObject.getBottom())
                - Math.max(referenceBox.getTop(), newPositionObject.getTop());
        double verticalOverlapRatio = verticalOverlap > 0 ? verticalOverlap / (double) Math.min(referenceHeight, newHeight) : 0;
        boolean vertictallySamePositionLikeRunAi = verticalOverlapRatio >= 0.80;

        return rightEdgeTrackedLeftward && edgesMovedDifferently && widthChangedNearEdge && vertictallySamePositionLikeRunAi;
    }

    /**
     * Resets collaborating singletons and most of the cycle state. The lists become plain
     * ArrayList instances until the next initValues.
     */
    public void stopFraudDetection() {
        LogHandler.debug("[FraudDetectionHandler] stop fraud detection");
        AiDetectionProcessor.getInstance().reset();
        ZTL_YoloV8_infer.getInstance().setStartFaurd(false);
        L88LogicHandler.getInstance().setAiResult(-1);
        TransactionHandler.getInstance().setAllFraud(false);
        activeFraudDetection = false;
        lastCorrectDetectedMovementPosition = 0;
        lastCorrectDetectedMovementRightPosition = 0;
        lastCorrectDetectedMovementBox = null;
        lastRightSideDetectionTime = -1;
        consecutiveSecondaryRightObjectFrames = 0;
        lastSecondaryRightObjectTime = -1;
        consecutivePersistentLeftLargeObjectFrames = 0;
        lastPersistentLeftLargeObjectTime = -1;
        finishedGettingAiResults = false;
        emptyResultsDetectedCount = 0;
        lightStates = new ArrayList<>();
        mainAiPositions = new ArrayList<>();
        secondAiPositions = new ArrayList<>();
    }

    /**
     * Records the eye light states while the fraud detection is active.
     *
     * @param isLight1 eyeLight1 is active.
     * @param isLight2 eyeLight2 is active.
     * @param isLight3 eyeLight3 is active.
     * @param isLight4 eyeLight4 is active.
     * @return <code>true</code> if an EYE4 fraud was detected.
     */
    public boolean addEyeLightHistory(boolean isLight1, boolean isLight2, boolean isLight3, boolean isLight4) {
        // While inactive, nothing is checked or stored.
        if (!activeFraudDetection) return false;
        return verifyEyeLightHistory(System.currentTimeMillis() - startFraud, isLight1, isLight2, isLight3, isLight4);
    }

    /**
     * Checks the new state for an <em>EYE4</em> fraud: eyelight4 was never active and more than
     * 1500 ms have passed, while no state exists yet or the newest state is from within the first
     * 1500 ms. The new state is stored afterwards.
     *
     * @param time   Difference time to fraud detection start in milli seconds.
     * @param light1 State <i>eyelight1</i>.
     * @param light2 State <i>eyelight2</i>.
     * @param light3 State <i>eyelight3</i>.
     * @param light4 State <i>eyelight4</i>.
     * @return <code>true</code> if an EYE4 fraud was detected.
     */
    public boolean verifyEyeLightHistory(long time, boolean light1, boolean light2, boolean light3, boolean light4) {
        EyeLightState newestState = null;
        boolean isLight4Found = false;
        if (!lightStates.isEmpty()) {
            newestState = lightStates.get(lightStates.size() - 1);
            isLight4Found = lightStates.stream().anyMatch(eyeLightState -> eyeLightState.isLight4);
        }
        boolean isFraud = false;
        // Fraud needs no earlier sample with light 4 on, the current time past the timeout, and
        // the newest stored sample, if any, from within the timeout with light 4 off. Once a
        // sample past the timeout is stored, later calls no longer match, so this fires at most on
        // the first sample past the timeout.
        if (!isLight4Found && ((time > Timeouts.EYE4_FRAUD_TIMEOUT_MS && newestState == null) || (newestState != null && newestState.timeMillis <= Timeouts.EYE4_FRAUD_TIMEOUT_MS && !newestState.isLight4 && time > Timeouts.EYE4_FRAUD_TIMEOUT_MS))) {
            LogHandler.warn("[FraudDetectionHandler] EYE4 Fraud detected: currentFraudTime: " + time + "ms > EYE4_FRAUD_TIMEOUT:1500");
            if (newestState != null) {
                LogHandler.warn("[FraudDetectionHandler] EYE4 Fraud detected: time: " + time + "ms, newestState: " + newestState.timeMillis + "ms, light4: " + (newestState.isLight4 ? "ON" : "OFF"));
            }
            isFraud = true;
        }
        // The sample is stored after the check, so its own light 4 value does not affect its
        // result. A first sample past the timeout with light 4 on is still flagged.
        lightStates.add(new EyeLightState(time, light1, light2, light3, light4, isFraud));
        return isFraud;
    }

    /**
     * Logs each stored light sample with its time, with each light as ON or OFF.
     */
    private void writeStates() {
        lightStates.forEach(lightState -> {
            LogHandler.debug(String.format(Locale.ENGLISH, "[FraudCheck] States - %d - %s,%s,%s,%s", lightState.timeMillis,
                    lightState.isLight1 ? "ON" : "OFF",
                    lightState.isLight2 ? "ON" : "OFF",
                    lightState.isLight3 ? "ON" : "OFF",
                    lightState.isLight4 ? "ON" : "OFF"));
        });
    }

    /**
     * Reports finishedGettingAiResults, unlike the local flag of the same name in processNewFrame.
     */
    public boolean hasFinishedAiDetection() {
        return finishedGettingAiResults;
    }

    /**
     * Each call counts one empty result. For example, with a main track present, the 10th call
     * since the last main update writes the "OK" test file and sets the finished flag. Without a
     * main track, the count still rises but the flag stays off.
     */
    public void setHasFinishedAiDetection() {
        if (activeFraudDetection) {
            emptyResultsDetectedCount++;
            LogHandler.debug("[FraudCheck] setHasFinishedAiDetection EMPTY RESULT: " + emptyResultsDetectedCount);
            if (!mainAiPositions.isEmpty() && emptyResultsDetectedCount >= emptyResultsDetectedCountThreshold) {
                LogHandler.debug("[FraudCheck] Entering AI detection finished state.");
                logFrameHistoryForUnitTests("OK");
                finishedGettingAiResults = true;
            }
        } else {
            LogHandler.debug("[FraudCheck] Cannot set AI detection finished state. No Frauddetection running.");
        }
    }

    /**
     * Writes the reference container, light samples and raw frames as pretty-printed JSON. The
     * path is AI_AUTO_TESTS/state/DEVICE_CODE-timestamp-state.json, with a millisecond timestamp.
     * Serialization exceptions are logged, not thrown.
     */
    public void logFrameHistoryForUnitTests(String fileState) {
        if (checkContainer == null) {
            return;
        }

        if (!writeAiTestFiles) {
            LogHandler.d("[FraudDetectionHandler.logFrameHistoryForUnitTests] disabled AI-Test generation.");
            return;
        }

        SimpleDateFormat formatter=new SimpleDateFormat("yyyyMMdd.HHmmssSSS",Locale.getDefault());
        String newFileName = Constants.AI_AUTO_TESTS + "/" + fileState + "/" + Constants.DEVICE_CODE + "-" + formatter.format(new Date()) + "-" + fileState + ".json";
        LogHandler.d("[FraudDetectionHandler.logFrameHistoryForUnitTests] create AI auto test: " + newFileName);
        Gson gson = new Gson();
        JsonObject jsonObject = new JsonObject();

        JsonElement jsonLightStates = gson.toJsonTree(lightStates);
        JsonElement jsonStoredFrames = gson.toJsonTree(storedFrames);
        jsonObject.add("containers", gson.toJsonTree(checkContainer));
        jsonObject.add("lightStates", jsonLightStates);
        jsonObject.add("storedFrames", jsonStoredFrames);
        try {
            String jsonValue = new GsonBuilder().setPrettyPrinting().create().toJson(jsonObject);
            LogHandler.d("[FraudDetectionHandler.logFrameHistoryForUnitTests] write file (async)");
            // The write is asynchronous, so the method returns before the file exists.
            FileUtil.writeFileSdcardFileAsync(newFileName, jsonValue);
        } catch (Exception e) {
            LogHandler.d("[FraudDetectionHandler.logFrameHistoryForUnitTests] Exception: " + e.toString());
        }
        LogHandler.d("[FraudDetectionHandler.logFrameHistoryForUnitTests] FINISHED-JSON");
    }

    /**
     * The JVM initializes Holder once, on the first getInstance call, so every caller shares one
     * handler.
     */
    public static FraudDetectionHandler getInstance() {
        return Holder.handler;
    }

    private static final class Holder {
        static final FraudDetectionHandler handler = new FraudDetectionHandler();
    }

    public interface OnGetBitmap {
        void onResult(Bitmap bitmap);
    }

    /**
     * One light sample. The public fields are serialized by Gson into the test JSON.
     */
    public static class EyeLightState {
        public long timeMillis;
        public boolean isLight1;
        public boolean isLight2;
        public boolean isLight3;
        public boolean isLight4;
        public boolean isFraud;

        public EyeLightState(long timeMillis, boolean isLight1, boolean isLight2, boolean isLight3, boolean isLight4, boolean isFraud) {
            this.timeMillis = timeMillis;
            this.isLight1 = isLight1;
            this.isLight2 = isLight2;
            this.isLight3 = isLight3;
            this.isLight4 = isLight4;
            this.isFraud = isFraud;
        }

        /**
         * Same as the six-argument constructor with isFraud set to false.
         */
        public EyeLightState(long timeMillis, boolean isLight1, boolean isLight2, boolean isLight3, boolean isLight4) {
            this.timeMillis = timeMillis;
            this.isLight1 = isLight1;
            this.isLight2 = isLight2;
            this.isLight3 = isLight3;
            this.isLight4 = isLight4;
            this.isFraud = false;
        }
    }

    /**
     * One main or second track entry: a detection and its time since startFraud. The inner class
     * reads resultEntity directly.
     */
    public class AiPosition {
        YoloDetector.DetectionInfo resultEntity;
        private long timeMillis;

        public AiPosition(long timeMillis, YoloDetector.DetectionInfo result) {
            this.timeMillis = timeMillis;
            this.resultEntity = result;
        }

        public long getTimeMillis() {
            return timeMillis;
        }
    }

    /**
     * One raw frame as stored by processNewFrame: its time and a copy of its detection list.
     */
    public static class TimedFrame {
        public long timeMillis;
        List<YoloDetector.DetectionInfo> aiResult;

        public TimedFrame(long timeMillis, List<YoloDetector.DetectionInfo> aiResult) {
            this.timeMillis = timeMillis;
            this.aiResult = aiResult;
        }

        public List<YoloDetector.DetectionInfo> getAiResult() {
            return aiResult;
        }
    }
}
