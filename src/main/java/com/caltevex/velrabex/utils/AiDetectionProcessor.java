/*
 * Runs a per-item measurement session over YOLO detections and turns them into one AI result code
 * that is handed to L88LogicHandler. Each call to processFrame goes under a shared lock. It
 * filters and de-duplicates the detections and ends the session early on a hand, a flattened item
 * or more than one bottle or can. Otherwise it feeds the single measured size into three
 * acceptance rules: a short run of in-limit frames, a height-steady window of in-limit candidates,
 * and a rolling median baseline, with a timeout fallback at the attempt cap. setFinalAiResult
 * checks the chosen size against the configured limits, saves the frame through saveBitmap and
 * deactivates the processor. startDetectionLoop drives processFrame from a single background
 * thread until it reports completion.
 */
package com.caltevex.velrabex.utils;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.brametec.rknn_yolov5.YoloDetector;
import com.caltevex.velrabex.handler.AiCameraHandler;
import com.caltevex.velrabex.handler.AppConfigHandler;
import com.caltevex.velrabex.handler.BackendRequestHandler;
import com.caltevex.velrabex.handler.BackendRequestThrHandler;
import com.caltevex.velrabex.handler.L88LogicHandler;
import com.caltevex.velrabex.handler.UserOrderHandler;
import com.caltevex.velrabex.handler.logic.DimensionHandler;
import com.caltevex.velrabex.handler.logic.FraudDetectionHandler;
import com.caltevex.velrabex.handler.logic.HardwareSettingHandler;
import com.caltevex.velrabex.handler.logic.LogHandler;
import com.caltevex.velrabex.handler.logic.dimension.AiDimension;
import com.caltevex.velrabex.http.out.L88ThrHttpMethods;
import com.serenegiant.utils.UIThreadHelper;

import eu.velrabex.base.logging.RvmLogger;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.entity.Containers;
import caltevex.velrabex.base.entity.MonitorImgEntity;
import caltevex.velrabex.base.http.OssUploadFile;
import caltevex.velrabex.base.utils.DataSourceOperator;
import caltevex.velrabex.base.utils.DateUtil;
import caltevex.velrabex.base.utils.FileUtil;
import caltevex.velrabex.base.websocket.core.WebSocketDataManager;

public class AiDetectionProcessor {

    // 类单例模式
    private static final class InstanceHolder {
        static final AiDetectionProcessor INSTANCE = new AiDetectionProcessor();
    }

    public static AiDetectionProcessor getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Guards all session state read or written by processFrame and reset, so a reset cannot
     * interleave with a frame that is halfway through its counters.
     */
    private final ReentrantLock _lock = new ReentrantLock();

    /**
     * Reference size for the rolling baseline; after each stable frame it holds the median of
     * _recentDimensions, and it serves as the reference when that median is unavailable.
     */
    private AiDimension _lastStableDimension = null;
    /**
     * Frames counted so far in this session; it is incremented before analysis, so the
     * MAX_DETECTION_ATTEMPTS cap counts every frame, including empty ones.
     */
    private int _currentAttempt = 0;

    /**
     * Set only just before setFinalAiResult is called; setFinalAiResult does nothing unless this
     * is true and a final dimension exists.
     */
    private boolean _isStable = false;
    private boolean _hasHand = false;
    /**
     * Size chosen by whichever acceptance rule fired; _finalDecisionSource names that rule in the
     * logs.
     */
    private AiDimension _finalStableDimension = null;
    /**
     * Most recent frame size inside the configured limits; the attempt cap uses it as the timeout
     * answer, and resetStabilityTracking clears it.
     */
    private AiDimension _lastValidDimensionWithinLimits = null;
    private String _finalDecisionSource = "none";
    /**
     * Set by analyzeFrameResults for a flattened item or a second bottle or can; from then on
     * processFrame returns true without counting further attempts.
     */
    private boolean _isImmediateTermination = false;

    private int _stableCount = 0;
    /**
     * Counts consecutive frames that were empty or too far from the baseline; it resets to 0 on a
     * stable frame or when the baseline is rebuilt.
     */
    private int _badFrameCount = 0;

    private static final int STABLE_REQUIRED_COUNT = 5;
    private static final int MAX_DETECTION_ATTEMPTS = 30;
    private static final int MAX_BAD_FRAMES = 3;
    /**
     * Three in-limit frames in a row are enough for fast accept, which needs fewer frames than
     * STABLE_REQUIRED_COUNT.
     */
    private static final int FAST_ACCEPT_REQUIRED_COUNT = 3;
    /**
     * A frame whose width falls below 92% of the baseline width while its height stays within
     * HEIGHT_OUTLIER_TOLERANCE is ignored rather than counted as bad.
     */
    private static final float SHRINK_OUTLIER_RATIO = 0.92f;
    private static final float HEIGHT_OUTLIER_TOLERANCE = 3.0f;
    private static final int VALID_WITHIN_LIMIT_REQUIRED_COUNT = 4;
    private static final float VALID_CANDIDATE_HEIGHT_THRESHOLD = 4.0f;
    /**
     * Eight: the candidate window keeps twice the four entries needed before the height-spread
     * check runs.
     */
    private static final int VALID_CANDIDATE_WINDOW_SIZE = VALID_WITHIN_LIMIT_REQUIRED_COUNT * 2;
    /**
     * Rolling window of at most MEDIAN_WINDOW_SIZE sizes that agreed with the baseline; its
     * per-axis median is the baseline.
     */
    private final Deque<AiDimension> _recentDimensions = new ArrayDeque<>();
    /**
     * Consecutive in-limit sizes, at most VALID_CANDIDATE_WINDOW_SIZE;
     * trackValidCandidateDimension empties it on any out-of-limit size.
     */
    private final Deque<AiDimension> _validCandidateDimensions = new ArrayDeque<>();

    /**
     * True between startDetection and a successful setFinalAiResult; processFrame ignores frames
     * while false.
     */
    private boolean _isActive = false;
    private static final int MEDIAN_WINDOW_SIZE = 5;
    /**
     * Maximum absolute difference allowed on each axis, width and height separately, for a frame
     * to count as stable against the baseline.
     */
    private static final float STABILITY_THRESHOLD = 10.0f;
    /**
     * Consecutive in-limit frames; an out-of-limit size or a frame with no size sets it back to 0.
     */
    private int _fastAcceptCount = 0;

    public boolean isActive() {
        return _isActive;
    }

    private final L88LogicHandler logicHandler = L88LogicHandler.getInstance();
    private final DimensionHandler dimensionHandler = DimensionHandler.getInstance();

    /**
     * Box and measured size of the most recently handled detection; analyzeFrameResults replaces
     * it with a new Containers for each hand, flattened item, bottle or can it inspects.
     */
    Containers _containers = null;
    public void setContainers(Containers containers) {
        this._containers = containers;
    }

    public Containers getContainers() {
        return _containers;
    }

    /**
     * Returns true once the session has reached an outcome, whether accepted, rejected, terminated
     * or timed out, and false when more frames are needed or the processor is inactive. The bitmap
     * is used only when a final result is set, for saving. Rule order matters: the candidate
     * fallback is checked before fast accept, and both come before the rolling baseline.
     */
    public boolean processFrame(Bitmap bitmap, List<YoloDetector.DetectionInfo> currentResults) {
        _lock.lock();
        try {
            if (!_isActive) {
                return false;
            }

            // Once a terminal state is reached, later calls return true without incrementing the
            // attempt count.
            if (_hasHand || _isImmediateTermination || _currentAttempt >= MAX_DETECTION_ATTEMPTS) {
                LogHandler.d("[AiDetectionProcessor.processFrame] Processing frame TERMINATE, attempt #" + _currentAttempt);
                return true;
            }

            _currentAttempt++;
            LogHandler.d("[AiDetectionProcessor.processFrame] Processing frame, attempt #" + _currentAttempt);

            // May set _hasHand or _isImmediateTermination and the AI result as a side effect, and
            // then returns null.
            AiDimension currentDimension = analyzeFrameResults(currentResults);

            // Catches the termination flags just set by analyzeFrameResults, so its null return is
            // not treated as an ordinary empty frame.
            if (_hasHand || _isImmediateTermination) {
                return true;
            }

            // Tracks the widest in-limit width seen in the whole session; resetStabilityTracking
            // leaves it alone and only reset clears it, so setFinalAiResult can still use it after
            // the baseline has been rebuilt.
            if (currentDimension != null && isDimensionWithinLimits(currentDimension)) {
                if (currentDimension.getWidth() > _maxValidObservedWidth) {
                    _maxValidObservedWidth = currentDimension.getWidth();
                    RvmLogger.d("[AiDetectionProcessor] maxValidObservedWidth updated to " + _maxValidObservedWidth + "mm");
                }
            }

            if (currentDimension != null) {
                // Runs before the fallback check, so the current frame is already in the candidate
                // window, or has just emptied it, when the check runs.
                trackValidCandidateDimension(currentDimension);

                if (isDimensionWithinLimits(currentDimension)) {
                    _lastValidDimensionWithinLimits = currentDimension;
                }

                // Example: in-limit frames, then an empty frame, then two more in-limit frames
                // leave four candidates but a fast-accept count of 2. Empty frames reset fast
                // accept but do not touch the candidate window. If the four heights span at most 4
                // mm, the per-axis median of the window becomes the final size.
                if (hasStableValidCandidateFallback()) {
                    _isStable = true;
                    _finalStableDimension = getMedianValidCandidateDimension();
                    RvmLogger.i("[AiDetectionProcessor] Valid-candidate fallback reached. final="
                            + formatDimension(_finalStableDimension)
                            + ", candidates=" + formatValidCandidateDimensions());
                    _finalDecisionSource = "validCandidateFallback";
                    setFinalAiResult(bitmap);
                    return true;
                }

                // Frames within the limits in a row may be accepted directly, with or without a
                // baseline.
                if (isDimensionWithinLimits(currentDimension)) {
                    // Fast accept uses the current frame itself as the final size, with no median;
                    // the counter resets as soon as a frame is out of limits or missing.
                    _fastAcceptCount++;
                    RvmLogger.d("[AiDetectionProcessor] Fast-accept candidate. current="
                            + formatDimension(currentDimension)
                            + ", fastAcceptCount=" + _fastAcceptCount);

                    if (_fastAcceptCount >= FAST_ACCEPT_REQUIRED_COUNT) {
                        _isStable = true;
                        _finalStableDimension = currentDimension;
                        RvmLogger.i("[AiDetectionProcessor] Fast-accept reached. final="
                                + formatDimension(_finalStableDimension));
                        _finalDecisionSource = "fastAccept";
                        setFinalAiResult(bitmap);
                        return true;
                    }
                } else {
                    // An out-of-limit size breaks the fast-accept run but still goes on into the
                    // rolling baseline below.
                    _fastAcceptCount = 0;
                }

                // The first size after a reset, or after a rebuild, seeds the window and counts as
                // one stable frame.
                if (_recentDimensions.isEmpty()) {
                    addRecentDimension(currentDimension);
                    _lastStableDimension = currentDimension;
                    _stableCount = 1;
                    _badFrameCount = 0;
                    RvmLogger.d("[AiDetectionProcessor] Initialized rolling baseline. current="
                            + formatDimension(currentDimension)
                            + ", window=" + formatRecentDimensions()
                            + ", stableCount=" + _stableCount
                            + ", badFrameCount=" + _badFrameCount);
                } else {
                    // Median of the window; _lastStableDimension is only consulted when the window
                    // yields no median.
                    AiDimension baselineDimension = getMedianDimension();
                    if (baselineDimension == null) {
                        baselineDimension = _lastStableDimension;
                    }

                    float widthDiff = Math.abs(currentDimension.getWidth() - baselineDimension.getWidth());
                    float heightDiff = Math.abs(currentDimension.getHeight() - baselineDimension.getHeight());
                    // Computed on every frame but only consulted when the frame fails the plain
                    // stability test.
                    boolean isShrinkOutlier = isShrinkOutlier(currentDimension, baselineDimension);

                    // Example: baseline 200x100, current 205x96; diffs 5 and 4 are both at most
                    // 10, so the frame is stable and joins the window.
                    if (widthDiff <= STABILITY_THRESHOLD && heightDiff <= STABILITY_THRESHOLD) {
                        _stableCount++;
                        _badFrameCount = 0;
                        addRecentDimension(currentDimension);
                        _lastStableDimension = getMedianDimension();
                        RvmLogger.d("[AiDetectionProcessor] Stable frame accepted. current="
                                + formatDimension(currentDimension)
                                + ", reference=" + formatDimension(baselineDimension)
                                + ", median=" + formatDimension(_lastStableDimension)
                                + ", window=" + formatRecentDimensions()
                                + ", stableCount=" + _stableCount
                                + ", badFrameCount=" + _badFrameCount
                                + ", widthDiff=" + widthDiff
                                + ", heightDiff=" + heightDiff
                                + ", threshold=" + STABILITY_THRESHOLD);

                        // Five stable frames in a row, counting the seeding frame, end the session
                        // with the median as the final size. Fast accept usually fires first for
                        // in-limit frames, so this rule mostly decides sizes outside the limits,
                        // which setFinalAiResult then judges.
                        if (_stableCount >= STABLE_REQUIRED_COUNT) {
                            _isStable = true;
                            _finalStableDimension = (_lastStableDimension != null) ? _lastStableDimension : currentDimension;
                            _finalDecisionSource = "stableMedian";
                            setFinalAiResult(bitmap);
                            return true;
                        }
                    } else if (isShrinkOutlier) {
                        // Example: baseline 200x100, current 180x101; widthDiff 20 exceeds 10, but
                        // 180 < 184 (200 x 0.92) and the heights differ by 1, so the frame is
                        // skipped without touching any counter or the window.
                        float shrinkRatio = (float) currentDimension.getWidth() / baselineDimension.getWidth();
                        RvmLogger.d("[AiDetectionProcessor] Shrink-outlier ignored. current="
                                + formatDimension(currentDimension)
                                + ", reference=" + formatDimension(baselineDimension)
                                + ", window=" + formatRecentDimensions()
                                + ", stableCount=" + _stableCount
                                + ", badFrameCount=" + _badFrameCount
                                + ", widthDiff=" + widthDiff
                                + ", heightDiff=" + heightDiff
                                + ", shrinkRatio=" + shrinkRatio
                                + ", shrinkThreshold=" + SHRINK_OUTLIER_RATIO);
                    } else {
                        // A frame far from the baseline on either axis, and not a shrink outlier,
                        // is not added to the window.
                        _badFrameCount++;
                        RvmLogger.d("[AiDetectionProcessor] Unstable frame detected. current="
                                + formatDimension(currentDimension)
                                + ", reference=" + formatDimension(baselineDimension)
                                + ", windowBeforeReset=" + formatRecentDimensions()
                                + ", stableCount=" + _stableCount
                                + ", badFrameCount=" + _badFrameCount
                                + ", widthDiff=" + widthDiff
                                + ", heightDiff=" + heightDiff
                                + ", threshold=" + STABILITY_THRESHOLD);
                        // After three consecutive bad frames the current size becomes the new
                        // baseline. The candidate window, fast-accept count and last in-limit size
                        // are kept, unlike resetStabilityTracking.
                        if (_badFrameCount >= MAX_BAD_FRAMES) {
                            RvmLogger.d("[AiDetectionProcessor] Too many consecutive bad frames. Reinitializing baseline with current="
                                    + formatDimension(currentDimension)
                                    + ", previousWindow=" + formatRecentDimensions());
                            _recentDimensions.clear();
                            addRecentDimension(currentDimension);
                            _lastStableDimension = currentDimension;
                            _stableCount = 1;
                            _badFrameCount = 0;
                            RvmLogger.d("[AiDetectionProcessor] Baseline reinitialized. median="
                                    + formatDimension(_lastStableDimension)
                                    + ", window=" + formatRecentDimensions()
                                    + ", stableCount=" + _stableCount
                                    + ", badFrameCount=" + _badFrameCount);
                        }
                    }
                }
            } else {
                // A frame with no usable size breaks the fast-accept run and counts toward
                // MAX_BAD_FRAMES.
                _fastAcceptCount = 0;
                _badFrameCount++;
                RvmLogger.d("[AiDetectionProcessor] No valid dimension in current frame. window=" + formatRecentDimensions()
                        + ", stableCount=" + _stableCount
                        + ", badFrameCount=" + _badFrameCount);
                // Three empty frames in a row discard all tracking state, including the candidate
                // window and the last in-limit size, so the timeout fallback can no longer use
                // earlier sizes.
                if (_badFrameCount >= MAX_BAD_FRAMES) {
                    RvmLogger.d("[AiDetectionProcessor] Too many missing dimensions. Resetting rolling baseline."
                            + " previousWindow=" + formatRecentDimensions()
                            + ", stableCount=" + _stableCount
                            + ", badFrameCount=" + _badFrameCount);
                    resetStabilityTracking();
                }
            }

            // Checked after the frame is processed, so the thirtieth frame still gets a chance to
            // be accepted by the normal rules first.
            if (_currentAttempt >= MAX_DETECTION_ATTEMPTS) {
                if (_lastValidDimensionWithinLimits != null) {
                    _isStable = true;
                    _finalStableDimension = _lastValidDimensionWithinLimits;
                    RvmLogger.w("[AiDetectionProcessor] Max attempts reached without stable dimension. Accepting last valid dimension as timeout fallback."
                            + " final=" + formatDimension(_finalStableDimension)
                            + ", validCandidates=" + formatValidCandidateDimensions()
                            + ", recentWindow=" + formatRecentDimensions());
                    _finalDecisionSource = "timeoutLastValid";
                    setFinalAiResult(bitmap);
                    return true;
                }

                // With no in-limit size left to fall back on, the session ends with result 1 and
                // without saving the frame.
                LogHandler.warn("[AiDetectionProcessor] Max attempts reached without stable dimension and without valid timeout fallback.");
                logicHandler.setAiResult(1);
                return true;
            }

            return false;
        } finally {
            _lock.unlock();
        }
    }

    /**
     * Inclusive range test on height against min/max height and on width against min/max length;
     * any missing limit makes every size count as out of limits.
     */
    private boolean isDimensionWithinLimits(AiDimension dimension){
        if (dimension == null) return false;

        Integer maxHeight = logicHandler.getMaxHeight();
        Integer maxLength = logicHandler.getMaxLength();
        Integer minLength = logicHandler.getMinLength();
        Integer minHeight = logicHandler.getMinHeight();
        if (maxHeight == null || maxLength == null || minLength == null || minHeight == null) {
            return false;
        }

        return dimension.getHeight() <= maxHeight
                && dimension.getHeight() >= minHeight
                && dimension.getWidth() <= maxLength
                && dimension.getWidth() >= minLength;
    }

    /**
     * Returns the size of the single bottle or can in the frame, or null when nothing qualifies or
     * when the frame ends the session. The list passed in is changed in place by the filtering and
     * overlap removal. Detections are handled in list order, so a hand that appears after a second
     * bottle is never reached.
     */
    private AiDimension analyzeFrameResults(List<YoloDetector.DetectionInfo> currentVerifiedResults) {
        if (currentVerifiedResults == null || currentVerifiedResults.isEmpty()) {
            LogHandler.warn("[AiDetectionProcessor.analyzeFrameResults] No detection results for this frame.");
            return null;
        }

        // 过滤置信度低或左边界无效的物体
        currentVerifiedResults.removeIf(r -> r.getConfidence() < ZTL_YoloV8_app.JianCe || r.getLeft() <= 10);
        // The filtering above drops detections below the ZTL_YoloV8_app.JianCe confidence and
        // those with a left edge at 10 or less.
        if (currentVerifiedResults.isEmpty()) {
            LogHandler.warn("[AiDetectionProcessor] All results were filtered out due to low confidence or invalid left boundary.");
            return null;
        }

        // Must run before counting bottles, or one object reported twice as bottle and can would
        // trip the multiple-object rule.
        removeOverlappingResults(currentVerifiedResults);

        int currentBottleCount = 0;
        AiDimension currentDimension = null;

        for(YoloDetector.DetectionInfo detectionInfo: currentVerifiedResults){
            // A hand stores its box and computed size in _containers for later reporting and ends
            // the session with result 99.
            if(detectionInfo.getClassName().equals("hand")){
                LogHandler.warn("[AiDetectionProcessor.analyzeFrameResults] Hand found, terminating detection.");
                // 此处设置最终结果为 99 (hand 优先级更高)
                logicHandler.setAiResult(99);
                _hasHand = true;
                _containers = new Containers();
                _containers.setAiW(detectionInfo.getRight() - detectionInfo.getLeft());
                _containers.setAiH(detectionInfo.getBottom() - detectionInfo.getTop());
                _containers.setAiX(detectionInfo.getLeft());
                _containers.setAiY(detectionInfo.getTop());
                AiDimension calculateDimension = DimensionHandler.getInstance().calculateDimension(detectionInfo);
                LogHandler.info("[AiDetectionProcessor.analyzeFrameResults] Detected object coordinates left:" + detectionInfo.getLeft()
                        + ", top:" + detectionInfo.getTop()
                        + ", right:" + detectionInfo.getRight()
                        + ", bottom:" + detectionInfo.getBottom()
                        + ", bottleLength:" + calculateDimension.getWidth() + "mm"
                        + ", bottleHeight:" + calculateDimension.getHeight() + "mm");
                _containers.setHeight(calculateDimension.getHeight());
                _containers.setLength(calculateDimension.getWidth());
                return null;
            }

            // A flattened bottle or can ends the session at once with result 1, after recording
            // its box and size like a hand.
            if (detectionInfo.getClassName().equals("flatten-bottle") ||
                    detectionInfo.getClassName().equals("flatten-can")) {
                LogHandler.warn("[AiDetectionProcessor] Flatten object found. Terminating immediately.");
                // 此处设置最终结果为 1
                logicHandler.setAiResult(1);
                _isImmediateTermination = true; // 设置立即终止
                _containers = new Containers();
                _containers.setAiW(detectionInfo.getRight() - detectionInfo.getLeft());
                _containers.setAiH(detectionInfo.getBottom() - detectionInfo.getTop());
                _containers.setAiX(detectionInfo.getLeft());
                _containers.setAiY(detectionInfo.getTop());
                AiDimension calculateDimension = DimensionHandler.getInstance().calculateDimension(detectionInfo);
                LogHandler.info("[AiDetectionProcessor.analyzeFrameResults] Detected object coordinates left:" + detectionInfo.getLeft()
                        + ", top:" + detectionInfo.getTop()
                        + ", right:" + detectionInfo.getRight()
                        + ", bottom:" + detectionInfo.getBottom()
                        + ", bottleLength:" + calculateDimension.getWidth() + "mm"
                        + ", bottleHeight:" + calculateDimension.getHeight() + "mm");
                _containers.setHeight(calculateDimension.getHeight());
                _containers.setLength(calculateDimension.getWidth());
                return null;
            }

            // Each bottle or can overwrites _containers, so after a normal frame it describes the
            // only such detection.
            if (detectionInfo.getClassName().equals("bottle") || detectionInfo.getClassName().equals("can")) {
                _containers = new Containers();
                _containers.setAiW(detectionInfo.getRight() - detectionInfo.getLeft());
                _containers.setAiH(detectionInfo.getBottom() - detectionInfo.getTop());
                _containers.setAiX(detectionInfo.getLeft());
                _containers.setAiY(detectionInfo.getTop());
                LogHandler.debug("[AIDetectionHandlerByYoloV5.getDetectionToBus] Bottle coordinates left:" + detectionInfo.getLeft()
                        + " top:" + detectionInfo.getTop()
                        + " right:" + detectionInfo.getRight()
                        + " bottom:" + detectionInfo.getBottom(), false);
                AiDimension calculateDimension = DimensionHandler.getInstance().calculateDimension(detectionInfo);
                LogHandler.info("[AIDetectionHandlerByYoloV5.getDetectionToBus] Bottle dimensions length:" + calculateDimension.getWidth() + "mm"
                        + ", height:" + calculateDimension.getHeight() + "mm", false);
                _containers.setHeight(calculateDimension.getHeight());
                _containers.setLength(calculateDimension.getWidth());
                currentBottleCount++;
                // The second bottle or can sets result 2 and terminates; detections of any other
                // class are skipped and do not count.
                if (currentBottleCount > 1) {
                    // 多个瓶子，立即终止
                    LogHandler.warn("[AiDetectionProcessor] Multiple objects found. Terminating immediately.");
                    logicHandler.setAiResult(2);
                    _isImmediateTermination = true;
                    return null;
                }
                // Recomputed from the same detection through the same singleton; this value, not
                // the _containers copy, is what the acceptance rules see.
                currentDimension = dimensionHandler.calculateDimension(detectionInfo);
                LogHandler.info("Detected dimension - Length: " + currentDimension.getWidth() + "mm, Height: " + currentDimension.getHeight() + "mm");
                continue;
            }
        }
        return currentDimension;
    }

    /**
     * Appends and then trims from the front, so the window keeps the newest MEDIAN_WINDOW_SIZE
     * sizes in arrival order.
     */
    private void addRecentDimension(AiDimension dimension) {
        if (dimension == null) return;

        _recentDimensions.addLast(dimension);
        while (_recentDimensions.size() > MEDIAN_WINDOW_SIZE) {
            _recentDimensions.removeFirst();
        }
    }

    /**
     * Keeps a run of consecutive in-limit sizes, keeping the newest eight. Any out-of-limit size
     * empties the run, so the fallback only ever sees an unbroken run; frames with no size are not
     * passed here and do not break it.
     */
    private void trackValidCandidateDimension(AiDimension dimension) {
        if (dimension == null) return;

        if (!isDimensionWithinLimits(dimension)) {
            RvmLogger.d("[AiDetectionProcessor] Valid-candidate rejected because dimension is out of limits. current="
                    + formatDimension(dimension)
                    + ", candidates=" + formatValidCandidateDimensions());
            _validCandidateDimensions.clear();
            return;
        }

        _validCandidateDimensions.addLast(dimension);
        while (_validCandidateDimensions.size() > VALID_CANDIDATE_WINDOW_SIZE) {
            _validCandidateDimensions.removeFirst();
        }

        RvmLogger.d("[AiDetectionProcessor] Valid-candidate tracked. current="
                + formatDimension(dimension)
                + ", candidates=" + formatValidCandidateDimensions());
    }

    /**
     * Needs at least four candidates, then compares only the height spread; widths may vary
     * freely. Example: heights 98, 100, 101, 102 give a range of 4, which passes, while 97 to 102
     * gives 5 and fails.
     */
    private boolean hasStableValidCandidateFallback() {
        if (_validCandidateDimensions.size() < VALID_WITHIN_LIMIT_REQUIRED_COUNT) {
            return false;
        }

        // Starting values so that the first candidate sets both extremes; heights are positive
        // sizes, so the start value for the maximum is always replaced.
        float minHeight = Float.MAX_VALUE;
        float maxHeight = Float.MIN_VALUE;
        for (AiDimension dimension : _validCandidateDimensions) {
            minHeight = Math.min(minHeight, dimension.getHeight());
            maxHeight = Math.max(maxHeight, dimension.getHeight());
        }

        float heightRange = maxHeight - minHeight;
        boolean stableHeight = heightRange <= VALID_CANDIDATE_HEIGHT_THRESHOLD;
        RvmLogger.d("[AiDetectionProcessor] Valid-candidate fallback check. stableHeight=" + stableHeight
                + ", heightRange=" + heightRange
                + ", threshold=" + VALID_CANDIDATE_HEIGHT_THRESHOLD
                + ", candidates=" + formatValidCandidateDimensions());
        return stableHeight;
    }

    private AiDimension getMedianValidCandidateDimension() {
        return getMedianDimension(_validCandidateDimensions);
    }

    private AiDimension getMedianDimension() {
        return getMedianDimension(_recentDimensions);
    }

    /**
     * Widths and heights are sorted separately, so the result can pair a width from one frame with
     * a height from another.
     */
    private AiDimension getMedianDimension(Deque<AiDimension> dimensions) {
        if (dimensions == null || dimensions.isEmpty()) {
            return null;
        }

        float[] widths = new float[dimensions.size()];
        float[] heights = new float[dimensions.size()];
        int index = 0;
        for (AiDimension dimension : dimensions) {
            widths[index] = dimension.getWidth();
            heights[index] = dimension.getHeight();
            index++;
        }

        Arrays.sort(widths);
        Arrays.sort(heights);

        // Index length/2 picks the true middle for odd sizes and the upper middle for even ones.
        // Example: eight widths sorted to 90..97 give index 4, which is 94.
        float medianWidth = widths[widths.length / 2];
        float medianHeight = heights[heights.length / 2];
        // Rounds each median to the nearest whole number before building the new dimension.
        return new AiDimension(Math.round(medianWidth), Math.round(medianHeight));
    }

    private String formatDimension(AiDimension dimension) {
        if (dimension == null) return "null";
        return "[L=" + dimension.getWidth() + "mm,H=" + dimension.getHeight() + "mm]";
    }

    private String formatRecentDimensions() {
        return formatDimensions(_recentDimensions);
    }

    private String formatValidCandidateDimensions() {
        return formatDimensions(_validCandidateDimensions);
    }

    /**
     * Joins entries as "[L=..mm,H=..mm]" separated by commas, for log lines only.
     */
    private String formatDimensions(Deque<AiDimension> dimensions) {
        if (dimensions == null || dimensions.isEmpty()) {
            return "[]";
        }

        StringBuilder builder = new StringBuilder("[");
        boolean first = true;
        for (AiDimension dimension : dimensions) {
            if (!first) {
                builder.append(", ");
            }
            builder.append(formatDimension(dimension));
            first = false;
        }
        builder.append(']');
        return builder.toString();
    }

    /**
     * True when the width dropped below 92% of the baseline while the height stayed within 3 of
     * it. A non-positive baseline width or height is never treated as an outlier.
     */
    private boolean isShrinkOutlier(AiDimension current, AiDimension baseline) {
        if (current == null || baseline == null
                || baseline.getWidth() <= 0 || baseline.getHeight() <= 0) {
            return false;
        }

        boolean widthShrunk = current.getWidth() < baseline.getWidth() * SHRINK_OUTLIER_RATIO;
        boolean heightClose = Math.abs(current.getHeight() - baseline.getHeight()) <= HEIGHT_OUTLIER_TOLERANCE;
        return widthShrunk && heightClose;
    }

    /**
     * Clears per-baseline tracking but not the attempt count, the termination flags, _isActive or
     * _maxValidObservedWidth; the full session state is only cleared by reset.
     */
    private void resetStabilityTracking() {
        RvmLogger.d("[AiDetectionProcessor] resetStabilityTracking() called."
                + " previousWindow=" + formatRecentDimensions()
                + ", previousMedian=" + formatDimension(_lastStableDimension)
                + ", stableCount=" + _stableCount
                + ", badFrameCount=" + _badFrameCount);
        _recentDimensions.clear();
        _validCandidateDimensions.clear();
        _lastStableDimension = null;
        _lastValidDimensionWithinLimits = null;
        _stableCount = 0;
        _badFrameCount = 0;
        _fastAcceptCount = 0;
        _finalDecisionSource = "none";
    }

    /**
     * Repeats pairwise scans over bottle and can detections until no pair overlaps. Pairs
     * involving any other class are never compared.
     */
    private void removeOverlappingResults(List<YoloDetector.DetectionInfo> results) {
        if (results.size() <= 1) {
            return;
        }

        // Every removal shifts list indices, so the scan restarts from the first element after
        // each one rather than continuing.
        boolean checkNextResult = true;
        while (checkNextResult) {
            checkNextResult = false;
            results:
            for (int i = 0; i < results.size(); i++) {
                YoloDetector.DetectionInfo detectionInfo1 = results.get(i);
                iterator:
                for (int j = i + 1; j < results.size(); j++) {
                    YoloDetector.DetectionInfo detectionInfo2 = results.get(j);
                    if (!((detectionInfo1.getClassName().equals("can") || detectionInfo1.getClassName().equals("bottle"))
                            && (detectionInfo2.getClassName().equals("can") || detectionInfo2.getClassName().equals("bottle")))) {
                        continue;
                    }

                    double overlapIoU = FraudDetectionHandler.getInstance().calculateOverlappingIoU(detectionInfo1, detectionInfo2);
                    double containmentRatio = Math.max(FraudDetectionHandler.getInstance().calculateContainmentRatio(detectionInfo1, detectionInfo2),
                            FraudDetectionHandler.getInstance().calculateContainmentRatio(detectionInfo2, detectionInfo1));
                    LogHandler.d("[AiDetectionProcessor.removeOverlappingResults] Check Overlapping: A: " + FraudDetectionHandler.getInstance().detectionInfoString(detectionInfo1));
                    LogHandler.d("[AiDetectionProcessor.removeOverlappingResults] Check Overlapping: B: " + FraudDetectionHandler.getInstance().detectionInfoString(detectionInfo2));
                    LogHandler.d("[AiDetectionProcessor.removeOverlappingResults] Overlap value:" + overlapIoU + ", Containment ratio: " + containmentRatio);
                    // A pair counts as a duplicate when IoU exceeds 0.5 or one box lies more than
                    // 90% inside the other; of the two, the lower-confidence one is removed, and
                    // on a tie the earlier one is kept.
                    if (overlapIoU > 0.5 || containmentRatio > 0.9) {
                        // 保留置信度更高的目标
                        if (detectionInfo1.getConfidence() >= detectionInfo2.getConfidence()) {
                            results.remove(j);
                        } else {
                            results.remove(i);
                        }
                        checkNextResult = true; // 删除操作后，需要重新评估剩余的元素
                        break iterator;
                    }
                }
                // Propagates the restart out of the outer loop once a removal has happened.
                if (checkNextResult) {
                    break results;
                }
            }
        }
    }

    /**
     * Applies the configured limits to the chosen size and reports result 0 or 1. Only a result
     * decided against the limits saves the frame and deactivates the processor; with a missing
     * limit it sets 1 and leaves _isActive unchanged.
     */
    private void setFinalAiResult(Bitmap bitmap) {
        if (_isStable && _finalStableDimension != null) {
            RvmLogger.i("Final AI dimension reached. source=" + _finalDecisionSource
                    + ", dimension=" + formatDimension(_finalStableDimension)
                    + ". Checking if within range...");
            Integer maxHeight = logicHandler.getMaxHeight();
            Integer maxLength = logicHandler.getMaxLength();
            Integer minLength = logicHandler.getMinLength();
            Integer minHeight = logicHandler.getMinHeight();

            if (maxHeight != null && maxLength != null && minLength != null && minHeight != null) {
                if (_finalStableDimension.getHeight() <= maxHeight
                        && _finalStableDimension.getHeight() >= minHeight
                        && _finalStableDimension.getWidth() <= maxLength
                        && _finalStableDimension.getWidth() >= minLength) {
                    RvmLogger.i("Final AI result=0, source=" + _finalDecisionSource
                            + ", dimension=" + formatDimension(_finalStableDimension));
                    // Only when AI checking is enabled and HardwareSettingHandler reports
                    // multithreading does an accepted size also set entrance status 3 on
                    // AiCameraHandler.
                    if (AppConfigHandler.getInstance().enabledAiCheck() && HardwareSettingHandler.checkMultithreading()) {
                        AiCameraHandler.getInstance().setEntranceStatus(3, true);
                    }
                    logicHandler.setAiResult(0); // 在范围内
                } else if (_finalStableDimension.getWidth() < minLength
                        && _maxValidObservedWidth >= minLength
                        && _maxValidObservedWidth <= maxLength
                        && _finalStableDimension.getHeight() >= minHeight
                        && _finalStableDimension.getHeight() <= maxHeight) {
                    // Reached when the final width is below the minimum length but some in-limit
                    // frame this session was wide enough and the final height fits. Example:
                    // length limits 50 to 300, final width 45, widest in-limit width 120, height
                    // in range, which gives result 0.
                    RvmLogger.i("Final AI result=0 via maxValidObservedWidth fallback, source=" + _finalDecisionSource
                            + ", stableDimension=" + formatDimension(_finalStableDimension)
                            + ", maxValidObservedWidth=" + _maxValidObservedWidth + "mm");
                    if (AppConfigHandler.getInstance().enabledAiCheck() && HardwareSettingHandler.checkMultithreading()) {
                        AiCameraHandler.getInstance().setEntranceStatus(3, true);
                    }
                    logicHandler.setAiResult(0);
                } else {
                    // Any other combination, such as a height outside its limits, gives result 1.
                    RvmLogger.i("Final AI result=1, source=" + _finalDecisionSource
                            + ", dimension=" + formatDimension(_finalStableDimension)
                            + ", maxValidObservedWidth=" + _maxValidObservedWidth + "mm");
                    logicHandler.setAiResult(1); // 超出范围
                }
                // Saved with isCollectCommond true, so when that service is enabled the image is
                // also registered and uploaded as the item picture.
                saveBitmap("AI", bitmap, true);
                _isActive = false;
            } else {
                LogHandler.error("[AiDetectionProcessor] Min/Max dimensions are null. Setting result to 1.");
                logicHandler.setAiResult(1); // 无法比较，设为超出
            }
        }
    }


    /**
     * Clears all session state under the lock and leaves the processor inactive; _containers and
     * _detectIndex are kept.
     */
    public void reset() {
        _lock.lock();
        try {
            _lastStableDimension = null;
            _currentAttempt = 0;
            _isStable = false;
            _hasHand = false;
            _isActive = false;
            _finalStableDimension = null;
            _lastValidDimensionWithinLimits = null;
            _isImmediateTermination = false;
            _stableCount = 0;
            _badFrameCount = 0;
            _fastAcceptCount = 0;
            _maxValidObservedWidth = 0;
            _recentDimensions.clear();
            _validCandidateDimensions.clear();
            _finalDecisionSource = "none";
            RvmLogger.d("[AiDetectionProcessor] Processor state has been reset."
                    + " window=" + formatRecentDimensions()
                    + ", stableCount=" + _stableCount
                    + ", badFrameCount=" + _badFrameCount
                    + ", currentAttempt=" + _currentAttempt);
        } finally {
            _lock.unlock();
        }
    }

    /**
     * Starts a fresh session; frames passed to processFrame before this call are ignored.
     */
    public void startDetection() {
        reset();
        _isActive = true; // 激活处理器
    }

    /**
     * Running number for image file names in the second upload branch; it is not cleared by reset.
     */
    private int _detectIndex = 0;
    /**
     * Widest width seen among in-limit frames this session; only reset clears it.
     */
    private float _maxValidObservedWidth = 0f;

    /**
     * Saves the frame once for each enabled upload branch, so both branches can produce separate
     * files and database records for one call. Returns "" for a null bitmap and null otherwise.
     */
    public String saveBitmap(String evt, Bitmap bitmap, boolean isCollectCommond){
        if(bitmap == null){
            return "";
        }
        String filePath = Constants.POC_COMPRESS_DIR;
        FileUtil.createDir(filePath);
        String order_id = UserOrderHandler.getInstance().getOrderId();
        // Without an order id, a fallback is built from the current time: a yyyyMMddHHmmss stamp
        // followed by epoch seconds.
        if(TextUtils.isEmpty(order_id)){
            String timeByFormat = DateUtil.getTimeByFormat("yyyyMMddHHmmss");
            long currentTimeMillis = System.currentTimeMillis();
            order_id = timeByFormat + currentTimeMillis/1000;
        }
        if(L88ThrHttpMethods.getInstance().checkOpenThirdApi()){
            // File name is the event tag plus the attempt id of L88LogicHandler's current
            // Containers, so a repeat save for the same attempt reuses the same name.
            String filename = evt + "-" + L88LogicHandler.getInstance().getContainers().getAttemptId() + ".jpg";
            String filePathAndName = filePath + File.separator + filename;
            FileUtil.saveBitmapKR(filePathAndName, bitmap);
            RvmLogger.i("[System]" + " Photo path: " + filePathAndName);
            final String monitorAddress = "poc_video/picture/" + filename;

            MonitorImgEntity monitorImgEntity = new MonitorImgEntity();
            monitorImgEntity.setOrderId(order_id);
            monitorImgEntity.setMonitorAddress("");
            monitorImgEntity.setOssObjectKey(monitorAddress);
            monitorImgEntity.setImgLocalSavePath(filePathAndName);
            monitorImgEntity.setId(System.currentTimeMillis());
            monitorImgEntity.setToService(1);
            DataSourceOperator.getInstance().getMonitorImgDao().insertMonitorImgEntityToDb(monitorImgEntity);

            // The upload request is posted to the UI thread rather than made on the calling
            // thread.
            UIThreadHelper.runOnUiThread(() -> {
                BackendRequestThrHandler.getInstance().uploadAiFile(filePathAndName, monitorAddress);
            });
        }
        if(L88ThrHttpMethods.getInstance().checkOpenTomRobotsService()){
            // Name combines _detectIndex and the order id, so consecutive saves within one order
            // get distinct files.
            String filename = "ai_box01_"+ _detectIndex + "_" + order_id + ".jpg";
            String filePathAndName = filePath + File.separator + filename;
            FileUtil.saveBitmapKR(filePathAndName, bitmap);
            RvmLogger.i("[System]" + " Photo path: " + filePathAndName);
            final String monitorAddress = "poc_video/" + Constants.YYY_DEVICE_ID +"/"+order_id+ "/picture/" + filename;

            final MonitorImgEntity monitorImgEntity = new MonitorImgEntity();
            monitorImgEntity.setOrderId(order_id);
            monitorImgEntity.setMonitorAddress("");
            monitorImgEntity.setOssObjectKey(monitorAddress);
            monitorImgEntity.setImgLocalSavePath(filePathAndName);
            monitorImgEntity.setId(System.currentTimeMillis());
            monitorImgEntity.setToService(0);
            DataSourceOperator.getInstance().getMonitorImgDao().insertMonitorImgEntityToDb(monitorImgEntity);
            _detectIndex++;
            // Only a collect save adds the image to L88LogicHandler, uploads it through OSS and
            // sends its remote URL over the WebSocket.
            if(isCollectCommond) {
                L88LogicHandler.getInstance().addMonitorImg(filename);
                L88LogicHandler.getInstance().getContainers().setPicture(filename);
                BackendRequestHandler.getInstance().uploadMonitorImgByOss(filePathAndName, monitorAddress, true);
                final String url = OssUploadFile.getInstance().getRemoteUrl(monitorAddress);
                WebSocketDataManager.getInstance().sendPictureData(url);

            }
        }
        return null;
    }

    /**
     * Volatile because the caller clears it through stopDetectionLoop while the worker thread
     * reads it on each pass.
     */
    private volatile boolean isDetecting = false; // 检测循环运行标志
    /**
     * Replaced on each start; stopDetectionLoop shuts it down and clears it.
     */
    private ExecutorService detectionExecutor;    // 线程执行器，用于管理工作线程

    /**
     * 开启检测循环
     *
     * 使用多线程在后台运行，避免阻塞调用者。
     *
     * 此循环将反复对传入的图像进行检测，并将每次检测结果交给 processFrame() 处理。
     * 循环将在 processFrame() 返回 true 后自动停止，或者可以通过调用 stopDetectionLoop() 手动停止。
     */
    public void startDetectionLoop(Bitmap bitmap) {
        // 确保每次启动都是干净的状态
        stopDetectionLoop();
        // Activates the processor before the worker starts, so the worker's first processFrame
        // call is not ignored.
        startDetection();

        // One worker thread, so processFrame is never run concurrently from this loop.
        detectionExecutor = Executors.newSingleThreadExecutor();
        isDetecting = true;
        RvmLogger.d("Detection loop started with ExecutorService.");

        detectionExecutor.submit(() -> {
            // Runs inference on the same bitmap each pass until processFrame reports an outcome or
            // the loop is stopped, which is at most MAX_DETECTION_ATTEMPTS counted frames.
            while (isDetecting) {
                if (bitmap == null) {
                    RvmLogger.e("Failed to get next frame. Exiting detection loop.");
                    isDetecting = false; // 没有可用图像，终止循环
                    break;
                }

                List<YoloDetector.DetectionInfo> detectionInfos = ZTL_YoloV8_infer.getInstance().detectWithResults(bitmap);

                // The result list from detection is filtered in place by processFrame.
                boolean finished = processFrame(bitmap, detectionInfos);

                if (finished) {
                    RvmLogger.d("Detection process completed successfully. Exiting loop.");
                    isDetecting = false;
                }

                // 短暂休眠可以降低CPU使用率
                try {
                    // Pause of 50 ms between passes; an interrupt from shutdownNow here ends the
                    // loop.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    RvmLogger.d("Detection loop thread interrupted. Exiting loop.");
                    Thread.currentThread().interrupt();
                    isDetecting = false;
                }
            }
            RvmLogger.d("Detection loop stopped.");
        });
    }

    /**
     * 停止当前的检测循环
     *
     * 安全地停止后台运行的检测线程。
     */
    public void stopDetectionLoop() {
        // Clearing the flag first lets a worker between passes exit even if the interrupt misses
        // it.
        isDetecting = false;
        if (detectionExecutor != null && !detectionExecutor.isShutdown()) {
            // Interrupts the running task; a blocking inference call may not react to the
            // interrupt until it returns.
            detectionExecutor.shutdownNow(); // 尝试中断正在运行的任务
            try {
                // 等待旧的线程终止，最多等待1秒
                if (!detectionExecutor.awaitTermination(1, TimeUnit.SECONDS)) {
                    // After one second the wait gives up and the executor reference is still
                    // dropped, so the old worker may briefly overlap a newly started one.
                    RvmLogger.w("Detection executor did not terminate gracefully.");
                }
            } catch (InterruptedException e) {
                RvmLogger.w("Await termination interrupted.");
                Thread.currentThread().interrupt();
            }
            // Dropping the reference makes the next stop call a no-op until a new loop starts.
            detectionExecutor = null;
        }
    }
}
