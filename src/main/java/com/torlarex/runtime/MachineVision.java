package com.torlarex.runtime;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.torlarex.domain.Logger;
import com.torlarex.domain.config.MachineTuning;
import com.torlarex.domain.detection.Detection;
import com.torlarex.domain.fraud.FraudException;
import com.torlarex.domain.fraud.HandFoundException;
import com.torlarex.domain.fraud.TooManyObjectsException;
import com.torlarex.logic.dimension.CameraPerspektiveCorrection;
import com.torlarex.logic.fraud.ContainerReference;
import com.torlarex.logic.fraud.FraudDetection;
import com.torlarex.logic.vision.ContainerSizing;
import com.torlarex.rvmai.DetectionInfo;
import com.torlarex.rvmai.SdkVersion;
import com.torlarex.velrabex.aicamera.AiConfig;
import com.torlarex.velrabex.aicamera.AiFramePolicy;
import com.torlarex.velrabex.aicamera.camera.AiCameraHandler;
import com.torlarex.velrabex.aicamera.engine.AiInference;
import com.torlarex.velrabex.aicamera.engine.DetectionMapper;
import com.torlarex.velrabex.aicamera.engine.DetectionOverlay;
import com.torlarex.velrabex.algorithm.port.VisionPort;
import com.torlarex.velrabex.events.Event;
import com.torlarex.velrabex.events.InputEvent;
import com.torlarex.velrabex.events.Material;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * Runs the camera and the AI, and answers what the machine asks: how large
 * the container is, what it is, and whether it is being cheated with.
 *
 * Frames from the camera are decoded and fed to the AI; its detections are
 * judged on a single thread and the answers go out as events.
 */
public final class MachineVision implements VisionPort {
  private static final long            FIRST_RESTART_MILLIS = 15_000L;
  private static final long            MAX_RESTART_MILLIS   = 300_000L;

  /** The camera entrance whose frames feed inference. */
  private static final int INFERENCE_FEED = 3;

  /** Preview shows every Nth frame; it is only for looking at. */
  private static final int PREVIEW_EVERY = 6;

  private static final int EMPTY_FRAMES_FOR_CLEAR = 5;

  /** Every Nth decode prints the decode statistics. */
  private static final int DECODE_STATS_EVERY = 30;

  /** Right-edge progress is reported in steps of this many pixels. */
  private static final int RIGHT_EDGE_STEP_PX = 20;

  public MachineVision(Consumer<String> log,
                              Consumer<Event> events) {
    this.log = log;
    this.events = events;
    this.sizing = new ContainerSizing(
            new CameraPerspektiveCorrection(),
            MachineTuning.aiWidthRatio,
            MachineTuning.aiHeightRatio,
            0.7f,
            log::accept);
  }

  private final Consumer<String> log;
  private final Consumer<Event> events;
  private final FraudDetection fraud = new FraudDetection();

  private final Handler        ui            = new Handler(Looper.getMainLooper());

  /**
   * The one thread the judging runs on, so the sizing and the fraud rules
   * see the frames one at a time, in order.
   */
  private final ExecutorService judgeThread = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "vision-judge");
    // Judging runs just under normal priority.
    t.setPriority(Thread.NORM_PRIORITY - 1);
    return t;
  });

  /**
   * Frames handed to the judge thread and not yet finished.
   */
  private final AtomicInteger  judgeBacklog  = new AtomicInteger();
  private static final int     MAX_JUDGE_BACKLOG = 4;

  private volatile boolean detecting;
  private volatile Consumer<Bitmap> detectionListener;

  // All worked on the judge thread.
  private final ContainerSizing sizing;
  private volatile boolean measuring;
  private boolean decidedThisFrame;

  /** The last final answer of the measuring. */
  private volatile ContainerSizing.Result lastResult;

  /** A classification asked before the measuring had an answer. */
  private volatile boolean classificationPending;

  private volatile boolean watchingForFraud;

  /** The size measured for this container - where fraud counts from. */
  private volatile ContainerReference measuredBox;

  private volatile long            frames;
  private volatile long            detections;
  private volatile long            decoded;
  /** Frames refused because the decode is behind. */
  private volatile long            droppedBeforeDecode;
  private volatile boolean         inferencePaused;
  /** Only every Nth camera frame is decoded for the AI (defaults to 1). */
  private volatile int     frameStride      = 1;
  /** BitmapFactory inSampleSize - 1 decodes full size, 2 every other pixel. */
  private volatile int     decodeSample     = 1;

  /** Decode statistics, logged every DECODE_STATS_EVERY decodes. */
  private long                    decodeCount;
  private long                    decodeNanos;
  private long                    decodeWindowStartedAt = System.currentTimeMillis();
  private long                    decodeWindowCameraFrames;
  private long                    decodeWindowDropped;

  /** Receives the frame the measuring decided on. */
  private volatile DecisiveFrameSink decisiveFrameSink;

  /** The next judged frame, asked for once. */
  private volatile Consumer<Bitmap> snapshotRequest;

  /** Records the attempt with the detections drawn in. */
  private volatile AttemptVideo video;

  /** The calibration run the judged frames are delivered to while it runs. */
  private volatile SizeCalibrationRun calibrationRun;

  /** The preview listener, null while nobody looks. */
  private volatile Consumer<Bitmap> previewListener;

  /** The hardware check the judged frames are delivered to while it runs. */
  private volatile HardwareCheckRun hardwareCheck;
  /** One still on request, taken from the next camera frame. */
  private volatile StillRequest stillRequest;

  private ImageReader          sink;
  private HandlerThread        sinkThread;
  private ExecutorService      decodePool;
  private boolean              cameraAttached;
  private boolean              engineReady;

  /** What was last reported about objects in view. */
  private Boolean reportedObjectsInView;
  /** A passing object empties the frame only for a moment. */
  private int emptyFrames;

  /** The right edge last reported as progress. */
  private int lastReportedRightEdgePx;

  public void open(Context context) {
    synchronized (this) {
      // A second open is ignored; close clears the context so the vision can be opened again.
      if (this.context != null) return;
      this.context = context.getApplicationContext();
      sinkThread = new HandlerThread("camera-sink");
      sinkThread.start();
      // The AI camera is opened onto a preview surface of its own; the
      // frames rendered there are discarded.
      sink = ImageReader.newInstance(AiCameraHandler.DEFAULT_PREVIEW_WIDTH,
              AiCameraHandler.DEFAULT_PREVIEW_HEIGHT,
              PixelFormat.RGBA_8888, 2);
      // The frames here are only drained; with a queue of two images they would otherwise stop the
      // stream once both are held.
      sink.setOnImageAvailableListener(r -> {
        Image i = r.acquireLatestImage();
        if (i != null) i.close();
      }, new Handler(sinkThread.getLooper()));
    }
    log.accept("[MachineVision.open] camera opening on the machine's own surface");
    start();
  }

  public void close() {
    stop();
    synchronized (this) {
      if (sink != null) sink.close();
      sink = null;
      if (sinkThread != null) sinkThread.quitSafely();
      sinkThread = null;
      context = null;
      cameraAttached = false;
    }
  }

  public boolean isOpen() { return context != null; }

  private volatile boolean watching;

  /** Turns the detector on while one screen is up, and back off after it. */
  public void setWatching(boolean watching) {
    this.watching = watching;
    log.accept("[MachineVision.setWatching] " + (watching ? "detector on for a screen" : "screen done"));
  }

  /** A frame the measuring decided on, and what the AI saw in it. */
  interface DecisiveFrameSink {
    void accept(Bitmap frame, List<DetectionInfo> detections);
  }

  void setDecisiveFrameSink(DecisiveFrameSink sink) {
    decisiveFrameSink = sink;
  }

  /** The next frame the AI judges is given back, as a copy. */
  void requestSnapshot(Consumer<Bitmap> sink) {
    snapshotRequest = sink;
  }

  /**
   * The next camera frame comes back here, decoded into a bitmap of its own;
   * null when none came within the timeout.
   */
  public Bitmap takeStill(long timeout) throws InterruptedException {
    StillRequest request = new StillRequest();
    stillRequest = request;
    boolean served;
    try {
      // The latch opens only once, when the next camera frame is copied in.
      served = request.taken.await(timeout, TimeUnit.MILLISECONDS);
    } finally {
      // The slot is cleared only if it still holds this request, so a newer request from another
      // caller is not wiped out.
      if (stillRequest == request) stillRequest = null;
    }
    // A timeout returns null; the frame callback clears the slot when it serves, so a frame
    // arriving late is never written to an abandoned request.
    if (!served) return null;
    byte[] jpeg = request.jpeg;
    if (jpeg == null) return null;
    try {
      BitmapFactory.Options opts = new BitmapFactory.Options();
      // Mutable so the caller may draw on the still.
      opts.inMutable = true;
      return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, opts);
    } catch (Throwable t) {
      log.accept("[MachineVision.takeStill] the frame could not be decoded: " + t);
      return null;
    }
  }

  /** While someone looks, every Nth frame comes back decoded. */
  public void setPreviewListener(Consumer<Bitmap> listener) {
    previewListener = listener;
  }

  public boolean isDetectionActive() { return detecting; }
  public long frameCount() { return frames; }
  public long detectionCount() { return detections; }

  /** The frames the decode ran, and the ones it let go. */
  public long decodedCount() { return decoded; }
  public long droppedCount() { return droppedBeforeDecode; }

  /** Stops feeding frames to the AI; the preview goes on. */
  public void setInferencePaused(boolean paused) {
    inferencePaused = paused;
    log.accept("[MachineVision.setInferencePaused] inference " + (paused ? "paused" : "running"));
  }

  public boolean isInferencePaused() { return inferencePaused; }

  /** Only every Nth camera frame is decoded (min 1). */
  public void setFrameStride(int n) { frameStride = Math.max(1, n); }

  /** BitmapFactory inSampleSize for the JPEG decode (min 1). */
  public void setDecodeSample(int n) { decodeSample = Math.max(1, n); }

  /** The detector's build and engine version - for the boot screen. */
  public String describeDetector() {
    StringBuilder s = new StringBuilder("2026.7.15_1850 \u00b7 librvmai ");
    try {
      s.append(SdkVersion.getVersionName().replace("RVM_librvmai_", ""));
      if (AiConfig.isParallelInference()) s.append(" \u00b7 parallel");
    } catch (Throwable t) { return null; }
    return s.toString();
  }

  /** Benchmarking screen knobs: inference threads, and the parallel switch. */
  public void applyInference(int threads, boolean parallel) {
    try {
      AiConfig.setParallelInference(parallel);
      AiInference.getInstance()
              .applyInferenceThreads(threads);
      log.accept("[MachineVision.applyInference] " + threads + " thread(s)"
              + (parallel ? ", parallel" : ""));
    } catch (Throwable t) {
      log.accept("[MachineVision.applyInference] could not apply: " + t);
    }
  }

  void setVideoRecorder(AttemptVideo recorder) {
    video = recorder;
  }

  /** Frames go to the calibration while its run is open. */
  void setCalibrationRun(SizeCalibrationRun run) {
    calibrationRun = run;
  }

  /** Frames go to the hardware check while its run is watching. */
  void setHardwareCheck(HardwareCheckRun run) {
    hardwareCheck = run;
  }

  /** Receives each judged frame with the detections drawn in. */
  public void setDetectionListener(Consumer<Bitmap> listener) {
    detectionListener = listener;
  }

  // VisionPort

  /**
   * Decides whether the scene is reported; starts the camera again if it
   * is open but not running.
   */
  @Override public void setDetectionActive(boolean active) {
    detecting = active;
    // Every switch forgets what was reported, so the next scene is reported afresh.
    resetScene();
    // Turning detection on restarts a camera that stopped or failed, but only once open has run.
    if (active && decodePool == null && isOpen()) {
      start();
    }
  }

  // The answers. Each one is worked on the judge thread.

  /** Answers from the last final measuring, or from the next one. */
  @Override public void startClassification() {
    onJudgeThread(() -> {
      ContainerSizing.Result r = lastResult;
      // A final result from an earlier measuring answers at once; otherwise a NONE-limited
      // measuring is started unless one is already running.
      if (r != null && r.isFinal()) {
        answerClassification(r);
        return;
      }
      // No answer yet - it is given when the measuring lands.
      classificationPending = true;
      // Work queued here runs after this lambda, so measuring is already true by the next judged
      // frame.
      if (!measuring) startMeasuring(ContainerSizing.Limits.NONE);
    });
  }

  @Override public void stopSizeMeasurement() {
    onJudgeThread(() -> {
      // A second stop, or a stop without a start, does nothing.
      if (!measuring) return;
      measuring = false;
      classificationPending = false;
      log.accept("[MachineVision.stopSizeMeasurement] the attempt is over, measuring stopped");
    });
  }

  private void onJudgeThread(Runnable work) {
    try {
      judgeThread.execute(() -> {
        try {
          work.run();
        } catch (Throwable t) {
          log.accept("[MachineVision.onJudgeThread] failed: " + t);
        }
      });
    } catch (Throwable t) {
      log.accept("[MachineVision.onJudgeThread] not accepted: " + t);
    }
  }

  @Override public void startSizeMeasurement() {
    startSizeMeasurement(0, 0, 0, 0);
  }

  @Override public void startSizeMeasurement(int smallMm, int mediumMm,
                                             int largeMm, int maxSizeMm) {
    startMeasuring(new ContainerSizing.Limits(smallMm, mediumMm, largeMm, maxSizeMm));
  }

  private void startMeasuring(ContainerSizing.Limits limits) {
    onJudgeThread(() -> {
      lastResult = null;
      sizing.start(limits);
      measuring = true;
    });
  }

  /** One frame's worth of measuring, and the result when it lands. */
  private void judge(List<Detection> detections) {
    reportHowFarItHasCome(detections);
    if (!measuring) return;
    ContainerSizing.Result result = sizing.onFrame(detections);
    if (!result.isFinal()) return;

    // Measuring stops on the first final result; a new startMeasuring is needed before another
    // frame is sized.
    measuring = false;
    lastResult = result;
    // Read and cleared by onDetections right after judge, on the same thread, so the decisive
    // frame is the one just judged.
    decidedThisFrame = true;

    if (result.outcome == ContainerSizing.Outcome.SIZED) {
      events.accept(new InputEvent.VisionSized(
              result.dimension.getWidth(), result.dimension.getHeight()));
      // The pixel box becomes the reference that fraud tracking counts from; without a box the
      // reference is null.
      measuredBox = result.boxPixels == null ? null
              : new ContainerReference(result.boxPixels[0], result.boxPixels[1],
              result.boxPixels[2], result.boxPixels[3]);
    }
    // A classification asked while measuring was running is answered here, once, from the same
    // result.
    if (classificationPending) {
      classificationPending = false;
      answerClassification(result);
    }
  }

  /**
   * Reports how far the container has come in - only when its right edge
   * moved by a step, so small wobbles are not reported.
   */
  private void reportHowFarItHasCome(List<Detection> detections) {
    int rightEdge = 0;
    // The widest non-hand detection's right edge.
    int largest = 0;
    for (Detection d : detections) {
      // Hands are left out so a hand reaching in does not count as the container coming in.
      if ("hand".equals(d.getClassName())) continue;
      // Strictly greater, so between two equally wide detections the first one keeps its edge.
      if (d.getWidth() > largest) {
        largest = d.getWidth();
        rightEdge = d.getRight();
      }
    }
    // Zero means no non-hand detection was seen, so nothing is reported and the last reported edge
    // stays as it was.
    if (rightEdge == 0) return;
    // With a step of 20 px and a last edge of 300, an edge of 315 is not reported and 320 is.
    if (Math.abs(rightEdge - lastReportedRightEdgePx) < RIGHT_EDGE_STEP_PX) return;
    lastReportedRightEdgePx = rightEdge;
    events.accept(new InputEvent.VisionProgress(rightEdge));
  }

  private void answerClassification(ContainerSizing.Result result) {
    boolean found = result.outcome == ContainerSizing.Outcome.SIZED;
    Material material = materialOf(result.className);
    if (!found) log.accept("[MachineVision.answerClassification] no container: " + result.outcome);
    events.accept(new InputEvent.VisionClassified(found, material));
  }

  private static Material materialOf(String className) {
    if ("can".equals(className)) return Material.ALUMINIUM;
    if ("bottle".equals(className)) return Material.PLASTIC;
    return Material.UNKNOWN;
  }

  @Override public void startFraudTracking() {
    onJudgeThread(this::beginFraudTracking);
  }

  private void beginFraudTracking() {
    fraud.setLogger(new Logger() {
      @Override public void d(String m) { }
      @Override public void i(String m) { log.accept(m); }
      @Override public void w(String m) { log.accept(m); }
      @Override public void e(String m) { log.accept(m); }
      @Override public void e(String m, Throwable t) { log.accept(m + " " + t); }
    });

    fraud.startFraudDetection(measuredBox, null);
    watchingForFraud = true;
    log.accept("[MachineVision.startFraudTracking] watching the container through the door");
  }

  @Override public void stopFraudTracking() {
    onJudgeThread(this::endFraudTracking);
  }

  private void endFraudTracking() {
    // After a fraud verdict this is already false, so no "clean" verdict follows a fraud.
    if (!watchingForFraud) return;
    watchingForFraud = false;
    fraud.stopFraudDetection();
    log.accept("[MachineVision.stopFraudTracking] nothing seen \u2014 clean");
    events.accept(new InputEvent.FraudVerdict(false, "clean"));
  }

  /** The photo-eyes' states, fed to the eye rule while fraud is watched. */
  @Override public void reportPhotoEyes(boolean eye1, boolean eye2,
                                        boolean eye3, boolean eye4) {
    onJudgeThread(() -> {
      // Eye states that come while fraud is not watched are dropped, not kept for later.
      if (!watchingForFraud) return;
      try {
        if (fraud.addEyeLightHistory(eye1, eye2, eye3, eye4)) {
          reportFraud("the container never reached the last photo-eye",
                  InputEvent.FraudVerdict.Kind.MOVEMENT);
        }
      } catch (Throwable t) {
        log.accept("[MachineVision.reportPhotoEyes] the eye-4 rule failed: " + t);
      }
    });
  }

  /**
   * Objects in view are reported at once; an empty scene only after several
   * empty frames in a row.
   */
  private synchronized void reportScene(boolean containerInView) {
    // One frame with objects reports at once; only the first such frame sends an event.
    if (containerInView) {
      emptyFrames = 0;
      if (Boolean.TRUE.equals(reportedObjectsInView)) return;
      reportedObjectsInView = true;
    } else if (++emptyFrames < EMPTY_FRAMES_FOR_CLEAR
            || Boolean.FALSE.equals(reportedObjectsInView)) {
      return;
    } else {
      reportedObjectsInView = false;
    }
    events.accept(new InputEvent.VisionScene(reportedObjectsInView));
  }

  private synchronized void resetScene() {
    emptyFrames = 0;
    // Null means nothing reported yet, so the next frame reports its scene, empty or not, once its
    // own rule allows.
    reportedObjectsInView = null;
  }

  private void watch(List<Detection> detections) {
    if (!watchingForFraud) return;
    // FraudDetection reports a fraud by throwing; any other failure is only logged.
    try {
      fraud.processNewFrame(detections);
    } catch (HandFoundException e) {
      reportFraud("a hand reached in", InputEvent.FraudVerdict.Kind.HAND);
    } catch (TooManyObjectsException e) {
      reportFraud("more than one container", InputEvent.FraudVerdict.Kind.SECOND_CONTAINER);
    } catch (FraudException e) {
      reportFraud("the container did not move as it should", InputEvent.FraudVerdict.Kind.MOVEMENT);
    } catch (Throwable t) {
      log.accept("[MachineVision.watch] the fraud rules failed: " + t);
    }
  }

  private void reportFraud(String what, InputEvent.FraudVerdict.Kind kind) {
    // Cleared before stopping the rules, so no later frame or eye report can produce a second
    // verdict for this container.
    watchingForFraud = false; // latch - one verdict per container
    fraud.stopFraudDetection();
    log.accept("[MachineVision.watch] FRAUD: " + what);
    events.accept(new InputEvent.FraudVerdict(true, what, kind));
  }

  // Camera

  private Context context;
  private boolean restartScheduled;
  private long    restartDelayMillis = FIRST_RESTART_MILLIS;
  private final Runnable restart = this::restartNow;

  private synchronized void start() {
    if (context == null || sink == null) {
      log.accept("[MachineVision.start] not opened yet \u2014 the camera starts with the machine");
      return;
    }
    if (decodePool != null) return;
    // Bounded two deep; frames that do not fit are dropped and counted.
    decodePool = new ThreadPoolExecutor(2, 2, 0, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(2),
            r -> {
              Thread t = new Thread(r, "vision-mjpeg-decode");
              t.setPriority(Thread.NORM_PRIORITY - 1);
              // The rejection handler runs on the thread that called execute, the camera's frame
              // thread, so the count is bumped there and not on a decode thread.
              return t;
            }, (r, pool) -> droppedBeforeDecode++);
    installFramePolicy();
    try {
      // The engine is loaded once.
      if (!engineReady) {
        AiInference.getInstance().init(context);
        engineReady = true;
      }
    } catch (Throwable t) {
      log.accept("[MachineVision.start] the AI engine failed to load: " + t);
      shutdownPool();
      scheduleRestart(t);
      return;
    }
    AiInference.getInstance().setOnDetectionListener((bitmap, infos, otherInfos, frameTime) -> {
      detections++;
      // Hand off and get out: the AI's detection thread must take the next frame now.
      if (judgeBacklog.incrementAndGet() > MAX_JUDGE_BACKLOG) {
        // the slot and the frame go together, or the backlog only ever grows.
        judgeBacklog.decrementAndGet();
        return;
      }
      try {
        judgeThread.execute(() -> {
          try {
            onDetections(bitmap, infos);
          } finally {
            judgeBacklog.decrementAndGet();
          }
        });
      } catch (Throwable t) {
        // The executor refused the task, so its finally never runs; the slot is given back here
        // instead.
        judgeBacklog.decrementAndGet();
      }
    });
    startCamera();
  }

  /**
   * Judges one frame's detections on the judge thread, then hands the frame
   * with the detections drawn in to the recorder and the listener.
   */
  private void onDetections(Bitmap bitmap, List<DetectionInfo> infos) {
    try {
      List<Detection> frameDetections = DetectionMapper.toDetections(infos);
      if (detecting) {
        reportScene(!frameDetections.isEmpty());
      }
      judge(frameDetections);
      if (decidedThisFrame) {
        decidedThisFrame = false;
        DecisiveFrameSink sink = decisiveFrameSink;
        // The SDK may recycle its bitmap, so the sink and the snapshot get copies; a null copy
        // means nothing is delivered.
        Bitmap kept = sink == null ? null : copyOf(bitmap);
        if (kept != null) sink.accept(kept, infos);
      }
      Consumer<Bitmap> request = snapshotRequest;
      if (request != null) {
        // Cleared before delivering, so the request is served once even if the consumer asks
        // again.
        snapshotRequest = null;
        Bitmap safe = copyOf(bitmap);
        if (safe != null) request.accept(safe);
      }
      SizeCalibrationRun calibration = calibrationRun;
      if (calibration != null && calibration.isRunning()) {
        calibration.onFrame(frameDetections);
      }
      HardwareCheckRun check = hardwareCheck;
      if (check != null && check.isRunning()) {
        check.onFrame(bitmap, frameDetections);
      }
      // A fresh list is mapped for the fraud rules rather than passing frameDetections, which the
      // calibration and hardware check also got.
      watch(DetectionMapper.toDetections(infos));
    } catch (Throwable t) {
      log.accept("[MachineVision.onDetection] judging the frame failed: " + t);
    }

    Consumer<Bitmap> perFrame = detectionListener;
    AttemptVideo recorder = video;
    boolean recording = recorder != null && recorder.isRecording();
    if (perFrame != null || recording) {
      // Drawn once and shared by the recorder and the listener.
      Bitmap overlay = DetectionOverlay.draw(bitmap, infos);
      if (recording) recorder.offer(overlay);
      if (perFrame != null) perFrame.accept(overlay);
    }
  }

  /** A mutable, caller-owned copy the SDK will not recycle. */
  private static Bitmap copyOf(Bitmap bitmap) {
    // A recycled bitmap cannot be copied, so null is returned.
    if (bitmap == null || bitmap.isRecycled()) return null;
    try {
      return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    } catch (Throwable t) {
      return null;
    }
  }

  private void startCamera() {
    try {
      if (!cameraAttached) {
        AiCameraHandler.getInstance().openOnSurface(sink.getSurface());
        cameraAttached = true;
      } else {
        AiCameraHandler.getInstance().openAndCloseAiCamera(context, true);
      }
      AiCameraHandler.getInstance().setEntranceStatus(INFERENCE_FEED, true);
      log.accept("[MachineVision.start] camera opening, inference feed on");
      // Frames may not arrive right after the open; keep nudging until they do.
      ensurePreviewRuns();
    } catch (Throwable t) {
      log.accept("[MachineVision.start] the camera did not start: " + t);
      shutdownPool();
      scheduleRestart(t);
    }
  }

  private void restartNow() {
    synchronized (this) {
      restartScheduled = false;
      // The restart is dropped if the vision was closed meanwhile or has already started again.
      if (context == null || decodePool != null) return;
      log.accept("[MachineVision.restart] starting the AI again");
    }
    start();
  }

  /** Tries again later, waiting twice as long each time up to a limit. */
  private synchronized void scheduleRestart(Throwable cause) {
    // A native library that cannot be linked will not load on a retry either.
    if (cause instanceof LinkageError) {
      log.accept("[MachineVision.scheduleRestart] the native AI library cannot be loaded in this build ("
              + cause + ") \u2014 not retrying; this needs a fixed APK");
      return;
    }
    // Only one restart is ever pending; a closed vision schedules none.
    if (restartScheduled || context == null) return;
    restartScheduled = true;
    long after = restartDelayMillis;
    // Delays go 15 s, 30 s, 60 s, 120 s, 240 s, then stay at 300 s; they start again at 15 s once
    // frames arrive.
    restartDelayMillis = Math.min(MAX_RESTART_MILLIS, restartDelayMillis * 2);
    log.accept("[MachineVision.scheduleRestart] trying again in " + (after / 1000) + " s");
    ui.postDelayed(restart, after);
  }

  /** How often the camera has been nudged since it was started. */
  private int previewStartAttempts;

  /** Re-opens the camera every second until frames arrive, or gives up and restarts. */
  private void ensurePreviewRuns() {
    final long framesAtStart = frames;
    ui.postDelayed(new Runnable() {
      @Override public void run() {
        // A stop or failed start cleared the pool; the checks end there.
        if (decodePool == null) return;
        if (frames > framesAtStart) {
          log.accept("[MachineVision.ensurePreviewRuns] frames arriving after "
                  + previewStartAttempts + " start attempt(s)");
          synchronized (MachineVision.this) {
            // Streaming proves the start worked, so the next failure backs off from the first
            // delay again.
            restartDelayMillis = FIRST_RESTART_MILLIS;
          }
          return;
        }
        // The first check is 500 ms after the open, then one per second, so 20 nudges take about
        // 20.5 s before starting over.
        if (previewStartAttempts >= 20) {
          // The open was accepted and the camera never streamed.
          log.accept("[MachineVision.ensurePreviewRuns] no frames after "
                  + previewStartAttempts + " attempts \u2014 the camera is open but not streaming; closing it and starting over");
          stop();
          // Starting over attaches the camera afresh, so one that was not there at the open is found.
          cameraAttached = false;
          scheduleRestart(new IllegalStateException("camera open but not streaming"));
          return;
        }
        previewStartAttempts++;
        if (context != null) {
          AiCameraHandler.getInstance().openAndCloseAiCamera( context, true); }
        ui.postDelayed(this, 1000);
      }
    }, 500);
  }

  private synchronized void stop() {
    // Without a pool the camera is not running, so a second stop does nothing.
    if (decodePool == null) return;
    try {
      AiCameraHandler.getInstance().setEntranceStatus(INFERENCE_FEED, false);
      AiInference.getInstance().setOnDetectionListener(null);
      if (context != null) AiCameraHandler.getInstance().openAndCloseAiCamera(context, false);
      log.accept("[MachineVision.stop] camera closed after " + frames + " frame(s), "
              + detections + " detection(s)");
    } catch (Throwable t) {
      log.accept("[MachineVision.stop] " + t);
    }
    // Reset so the next start gets its full 20 nudges.
    previewStartAttempts = 0;
    shutdownPool();
  }

  /**
   * The policy the SDK hands its camera frames to.
   *
   * <p>It answers {@link #aiCheckEnabled} with yes and saves nothing,
   * uploads nothing.
   */
  private void installFramePolicy() {
    AiFramePolicy.Holder.install(new AiFramePolicy() {
      @Override public boolean aiCheckEnabled() { return true; }
      // The machine keeps no photos and sends none anywhere.
      @Override public boolean imageUploadEnabled() { return false; }
      @Override public String saveEntranceImage(Bitmap b, int d, String e) { return null; }
      @Override public String saveSorterImage(Bitmap b, int d) { return null; }
      @Override public void detectEntranceImage(Bitmap bitmap) { }
      @Override public void detectCctvImage(Bitmap bitmap) { }
      @Override public void reportErrorImagePath(String imagePath) { }
      @Override public void storeVideoFrame(ByteBuffer buffer) { }
      @Override public void noAiResult() { }

      @Override public void submitFrame(ByteBuffer frame, long frameTimeMillis) {
        frames++;
        StillRequest caught = stillRequest;
        if (caught != null) {
          stillRequest = null;
          // The buffer is copied before the latch opens, because the waiting caller decodes it
          // later and the buffer may not outlive this call.
          byte[] copy = new byte[frame.remaining()];
          // duplicate() reads from its own position, so the same buffer can still be decoded for
          // the AI or the preview below.
          frame.duplicate().get(copy);
          caught.jpeg = copy;
          caught.taken.countDown();
        }
        // Nothing goes to the AI - only the preview sees a frame now and then.
        if (!detecting && !watching || inferencePaused) {
          // With PREVIEW_EVERY at 6, frames 6, 12, 18 and so on are offered to the preview, about
          // a sixth of the camera rate.
          if (previewListener != null && frames % PREVIEW_EVERY == 0) {
            preview(frame);
          }
          return;
        }
        int stride = frameStride;
        // With a stride of 3, only frames 3, 6, 9 and so on reach the decode; a stride of 1 lets
        // every frame through.
        if (stride > 1 && frames % stride != 0) return; // every Nth frame only
        ExecutorService pool = decodePool;
        if (pool == null || pool.isShutdown()) return;
        try {
          // The frame buffer may not outlive this call, so it is copied here before the decode
          // thread reads it.
          byte[] bytes = new byte[frame.remaining()];
          frame.duplicate().get(bytes);
          ByteBuffer owned = ByteBuffer.wrap(bytes);
          pool.execute(() -> {
            Bitmap decoded = decode(owned);
            if (decoded != null) {
              AiInference.getInstance().addFrame(decoded, frameTimeMillis);
            }
          });
        } catch (Throwable t) {
          // Shut down between the check and the execute.
        }
      }
    });
  }

  private void preview(ByteBuffer frame) {
    ExecutorService pool = decodePool;
    Consumer<Bitmap> listener = previewListener;
    if (pool == null || pool.isShutdown() || listener == null) return;
    try {
      // The frame buffer may not outlive this call, so it is copied here before the decode
      // thread reads it.
      byte[] bytes = new byte[frame.remaining()];
      frame.duplicate().get(bytes);
      ByteBuffer owned = ByteBuffer.wrap(bytes);
      pool.execute(() -> {
        Bitmap bitmap = decode(owned);
        if (bitmap != null) listener.accept(bitmap);
      });
    } catch (Throwable t) {
    }
  }

  private Bitmap decode(ByteBuffer frame) {
    long t0 = System.nanoTime();
    try {
      byte[] bytes = new byte[frame.remaining()];
      frame.duplicate().get(bytes);
      BitmapFactory.Options opts = new BitmapFactory.Options();
      // 1 decodes full size, 2 halves each side, so a quarter of the pixels.
      opts.inSampleSize = Math.max(1, decodeSample);
      // The overlay is drawn onto the decoded bitmap, so it must be mutable.
      opts.inMutable = true;
      return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
    } catch (Throwable t) {
      return null;
    } finally {
      // Failed decodes are timed and counted too.
      recordDecode(System.nanoTime() - t0);
    }
  }

  /** Decode cost, so throughput is measured, not guessed. */
  private void recordDecode(long nanos) {
    decoded++;
    decodeNanos += nanos;
    // With DECODE_STATS_EVERY at 30, a line is logged every 30 decodes and the counters start
    // over.
    if (++decodeCount < DECODE_STATS_EVERY) return;

    long count = decodeCount;
    long totalNanos = decodeNanos;
    long elapsedMillis = System.currentTimeMillis() - decodeWindowStartedAt;
    // Counted as a difference from the window start, since frames keeps growing across windows.
    long cameraFrames = frames - decodeWindowCameraFrames;
    long dropped = droppedBeforeDecode - decodeWindowDropped;

    // The statistics period starts over here.
    decodeCount = 0;
    decodeNanos = 0;
    decodeWindowStartedAt = System.currentTimeMillis();
    decodeWindowCameraFrames = frames;
    decodeWindowDropped = droppedBeforeDecode;

    log.accept("[MachineVision.decode] " + count + " frames: decode "
            + String.format(Locale.ROOT, "%.1f", totalNanos / (count * 1e6))
            + " ms per frame, " + rate(count, elapsedMillis)
            + " decoded per second, camera " + rate(cameraFrames, elapsedMillis)
            + "/s, dropped " + dropped);
  }

  private static String rate(long frames, long elapsedMillis) {
    // 30 frames in 1,500 ms give 20.0 per second; an empty window gives "?" rather than dividing
    // by zero.
    return elapsedMillis > 0
            ? String.format(Locale.ROOT, "%.1f", frames * 1000.0 / elapsedMillis)
            : "?";
  }

  private void shutdownPool() {
    ExecutorService pool = decodePool;
    decodePool = null;
    // shutdownNow drops queued decodes; frame callbacks that check the pool afterwards return
    // early.
    if (pool != null) pool.shutdownNow();
    // The policy is removed with the pool, so the SDK hands no frames to this vision until start
    // installs it again.
    AiFramePolicy.Holder.install(null);
  }

  /** A still asked for from the next camera frame. */
  private static final class StillRequest {
    volatile byte[] jpeg;
    final CountDownLatch taken = new CountDownLatch(1);
  }
}
