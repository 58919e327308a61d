package com.torlarex.runtime;

import android.graphics.Bitmap;

import com.torlarex.backend.api.AttemptImage;
import com.torlarex.backend.runtime.BackendReporting;
import com.torlarex.backend.runtime.ImageCourier;
import com.torlarex.backend.runtime.TransactionRecorder;
import com.torlarex.rvmai.DetectionInfo;
import com.torlarex.velrabex.aicamera.engine.DetectionOverlay;
import com.torlarex.velrabex.algorithm.EventBus;
import com.torlarex.velrabex.events.Event;
import com.torlarex.velrabex.events.InputEvent;
import com.torlarex.velrabex.events.OutputEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Images for the transaction's attempt records.
 *
 * <p>For the decisive frame of a pending attempt two pictures are saved: the entrance
 * camera frame and that frame with the model's boxes drawn on it. A rejected attempt
 * without a picture gets one entrance snapshot.
 *
 * <p>Pictures are stamped with the current transaction id and start time, recorded with
 * the transaction recorder and submitted for reporting.
 */
final class AttemptImages implements EventBus.Listener {
  /** How long pictures survive. */
  private static final long KEEP_MILLIS = 8 * 24 * 3_600_000L;

  /**
   * JPEG quality on Android's 0-100 scale.
   */
  private static final int JPEG_QUALITY = 85;

  private final MachineVision vision;
  private final TransactionRecorder recorder;
  private final BackendReporting reporting;
  private final BooleanSupplier enabled;
  private final File dir;
  private final Consumer<String> log;

  /** Single low-priority daemon thread for encoding and cleanup. */
  private final ExecutorService encoder =
      Executors.newSingleThreadExecutor(
          runnable -> {
            Thread thread = new Thread(runnable, "attempt-images");
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.setDaemon(true);
            return thread;
          });

  /** Attempts that already got an entrance picture. */
  private final Set<Integer> pictured = new HashSet<>();

  /** Number of the pending attempt; {@code 0} when none has been announced. */
  private volatile int current;

  AttemptImages(MachineVision vision, TransactionRecorder recorder, BackendReporting reporting, BooleanSupplier enabled, File dir, Consumer<String> log) {
    this.vision = vision;
    this.recorder = recorder;
    this.reporting = reporting;
    this.enabled = enabled;
    this.dir = dir;
    this.log = log;
    vision.setDecisiveFrameSink(this::decisive);
  }

  @Override
  public void onEvent(Event event) {
    if (event instanceof InputEvent.DepositStarted) {
      // A new deposit starts the per-attempt memory over.
      synchronized (this) {
        // Resetting current drops decisive frames until the next attempt is announced as pending.
        pictured.clear();
        current = 0;
      }
      // Old pictures are removed on the encoder thread, off the bus thread.
      encoder.execute(this::removeOld);
      return;
    }
    if (!(event instanceof OutputEvent.AttemptChanged)) {
      return;
    }

    OutputEvent.AttemptChanged attempt = (OutputEvent.AttemptChanged) event;
    if (attempt.outcome == OutputEvent.AttemptChanged.Outcome.PENDING) {
      current = attempt.number;
      return;
    }

    if (attempt.outcome == OutputEvent.AttemptChanged.Outcome.REJECTED && enabled.getAsBoolean()) {
      boolean first;
      synchronized (this) {
        // add returns false when the attempt already has a decisive frame or an earlier snapshot,
        // so only one entrance snapshot is taken.
        first = pictured.add(attempt.number);
      }
      if (first) {
        int index = attempt.number;
        vision.requestSnapshot(
            bitmap -> encoder.execute(() -> save(index, AttemptImage.Kind.ENTRANCE, bitmap)));
      }
    }
  }

  /**
   * Saves both pictures of the frame the model decided on on the encoder thread,
   * then recycles the frame.
   */
  private void decisive(Bitmap bitmap, List<DetectionInfo> detections) {
    // Read once, because current can change while the frame waits on the encoder thread.
    int index = current;
    if (index == 0 || !enabled.getAsBoolean()) {
      // No pending attempt or images disabled: the frame is not kept.
      bitmap.recycle();
      return;
    }
    synchronized (this) {
      // Marking here keeps a later rejection of this attempt from taking an extra snapshot.
      pictured.add(index);
    }
    encoder.execute(
        () -> {
          save(index, AttemptImage.Kind.ENTRANCE, bitmap);
          // Guards the overlay in case the frame was recycled before this point.
          if (!bitmap.isRecycled()) {
            // draw() returns either its argument or a copy.
            Bitmap drawn = DetectionOverlay.draw(bitmap, detections);
            save(index, AttemptImage.Kind.AI, drawn);
            // Only a copy is recycled here; the original is recycled below.
            if (drawn != bitmap) {
              drawn.recycle();
            }
          }
          bitmap.recycle();
        });
  }

  private void save(int index, AttemptImage.Kind kind, Bitmap bitmap) {
    String transactionId = recorder.currentTransactionId();
    long startedAt = recorder.currentStartedAt();
    // Without an open transaction nothing is written or reported.
    if (transactionId == null || bitmap == null || bitmap.isRecycled()) {
      return;
    }
    if (!dir.isDirectory() && !dir.mkdirs()) {
      log.accept("[AttemptImages.save] cannot create " + dir);
      return;
    }
    // Example name: T1-3-entrance.jpg. A second save of the same kind for an attempt overwrites
    // it.
    File file = new File(dir, transactionId + "-" + index + "-" + kind.name().toLowerCase() + ".jpg");
    try (OutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
    } catch (Exception e) {
      log.accept("[AttemptImages.save] " + file.getName() + " not written: " + e);
      return;
    }
    AttemptImage image = new AttemptImage(transactionId, startedAt, index, kind, file.getAbsolutePath(), System.currentTimeMillis());
    recorder.recordImage(index, kind);
    reporting.submit("image", ImageCourier.reportId(image), ImageCourier.payload(image));
  }

  private void removeOld() {
    File[] files = dir.listFiles((d, name) -> name.endsWith(".jpg"));
    if (files == null) {
      return;
    }
    // 8 days is 691,200,000 ms, compared against the file's modification time.
    long cutoff = System.currentTimeMillis() - KEEP_MILLIS;
    for (File file : files) {
      if (file.lastModified() < cutoff && !file.delete()) {
        log.accept("[AttemptImages.removeOld] cannot delete " + file);
      }
    }
  }
}
