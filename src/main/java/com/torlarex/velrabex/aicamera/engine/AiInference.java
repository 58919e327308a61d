/*
 * Runs camera frames through the detector singleton on a dedicated thread and reports results
 * together with a smoothed frames-per-second figure. init must run first: it reads the board
 * model, initializes the detector, installs its callback, creates a three-slot queue and starts
 * the dispatch loop. Until then, addFrame returns without queuing anything. Frames go from
 * addFrame into the queue, the dispatch thread takes them and passes them to
 * YoloDetector.feedFrame, and results return through the callback, which updates the FPS and
 * forwards to the app listener. release stops the thread, recycles queued frames and resets the
 * counters.
 */
package com.torlarex.velrabex.aicamera.engine;

import android.content.Context;
import android.graphics.Bitmap;

import com.torlarex.rvmai.DetectionInfo;
import com.torlarex.velrabex.aicamera.AiLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * App-facing singleton that owns the AI-camera inference pipeline: a bounded
 * frame queue + a dispatch thread that feeds {@link YoloDetector}.
 * <p>
 * <b>Threading model.</b> Exactly ONE dedicated frame-dispatch thread does blocking
 * {@code frameQueue.take()} \u2192 {@link YoloDetector#feedFrame}.
 */
public class AiInference {

    private Context appContext;
    private BlockingQueue<Bitmap> frameQueue;
    private ExecutorService frameDispatchExecutor;
    private final AtomicBoolean detectorBusy = new AtomicBoolean(false);

    /**
     * Counts frames the detector accepted since the last FPS update. It is incremented on the
     * dispatch thread, and updateFPS reads and resets it from the detector callback.
     */
    private long frameCount = 0;
    private long fpsStartTime = System.currentTimeMillis();
    private float currentFPS = 0f;
    private static final long FPS_UPDATE_INTERVAL = 1000;
    private static final int FPS_WINDOW_SIZE = 10;
    private float[] fpsWindow = new float[FPS_WINDOW_SIZE];
    private int fpsWindowIndex = 0;
    private boolean fpsWindowInitialized = false;

    private static final String TAG = "AiInference";

    public interface OnDetectionListener {
        void onDetection(Bitmap bitmap, List<DetectionInfo> results,
                         List<Bitmap> screenshots, Long evidenceId);
    }

    private OnDetectionListener detectionListener;

    private static final class InstanceHolder {
        static final AiInference INSTANCE = new AiInference();
    }

    public static AiInference getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void init(Context ctx) {
        appContext = ctx.getApplicationContext();

        // The empty string makes getValidBoardInfo fall back to the system property, so the
        // detector always gets the model read from the device.
        String boardInfo = getValidBoardInfo("");

        YoloDetector.getInstance().init(appContext, boardInfo);

        // Detector listener: updates FPS, forwards to the app listener, then clears the busy flag.
        YoloDetector.getInstance().setOnDetectionListener((bitmap, results, screenshots, evidenceId) -> {
            // The finally block clears the busy flag even when updateFPS or the app listener
            // throws.
            try {
                updateFPS();
                OnDetectionListener listener = detectionListener;
                if (listener != null) {
                    listener.onDetection(bitmap, results, screenshots, evidenceId);
                }
            } finally {
                detectorBusy.set(false);
            }
        });

        // Capacity 3 bounds how many frames wait; addFrame never blocks on a full queue.
        frameQueue = new ArrayBlockingQueue<>(3);
        detectorBusy.set(false);

        frameDispatchExecutor = Executors.newSingleThreadExecutor(runnable -> {
            Thread t = new Thread(runnable, "FrameDispatchThread");
            t.setPriority(Thread.MAX_PRIORITY);
            return t;
        });
        startFrameDispatchThread();
    }

    private void startFrameDispatchThread() {
        frameDispatchExecutor.submit(() -> {
            boolean dispatchThreadExit = false;
            while (!dispatchThreadExit) {
                try {
                    // Blocks until a frame arrives; the interrupt from shutdownNow in release is
                    // what ends the loop.
                    Bitmap frame = frameQueue.take();

                    if (frame == null || frame.isRecycled()) {
                        YoloDetector.getInstance().safeRecycleBitmap(frame);
                        continue;
                    }
                    boolean enqueued = YoloDetector.getInstance().feedFrame(frame);
                    if (enqueued) frameCount++;
                } catch (InterruptedException e) {
                    // Restores the interrupt status and exits; any other exception is only logged
                    // and the loop keeps taking frames.
                    Thread.currentThread().interrupt();
                    AiLog.get().w("AiInferenceframe dispatch thread interrupted, preparing to exit");
                    dispatchThreadExit = true;
                } catch (Exception e) {
                    AiLog.get().e("AiInferenceframe dispatch thread exception", e);
                }
            }

        });
    }

    public void addFrame(Bitmap bitmap, long timestamp) {
        if (bitmap == null || bitmap.isRecycled()) return;
        // On a full queue, or before init, the frame is neither queued nor recycled, so the caller
        // keeps it; only a failed offer or an exception recycles it.
        if (frameQueue == null || frameQueue.remainingCapacity() <= 0) return;
        try {
            if (!frameQueue.offer(bitmap)) {
                YoloDetector.getInstance().safeRecycleBitmap(bitmap);
            }
        } catch (Exception e) {
            YoloDetector.getInstance().safeRecycleBitmap(bitmap);
            AiLog.get().e("AiInference Could not add frame for detection", e);
        }
    }

    private void updateFPS() {
        long currentTime = System.currentTimeMillis();
        long timeDiff = currentTime - fpsStartTime;

        if (timeDiff >= FPS_UPDATE_INTERVAL) {
            float rawFPS;
            // Long intervals are normalized to seconds: 25 frames over 1250 ms gives 20 fps, and
            // at exactly 1000 ms the count is the rate. Updates run only when a result arrives, so
            // intervals can exceed one second.
            if (timeDiff > 1000) {
                float intervalSeconds = timeDiff / 1000.0f;
                rawFPS = frameCount / intervalSeconds;
            } else {
                rawFPS = frameCount;
            }

            frameCount = 0;
            fpsStartTime = currentTime;


            fpsWindow[fpsWindowIndex] = rawFPS;
            fpsWindowIndex = (fpsWindowIndex + 1) % FPS_WINDOW_SIZE;

            if (!fpsWindowInitialized && fpsWindowIndex == 0) {
                fpsWindowInitialized = true;
            }

            // Until the index first wraps after ten updates, only filled slots are averaged: after
            // updates of 18, 20 and 22, count is 3 and currentFPS is 20.
            int count = fpsWindowInitialized ? FPS_WINDOW_SIZE : fpsWindowIndex;
            float sum = 0;
            for (int i = 0; i < count; i++) {
                sum += fpsWindow[i];
            }
            currentFPS = sum / count;
        }
    }

    private String getValidBoardInfo(String boardInfo) {
        if (boardInfo == null || boardInfo.isEmpty()) {
            return getBoardModel();
        }
        return boardInfo;
    }

    private String getBoardModel() {
        String model = null;
        try {
            // SystemProperties is reached by reflection; any failure is logged and null is
            // returned as the model.
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method getMethod = systemPropertiesClass.getMethod("get", String.class);
            model = (String) getMethod.invoke(null, "ro.ztl.model");
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException |
                 InvocationTargetException e) {
            AiLog.get().e("Exception:", e);
        }
        return model;
    }

    /**
     * Release all inference resources.
     */
    public void release() {
        if (frameDispatchExecutor != null) {
            // Interrupts the dispatch thread blocked in take(), ending its loop; up to three
            // seconds are allowed for it to finish.
            frameDispatchExecutor.shutdownNow();
            try {
                if (!frameDispatchExecutor.awaitTermination(3, TimeUnit.SECONDS)) {
                    frameDispatchExecutor.shutdownNow();
                }
            } catch (InterruptedException e) {
                frameDispatchExecutor.shutdownNow();
                Thread.currentThread().interrupt();
            }
            frameDispatchExecutor = null;
        }

        // Runs after the executor stops, so no frame is taken while the queue is drained and each
        // leftover bitmap is recycled.
        if (frameQueue != null) {
            Bitmap leftOver;
            while ((leftOver = frameQueue.poll()) != null) {
                YoloDetector.getInstance().safeRecycleBitmap(leftOver);
            }
            frameQueue = null;
        }

        YoloDetector.getInstance().release();
        detectionListener = null;
        appContext = null;

        frameCount = 0;
        currentFPS = 0f;
        fpsWindowIndex = 0;
        fpsWindowInitialized = false;
        detectorBusy.set(false);
    }

    public void setOnDetectionListener(OnDetectionListener listener) {
        this.detectionListener = listener;
    }

    public float getCurrentFPS() {
        return currentFPS;
    }

    public long getTotalFrameCount() {
        return frameCount;
    }

    public List<DetectionInfo> detectWithResults(Bitmap bitmap) {
        return YoloDetector.getInstance().detectWithResults(bitmap);
    }

    public void setStartFaurd(boolean startFaurd) {
        YoloDetector.getInstance().setStartFaurd(startFaurd);
    }

    /**
     * Snapshot of the SDK's inference stats.
     */
    public long[] snapshotInferenceStats() {
        return YoloDetector.getInstance().snapshotInferenceStats();
    }

    /** Current SDK worker-thread count. */
    public int getInferenceThreadCount() {
        return YoloDetector.getInstance().getInferenceThreadCount();
    }

    /** Set the SDK worker-thread count. */
    public void applyInferenceThreads(int count) {
        YoloDetector.getInstance().applyInferenceThreads(count);
    }

    public int getQueueSize() {
        // Copying the field to a local prevents a concurrent release that nulls it from causing a
        // NullPointerException between the check and the call.
        BlockingQueue<Bitmap> queue = frameQueue;
        return queue != null ? queue.size() : 0;
    }

    /**
     * Fixed values, not read from the camera or the detector.
     */
    public int getPreviewHeight() {
        return 1080;
    }

    public int getPreviewWidth() {
        return 1920;
    }
}
