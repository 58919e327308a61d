package com.torlarex.logic.fraud;

import com.torlarex.domain.Logger;
import com.torlarex.domain.Timeouts;
import com.torlarex.domain.detection.Detection;
import com.torlarex.domain.fraud.FraudException;
import com.torlarex.domain.fraud.HandFoundException;
import com.torlarex.domain.fraud.TooManyObjectsException;
import com.torlarex.logic.detection.DetectionFilter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * Detects fraud attempts where someone tries to trick the RVM machine using the hand or other objects to
 * fake product detection. This class analyzes AI detection results over time and uses heuristics to identify suspicious patterns.
 */
public class FraudDetection {

    /**
    * Flag indicating if fraud detection is currently active. Set by initValues() and cleared by
    * stopFraudDetection(). While false, isFraudDetected() and addEyeLightHistory() report no fraud.
    */
    private boolean activeFraudDetection;

    /**
    * Largest left edge (pixel) of the main object seen so far.
    * Updated via setNewLeftPosition() and calculateMainLeftPosition().
    * Used in verifyHasFinishedAiDetection() to detect fraud when the object never reached the exit area.
    */
    private int mainObjectLeftPosition;

    /**
    * Counter of frames without a main object detection. Triggers the AI detection finished state
    * when it reaches emptyResultsDetectedCountThreshold. Resets when a detection is added to the main object.
    */
    private int emptyResultsDetectedCount;

    /**
    * History of eye light states. Used by verifyEyeLightHistory() to detect fraud if light4 (fraud door sensor)
    * doesn't turn ON within 1500ms of startFraud timestamp. Passed to the case recorder for unit tests.
    */
    private List<EyeLightState> lightStates;

    /**
    * AI positions of the main object. Only movements and positions of these entries are used to decide if fraud was detected.
    */
    private List<AiPosition> mainAiPositions;

    /**
    * AI positions of detections that do not belong to the main object.
    */
    private List<AiPosition> secondAiPositions;

    /**
    * Timestamp (in milliseconds) when fraud detection started.
    */
    private Long startFraud;

    /**
    * Runtime write switch for AI unit-test recordings.
    * Test-only tools can turn this off (setWriteAiTestFiles(false)) and re-enable it for consecutive measurements.
    * Defaults to true; nothing is written unless a CaseRecorder is set.
    */
    private boolean writeAiTestFiles = true;

    /**
    * All frames seen from the start of fraud detection. Only needed when writing files for unit tests.
    */
    private List<TimedFrame> storedFrames;

    /**
    * Vector threshold for detecting backward movement (fraud). If vectorToLastLeftPosition < this value, 
    * it indicates the object moved backwards toward the customer (fraud attempt).
    */
    private int fraudDetectionVectorThreshold = -250;

    /**
    * The container reference (x, y, width, height of the measured container)
     */
    private ContainerReference checkContainer;

    /**
    * X position of the main object's left edge at the last correct fraud detection frame.
    * Initialized to 0 and updated in calculateMovementVector() when a positive (valid) vector is calculated.
    * This represents the last reliable position of the object's left edge used for movement vector calculations.
    */
    private int lastCorrectDetectedMovementPosition = 0;

    /**
    * X position of the main object's right edge at the last correct fraud detection frame.
    * This is used to detect stable left-edge changes when right-edge tracking is lost temporarily.
    */
    private int lastCorrectDetectedMovementRightPosition = 0;
    
    /**
    * Detection object of the last correct fraud detection frame (storing lastCorrectDetectedMovementPosition).
    */
    private Detection lastCorrectDetectedMovementBox = null;

    /**
    * Set when the AI results for the current container are considered finished.
    */
    private boolean finishedGettingAiResults = false; 

    /**
    * Number of empty results before considering AI detection finished.
    * When this threshold is reached and main object has been detected, the system enters "AI detection finished"
    * state (finishedGettingAiResults = true).
    */
    private int emptyResultsDetectedCountThreshold = 10;
    
    /**
     * Logger
     */
    protected Logger log = new Logger() {
        // The default logger discards all output, so the class works without a logger being set.
        @Override
        public void i(String tag) { }

        @Override
        public void d(String tag) { }

        @Override
        public void w(String tag) { }

        @Override
        public void e(String tag) { }

        @Override
        public void e(String tag, Throwable e) { }
    };  

    /**
     * Sets the logger for this object.
     * 
     * @param log the Logger implementation to use
     */
     public void setLogger(Logger log) {
         // A null logger is ignored, so log is never null.
         if (log != null) this.log = log;
     }

    /**
     * One timestamped reading of the four light sensors. isFraud stores the result of the check
     * made when the reading was added.
     */
    public static class EyeLightState {

    public long timeMillis;
    public boolean isLight1;
    public boolean isLight2;
    public boolean isLight3;
    public boolean isLight4;
    public boolean isFraud;

    public EyeLightState(long timeMillis, boolean isLight1, boolean isLight2, boolean isLight3, boolean isLight4) {
        this(timeMillis, isLight1, isLight2, isLight3, isLight4, false);
    }

    public EyeLightState(long timeMillis, boolean isLight1, boolean isLight2, boolean isLight3, boolean isLight4, boolean isFraud) {
        this.timeMillis = timeMillis;
        this.isLight1 = isLight1;
        this.isLight2 = isLight2;
        this.isLight3 = isLight3;
        this.isLight4 = isLight4;
        this.isFraud = isFraud;
    }
    }

    /**
     * A main or second object box with the time it was seen, in milliseconds since the start of
     * detection.
     */
    public class AiPosition {

        public long timeMillis;
        public Detection resultEntity;

        public AiPosition(long timeMillis, Detection resultEntity){

            this.timeMillis = timeMillis;
            this.resultEntity = resultEntity;
        }

        public long getTimeMillis(){

            return timeMillis;
        }

        public Detection getResultEntity(){

            return resultEntity;
        }
    }  

    // Minimum horizontal jump (pixels) between consecutive bottles/cans that suggests
    // an object switch rather than continuous belt movement. Combined with speed check.
    public static final int OBJECT_SWITCH_MIN_JUMP = 800;

    // Maximum plausible belt speed in pixels per millisecond. A jump faster than this
    // cannot be continuous belt motion, so it is treated as an object switch.
    public static final float OBJECT_SWITCH_SPEED_PX_PER_MS = 15.0f;

    // Door region (pixels) used by removeDoorRegionFindings()
    private static final int DOOR_REGION_LEFT = 1640;
    private static final int DOOR_REGION_TOP = 120;
    private static final int DOOR_REGION_RIGHT = 1920;
    private static final int DOOR_REGION_BOTTOM = 950;
    private static final double DOOR_REGION_MIN_CONTAINMENT = 0.8;
    private static final int DOOR_REGION_TALL_HEIGHT = 320;
    private static final int DOOR_REGION_HIGH_TOP = 350;

    // Transition frame limits: next container at the entry, previous container at the exit
    private static final int NEXT_CONTAINER_ENTRY_MAX_LEFT = 60;
    private static final int NEXT_CONTAINER_ENTRY_RIGHT_MAX = 520;
    private static final int NEXT_CONTAINER_MAIN_MIN_LEFT = 600;
    private static final int NEXT_CONTAINER_MAIN_MIN_RIGHT = 1500;

    // Maximum top difference (pixels) for a detection to relate to the last known position
    private static final int RELATE_MAX_TOP_DELTA = 200;

    /**
     * A step counts as an object switch when both edges jump at least OBJECT_SWITCH_MIN_JUMP pixels
     * faster than OBJECT_SWITCH_SPEED_PX_PER_MS.
     */
    public static boolean isObjectSwitch(int stepLeft, int stepRight, long elapsedMillis) {

        // A non-positive time step cannot give a speed, so it never counts as a switch. This also
        // avoids dividing by zero.
        if (elapsedMillis <= 0)
            return false;

        // The smaller of the two edge jumps is used, so both edges must have moved far. A box that
        // only grows on one side is not a switch.
        int jump = Math.min(Math.abs(stepLeft), Math.abs(stepRight));
        return jump >= OBJECT_SWITCH_MIN_JUMP && (float) jump / elapsedMillis > OBJECT_SWITCH_SPEED_PX_PER_MS;
    }

    public boolean isActiveFraudDetection(){

        return activeFraudDetection;
    }

    public void setActiveFraudDetection(boolean active){

        this.activeFraudDetection = active;
    }

    public void setLightStates(List<EyeLightState> lightStates){

        this.lightStates = lightStates;
    }

    public List<EyeLightState> getLightStates(){

        return this.lightStates;
    }

    // Setter
    public void setStartFraud(Long startFraud) {
        this.startFraud = startFraud;
    }

    public void setCheckContainer(ContainerReference checkContainer) {
        this.checkContainer = checkContainer;
    }

    public List<AiPosition> getMainAiPositions() {
        return mainAiPositions;
    }

    public List<AiPosition> getSecondAiPositions() {
        return secondAiPositions;
    }
    

    /**
    * Starts fraud detection with an optional container reference and light state.
    * Marks fraud detection as active and records the fraud measurement start time.
    *
    * @param checkContainer Optional container reference for tracking
    * @param lightState Optional light state to initialize fraud detection
    */
    public void startFraudDetection(ContainerReference checkContainer, EyeLightState lightState) {

        log.d("[FraudDetection.startFraudDetection] watching the container");

        initValues();

        // Set after initValues(). A null argument removes a reference set earlier with
        // setCheckContainer().
        this.checkContainer = checkContainer;

        if (lightState != null)
            lightStates.add(lightState);

        // Only logs the state passed in; the list was just cleared by initValues().
        writeStates();
    }

    
    /**
    * Starts fraud detection for the current container measurement window.
    */
    public void startFraudDetection() {

        startFraudDetection(null, null);
    }

    /**
     * Sets up a fresh run. New concurrent lists, a new start time, and all references and counters
     * back to 0 or -1. Detection is marked active.
     */
    public void initValues(){

        // The lists are copy-on-write, so readers of the getters can iterate while frames are
        // added.
        lightStates = new CopyOnWriteArrayList<>();

        // keeps start of the fraud time
        startFraud = System.currentTimeMillis();

        // reset the positions to 0
        lastCorrectDetectedMovementPosition = 0;
        lastCorrectDetectedMovementRightPosition = 0;
        lastCorrectDetectedMovementBox = null;

        // reset the residual and dual-object trackers
        lastRightSideDetectionTime = -1;
        consecutiveSecondaryRightObjectFrames = 0;
        lastSecondaryRightObjectTime = -1;
        consecutivePersistentLeftLargeObjectFrames = 0;
        lastPersistentLeftLargeObjectTime = -1;

        // reset and init values
        finishedGettingAiResults = false;
        emptyResultsDetectedCount = 0;
        mainObjectLeftPosition = 0;
        activeFraudDetection = true;

        mainAiPositions = new CopyOnWriteArrayList<>();
        secondAiPositions = new CopyOnWriteArrayList<>();

        storedFrames = new CopyOnWriteArrayList<>();
    }

    /**
    * Checks if empty results have been detected enough times to consider AI processing finished.
    *
    * @return true when more than 5 empty results have been counted
    */
    public boolean hasEmptyResults() {

        // This is a separate, lower bound than emptyResultsDetectedCountThreshold: 6 or more
        // counted results return true.
        return emptyResultsDetectedCount > 5;
    }

    /**
     * Adds a detection to the main AI positions list for tracking.
     *
     * @param timeMillis The time in milliseconds since fraud detection started
     * @param newPositionObject The detection object to add to mainAiPositions
     */
    private void addMainAiPosition(long timeMillis, Detection newPositionObject) {

        log.d("[FraudDetection.addMainAiPosition] newPositionObject:" + detectionInfoString(newPositionObject));
        setNewLeftPosition(newPositionObject.getLeft());
        mainAiPositions.add(new AiPosition(timeMillis, newPositionObject));
    }

    /**
    * Updates the tracked leftmost position of the main object.
    */
    private void setNewLeftPosition(int nextLeft) {

        log.d("[FraudDetection.setNewLeftPosition] mainLeft: " + mainObjectLeftPosition + " new: " + nextLeft);
        // Keeps the maximum seen so far: a smaller left edge from a later frame never lowers it.
        // The exit check therefore uses the furthest point reached.
        if (mainObjectLeftPosition < nextLeft)
            mainObjectLeftPosition = nextLeft;
    }

    // Method to calculate the left position
    private void calculateMainLeftPosition(List<Detection> resultEntities) {

        Optional<Detection> firstBottleDetection = resultEntities.stream()
                .filter(entity -> "bottle".equals(entity.getClassName()))
                .findFirst();

        Optional<Detection> firstCanDetection = resultEntities.stream()
                .filter(entity -> "can".equals(entity.getClassName()))
                .findFirst();

        if (!firstBottleDetection.isPresent() && !firstCanDetection.isPresent()) {

            // Runs only when the frame contains no bottle and no can. Any other class at x >= 450
            // then overwrites mainObjectLeftPosition, even with a smaller value. The last
            // qualifying detection in list order wins. This happens before caps are removed, so a
            // cap alone can set the exit position.
            for (Detection detection : resultEntities) {

                if (detection.getLeft() >= 450) {

                    mainObjectLeftPosition = detection.getLeft();
                    log.i("[FraudDetection.calculateMainLeftPosition] set left position without detected bottle or can: (" + detectionInfoString(detection) + ")");
                }
            }
        }

    }

    public boolean mainObjectReachedExit() {

        // Uses the same 450 / 1650 exit limits as verifyHasFinishedAiDetection().
        if (mainObjectLeftPosition >= Timeouts.PASS_LEFT_POSITION)
            return true;

        // Very large containers can start behind the right-side door, so the left estimate stays
        // too low even when the real object already sits in the front exit area.
        if (mainAiPositions != null && !mainAiPositions.isEmpty()) {

            AiPosition latestMainPosition = mainAiPositions.get(mainAiPositions.size() - 1);
            // Only the newest main position is looked at. An earlier right edge beyond 1650 does
            // not count once a later box is smaller.
            return latestMainPosition.resultEntity.getRight() >= Timeouts.MAIN_RIGHT_EXIT_POSITION;
        }

        return false;
    }

    

    /**
    * Verifies if AI detection has finished processing and performs final fraud check for the main object.
    * This method is called when an empty result is detected.
    *
    * @throws FraudException if fraud is detected during final verification
    */
    public void verifyHasFinishedAiDetection() throws FraudException {

        log.d("[FraudDetection.verifyHasFinishedAiDetection] - do verification");

        // Empty frames before any main position are only logged. They do not count towards the
        // finished state here, and there is no exit check.
        if (mainAiPositions != null && !mainAiPositions.isEmpty()) {

            // A very large object may not show its left side beyond 450 while its right side
            // already reached the exit, so the latest right edge also counts as reaching the exit.
            AiPosition latestMainPosition = mainAiPositions.get(mainAiPositions.size() - 1);
            int latestMainRight = latestMainPosition.resultEntity.getRight();
            boolean latestAiFinishedThere = latestMainRight >= Timeouts.MAIN_RIGHT_EXIT_POSITION;

            // The main object must have reached the exit, either with its largest left edge at 450
            // or more or with its latest right edge at 1650 or more. Otherwise the object left the
            // view before getting there, which is reported as fraud. The case is recorded before
            // the exception is thrown.
            if (mainObjectLeftPosition < Timeouts.PASS_LEFT_POSITION && !latestAiFinishedThere) {

                log.w("[FraudDetection.verifyHasFinishedAiDetection] FRAUD DETECTED - check PASS_LEFT_POSITION: " +
                        mainObjectLeftPosition + " latestMainRight: " + latestMainRight);

                logFrameHistoryForUnitTests("FRAUD-POSITION");
                throw new FraudException();
            }

            if (latestAiFinishedThere && mainObjectLeftPosition < Timeouts.PASS_LEFT_POSITION) {

                log.i("[FraudDetection.verifyHasFinishedAiDetection] large container reached exit - left: " +
                        mainObjectLeftPosition + " latestMainRight: " + latestMainRight);
            }

            // Only reached when no fraud was thrown. Each empty frame after a valid run moves one
            // step towards the finished state.
            setHasFinishedAiDetection();

        } else {

            log.i("[FraudDetection.verifyHasFinishedAiDetection] empty frame on empty AI result check.");
        }
    }

    // Public method to process frames with current system time
    public void processNewFrame(List<Detection> resultEntities)
            throws TooManyObjectsException, HandFoundException, FraudException {

        // startFraud must have been set, either by initValues() or by setStartFraud(), before this
        // is called.
        long timeElapsed = System.currentTimeMillis() - startFraud;
        processNewFrame(timeElapsed, resultEntities);
    }

    /**
     * Returns a string representation of detection information for debugging.
     */
    public String detectionInfoString(Detection r) {

        return "ClassName: " + r.getClassName() + "," +
                "Confidence: " + r.getConfidence() + "," +
                "Left:" + r.getLeft() + "," +
                "Top:" + r.getTop() + "," +
                "Right:" + r.getRight() + "," +
                "Bottom:" + r.getBottom();
    }

    // Main method to process frames
    public void processNewFrame(long timeElapsed,
            List<Detection> resultEntities)
            throws TooManyObjectsException, HandFoundException, FraudException {

        // The frame is copied before the filters run, because every filter below changes
        // resultEntities in place. The recorder gets the raw AI output. storedFrames is only
        // created by initValues(), so a start method must have run before the first frame.
        storedFrames.add(new TimedFrame(timeElapsed, new ArrayList<>(resultEntities)));

        processFrame(timeElapsed, resultEntities);
    }

    private void processFrame(long timeElapsed,
            List<Detection> resultEntities)
            throws TooManyObjectsException, HandFoundException, FraudException {

        int resultCount = resultEntities.size();
        resultEntities.forEach(r -> {
            log.d("[FraudDetection.processNewFrame]: ----- resultEntity(" + detectionInfoString(r) + ")");
        });
        boolean finished = false;

        log.d("[FraudDetection.processNewFrame] - Start - mainObjectLeftPosition:" + mainObjectLeftPosition +
                " resultEntities.count:" + resultEntities.size());

        // This must run before removeHand(). A hand that encloses a cap is added again as a
        // bottle, and only after that are the hand boxes dropped. The order matters: if hands were
        // removed first, the bottle held in a hand would disappear.
        changeWrongDetectedHand(resultEntities);

        if (resultCount != resultEntities.size()) {
            resultCount = resultEntities.size();
            log.d("[FraudDetection.processNewFrame] - changeWrongDetectedHand - resultEntities.count:" +
                    resultEntities.size());
        }

        // A frame that contains the exact measured container box is cleared and skipped
        // completely. It updates no counter, no position and no fraud check, and it does not count
        // as an empty result.
        if (removeMeasuredContainerFrame(resultEntities)) {
            log.d("[FraudDetection.processNewFrame] - measured container found... return and continue");
            return;
        }

        log.d("[FraudDetection.processNewFrame] - removeMeasuredContainerFrame - resultEntities.count:" +
                resultEntities.size());

        // Low-confidence boxes are dropped only on the left side (left edge at 450 or less). Weak
        // boxes further right stay and go through the later filters.
        removeSmallConfidence(resultEntities);

        if (resultCount != resultEntities.size()) {
            resultCount = resultEntities.size();
            log.d("[FraudDetection.processNewFrame] - removeSmallConfidence - resultEntities.count:" +
                    resultEntities.size());
        }

        removeOversizedPhantomFindings(resultEntities);
        if (resultCount != resultEntities.size()) {
            resultCount = resultEntities.size();
            log.d("[FraudDetection.processNewFrame] - removeOversizedPhantomFindings - resultEntities.count:" +
                    resultEntities.size());
        }

        removeFlattenObjects(resultEntities);

        if (resultCount != resultEntities.size()) {
            resultCount = resultEntities.size();
            log.d("[FraudDetection.processNewFrame] - removeFlattenObjects - resultEntities.count:" +
                    resultEntities.size());
        }

        removeImpossibleFindings(resultEntities);
        if (resultCount != resultEntities.size()) {
            resultCount = resultEntities.size();
            log.d("[FraudDetection.processNewFrame] - removeImpossibleFindings - resultEntities.count:" +
                    resultEntities.size());
        }

        // This must run before the behind-door and door-region filters. Those filters would remove
        // the right-side residual boxes whose time it records.
        rememberRightSideDetections(timeElapsed, resultEntities);
        if (resultCount != resultEntities.size()) {
            resultCount = resultEntities.size();
            log.d("[FraudDetection.processNewFrame] - rememberRightSideDetections - lastRightSideDetectionTime:" + lastRightSideDetectionTime);
        }

        // Lower-band phantoms and left-edge phantoms are removed by DetectionFilter.
        DetectionFilter.removeLowerBandPhantom(resultEntities, log);
        DetectionFilter.removeLeftEdgePhantom(resultEntities, log);
        if (resultCount != resultEntities.size()) {
            resultCount = resultEntities.size();
            log.d("[FraudDetection.processNewFrame] - removeLeftEdgePhantom - resultEntities.count:" +
                    resultEntities.size());
        }

        // Skip fraud detection when entry + exit objects appear in same frame
        // This happens when previous object leaves (exit) and next object enters (entry)
        // During this transition period, the AI detections should not be processed for fraud detection
        // as they are not continuous movement from a single object but transition between two objects
        boolean hasEntryObject = resultEntities.stream().anyMatch(e -> e.getLeft() <= 200 && e.getConfidence() >= 0.7f);
        boolean hasExitObject = resultEntities.stream().anyMatch(e -> e.getLeft() >= 1700);
        // An entry box (left at 200 or less, confidence at least 0.7) together with an exit box
        // (left at 1700 or more) marks the change between two containers. AI results are marked
        // finished directly, without the empty-frame threshold. Movement fraud is then no longer
        // judged for this run.
        if (hasEntryObject && hasExitObject) {

            log.i("[FraudDetection.processNewFrame] entry + exit residual detected in same frame - skipping for fraud check (next container is entering while previous is leaving)");
            finishedGettingAiResults = true;
            return;
        }

        // Runs after the entry/exit check, which still needs the boxes at x >= 1700 to see the
        // exit object.
        removeBehindDoorFindings(resultEntities);
        if (resultCount != resultEntities.size()) {
            resultCount = resultEntities.size();
            log.d("[FraudDetection.processNewFrame] - removeBehindDoorFindings - resultEntities.count:" +
                    resultEntities.size());
        }

        removeDoorRegionFindings(resultEntities);
        if (resultCount != resultEntities.size()) {
            resultCount = resultEntities.size();
            log.d("[FraudDetection.processNewFrame] - removeDoorRegionFindings - resultEntities.count:" +
                    resultEntities.size());
        }

        removeHand(resultEntities);

        if (resultCount != resultEntities.size()) {
            resultCount = resultEntities.size();
            log.d("[FraudDetection.processNewFrame] - removeHand - resultEntities.count:" +
                    resultEntities.size());
        }

        removeOverlappingResults(resultEntities);

        if (resultCount != resultEntities.size()) {
            resultCount = resultEntities.size();
            log.d("[FraudDetection.processNewFrame] - removeOverlappingResults - resultEntities.count:" + resultEntities
                    .size());
        }

        removeLabelSplitFindings(resultEntities);
        if (resultCount != resultEntities.size()) {
            resultCount = resultEntities.size();
            log.d("[FraudDetection.processNewFrame] - removeLabelSplitFindings - resultEntities.count:" +
                    resultEntities.size());
        }

        removeSameObjectSplitFindings(resultEntities);
        if (resultCount != resultEntities.size()) {
            resultCount = resultEntities.size();
            log.d("[FraudDetection.processNewFrame] - removeSameObjectSplitFindings - resultEntities.count:" +
                    resultEntities.size());
        }

        removeLeftEntrySplitFindings(resultEntities);
        if (resultCount != resultEntities.size()) {
            resultCount = resultEntities.size();
            log.d("[FraudDetection.processNewFrame] - removeLeftEntrySplitFindings - resultEntities.count:" +
                    resultEntities.size());
        }

        removeLeftBorderMirrorFindings(resultEntities);
        if (resultCount != resultEntities.size()) {
            resultCount = resultEntities.size();
            log.d("[FraudDetection.processNewFrame] - removeLeftBorderMirrorFindings - resultEntities.count:" +
                    resultEntities.size());
        }

        removeLateLeftResidualFindings(resultEntities);
        if (resultCount != resultEntities.size()) {
            resultCount = resultEntities.size();
            log.d("[FraudDetection.processNewFrame] - removeLateLeftResidualFindings - resultEntities.count:" +
                    resultEntities.size());
        }

        removeLateRightResidualFindings(resultEntities);
        if (resultCount != resultEntities.size()) {
            resultCount = resultEntities.size();
            log.d("[FraudDetection.processNewFrame] - removeLateRightResidualFindings - resultEntities.count:" +
                    resultEntities.size());
        }

        removeExitResidualFindings(resultEntities);
        if (resultCount != resultEntities.size()) {
            resultCount = resultEntities.size();
            log.d("[FraudDetection.processNewFrame] - removeExitResidualFindings - resultEntities.count:" +
                    resultEntities.size());
        }

        // Must run before removeCap(), so that cap and no_cap boxes can still set the left
        // position when no bottle or can is present.
        if (!resultEntities.isEmpty()) {

            calculateMainLeftPosition(resultEntities);
        }

        removeCap(resultEntities);

        if (resultCount != resultEntities.size()) {
            resultCount = resultEntities.size();
            log.d("[FraudDetection.processNewFrame] - removeCap - resultEntities.count:" +
                    resultEntities.size());
        }

        // A frame emptied by the filters counts like an empty AI result. The dual-object counters
        // are reset because their frames must follow each other directly.
        if (resultEntities.isEmpty()) {

            consecutiveSecondaryRightObjectFrames = 0;
            lastSecondaryRightObjectTime = -1;
            consecutivePersistentLeftLargeObjectFrames = 0;
            lastPersistentLeftLargeObjectTime = -1;

            log.d("[FraudDetection.processNewFrame] - Start - is empty:" + resultEntities.size());

            verifyHasFinishedAiDetection();
            return;

        } else {

            // Sort the list by 'Left' value in descending order
            resultEntities.sort(Comparator.comparingInt(Detection::getLeft).reversed());

            // The first object of a run must be alone and must not be a hand. More than one box
            // throws TooManyObjectsException; a hand throws HandFoundException. Hands have already
            // been removed above, so hasHand only matters if a hand box is still in the list at
            // this point.
            if (hasEmptyAiPositions()) {

                if (resultEntities.size() > 1) {

                    throw new TooManyObjectsException();
                }

                if (hasHand(resultEntities)) {
                    throw new HandFoundException();
                }

                Detection firstObject = resultEntities.get(0);

                addMainAiPosition(timeElapsed, firstObject);

            } else {

                // Next Frame
                log.d("[FraudDetection.processNewFrame] NextFrame - resultEntities.count:" + resultEntities.size());

                // Only done after the first frame, because it needs at least two boxes and the
                // sorted order.
                removeWrongRightDoorFindings(resultEntities);
                if (resultCount != resultEntities.size()) {
                    resultCount = resultEntities.size();
                    log.d("[FraudDetection.processNewFrame] - removeWrongRightDoorFindings - resultEntities.count:" +
                            resultEntities.size());
                }

                removeEarlyNextContainer(timeElapsed, resultEntities);

                if (resultCount != resultEntities.size()) {
                    resultCount = resultEntities.size();
                    log.d("[FraudDetection.processNewFrame] - removeEarlyNextContainer - resultEntities.count:" +
                            resultEntities.size());
                }

                if (resultEntities.isEmpty()) {

                    consecutiveSecondaryRightObjectFrames = 0;
                    lastSecondaryRightObjectTime = -1;
                    consecutivePersistentLeftLargeObjectFrames = 0;
                    lastPersistentLeftLargeObjectTime = -1;

                    log.d("[FraudDetection.processNewFrame] - NextFrame - is empty" + resultEntities.size());

                    verifyHasFinishedAiDetection();
                    return;
                }

                if (resultEntities.size() == 1) {

                    Detection firstObject = resultEntities.get(0);

                    if (relateToMainAiPositions(firstObject)) {

                        addMainAiPosition(timeElapsed, firstObject);
                        emptyResultsDetectedCount = 0;

                    } else {

                        // Long.MAX_VALUE means no right-side residual has been recorded. That
                        // always passes the 400 ms quiet-window test.
                        long msSinceLastRight = lastRightSideDetectionTime >= 0
                                ? timeElapsed - lastRightSideDetectionTime
                                : Long.MAX_VALUE;
                        boolean hadEnoughEmptyFrames = emptyResultsDetectedCount >= 1;
                        boolean hadStrongEmptySeparation = emptyResultsDetectedCount >= 2;
                        boolean noRecentRightSideResidual = msSinceLastRight >= 400;
                        // A backward jump to the left may only be taken as the next container
                        // after at least one empty result. In addition, either no right-side
                        // residual in the last 400 ms, or at least two empty results and at least
                        // 500 ms since one. Example: one empty result and a residual 450 ms ago
                        // passes; one empty result and a residual 300 ms ago does not.
                        boolean allowBacktrackToLeftNextContainer = hadEnoughEmptyFrames &&
                                (noRecentRightSideResidual ||
                                        (hadStrongEmptySeparation && msSinceLastRight >= 500));

                        boolean likelyNextContainerFromLeft = !mainAiPositions.isEmpty() &&
                                firstObject.getLeft() <= 500 &&
                                firstObject.getRight() <= 700 &&
                                allowBacktrackToLeftNextContainer;

                        log.i("[FraudDetection.processNewFrame] single object not related to main: " +
                                detectionInfoString(firstObject) +
                                ", likelyNextContainerFromLeft=" + likelyNextContainerFromLeft +
                                ", hasSecondObjectFound=" + hasSecondObjectFound() +
                                ", emptyResultsDetectedCount=" + emptyResultsDetectedCount +
                                ", enoughQuietFrames=" + hadEnoughEmptyFrames +
                                ", strongSeparationByEmptyFrames=" + hadStrongEmptySeparation +
                                ", timeSinceLastRightSideDetection=" + msSinceLastRight +
                                ", noRecentRightResidual=" + noRecentRightSideResidual +
                                ", allowNextContainerFromLeft=" + allowBacktrackToLeftNextContainer);

                        boolean lateRightEdgeResidual = firstObject.getLeft() >= 1600 &&
                                firstObject.getRight() >= 1840;

                        int firstObjectWidth = Math.max(0,
                                firstObject.getRight() - firstObject.getLeft());
                        int firstObjectHeight = Math.max(0,
                                firstObject.getBottom() - firstObject.getTop());
                        // A small, narrow box that stays on the right quarter after an empty
                        // result is taken as a belt residual and is not added to the main flow.
                        // Limits: left edge at least 1550, right edge at most 1800, at most 190 px
                        // wide and 360 px high.
                        boolean stationaryBeltResidualInRightQuarter = firstObject.getLeft() >= 1550 &&
                                firstObject.getRight() <= 1800 &&
                                firstObjectWidth <= 190 &&
                                firstObjectHeight <= 360 &&
                                emptyResultsDetectedCount >= 1;
                        if (stationaryBeltResidualInRightQuarter) {
                            lateRightEdgeResidual = true;
                        }

                        // A small box at the entry edge after two or more empty results is handled
                        // like the late residuals above: it is stored as a second object, not as
                        // main movement.
                        boolean originEdgeResidual = firstObject.getLeft() <= 40 &&
                                firstObject.getRight() <= 320 &&
                                emptyResultsDetectedCount >= 2;
                        if (originEdgeResidual) {
                            lateRightEdgeResidual = true;
                        }

                        // Once any second object exists, every later single unrelated box goes to
                        // secondAiPositions. It also counts towards the finished state instead of
                        // towards backward-movement fraud.
                        if (likelyNextContainerFromLeft || hasSecondObjectFound()) {

                            secondAiPositions.add(new AiPosition(timeElapsed, firstObject));
                            finished = true;

                        } else if (lateRightEdgeResidual) {

                            log.i("[FraudDetection.processNewFrame] ignore non-related late residual: " +
                                    detectionInfoString(firstObject) +
                                    ", emptyResultsDetectedCount=" + emptyResultsDetectedCount +
                                    ", finishedGettingAiResults=" + finishedGettingAiResults +
                                    ", likelyStationaryBeltGhost=" + stationaryBeltResidualInRightQuarter);
                            secondAiPositions.add(new AiPosition(timeElapsed, firstObject));
                            setHasFinishedAiDetection();
                            return;

                        } else {

                            String latestMainClassName = "";

                            // Guard: Position is not related to main + main already at exit area
                            // When mainAiPositions is empty, skip this guard
                            int latestMainRight = 0;
                            if (!mainAiPositions.isEmpty()) {
                                AiPosition latestMainPosition = mainAiPositions.get(mainAiPositions.size() - 1);
                                latestMainRight = latestMainPosition.resultEntity.getRight();
                                latestMainClassName = latestMainPosition
                                        .resultEntity.getClassName();
                            }
                            // The exit limits here are stricter for the left edge (1400) than in
                            // mainObjectReachedExit() (450).
                            boolean alreadyReachedExit = mainObjectLeftPosition >= 1400 ||
                                    latestMainRight >= Timeouts.MAIN_RIGHT_EXIT_POSITION;
                            // Different class names indicate a different physical object (bottle vs can)
                            boolean hasDifferentClassName =
                                    latestMainClassName != null &&
                                    firstObject.getClassName() != null &&
                                    !latestMainClassName.equalsIgnoreCase(firstObject.getClassName());

                            // All three conditions are needed. The main object is at the exit, the
                            // new box is far left (left edge at 500 or less), and it is either of
                            // another class or comes after a long enough quiet window. Otherwise
                            // it stays in the main flow, where a backward jump can trigger
                            // movement fraud.
                            if (alreadyReachedExit && firstObject.getLeft() <= 500 &&
                                     (hasDifferentClassName ||
                                     allowBacktrackToLeftNextContainer)) {

                                // The main object is already at the exit, so an unrelated far-left detection
                                // is treated as the next container entering rather than backward movement.
                                log.i("[FraudDetection.processNewFrame] main already at exit + unrelated far-left detection -> next container, not backward fraud: " +
                                        detectionInfoString(firstObject) +
                                        ", mainObjectLeftPosition=" + mainObjectLeftPosition +
                                        ", latestMainRight=" + latestMainRight +
                                        ", latestMainClass=" + latestMainClassName +
                                        ", differentContainerClass=" + hasDifferentClassName +
                                        ", allowNextContainerFromLeft=" + allowBacktrackToLeftNextContainer);
                                secondAiPositions.add(new AiPosition(timeElapsed, firstObject));
                                setHasFinishedAiDetection();
                                return;

                            } else {

                                // Keep it in the main movement flow so the original backward-movement
                                // fraud detection can still flag real fraud attempts.
                                log.w("[FraudDetection.processNewFrame] keep non-related single object in main flow");
                                // The unrelated box becomes the newest main position.
                                // isFraudDetected() below then compares it with the last reference
                                // and can throw FraudException.
                                addMainAiPosition(timeElapsed, firstObject);
                                emptyResultsDetectedCount = 0;
                            }
                        }

                    }

                } else {

                    // May throw TooManyObjectsException before any position of this frame is
                    // stored.
                    checkToManyObjectsNearTogether(resultEntities);
                    checkPersistentSecondaryRightObject(timeElapsed, resultEntities);

                    finished = true;
                    // When the last main box has split into two parts, only the part that keeps
                    // the main right edge is added as main. The other part goes to
                    // secondAiPositions even if it would match by position.
                    Detection continuingSplitMain = continuingPartOfSplitMain(resultEntities);
                    for (Detection detection : resultEntities) {

                        // A split main object only continues with its following part;
                        // otherwise each detection is matched against the last main position.
                        boolean belongsToMain = continuingSplitMain != null
                                ? detection == continuingSplitMain
                                : relateToMainAiPositions(detection);

                        if (belongsToMain) {

                            addMainAiPosition(timeElapsed, detection);
                            emptyResultsDetectedCount = 0;
                            // Any box that matches the main object cancels the finished step for
                            // this frame. Only frames where nothing matches count towards
                            // finishing.
                            finished = false;

                        } else {

                            secondAiPositions.add(new AiPosition(timeElapsed, detection));
                        }
                    }
                }
            }
        }

        // Checked after the new positions have been added, so the newest box of this frame is part
        // of the movement vector. The case is recorded before the exception.
        if (isFraudDetected()) {

            log.w("[FraudDetection] FRAUD DETECTED");

            logFrameHistoryForUnitTests("FRAUD-DETECTED");
            throw new FraudException();
        }

        if (finished) {

            log.d("[FraudDetection] main object finished.");
            setHasFinishedAiDetection();
        }
    }

    // Check if fraud is detected
    public boolean isFraudDetected() {

        if (this.isActiveFraudDetection()) {

            // Fraud is either a backward movement or a main box that has not moved for the last 25
            // counted positions. The standstill check is done even after AI results are finished.
            if (isMovementFraudDetected(mainAiPositions) || hasEqualFrames(25)) {

                return true;
            }

        } else {

            log.d("[FraudDetection] isFraudDetected INACTIVE");
        }

        return false;
    }

    /**
     * Checks whether the last countFrames main positions (after the first second) keep the same
     * box (top, left, bottom, right) within 3 pixels.
     */
    public boolean hasEqualFrames(int countFrames) {

        // Positions from the first 1000 ms are left out, so a container that rests before the belt
        // moves is not flagged. Every remaining box in the window is compared with the first box
        // of the window, not with its neighbour, so slow drift of more than 3 px breaks the run.
        List<AiPosition> positions = mainAiPositions.stream()
                .filter(p -> p.timeMillis >= 1000)
                .collect(Collectors.toList());

        // With fewer than countFrames positions after the first second, standstill cannot be
        // proven and the result is false.
        if (positions.size() < countFrames)
            return false;

        int startIndex = positions.size() - countFrames;
        AiPosition firstFrame = positions.get(startIndex);
        for (int i = startIndex + 1; i < positions.size(); i++) {

            AiPosition pos = positions.get(i);
            if (Math.abs(pos.resultEntity.getTop() - firstFrame.resultEntity.getTop()) > 3 ||
                    Math.abs(pos.resultEntity.getLeft() - firstFrame.resultEntity.getLeft()) > 3 ||
                    Math.abs(pos.resultEntity.getBottom() - firstFrame.resultEntity.getBottom()) > 3 ||
                    Math.abs(pos.resultEntity.getRight() - firstFrame.resultEntity.getRight()) > 3) {

                return false;
            }
        }

        log.d("[FraudDetection.hasEqualFrames] TRUE");
        return true;
    }

    // Check for movement-based fraud
    private boolean isMovementFraudDetected(List<AiPosition> aiPositions) {

        if (!this.isActiveFraudDetection())
            return false;

        // Once AI results are finished, movement is no longer judged. Residual boxes after the
        // main object has left cannot produce a backward-movement fraud.
        if (finishedGettingAiResults) {

            String str = String.format(Locale.ENGLISH,
                    "[FraudDetection.isMovementFraudDetected] FraudDetected - %d - AI Results finished",
                    System.currentTimeMillis() - startFraud);

            log.d(str);

            return false;

        } else {

            // calculateMovementVector updates the reference positions as a side effect. Calling
            // isFraudDetected() again for the same frame is therefore not free of state changes.
            int vectorToLastLeftPosition = calculateMovementVector(aiPositions);
            // The threshold is -250, so a backward step of up to 250 px is tolerated as jitter.
            // -251 or less is reported as fraud by isFraudDetected().
            boolean isFraudVector = vectorToLastLeftPosition < fraudDetectionVectorThreshold;

            String str = String.format(Locale.ENGLISH,
                    "[FraudDetection.isMovementFraudDetected] FraudDetected - %d - %d (%s)",
                    System.currentTimeMillis() - startFraud,
                    vectorToLastLeftPosition,
                    isFraudVector ? "TRUE" : "FALSE");

            log.d(str);

            return isFraudVector;
        }
    }

    /**
    * Calculates the movement vector (difference in position) between consecutive detections.
    * Positive values indicate forward movement (good), negative values indicate backward movement (fraud).
    * Only valid detections (positive vectors) update the lastCorrectDetectedMovementPosition to maintain a reliable reference.
    */
    private int calculateMovementVector(List<AiPosition> aiPositions) {

        int vectorToLastLeftPosition = 0;

        // Get the last two positions.
        if (aiPositions.size() > 1) {

            Detection secondLastResult = aiPositions.get(aiPositions.size() - 2).resultEntity;
            Detection lastResult = aiPositions.get(aiPositions.size() - 1).resultEntity;

            int left = lastResult.getLeft();
            int right = lastResult.getRight();

            // Initialize position trackers from the first frame (only on first call)
            if (lastCorrectDetectedMovementPosition == 0) {

                lastCorrectDetectedMovementPosition = secondLastResult.getLeft();
            }

            if (lastCorrectDetectedMovementRightPosition == 0) {

                lastCorrectDetectedMovementRightPosition = secondLastResult.getRight();
            }

            if (lastCorrectDetectedMovementBox == null) {

                lastCorrectDetectedMovementBox = secondLastResult;
            }

            // Signed edge movement: movement to the right gives a positive vector.
            int leftVector = left - lastCorrectDetectedMovementPosition;
            int rightVector = right - lastCorrectDetectedMovementRightPosition;
            boolean hasStableRightEdge = Math.abs(rightVector) <= 80;

            boolean hasTrackingIssue = lastResult.getTrackId() == 0;
            boolean hasConfidenceDrop = lastResult.getConfidence() <=
                    lastCorrectDetectedMovementBox.getConfidence() - 0.05f;

            // A left edge that moves back while the right edge stays within 80 px is taken as the
            // box growing to the left, not as the object moving backwards. It is only ignored when
            // the detection also looks unreliable: its track id is 0, or its confidence is at
            // least 0.05 below the last correct box. Returning 0 keeps the reference positions
            // unchanged, so one bad frame cannot shift them.
            if (leftVector < 0 && hasStableRightEdge && (hasTrackingIssue || hasConfidenceDrop)) {

                log.d("[FraudDetection.calculateMovementVector] ignore unreliable left expansion leftVector=" +
                        leftVector +
                        ", rightVector=" + rightVector +
                        ", trackLost=" + hasTrackingIssue +
                        ", confidenceDropped=" + hasConfidenceDrop);

                return 0;
            }

            // Object switch: a discrete jump between different bottles/cans is not continuous movement.
            // Suppressed here so it cannot teleport lastCorrectDetectedMovementPosition.
            long elapsedMs = aiPositions.get(aiPositions.size() - 1).getTimeMillis() -
                    aiPositions.get(aiPositions.size() - 2).getTimeMillis();
            int leftDelta = left - secondLastResult.getLeft();
            int rightDelta = right - secondLastResult.getRight();
            // The step is measured against the previous frame, not the stored reference. Example:
            // both edges jump 900 px within 50 ms, which is 18 px/ms. That is at least 800 px and
            // faster than 15 px/ms, so it counts as an object switch and yields vector 0 instead
            // of a backward jump.
            if (isObjectSwitch(leftDelta, rightDelta, elapsedMs)) {

                log.d("[FraudDetection.calculateMovementVector] ignore object switch" +
                        " stepLeft=" + leftDelta +
                        ", stepRight=" + rightDelta +
                        ", elapsedMillis=" + elapsedMs);

                return 0;
            }

            boolean isPartialDetection = isLikelyPartialDetection(lastResult, leftVector, rightVector);
            // For a partial detection only the back (right) edge is trusted. Its left edge has
            // moved because the box was cut, not because the object moved.
            vectorToLastLeftPosition = isPartialDetection ? rightVector : leftVector;

            // Log the vectors and which one is used
            String str = String.format(Locale.ENGLISH,
                    "[FraudDetection.calculateMovementVector] leftVector=%d, rightVector=%d, likelyPartialDetection=%s, usedVector=%d",
                    leftVector, rightVector, isPartialDetection, vectorToLastLeftPosition);

            log.d(str);

            // Only valid detections (positive vector = movement to the right) update the position
            // Negative vectors (backward movement) are used for fraud detection but NOT used as new reference position
            if (isPartialDetection) {

                if (rightVector > 0) {
                    lastCorrectDetectedMovementRightPosition = right;
                }

            } else if (vectorToLastLeftPosition > 0) {

                lastCorrectDetectedMovementPosition = left;
                lastCorrectDetectedMovementRightPosition = right;
                lastCorrectDetectedMovementBox = lastResult;
            }
        }

        return vectorToLastLeftPosition;
    }

    private boolean isLikelyPartialDetection(Detection current, int leftVector, int rightVector) {
        
        // The reference width comes from the stored reference edges. These can belong to different
        // frames once a partial detection has advanced only the right edge. Both widths are
        // clamped to at least 1 px.
        int lastWidth = Math.max(1, lastCorrectDetectedMovementRightPosition - lastCorrectDetectedMovementPosition);
        int currentWidth = Math.max(1, current.getRight() - current.getLeft());
        int widthDelta = Math.abs(currentWidth - lastWidth);
        // The edge and width tolerance is 20 % of the reference width, but never below 120 px.
        // Example: 500 px width gives 120 px; 1000 px width gives 200 px.
        int minEdgeMatch = Math.max(120, (int) (lastWidth * 0.2f));
        int minHeightOverlap = 80;

        Detection ref = lastCorrectDetectedMovementBox != null ? lastCorrectDetectedMovementBox : current;

        int refHeight = Math.max(1, ref.getBottom() - ref.getTop());
        int curHeight = Math.max(1, current.getBottom() - current.getTop());
        int overlapH = Math.min(ref.getBottom(), current.getBottom()) - Math.max(ref.getTop(), current.getTop());
        // minHeightOverlap * 0.01 turns 80 into a ratio of 0.80. The vertical overlap is divided
        // by the smaller of the two heights, so a short box fully inside a tall one gives 1.0.
        // Boxes that do not overlap give 0 and fail.
        boolean sameObjectHeight = (overlapH > 0 ? (double) overlapH / Math.min(refHeight, curHeight) : 0) >= minHeightOverlap * 0.01;

        boolean sameBackEdge = rightVector >= -80;
        boolean vectorsDiverge = Math.abs(leftVector - rightVector) >= minEdgeMatch;
        boolean widthChanged = widthDelta >= minEdgeMatch;
        // Reject when boxes don't actually overlap in Y. sameBackEdge + widthChanged alone is ambiguous.
        boolean verticalOverlapOk = sameObjectHeight;
        // Partial means all of these hold: the back edge did not retreat more than 80 px, the left
        // and right vectors differ by at least the tolerance, the width changed by at least the
        // tolerance, and the boxes share at least 80 % height.
        return sameBackEdge && vectorsDiverge && widthChanged && verticalOverlapOk;
    }


    /**
     * Stops fraud detection and resets the tracking state.
     */
    public void stopFraudDetection() {

        log.d("[FraudDetection.stopFraudDetection] stopped");

        // The hook runs before the state is reset, so an override still sees the positions of the
        // finished run.
        onStopped();

        // Stop Fraud Detection!
        activeFraudDetection = false;

        // Reset values after fraud detection is terminated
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

        // Uses plain lists, unlike initValues(). The getters return new, empty lists after
        // stopping. storedFrames and startFraud are left as they are.
        lightStates = new ArrayList<>();
        mainAiPositions = new ArrayList<>();
        secondAiPositions = new ArrayList<>();
    }

    protected void onStopped() {
    }

    /**
     * Convenience method that grabs the current time and delegates to
     * {@link #verifyEyeLightHistory(long, boolean, boolean, boolean, boolean)}.
     *
     * @param isLight1 First eye light
     * @param isLight2 Second eye light
     * @param isLight3 Third eye light
     * @param isLight4 Fourth eye light / fraud door sensor
     * @return true if fraud is detected, false otherwise
     */
    public boolean addEyeLightHistory(boolean isLight1, boolean isLight2, boolean isLight3, boolean isLight4) {

        // Inactive detection reports no fraud and stores nothing. lightStates can only grow while
        // detection is running.
        if (!activeFraudDetection)
            return false;

        // The time is relative to startFraud, so it is in the same time base as the 1500 ms
        // timeout and the stored light state times.
        long currentTimeMillis = System.currentTimeMillis() - startFraud;

        return verifyEyeLightHistory(currentTimeMillis, isLight1, isLight2, isLight3, isLight4);
    }

    /**
     * Verifies if eye light 4 (fraud door sensor) has been triggered within the required timeout period.
     * If light 4 is not activated within 1500 milliseconds from startFraud, fraud is detected.
     * Also stores the light state history for fraud analysis and unit test generation.
     *
     * @param currentTimeMillis The current timestamp in milliseconds
     * @param isLight1 Light sensor 1 state
     * @param isLight2 Light sensor 2 state
     * @param isLight3 Light sensor 3 state
     * @param isLight4 Light sensor 4 (fraud door sensor) state
     * @return true if fraud is detected (light 4 not activated within timeout), false otherwise
     */
    public boolean verifyEyeLightHistory(long currentTimeMillis, boolean isLight1, boolean isLight2, boolean isLight3, boolean isLight4) {

        EyeLightState currentState = null;
        boolean everLight4On = false;
        // The history may already hold a state passed to startFraudDetection(). Its time is
        // whatever the caller chose, not necessarily relative to startFraud.
        if (!lightStates.isEmpty()) {

            currentState = lightStates.get(lightStates.size() - 1);
            everLight4On = lightStates.stream().anyMatch(x -> x.isLight4);
        }

        // No fraud once light 4 has ever been ON in this run. Otherwise there are two cases. With
        // no history at all, any reading after 1500 ms is fraud. With history, it is fraud when
        // the newest stored state is at or before 1500 ms, had light 4 OFF, and the current
        // reading is after 1500 ms. Once a later state beyond 1500 ms has been stored, the second
        // case is false. So after that first report, further calls report no more fraud.
        boolean isFraudDetected = !everLight4On &&

                (currentTimeMillis > Timeouts.EYE4_FRAUD_TIMEOUT_MS && currentState == null ||

                        (currentState != null &&
                                currentState.timeMillis <= Timeouts.EYE4_FRAUD_TIMEOUT_MS &&
                                !currentState.isLight4 &&
                                currentTimeMillis > Timeouts.EYE4_FRAUD_TIMEOUT_MS));

        if (isFraudDetected) {

            log.w("[FraudDetection] EYE4 Fraud detected: " +
                    "currentFraudTime: " + currentTimeMillis + "ms > EYE4_FRAUD_TIMEOUT:1500");

            if (currentState != null) {

                // fraud analysis - start
                log.w("[FraudDetection] EYE4 Fraud detected: " +
                        "time: " + currentTimeMillis + "ms, newestState: " + currentState.timeMillis + "ms" +
                        ", light4: " + (currentState.isLight4 ? "ON" : "OFF"));
                // fraud analysis - end
            }
        }

        // The state is stored after the check, so the current reading's light 4 does not count
        // towards everLight4On for this call. A reading with light 4 ON after 1500 ms is still
        // reported as fraud when no earlier state had it ON.
        lightStates.add(new EyeLightState(currentTimeMillis, isLight1, isLight2, isLight3, isLight4, isFraudDetected));

        return isFraudDetected;
    }

    private void writeStates() {

        lightStates.forEach(lightState -> {

            String str = String.format(Locale.ENGLISH, "[FraudCheck] States - %d - %s,%s,%s,%s",

                    lightState.timeMillis,
                    lightState.isLight1 ? "ON" : "OFF",
                    lightState.isLight2 ? "ON" : "OFF",
                    lightState.isLight3 ? "ON" : "OFF",
                    lightState.isLight4 ? "ON" : "OFF");

            log.d(str);
        });
    }

    /**
     * Checks if AI detection processing has finished.
     * Returns true when the system has determined that no more objects will be detected.
     *
     * @return true if AI detection is finished, false otherwise
     */
    public boolean hasFinishedAiDetection() {

        return finishedGettingAiResults;
    }

    /**
     * Counts an empty result and marks the AI detection as finished when the threshold is reached.
     */
    public void setHasFinishedAiDetection() {

        if (activeFraudDetection) {

            // This counter is also increased for non-empty frames: processFrame calls this method
            // when a frame only had unrelated or second objects (finished = true) and for ignored
            // residuals. That feeds the same threshold.
            emptyResultsDetectedCount++;
            log.d("[FraudCheck] setHasFinishedAiDetection EMPTY RESULT: " + emptyResultsDetectedCount);

            // Empty results only finish the run once a main object exists. Before that, the
            // counter still grows, but finishedGettingAiResults stays false however many empty
            // frames arrive. The threshold is 10, compared with >=, so the 10th counted result
            // switches the state. The case is also passed to the recorder with result "OK" each
            // time the counter is at or above the threshold.
            if (!mainAiPositions.isEmpty() && emptyResultsDetectedCount >= emptyResultsDetectedCountThreshold) {

                log.d("[FraudCheck] Entering AI detection finished state.");
                logFrameHistoryForUnitTests("OK");

                finishedGettingAiResults = true;
            }

        } else {

            log.d("[FraudCheck] Cannot set AI detection finished state. No Frauddetection running.");
        }
    }

    /**
    * All values for a test file
    */
    public static class TimedFrame {

        /**
         * A raw frame as received, for replaying a case in tests.
         */
        public long timeMillis;
        public List<Detection> aiResult;

        public TimedFrame(long timeMillis, List<Detection> aiResult) {
            this.timeMillis = timeMillis;
            this.aiResult = aiResult;
        }
    }

    /**
     * Opt-in hook that receives the data of a finished case.
     */
    public interface CaseRecorder {
        /**
         * Called with the current lists of this run, which can still change while the run goes on.
         */
        void record(String resultType, ContainerReference containerReference,
                    List<EyeLightState> lightStates, List<TimedFrame> frames);
    }

    private CaseRecorder recorder;

    /** Opt-in: nothing is recorded unless a recorder is set. */
    public void setCaseRecorder(CaseRecorder recorder) {
        this.recorder = recorder;
    }

    /**
    * Passes all Light States and the ai Frame data to the case recorder
    * so they can be used for unittests.
    */
    public void logFrameHistoryForUnitTests(String fraudResult) {
        CaseRecorder r = recorder;
        // Recording needs a container reference, the write switch on and a recorder. Any error
        // from the recorder is logged and not passed on, so recording cannot interrupt detection.
        // The current lists are handed over as they are, not copied.
        if (checkContainer != null && writeAiTestFiles && r != null) {
            try {
                r.record(fraudResult, checkContainer, lightStates, storedFrames);
            } catch (Throwable t) {
                log.e("[FraudDetection.logFrameHistoryForUnitTests] could not record the case: " + t);
            }
        }
    }

    /**
     * Toggles AI unit-test file writing at runtime.
     * No effect unless a {@link CaseRecorder} is registered.
     */
    public void setWriteAiTestFiles(boolean value) {
        writeAiTestFiles = value;
    }

    /**
     * Checks if an object in AI Positions is related to the main object in mainAiPositions.
     *
     * @param object The detection object to check
     * @return true if the object is related to the main object, false otherwise
     */
    private boolean relateToMainAiPositions(Detection object) {

        AiPosition lastAiPosition = mainAiPositions.get(mainAiPositions.size() - 1);
        Detection lastAiPositionEntity = lastAiPosition.resultEntity;

        // The window is not symmetric: from 79 px behind the last left edge to 179 px ahead of it.
        // This leaves more room for forward belt movement than for going back. The top may differ
        // by up to 200 px.
        boolean isLeftSensitive = object.getLeft() > lastAiPositionEntity.getLeft() - 80 &&
                object.getLeft() < lastAiPositionEntity.getLeft() + 180; // left

        boolean isTopSensitive = Math.abs(object.getTop() - lastAiPositionEntity.getTop()) <= RELATE_MAX_TOP_DELTA; // top Sensitive

        if (isLeftSensitive && isTopSensitive) {

            log.d("[FraudDetection.relateToMainAiPositions] TRUE : " + detectionInfoString(object));
            return true;
        }

        log.d("[FraudDetection.relateToMainAiPositions] FALSE (" +
                "leftMatches=" + isLeftSensitive +
                ", topMatches=" + isTopSensitive +
                ") : " + detectionInfoString(object));

        return false;
    }

    /**
     * Detects a main object whose box was split into two narrower container boxes.
     * Both pieces must overlap the last main box and together cover most of it. The piece
     * whose right edge is closest to the last main box continues the main object, provided it is
     * more confident than the other piece and does not itself relate to the last main position.
     *
     * @return the main fragment to keep in the movement flow, or null
     */
    Detection continuingPartOfSplitMain(List<Detection> resultEntities) {

        // Needs an earlier main box and at least two detections. A main box with no width cannot
        // be split.
        if (mainAiPositions == null || mainAiPositions.isEmpty() || resultEntities.size() < 2) {
            return null;
        }

        Detection lastMain = mainAiPositions.get(mainAiPositions.size() - 1).resultEntity;
        int mainWidth = lastMain.getRight() - lastMain.getLeft();
        if (mainWidth <= 0) {
            return null;
        }

        // Only containers (bottle/can) that overlap the main box horizontally and are
        // narrower than it can be part of such a split.
        List<Detection> fragments = new ArrayList<>();
        for (Detection box : resultEntities) {
            if (!"bottle".equals(box.getClassName()) && !"can".equals(box.getClassName())) {
                continue;
            }
            int width = box.getRight() - box.getLeft();
            int overlap = Math.min(box.getRight(), lastMain.getRight())
                    - Math.max(box.getLeft(), lastMain.getLeft());
            // A fragment must be a bottle or can, narrower than the main box, and at least half of
            // its own width must overlap the main box. Example: a 300 px fragment needs at least
            // 150 px horizontal overlap.
            if (width > 0 && width < mainWidth && overlap >= width * SPLIT_PART_OVERLAP) {
                fragments.add(box);
            }
        }
        // Exactly two fragments are needed; three or more are not treated as a split.
        if (fragments.size() != 2) {
            return null;
        }

        Detection first = fragments.get(0);
        Detection second = fragments.get(1);

        // A split must cover the main object.
        int fragmentUnion = Math.min(Math.max(first.getRight(), second.getRight()), lastMain.getRight())
                - Math.max(Math.min(first.getLeft(), second.getLeft()), lastMain.getLeft());
        if (fragmentUnion < mainWidth * SPLIT_COVERAGE) {
            return null;
        }

        // The continuation keeps the main's right edge: movement progress belongs
        // to it, and the other piece is another container.
        Detection following = Math.abs(first.getRight() - lastMain.getRight())
                <= Math.abs(second.getRight() - lastMain.getRight()) ? first : second;
        Detection other = following == first ? second : first;

        // The following piece must be more confident than the other piece.
        if (following.getConfidence() <= other.getConfidence()) {
            return null;
        }

        // If the following piece already relates to the last main box, the normal matching handles it.
        if (relateToMainAiPositions(following)) {
            return null;
        }

        log.i("[FraudDetection.continuingPartOfSplitMain] main box " +
                lastMain.getLeft() + ".." + lastMain.getRight() + " split \u2014 following " +
                detectionInfoString(following) + ", the rest is another object: " +
                detectionInfoString(other));
        return following;
    }

    /**
     * Share of the last main AI box that the two fragments together must cover
     * to be treated as a split.
     */
    static final float SPLIT_COVERAGE = 0.80f;

    /**
     * Share of a fragment's width that must overlap the last main AI box horizontally.
     */
    static final float SPLIT_PART_OVERLAP = 0.5f;

    /**
     * Checks if an object in AI Positions is related to the secondary object in secondAiPositions.
     *
     * @param object The detection object to check
     * @return true if the object is related to the secondary object, false otherwise
     */
    private boolean relateToSecondAiPositions(Detection object) {

        AiPosition lastAiPostion = secondAiPositions.get(secondAiPositions.size() - 1);
        Detection lastAiPostionEntity = lastAiPostion.resultEntity;

        boolean isLeftSensitive = object.getLeft() > lastAiPostionEntity.getLeft() - 80
                && object.getLeft() < lastAiPostionEntity.getLeft() + 180; // left
        boolean isTopSensitive = Math.abs(object.getTop() - lastAiPostionEntity.getTop()) <= RELATE_MAX_TOP_DELTA; // top Sensitive

        if (isLeftSensitive && isTopSensitive) {

            log.d("[FraudDetection.relateToSecondAiPositions] TRUE : " + detectionInfoString(object));
            return true;
        }

        log.d("[FraudDetection.relateToSecondAiPositions] FALSE (" +
                "leftMatches=" + isLeftSensitive +
                ", topMatches=" + isTopSensitive +
                ") : " + detectionInfoString(object));

        return false;
    }

    private boolean removeMeasuredContainerFrame(List<Detection> detections) {

        if (checkContainer != null) {
            int size = detections.size();
            // The match must be exact in x, y, width and height, in AI coordinates. A box that
            // differs by one pixel is not removed.
            detections.removeIf(x -> x.getLeft() == checkContainer.getAiX() &&
                    x.getTop() == checkContainer.getAiY() &&
                    x.getRight() - x.getLeft() == checkContainer.getAiW() &&
                    x.getBottom() - x.getTop() == checkContainer.getAiH());

            if (detections.size() != size) {

                // clear all results if the check container is found.
                // Just continue with the next frames
                detections.clear();
                return true;
            }
        }

        return false;
    }

    private void removeSmallConfidence(List<Detection> detections) {

        detections.removeIf(x -> x.getConfidence() <= 0.4 && x.getLeft() <= 450);
    }

    /**
     * Removes low-confidence detections in the middle of the frame that rise far above the
     * measured container and are much taller than it.
     */
    private void removeOversizedPhantomFindings(List<Detection> detections) {

        // Without a container reference, or one with no height, nothing is removed, because the
        // size test has no reference.
        if (checkContainer == null || checkContainer.getAiH() <= 0) {
            return;
        }

        int referenceTop = checkContainer.getAiY();
        int referenceHeight = checkContainer.getAiH();

        detections.removeIf(detection -> {
            int height = Math.max(0, detection.getBottom() - detection.getTop());
            boolean lowConfidence = detection.getConfidence() <= 0.4f;
            // Removed only when all four hold. Confidence at most 0.4. Top at least 120 px above
            // the container top. Height at least 1.3 × the container height; example: a 400 px
            // container means 520 px or more. Fully between x = 200 and x = 1700.
            boolean riseAboveContainer = detection.getTop() <= referenceTop - 120;
            boolean sizedLikeContainer = height >= referenceHeight * 1.3f;
            boolean inFrameMiddle = detection.getLeft() >= 200 && detection.getRight() <= 1700;
            boolean phantom = lowConfidence && riseAboveContainer && sizedLikeContainer &&
                    inFrameMiddle;
            if (phantom) {
                log.i("[FraudDetection.removeOversizedPhantomFindings] remove oversized phantom: "
                        + detectionInfoString(detection) + ", height=" + height +
                        ", referenceTop=" + referenceTop + ", referenceHeight="
                        + referenceHeight);
            }
            return phantom;
        });
    }

    private void removeFlattenObjects(List<Detection> detections) {

        // remove flatten can and bottle
        detections.removeIf(x -> x.getClassName().equals("flatten-bottle"));
        detections.removeIf(x -> x.getClassName().equals("flatten-can"));
    }

    /**
     * Removes all detections starting at or beyond x = 1700.
     */
    private void removeBehindDoorFindings(List<Detection> detections) {

        detections.removeIf(
                x -> x.getLeft() >= 1700);
    }

    /**
     * Removes bottle/can boxes that lie mostly inside the door region and are
     * either tall or reach high up in the frame.
     */
    private void removeDoorRegionFindings(List<Detection> detections) {

        detections.removeIf(detection -> {
            
            if (!"bottle".equals(detection.getClassName()) &&
                    !"can".equals(detection.getClassName()))
                return false;

            int w = Math.max(0, detection.getRight() - detection.getLeft());
            int h = Math.max(0, detection.getBottom() - detection.getTop());
            // Boxes without area are kept here. removeImpossibleFindings, which runs earlier, has
            // already removed them.
            if (w == 0 || h == 0)
                return false;

            int ix1 = Math.max(detection.getLeft(), DOOR_REGION_LEFT);
            int iy1 = Math.max(detection.getTop(), DOOR_REGION_TOP);
            int ix2 = Math.min(detection.getRight(), DOOR_REGION_RIGHT);
            int iy2 = Math.min(detection.getBottom(), DOOR_REGION_BOTTOM);

            if (ix2 <= ix1 || iy2 <= iy1)
                return false;

            // Share of the box's own area that lies inside the door rectangle (1640..1920 ×
            // 120..950). At least 80 % is needed. Example: a 200×400 box with 180×400 inside gives
            // 0.9.
            double containment = (double) ((ix2 - ix1) * (iy2 - iy1)) / (w * h);
            boolean inDoorRegion = containment >= DOOR_REGION_MIN_CONTAINMENT;
            // Being inside the door region is not enough. The box must also be at least 320 px
            // tall or start at or above y = 350.
            boolean tallOrHigh = h >= DOOR_REGION_TALL_HEIGHT ||
                    detection.getTop() <= DOOR_REGION_HIGH_TOP;
            boolean remove = inDoorRegion && tallOrHigh;

            if (remove) {

                log.i("[FraudDetection.removeDoorRegionFindings] remove door region finding: " +
                        detectionInfoString(detection) +
                        ", containment=" + containment +
                        ", height=" + h);
            }

            return remove;
        });
    }

    // ------------------------------------------------------------------
    // Impossible model findings
    // These detections combine impossible geometry with low confidence.
    // They are removed before all fraud logic.
    // ------------------------------------------------------------------

    /**
     * Removes empty boxes, short, wide, flat low-confidence findings in the lower part of the frame
     * and tiny very-low-confidence findings at the bottom.
     */
    private void removeImpossibleFindings(List<Detection> detections) {

        detections.removeIf(detection -> {

            int w = Math.max(0, detection.getRight() - detection.getLeft());
            int h = Math.max(0, detection.getBottom() - detection.getTop());
            // Boxes without width or height are always removed, so later ratios never divide by
            // zero.
            if (w == 0 || h == 0)
                return true;

            float ratio = (float) w / (float) h;
            long nowTop = detection.getTop();
            long nowBot = detection.getBottom();

            boolean lowerRegion = nowTop >= 600 || nowBot >= 720;
            boolean veryShort = h <= 130;
            boolean veryWide = w >= 320;
            boolean veryFlat = ratio >= 2.8f;
            boolean lowConfidence = detection.getConfidence() <= 0.45f;

            // Only very short AND very low-confidence findings really touching the bottom area.
            boolean veryLowConfidence = detection.getConfidence() <= 0.35f;
            boolean lowRegion = nowTop >= 620 && nowBot >= 760;
            boolean tinyHeight = h <= 180;
            boolean tinyWidth = w <= 220;
            boolean lowRegionPhantom = lowRegion && tinyWidth && tinyHeight && veryLowConfidence;

            // Two separate removal rules. The first is a flat band in the lower frame: at most 130
            // px high, at least 320 px wide, width at least 2.8 × height, confidence at most 0.45.
            // The second is a small, very weak box near the bottom: top at least 620, bottom at
            // least 760, at most 220×180 px, confidence at most 0.35.
            boolean remove = (lowerRegion && veryShort && veryWide && veryFlat && lowConfidence) || lowRegionPhantom;

            if (remove) {

                log.i("[FraudDetection.removeImpossibleFindings] remove impossible finding: " +
                        detectionInfoString(detection) +
                        ", width=" + w +
                        ", height=" + h +
                        ", aspectRatio=" + ratio +
                        ", lowBottomResidual=" + lowRegionPhantom);
            }

            return remove;
        });
    }

    // Timestamp of the last right-side residual
    private long lastRightSideDetectionTime = -1;

    // Consecutive frames with two separate large containers inside the measured container,
    // see checkPersistentSecondaryRightObject().
    private int consecutiveSecondaryRightObjectFrames = 0;
    private long lastSecondaryRightObjectTime = -1;

    // Consecutive frames with a large second object inserted at the left entry,
    // see checkPersistentLeftInsertedSecondObject().
    private int consecutivePersistentLeftLargeObjectFrames = 0;
    private long lastPersistentLeftLargeObjectTime = -1;

    /**
     * Remembers the time of the latest relevant right-side residual once empty results have been counted.
     * Empty frames do not create AiPosition entries, so this timestamp is used to decide whether a
     * new left-edge detection can already be the next container.
     */
    private void rememberRightSideDetections(long timeElapsed, List<Detection> resultEntities) {

        // Residuals are only tracked after at least one empty result. Right-side boxes while the
        // main object is still moving do not reset the quiet window.
        if (emptyResultsDetectedCount <= 0) {
            return;
        }

        for (Detection detection : resultEntities) {

            if (isRelevantRightSideResidual(detection)) {

                lastRightSideDetectionTime = timeElapsed;
                log.d("[FraudDetection.rememberRightSideDetections] remember right-side residual at " +
                        timeElapsed + "ms: " + detectionInfoString(detection));
                // One matching box per frame is enough. The time is the frame time relative to
                // startFraud.
                return;
            }
        }
    }

    /**
     * Only wide, confident enough container-like boxes on the right side count as residuals.
     */
    private boolean isRelevantRightSideResidual(Detection detection) {

        // Right side means left edge at least 1500 or right edge at least 1750. Only a bottle or
        // can at least 160 px wide with confidence at least 0.55 counts.
        boolean isMonitoredRightSide = detection.getLeft() >= 1500 ||
                detection.getRight() >= 1750;

        boolean isContainerLike = "bottle".equals(detection.getClassName()) ||
                "can".equals(detection.getClassName());

        int width = Math.max(0, detection.getRight() - detection.getLeft());
        boolean hasUsefulWidth = width >= 160;
        boolean hasUsefulConfidence = detection.getConfidence() >= 0.55f;

        return isMonitoredRightSide && isContainerLike && hasUsefulWidth && hasUsefulConfidence;
    }

    /**
     * If the AI returns only one early left-edge detection far left of the main object after
     * empty results and without a recent right-side residual, it belongs to the NEXT container.
     * It is stored as a second object and removed, so it is not added to mainAiPositions
     * as a backward movement.
     *
     * Conditions for removal:
     *   • Only one detection for this frame and no second object found yet
     *   • Detection left-edge is suspiciously early
     *   • mainAiPositions is not empty
     */
    private void removeEarlyNextContainer(long timeElapsed, List<Detection> resultEntities) {

        if (resultEntities.size() != 1 || hasSecondObjectFound() || mainAiPositions.isEmpty()) {
            return;
        }

        AiPosition lastAiPos = mainAiPositions.get(mainAiPositions.size() - 1);
        Detection extremeLeft = resultEntities.get(0);

        // The new box must be at least 1200 px left of the last main left edge and start at x <=
        // 40. It must lie within x <= 500 and y 270..800, with confidence at least 0.60. Example:
        // last main left 1300 and new left 20 gives 1280, which passes.
        boolean geometricMatch = lastAiPos.resultEntity.getLeft() - extremeLeft.getLeft() >= 1200 &&
                extremeLeft.getLeft() <= 40 &&
                extremeLeft.getRight() <= 500 &&
                extremeLeft.getTop() >= 270 &&
                extremeLeft.getBottom() <= 800 &&
                extremeLeft.getConfidence() >= 0.60f;

        if (!geometricMatch)
            return;

        long msSinceLastRight = lastRightSideDetectionTime >= 0
                ? timeElapsed - lastRightSideDetectionTime
                : Long.MAX_VALUE;

        boolean hadEnoughEmptyFrames = emptyResultsDetectedCount >= 1;
        boolean hadStrongEmptySeparation = emptyResultsDetectedCount >= 2;
        boolean hadNoRecentRightSideResidual = msSinceLastRight >= 400;

        // A long quiet window counts as evidence for the next container rather than a backward-moving old object.
        boolean allowNextContainerFromLeft = hadEnoughEmptyFrames &&
                (hadNoRecentRightSideResidual || (hadStrongEmptySeparation && msSinceLastRight >= 500));

        log.i("[FraudDetection.removeEarlyNextContainer] geometricMatch=" + geometricMatch +
                ", emptyResultsDetectedCount=" + emptyResultsDetectedCount +
                ", enoughQuietFrames=" + hadEnoughEmptyFrames +
                ", strongSeparationByEmptyFrames=" + hadStrongEmptySeparation +
                ", timeSinceLastRightSideDetection=" + msSinceLastRight +
                ", noRecentRightResidual=" + hadNoRecentRightSideResidual +
                ", allowNextContainerFromLeft=" + allowNextContainerFromLeft +
                ", current=" + detectionInfoString(extremeLeft));

        // The removed box is stored as a second object. From then on hasSecondObjectFound() is
        // true, so later unrelated single boxes also go to secondAiPositions.
        if (allowNextContainerFromLeft) {

            log.i("[FraudDetection] removeEarlyNextContainer: next container removed and stored as second object");
            secondAiPositions.add(new AiPosition(timeElapsed, extremeLeft));
            resultEntities.remove(0);
        } else {

            // Keep it in the main movement flow so the original backward-movement
            // fraud detection can still flag real fraud attempts.
            log.w("[FraudDetection] removeEarlyNextContainer: keep detection in main flow because previous object ended too recently");
        }
    }

    /**
     * Removes the rightmost detection when it starts at the door (x >= 1640) and lies
     * at most 390 pixels right of the next detection.
     */
    private void removeWrongRightDoorFindings(List<Detection> resultEntities) {

        if (resultEntities.size() >= 2) {

            Detection lastBottleCan = resultEntities.get(0);
            Detection beforeLastBottleCan = resultEntities.get(1);

            // Relies on the descending sort: index 0 is the rightmost box and index 1 the next one
            // to its left. The gap is negative when they overlap, and overlaps also count.
            int gap = lastBottleCan.getLeft() - beforeLastBottleCan.getRight();

            if (gap <= 390 && lastBottleCan.getLeft() >= 1640) {

                log.w("[FraudDetection] FOUND WRONG RESULT last.Left: " + lastBottleCan.getLeft() +
                        " before.Right:" + beforeLastBottleCan.getRight() +
                        " Difference: " + gap);
                resultEntities.remove(0);
            }
        }
    }

    private void removeLateLeftResidualFindings(List<Detection> resultEntities) {

        // No late-left residual filtering unless at least one earlier frame exists.
        if (resultEntities.isEmpty() || mainAiPositions == null || mainAiPositions.isEmpty()) {
            return;
        }

        AiPosition lastMain = mainAiPositions.get(mainAiPositions.size() - 1);
        int lastMainRight = lastMain.resultEntity.getRight();

        resultEntities.removeIf(detection -> {
            if (!"bottle".equals(detection.getClassName()) && !"can".equals(detection.getClassName())) {
                return false;
            }

            int currentWidth = Math.max(0, detection.getRight() - detection.getLeft());
            int currentHeight = Math.max(0, detection.getBottom() - detection.getTop());

            boolean startedFarLeft = detection.getLeft() <= 40;
            boolean residualLikeWidth = currentWidth <= 300;
            boolean residualLikeHeight = currentHeight <= 320;
            // The left residual is only removed late in the run: after 3 empty results or once AI
            // results are finished. It also needs a main object already near the exit, and a box
            // at the right edge (right at 1800 or more) or another bottle or can at x >= 1650.
            boolean reachedLateEntryZone = emptyResultsDetectedCount >= 3 || finishedGettingAiResults;

            boolean mainAlreadyNearExit = mainObjectLeftPosition >= Timeouts.PASS_LEFT_POSITION ||
                    lastMainRight >= Timeouts.MAIN_RIGHT_EXIT_POSITION;
            boolean likelyDuplicateRightSideResidual = detection.getRight() >= 1800;

            boolean hasCoexistingRightSideObject = resultEntities.stream()
                    .anyMatch(other -> other != detection &&
                            ("bottle".equals(other.getClassName()) ||
                                    "can".equals(other.getClassName())) &&
                            other.getLeft() >= 1650);

            boolean shouldRemove = startedFarLeft &&
                    residualLikeWidth &&
                    residualLikeHeight &&
                    reachedLateEntryZone &&
                    mainAlreadyNearExit &&
                    (likelyDuplicateRightSideResidual || hasCoexistingRightSideObject);

            if (shouldRemove) {
                log.i("[FraudDetection.removeLateLeftResidualFindings] remove late left residual: " +
                        detectionInfoString(detection) +
                        ", emptyResultsDetectedCount=" + emptyResultsDetectedCount +
                        ", finishedGettingAiResults=" + finishedGettingAiResults +
                        ", latestMain=" + detectionInfoString(lastMain.resultEntity) +
                        ", rightSideResidualAlsoPresent=" + hasCoexistingRightSideObject);
            }

            return shouldRemove;
        });
    }

    private void removeExitResidualFindings(List<Detection> resultEntities) {

        if (resultEntities.isEmpty() || mainAiPositions == null || mainAiPositions.isEmpty()) {
            return;
        }

        AiPosition lastMain = mainAiPositions.get(mainAiPositions.size() - 1);

        int lastMainRight = lastMain.resultEntity.getRight();
        int lastMainWidth = Math.max(0, lastMain.resultEntity.getRight() - lastMain.resultEntity.getLeft());

        resultEntities.removeIf(detection -> {
            if (!"bottle".equals(detection.getClassName()) && !"can".equals(detection.getClassName())) {
                return false;
            }

            int currentWidth = Math.max(0, detection.getRight() - detection.getLeft());
            int currentHeight = Math.max(0, detection.getBottom() - detection.getTop());

            boolean fartherInExit = detection.getLeft() >= 1600 || detection.getRight() >= 1860;
            boolean residualLikeWidth = currentWidth <= 240;
            boolean narrowerThanKnownMain = currentWidth < lastMainWidth - 100;
            boolean lowConfidence = detection.getConfidence() <= 0.65f;
            // Exit residuals are removed only when the main object is clearly past, with last
            // right edge at 1850 or more or largest left edge at 1400 or more. The box must also
            // be narrow: at most 240 px and more than 100 px narrower than the last main box. Its
            // confidence must be 0.65 or less, and it must be no taller than the main box.
            boolean clearlyAfterMain = lastMainRight >= 1850 || mainObjectLeftPosition >= 1400;
            boolean notMainLikeHeight = currentHeight <= lastMain.resultEntity.getBottom() - lastMain.resultEntity.getTop();

            boolean shouldRemove = fartherInExit &&
                    residualLikeWidth &&
                    narrowerThanKnownMain &&
                    lowConfidence &&
                    clearlyAfterMain &&
                    notMainLikeHeight;

            if (shouldRemove) {
                log.i("[FraudDetection.removeExitResidualFindings] remove exit residual: " +
                        detectionInfoString(detection) +
                        ", latestMain=" + detectionInfoString(lastMain.resultEntity) +
                        ", latestMainWidth=" + lastMainWidth +
                        ", currentWidth=" + currentWidth);
            }

            return shouldRemove;
        });
    }

    private void removeLateRightResidualFindings(List<Detection> resultEntities) {

        if (resultEntities.isEmpty() || mainAiPositions == null || mainAiPositions.isEmpty()) {
            return;
        }

        AiPosition lastMain = mainAiPositions.get(mainAiPositions.size() - 1);
        int lastMainRight = lastMain.resultEntity.getRight();

        resultEntities.removeIf(detection -> {
            if (!"bottle".equals(detection.getClassName()) && !"can".equals(detection.getClassName())) {
                return false;
            }

            int currentWidth = Math.max(0, detection.getRight() - detection.getLeft());
            int currentHeight = Math.max(0, detection.getBottom() - detection.getTop());

            boolean touchesRightSide = detection.getLeft() >= 1600 || detection.getRight() >= 1840;
            boolean mfczRightEdgeResidual = detection.getLeft() >= 1550 &&
                    detection.getRight() <= 1800 &&
                    currentWidth <= 190 &&
                    currentHeight <= 360;
            boolean residualLikeBox = currentWidth <= 320 && currentHeight <= 360;
            // Needs only one empty result, unlike the left residual filter, which needs three.
            boolean reachedLateEntryZone = emptyResultsDetectedCount >= 1 || finishedGettingAiResults;
            boolean mainAlreadyNearExit = mainObjectLeftPosition >= 1450 ||
                    lastMainRight >= 1725;

            // Either edge rule is enough. In both cases the box must stay within 320×360 px, and
            // the main object must be near the exit (left 1450 or more, or right 1725 or more).
            boolean shouldRemove = (touchesRightSide || mfczRightEdgeResidual) &&
                    residualLikeBox &&
                    reachedLateEntryZone &&
                    mainAlreadyNearExit;

            if (shouldRemove) {
                log.i("[FraudDetection.removeLateRightResidualFindings] remove late right residual: " +
                        detectionInfoString(detection) +
                        ", emptyResultsDetectedCount=" + emptyResultsDetectedCount +
                        ", finishedGettingAiResults=" + finishedGettingAiResults +
                        ", stationaryBeltGhost=" + mfczRightEdgeResidual +
                        ", latestMain=" + detectionInfoString(lastMain.resultEntity));
            }

            return shouldRemove;
        });
    }

    /**
     * Far-left boxes can be duplicated border images of a real main object.
     * These are not entries and not trustworthy movements.
     */
    private void removeLeftBorderMirrorFindings(List<Detection> resultEntities) {

        if (resultEntities.size() <= 1) {
            return;
        }

        // A mirror is only assumed next to a large bottle or can: at least 900 px wide and
        // starting at x >= 450.
        List<Detection> bigLeftReferences = resultEntities.stream()
                .filter(e -> "bottle".equals(e.getClassName()) || "can".equals(e.getClassName()))
                .filter(e -> Math.max(0, e.getRight() - e.getLeft()) >= 900)
                .filter(e -> e.getLeft() >= 450)
                .collect(Collectors.toList());

        if (bigLeftReferences.isEmpty()) {
            return;
        }

        resultEntities.removeIf(e -> {

            if (!"bottle".equals(e.getClassName()) && !"can".equals(e.getClassName())) {
                return false;
            }

            int w = Math.max(0, e.getRight() - e.getLeft());
            int h = Math.max(0, e.getBottom() - e.getTop());
            boolean atImageBorder = e.getLeft() <= 5;
            boolean smallAndLowConfidence = w <= 130 && h <= 260 && e.getConfidence() <= 0.75f;

            // The border box must lie vertically inside a large reference box. Its top is at least
            // 40 px lower and its bottom at least 20 px higher.
            boolean hasBigReferenceRight = bigLeftReferences.stream()
                    .anyMatch(bigLeftReferencesItem -> e.getTop() >= bigLeftReferencesItem.getTop() + 40 &&
                            e.getBottom() <= bigLeftReferencesItem.getBottom() - 20);

            boolean mirroredGhost = atImageBorder && smallAndLowConfidence && hasBigReferenceRight;

            if (mirroredGhost) {
                log.i("[FraudDetection.removeLeftBorderMirrorFindings] remove left border mirror: " +
                        detectionInfoString(e));
            }

            return mirroredGhost;
        });
    }

    /**
     * Right-edge split fragments are residual boxes next to a larger main object.
     * They must not act on the main-left pipeline and must not be used as movement inputs.
     */
    private void removeLabelSplitFindings(List<Detection> resultEntities) {

        if (resultEntities.size() <= 1) {
            return;
        }

        for (int i = 0; i < resultEntities.size(); i++) {
            for (int j = i + 1; j < resultEntities.size(); j++) {

                Detection first = resultEntities.get(i);
                Detection second = resultEntities.get(j);

                if (!("bottle".equals(first.getClassName()) || "can".equals(first.getClassName())) ||
                        !("bottle".equals(second.getClassName()) || "can".equals(second.getClassName()))) {
                    continue;
                }

                // The box with the larger area is taken as the main box; equal areas keep the
                // first one.
                Detection main = calculateArea(first) >= calculateArea(second) ? first : second;
                Detection fragment = main == first ? second : first;

                int mainW = Math.max(1, main.getRight() - main.getLeft());
                int mainH = Math.max(1, main.getBottom() - main.getTop());
                int fragmentW = Math.max(1, fragment.getRight() - fragment.getLeft());
                int fragmentH = Math.max(1, fragment.getBottom() - fragment.getTop());

                boolean fragmentStartsNearMainRightEdge = fragment.getLeft() >= main.getRight() - 180;
                boolean fragmentReachesIntoMain = fragment.getLeft() <= main.getRight() + 60;
                boolean fragmentInsideMainBand = fragment.getTop() >= main.getTop() + 60 &&
                        fragment.getBottom() <= main.getBottom() - 20;
                boolean fragmentIsNarrowResidual = fragmentW <= (int) (mainW * 0.45f) &&
                        fragmentH <= (int) (mainH * 0.6f);
                boolean mainAtRightSide = main.getRight() >= 1600;
                // Both boxes must be confident: main at least 0.75, fragment at least 0.7. Weak
                // fragments are left for the other filters.
                boolean validClasses = main.getConfidence() >= 0.75f && fragment.getConfidence() >= 0.7f;

                boolean shouldRemove = fragmentStartsNearMainRightEdge &&
                        fragmentReachesIntoMain &&
                        fragmentInsideMainBand &&
                        fragmentIsNarrowResidual &&
                        mainAtRightSide &&
                        validClasses;

                if (shouldRemove) {
                    log.i("[FraudDetection.removeLabelSplitFindings] remove right-side split fragment: " +
                            detectionInfoString(fragment) +
                            ", main=" + detectionInfoString(main));
                    resultEntities.remove(fragment);
                    // After a removal the scan starts again from the first pair, because the
                    // indices have shifted. Each pass removes at most one fragment.
                    i = -1;
                    break;
                }
            }
        }
    }

    /**
     * Two boxes of the same class with nearly the same left/top edge and strong horizontal overlap
     * describe one object. Keep only the stronger detection so one object does not get counted as two.
     */
    private void removeSameObjectSplitFindings(List<Detection> resultEntities) {

        if (resultEntities.size() <= 1) {
            return;
        }

        for (int i = 0; i < resultEntities.size(); i++) {
            for (int j = i + 1; j < resultEntities.size(); j++) {

                Detection first = resultEntities.get(i);
                Detection second = resultEntities.get(j);

                if (!first.getClassName().equals(second.getClassName()) ||
                        !("bottle".equals(first.getClassName()) || "can".equals(first.getClassName()))) {
                    continue;
                }

                int leftDiff = Math.abs(first.getLeft() - second.getLeft());
                int topDiff = Math.abs(first.getTop() - second.getTop());

                int overlap = Math.min(first.getRight(), second.getRight()) - Math.max(first.getLeft(), second.getLeft());
                int smallerWidth = Math.min(Math.max(1, first.getRight() - first.getLeft()),
                        Math.max(1, second.getRight() - second.getLeft()));
                double horizontalOverlapRatio = overlap > 0 ? (double) overlap / smallerWidth : 0;

                // Same class, left and top edges within 40 px, and horizontal overlap of at least
                // 85 % of the narrower width. Example: widths 300 and 320 with 270 px overlap give
                // 0.9.
                if (leftDiff > 40 || topDiff > 40 || horizontalOverlapRatio < 0.85) {
                    continue;
                }

                // On equal confidence the second box is kept and the first is removed.
                Detection weaker = first.getConfidence() >= second.getConfidence() ? second : first;
                Detection stronger = weaker == first ? second : first;

                log.i("[FraudDetection.removeSameObjectSplitFindings] remove same-object split finding: " +
                        detectionInfoString(weaker) +
                        ", keep=" + detectionInfoString(stronger) +
                        ", leftDiff=" + leftDiff +
                        ", topDiff=" + topDiff +
                        ", horizontalOverlapRatio=" + horizontalOverlapRatio);

                resultEntities.remove(weaker);
                i = -1;
                break;
            }
        }
    }

    /**
     * At the entry only the left continuation of a split reaches the entrance.
     * If we already have a stronger detection to the right, the left fragment must be ignored
     * before it can pollute mainAiPositions.
     */
    private void removeLeftEntrySplitFindings(List<Detection> resultEntities) {

        if (resultEntities.size() <= 1) {
            return;
        }

        for (int i = 0; i < resultEntities.size(); i++) {
            for (int j = i + 1; j < resultEntities.size(); j++) {

                Detection first = resultEntities.get(i);
                Detection second = resultEntities.get(j);

                if (!first.getClassName().equals(second.getClassName()) ||
                        !("bottle".equals(first.getClassName()) || "can".equals(first.getClassName()))) {
                    continue;
                }

                Detection left = first.getLeft() <= second.getLeft() ? first : second;
                Detection right = left == first ? second : first;

                int leftW = Math.max(1, left.getRight() - left.getLeft());
                int rightW = Math.max(1, right.getRight() - right.getLeft());
                int leftH = Math.max(1, left.getBottom() - left.getTop());
                int rightH = Math.max(1, right.getBottom() - right.getTop());

                int horizontalGap = right.getLeft() - left.getRight();
                int overlap = Math.min(left.getBottom(), right.getBottom()) - Math.max(left.getTop(), right.getTop());
                int smallerHeight = Math.min(leftH, rightH);
                double verticalOverlapRatio = overlap > 0 ? (double) overlap / smallerHeight : 0;

                // The left box starts at the entry (x <= 40). The pair ends by x = 520. The
                // horizontal gap is between -10 and 25 px. The left box is at most 180 px wide and
                // at most 65 % of the right width, overlaps it vertically by at least 70 %, and is
                // not more confident than it.
                boolean leftEdgeSplitCandidate = left.getLeft() <= 40 &&
                        right.getRight() <= 520 &&
                        horizontalGap >= -10 &&
                        horizontalGap <= 25 &&
                        leftW <= 180 &&
                        leftW <= (int) (rightW * 0.65f) &&
                        verticalOverlapRatio >= 0.7 &&
                        left.getConfidence() <= right.getConfidence();

                if (leftEdgeSplitCandidate) {
                    log.i("[FraudDetection.removeLeftEntrySplitFindings] remove left-entry split fragment: " +
                            detectionInfoString(left) +
                            ", keep=" + detectionInfoString(right) +
                            ", horizontalGap=" + horizontalGap +
                            ", verticalOverlapRatio=" + verticalOverlapRatio);
                    resultEntities.remove(left);
                    i = -1;
                    break;
                }
            }
        }
    }

    private void removeCap(List<Detection> resultEntities) {

        // Caps only help to turn a hand into a bottle and to set the left position, so they are
        // dropped before objects are counted and matched.
        resultEntities.removeIf(x -> x.getClassName().equals("cap") || x.getClassName().equals("no_cap"));
    }

    /**
     * Adds a bottle in place of a hand that encloses a detected cap or no_cap.
     */
    private void changeWrongDetectedHand(List<Detection> detections) {

        Optional<Detection> cap = detections.stream().filter(d -> "cap".equals(d.getClassName())).findFirst();
        Optional<Detection> noCap = detections.stream().filter(d -> "no_cap".equals(d.getClassName())).findFirst();
        Optional<Detection> hand = detections.stream().filter(d -> "hand".equals(d.getClassName())).findFirst();

        int left = 0;
        int right = 0;
        boolean isBottleDetected = false;

        if (cap.isPresent()) {

            left = cap.get().getLeft();
            right = cap.get().getRight();
            isBottleDetected = true;
        }

        // When both cap and no_cap are present, the no_cap box decides the span the hand must
        // enclose.
        if (noCap.isPresent()) {

            left = noCap.get().getLeft();
            right = noCap.get().getRight();
            isBottleDetected = true;
        }

        if (isBottleDetected && hand.isPresent()
                && hand.get().getLeft() <= left
                && hand.get().getRight() >= right) {

            Detection handDetection = hand.get();

            Detection newBottle = new Detection(
                    "bottle",
                    0.5f,
                    handDetection.getLeft(),
                    handDetection.getTop(),
                    handDetection.getRight(),
                    handDetection.getBottom(),
                    handDetection.getTrackId());

            detections.add(newBottle);
        }
    }

    /**
     * Removes all hand detections.
     */
    private void removeHand(List<Detection> detections) {

        detections.removeIf(x -> x.getClassName().equals("hand"));
    }

    private boolean hasHand(List<Detection> resultEntities) {

        boolean hasHand = false;
        for (Detection e : resultEntities) {

            if (e.getClassName().equals("hand"))
                hasHand = true;
        }

        return hasHand;
    }

    /**
     * True only before the first box is stored. That happens when both the main and the second
     * list are empty.
     */
    private boolean hasEmptyAiPositions() {

        return mainAiPositions.isEmpty() && secondAiPositions.isEmpty();
    }

    private boolean hasSecondObjectFound() {

        return !secondAiPositions.isEmpty();
    }

    /**
     * Throws TooManyObjectsException when the two rightmost detections touch or nearly touch
     * without overlapping, unless they look like a split fragment or an exit/entry transition.
     */
    private void checkToManyObjectsNearTogether(List<Detection> resultEntites) throws TooManyObjectsException {

        if (resultEntites.size() >= 2) {

            Detection first = resultEntites.get(0);
            Detection second = resultEntites.get(1);

            double overlapping = calculateOverlappingIoU(first, second);
            double overlappingRatio1 = calculateContainmentRatio(first, second);
            double overlappingRatio2 = calculateContainmentRatio(second, first);

            // Strong overlap means IoU above 0.3, or more than half of either box inside the
            // other. Such pairs are taken as one object.
            boolean overlappingThresholdExceeded = overlapping > 0.3 ||
                    overlappingRatio1 > 0.5 ||
                    overlappingRatio2 > 0.5;

            int gapPx = first.getLeft() - second.getRight();

            int firstWidth = Math.max(1, first.getRight() - first.getLeft());
            int secondWidth = Math.max(1, second.getRight() - second.getLeft());
            int firstHeight = Math.max(1, first.getBottom() - first.getTop());
            int secondHeight = Math.max(1, second.getBottom() - second.getTop());
            int verticalOverlapPx = Math.min(first.getBottom(), second.getBottom()) -
                    Math.max(first.getTop(), second.getTop());
            int smallerHeight = Math.min(firstHeight, secondHeight);
            double verticalOverlapRatio = verticalOverlapPx > 0 ? (double) verticalOverlapPx / smallerHeight : 0;

            boolean likelyEdgeSplitFragment = second.getLeft() <= 40 &&
                    first.getRight() <= 520 &&
                    gapPx >= -10 &&
                    gapPx <= 25 &&
                    secondWidth <= 180 &&
                    secondWidth <= (int) (firstWidth * 0.65f) &&
                    verticalOverlapRatio >= 0.7;

            // Transition frame: previous object is already at the exit (right side),
            // next object just appeared at the entry (left side) — not an overlap of the same object.
            boolean hasExitEntryPair = second.getLeft() <= NEXT_CONTAINER_ENTRY_MAX_LEFT &&
                    first.getLeft() >= NEXT_CONTAINER_MAIN_MIN_LEFT &&
                    first.getRight() >= NEXT_CONTAINER_MAIN_MIN_RIGHT;

            // Both objects are still within the entry area.
            boolean insideContainer = first.getRight()  <= NEXT_CONTAINER_ENTRY_RIGHT_MAX &&
                    second.getRight() <= NEXT_CONTAINER_ENTRY_RIGHT_MAX;

            // Throws only when all hold: the two rightmost boxes are at most 20 px apart (touching
            // or overlapping), the right box starts left of x = 1000, and they are not strongly
            // overlapping. They must also not be an entry split fragment or an exit/entry pair,
            // and not both inside the entry area (right edges <= 520).
            if (gapPx <= 20 && first.getLeft() < 1000 && !overlappingThresholdExceeded && !likelyEdgeSplitFragment
                    && !hasExitEntryPair && !insideContainer) {
                throw new TooManyObjectsException();
            }
        }
    }

    private void checkTwoLargeObjectsPresent(List<Detection> resultEntities) throws TooManyObjectsException {
        // Collect all bottle/can detections
        List<Detection> containerEntities = resultEntities.stream()
                .filter(e -> "bottle".equals(e.getClassName()) || "can".equals(e.getClassName()))
                .sorted(Comparator.comparingInt(Detection::getLeft))
                .collect(Collectors.toList());

        // Need at least 2 container detections for dual-object check
        if (containerEntities.size() < 2) {
            return; // Not a dual-object scenario
        }

        // Check the leftmost and second leftmost containers
        Detection leftContainer = containerEntities.get(0);
        Detection rightContainer = containerEntities.get(1);

        int leftWidth = Math.max(1, leftContainer.getRight() - leftContainer.getLeft());
        int rightWidth = Math.max(1, rightContainer.getRight() - rightContainer.getLeft());
        int horizontalGap = rightContainer.getLeft() - leftContainer.getRight();

        // Check for significant overlap
        double overlap = calculateOverlappingIoU(leftContainer, rightContainer);
        double leftContainment = calculateContainmentRatio(leftContainer, rightContainer);
        double rightContainment = calculateContainmentRatio(rightContainer, leftContainer);

        // Dual-object scenario characteristics:
        // - Both boxes are large (wide)
        // - There is a clear horizontal gap (not just edge touching)
        // - Boxes don't overlap significantly (IoU < 0.2)
        // - Left container reaches x >= 500 and right container starts at x <= 1400
        boolean bothAreLarge = leftWidth >= 450 && rightWidth >= 450;
        boolean hasSignificantGap = horizontalGap >= 40;
        boolean noSignificantOverlap = overlap < 0.2 && leftContainment < 0.3 && rightContainment < 0.3;
        boolean rightInRightHalf = leftContainer.getRight() >= 500;
        boolean rightNotTooWide = rightContainer.getLeft() <= 1400;

        // A left container touching the entry border is not taken as a real second object.
        boolean leftLikelyFromLeftBorderGhost = leftContainer.getLeft() <= 20;

        // Check if a large hand at the entry overlaps the left container
        boolean likelySingleObjectWithHand = resultEntities.stream()
                .filter(e -> "hand".equals(e.getClassName()))
                .anyMatch(hand -> {
                    int handWidth = Math.max(1, hand.getRight() - hand.getLeft());

                    double overlapLeft = calculateOverlappingIoU(hand, leftContainer);
                    double overlapHandRatio = calculateContainmentRatio(leftContainer, hand);

                    boolean overlapMoreThan50Percent = overlapLeft > 0.25 || overlapHandRatio > 0.5;
                    boolean isHandAtLeftObject = hand.getLeft() <= 40 && handWidth >= 250;

                    return isHandAtLeftObject && overlapMoreThan50Percent;
                });


        if (bothAreLarge && hasSignificantGap && noSignificantOverlap && rightInRightHalf && rightNotTooWide && !leftLikelyFromLeftBorderGhost && !likelySingleObjectWithHand) {

            log.w("[FraudDetection.checkTwoLargeObjectsPresent] two large separate objects detected: left=" + detectionInfoString(leftContainer) +
                    ", right=" + detectionInfoString(rightContainer) +
                    ", horizontalGap=" + horizontalGap +
                    ", overlap=" + overlap +
                    ", containmentAB=" + leftContainment +
                    ", containmentBA=" + rightContainment +
                    ", leftTouchesEntryBorder=" + leftLikelyFromLeftBorderGhost +
                    ", strongHandAtLeftObject=" + likelySingleObjectWithHand);
            throw new TooManyObjectsException();
        }
    }

    /**
     * Throws TooManyObjectsException when two separate, large, confident containers stay
     * inside the measured container for three consecutive close frames.
     */
    private void checkPersistentSecondaryRightObject(long timeElapsed, List<Detection> resultEntities) throws TooManyObjectsException {

        // Without a measured container reference, dual boxes are too
        // ambiguous and must not block the main flow.
        if (checkContainer == null) {
            consecutiveSecondaryRightObjectFrames = 0;
            lastSecondaryRightObjectTime = -1;
            return;
        }

        List<Detection> containerEntities = resultEntities.stream()
                .filter(e -> "bottle".equals(e.getClassName()) || "can".equals(e.getClassName()))
                .sorted(Comparator.comparingInt(Detection::getLeft))
                .collect(Collectors.toList());

        if (containerEntities.size() != 2) {
            consecutiveSecondaryRightObjectFrames = 0;
            lastSecondaryRightObjectTime = -1;
            return;
        }

        Detection left = containerEntities.get(0);
        Detection right = containerEntities.get(1);

        int leftW = Math.max(1, left.getRight() - left.getLeft());
        int rightW = Math.max(1, right.getRight() - right.getLeft());
        int leftH = Math.max(1, left.getBottom() - left.getTop());
        int rightH = Math.max(1, right.getBottom() - right.getTop());
        int horizontalGap = right.getLeft() - left.getRight();
        int verticalOverlapPx = Math.min(left.getBottom(), right.getBottom()) - Math.max(left.getTop(), right.getTop());
        int smallerHeight = Math.min(leftH, rightH);
        double verticalOverlapRatio = verticalOverlapPx > 0 ? (double) verticalOverlapPx / smallerHeight : 0;

        double overlap = calculateOverlappingIoU(left, right);
        double leftContainment = calculateContainmentRatio(left, right);
        double rightContainment = calculateContainmentRatio(right, left);

        int containerLeft = checkContainer.getAiX();
        int containerRight = checkContainer.getAiX() + checkContainer.getAiW();
        int containerTop = checkContainer.getAiY();
        int containerBottom = checkContainer.getAiY() + checkContainer.getAiH();

        // Both boxes must lie within the container shrunk by 60 px on the left and right.
        // Vertically, a 60 px margin beyond the top and bottom is allowed.
        boolean insideContainer = left.getLeft() >= containerLeft + 60 &&
                right.getRight() <= containerRight - 60 &&
                left.getTop() >= containerTop - 60 &&
                right.getBottom() <= containerBottom + 60;
        boolean bothAreLarge = leftW >= 320 && rightW >= 320;
        boolean confidentEnough = left.getConfidence() >= 0.80f && right.getConfidence() >= 0.80f;
        boolean significantGap = horizontalGap >= 40 && horizontalGap <= 260;
        boolean strongVerticalOverlap = verticalOverlapRatio >= 0.60;
        boolean noSignificantOverlap = overlap < 0.10 && leftContainment < 0.20 && rightContainment < 0.20;

        if (insideContainer && bothAreLarge && confidentEnough && significantGap && strongVerticalOverlap && noSignificantOverlap) {
            // Frames count as consecutive when at most 220 ms apart. A longer pause starts the
            // count at 1 again.
            if (lastSecondaryRightObjectTime >= 0 && timeElapsed - lastSecondaryRightObjectTime <= 220) {
                consecutiveSecondaryRightObjectFrames++;
            } else {
                consecutiveSecondaryRightObjectFrames = 1;
            }
            lastSecondaryRightObjectTime = timeElapsed;

            log.w("[FraudDetection.checkPersistentSecondaryRightObject] conservative dual-object candidate: left=" +
                    detectionInfoString(left) +
                    ", right=" + detectionInfoString(right) +
                    ", horizontalGap=" + horizontalGap +
                    ", verticalOverlapRatio=" + verticalOverlapRatio +
                    ", overlap=" + overlap +
                    ", containmentAB=" + leftContainment +
                    ", containmentBA=" + rightContainment +
                    ", consecutiveFrames=" + consecutiveSecondaryRightObjectFrames);

            // Require three consecutive similar frames to avoid single-frame jitter.
            if (consecutiveSecondaryRightObjectFrames >= 3) {
                // The exception is thrown on the third matching frame. A single noisy frame only
                // raises the counter.
                throw new TooManyObjectsException();
            }

            return;
        }

        // Any frame that does not match resets the count, so the three frames must follow each
        // other.
        consecutiveSecondaryRightObjectFrames = 0;
        lastSecondaryRightObjectTime = -1;
    }

    private void checkPersistentLeftInsertedSecondObject(long timeElapsed, List<Detection> resultEntities) throws TooManyObjectsException {

        // Without a measured container reference or a main object, or once AI results are finished,
        // left-entry dual boxes must not block the main flow.
        if (checkContainer == null || mainAiPositions == null || mainAiPositions.isEmpty() || finishedGettingAiResults) {
            consecutivePersistentLeftLargeObjectFrames = 0;
            lastPersistentLeftLargeObjectTime = -1;
            return;
        }

        List<Detection> containerEntities = resultEntities.stream()
                .filter(e -> "bottle".equals(e.getClassName()) || "can".equals(e.getClassName()))
                .sorted(Comparator.comparingInt(Detection::getLeft))
                .collect(Collectors.toList());

        if (containerEntities.size() != 2) {
            consecutivePersistentLeftLargeObjectFrames = 0;
            lastPersistentLeftLargeObjectTime = -1;
            return;
        }

        Detection left = containerEntities.get(0);
        Detection right = containerEntities.get(1);
        Detection lastMain = mainAiPositions.get(mainAiPositions.size() - 1).resultEntity;

        int leftW = Math.max(1, left.getRight() - left.getLeft());
        int rightW = Math.max(1, right.getRight() - right.getLeft());
        int leftH = Math.max(1, left.getBottom() - left.getTop());
        int rightH = Math.max(1, right.getBottom() - right.getTop());
        int horizontalGap = right.getLeft() - left.getRight();
        int verticalOverlapPx = Math.min(left.getBottom(), right.getBottom()) - Math.max(left.getTop(), right.getTop());
        int smallerHeight = Math.min(leftH, rightH);
        double verticalOverlapRatio = verticalOverlapPx > 0 ? (double) verticalOverlapPx / smallerHeight : 0;

        double overlap = calculateOverlappingIoU(left, right);
        double leftContainment = calculateContainmentRatio(left, right);
        double rightContainment = calculateContainmentRatio(right, left);

        int containerTop = checkContainer.getAiY();
        int containerBottom = checkContainer.getAiY() + checkContainer.getAiH();

        boolean bothAreBottles = "bottle".equals(left.getClassName()) && "bottle".equals(right.getClassName());
        boolean bothAreLarge = leftW >= 540 && rightW >= 900;
        boolean confidentEnough = left.getConfidence() >= 0.87f && right.getConfidence() >= 0.90f;
        boolean fillsContainerHorizontally = left.getLeft() <= 40 && right.getLeft() <= 1050;
        boolean lastMainMatchesRightObject = Math.abs(right.getLeft() - lastMain.getLeft()) <= 200 &&
                Math.abs(right.getRight() - lastMain.getRight()) <= 240;
        boolean lastMainInsideFrame = lastMain.getRight() <= 1920 && lastMain.getLeft() <= 1100;
        boolean emptyGapBeforePersistentObject = emptyResultsDetectedCount == 0;
        boolean appearedRecently = timeElapsed <= 900;
        boolean hasSeparateObjectGap = horizontalGap >= 60 && horizontalGap <= 220;
        boolean strongVerticalOverlap = verticalOverlapRatio >= 0.50;
        boolean alignedWithContainerBottom = left.getTop() >= containerTop - 180 &&
                right.getTop() >= containerTop - 40 &&
                left.getBottom() <= containerBottom + 260 &&
                right.getBottom() <= containerBottom + 80;
        boolean noStrongBodyOverlap = overlap < 0.06 && leftContainment < 0.15 && rightContainment < 0.15;

        if (!bothAreBottles || !bothAreLarge || !confidentEnough || !fillsContainerHorizontally ||
                !lastMainMatchesRightObject || !lastMainInsideFrame || !emptyGapBeforePersistentObject || !appearedRecently ||
                !hasSeparateObjectGap || !strongVerticalOverlap || !alignedWithContainerBottom || !noStrongBodyOverlap) {
            consecutivePersistentLeftLargeObjectFrames = 0;
            lastPersistentLeftLargeObjectTime = -1;
            return;
        }

        if (lastPersistentLeftLargeObjectTime >= 0 && timeElapsed - lastPersistentLeftLargeObjectTime <= 180) {
            consecutivePersistentLeftLargeObjectFrames++;
        } else {
            consecutivePersistentLeftLargeObjectFrames = 1;
        }
        lastPersistentLeftLargeObjectTime = timeElapsed;

        log.w("[FraudDetection.checkPersistentLeftInsertedSecondObject] separate TMO candidate: left=" +
                detectionInfoString(left) +
                ", right=" + detectionInfoString(right) +
                ", latestMain=" + detectionInfoString(lastMain) +
                ", horizontalGap=" + horizontalGap +
                ", verticalOverlapRatio=" + verticalOverlapRatio +
                ", overlap=" + overlap +
                ", containmentAB=" + leftContainment +
                ", containmentBA=" + rightContainment +
                ", consecutiveFrames=" + consecutivePersistentLeftLargeObjectFrames);

        if (consecutivePersistentLeftLargeObjectFrames >= 4) {
            throw new TooManyObjectsException();
        }
    }

    private double calculateArea(Detection detection) {

        int width = Math.max(0, detection.getRight() - detection.getLeft());
        int height = Math.max(0, detection.getBottom() - detection.getTop());
        return width * height;
    }

    public double calculateOverlappingIoU(Detection A, Detection B) {

        int intersectionLeft   = Math.max(A.getLeft(),  B.getLeft());
        int intersectionTop    = Math.max(A.getTop(),   B.getTop());
        int intersectionRight  = Math.min(A.getRight(), B.getRight());
        int intersectionBottom = Math.min(A.getBottom(), B.getBottom());

        // Boxes that only touch have zero-width intersection and give 0 IoU.
        if (intersectionRight < intersectionLeft || intersectionBottom < intersectionTop) {

            return 0; // No overlap
        }

        double intersectionArea = (intersectionRight - intersectionLeft) * (intersectionBottom - intersectionTop);
        double unionArea = calculateArea(A) + calculateArea(B) - intersectionArea;

        return intersectionArea / unionArea;
    }

    public double calculateContainmentRatio(Detection A, Detection B) {

        int intersectionLeft   = Math.max(A.getLeft(),  B.getLeft());
        int intersectionTop    = Math.max(A.getTop(),   B.getTop());
        int intersectionRight  = Math.min(A.getRight(), B.getRight());
        int intersectionBottom = Math.min(A.getBottom(), B.getBottom());

        if (intersectionRight < intersectionLeft || intersectionBottom < intersectionTop) {

            return 0; // No overlap
        }

        double intersectionArea = (intersectionRight - intersectionLeft) * (intersectionBottom - intersectionTop);
        double areaA = calculateArea(A);

        // Share of A's area covered by B, capped at 1.0. For a box without area the division gives
        // infinity or NaN. Infinity is capped to 1.0 by the min; NaN is passed through.
        return Math.min(1.0, intersectionArea / areaA);
    }

    // Remove overlapping bounding boxes - only bottle/can boxes are compared
    private void removeOverlappingResults(List<Detection> results) {

        final double OVERLAPPING_THRESHOLD = 0.5; // Adjust as needed.
        final double CONTAINMENT_THRESHOLD  = 0.9; // If smaller fraction > this, consider it contained.

        if (results.size() <= 1)
            return;

        for (int i = 0; i < results.size(); i++) {

            Detection judgeBox = results.get(i);
            int j = i + 1;
            while (j < results.size()) {

                Detection compareBox = results.get(j);

                // Only check bottle or can objects for false detection by AI
                boolean judgeObjectIsContainer =
                                judgeBox.getClassName().equals("can") || judgeBox.getClassName().equals("bottle");
                boolean compObjectIsContainer =
                                compareBox.getClassName().equals("can") || compareBox.getClassName().equals("bottle");

                // Only when both are bottle/can, do overlapping check between them
                if (judgeObjectIsContainer && compObjectIsContainer) {

                    double overlapping = calculateOverlappingIoU(judgeBox, compareBox);
                    double overlappingRatio1 = calculateContainmentRatio(judgeBox, compareBox);
                    double overlappingRatio2 = calculateContainmentRatio(compareBox, judgeBox);

                    log.d("[FraudDetection.removeOverlappingResults] Check Overlapping: A: " + detectionInfoString(judgeBox));
                    log.d("[FraudDetection.removeOverlappingResults] Check Overlapping: B: " + detectionInfoString(compareBox));
                    log.d("[FraudDetection.removeOverlappingResults] Overlapping Threshold:" + overlapping +
                                ",Containment Ratio AB: " + overlappingRatio1 +
                                    ",Containment Ratio BA: " + overlappingRatio2);

                    // Are the boxes contained within each other?
                    if (overlappingRatio1 > CONTAINMENT_THRESHOLD) {

                        // A is contained in B => Remove A
                        log.i("[FraudDetection.removeOverlappingResults] remove contained result A: " + detectionInfoString(judgeBox) +
                                ", container=" + detectionInfoString(compareBox));
                        results.remove(i);
                        // Setting i to -1 and breaking makes the for-loop restart at 0 with the
                        // shortened list. Every removal starts a new full pass.
                        i = -1; // restart outer loop
                        break;
                    } else if (overlappingRatio2 > CONTAINMENT_THRESHOLD) {

                        // B is contained in A => Remove B
                        log.i("[FraudDetection.removeOverlappingResults] remove contained result B: " + detectionInfoString(compareBox) +
                                ", container=" + detectionInfoString(judgeBox));
                        results.remove(j);
                        i = -1; // restart outer loop
                        break;

                    } else if (overlapping > OVERLAPPING_THRESHOLD) {
                        // Partial overlap => keep the one with higher confidence
                        if (judgeBox.getConfidence() >= compareBox.getConfidence()) {

                            log.i("[FraudDetection.removeOverlappingResults] remove overlapping result B: " + detectionInfoString(compareBox));
                            results.remove(j);
                        } else {

                            log.i("[FraudDetection.removeOverlappingResults] remove overlapping result A: " + detectionInfoString(judgeBox));
                            results.remove(i);
                        }

                        i = -1; // restart outer loop
                        break;
                    }
                }

                // Do not manually modify index j here; it is iterated in 'while'
                j++;
            }
        }
    }

}
