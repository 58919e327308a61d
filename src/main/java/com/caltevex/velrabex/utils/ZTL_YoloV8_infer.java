/*
 * Feeds camera frames to YoloDetector on a background thread and relays its results to one
 * registered listener. addFrame copies each frame into a queue of capacity 3 and drops frames when
 * the queue is full. A single dispatch thread takes frames in order and passes them to feedFrame,
 * counting accepted ones. The detector callback updates a rolling frames-per-second average and
 * forwards each result to the OnDetectionListener. init must run before addFrame, since a null
 * queue makes it ignore frames, and release stops the thread, recycles queued bitmaps and resets
 * counters.
 */
package com.caltevex.velrabex.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;

import eu.velrabex.base.logging.RvmLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ZTL_YoloV8_infer {
    private static final String TAG = "ZTL_YoloV8_infer";

    private OnDetectionListener detectionListener;
    private final AtomicBoolean detectorBusy = new AtomicBoolean(false);
    /**
     * Null before init and after release.
     */
    private BlockingQueue<Bitmap> frameQueue;
    // 图像分发线程
    private ExecutorService frameDispatchExecutor;
    private Context appContext;

    /**
     * Incremented on the dispatch thread for each frame feedFrame accepts, and reset to 0 each
     * time updateFPS closes a window.
     */
    private long frameCount = 0;
    private long fpsStartTime = System.currentTimeMillis();
    private float currentFPS = 0.0f;
    private static final int FPS_WINDOW_SIZE = 10;
    private static final long FPS_UPDATE_INTERVAL = 1000;
    /**
     * Ring buffer of the last 10 per-window rates, averaged into currentFPS.
     */
    private float[] fpsWindow = new float[FPS_WINDOW_SIZE];
    private int fpsWindowIndex = 0;
    private boolean fpsWindowInitialized = false;

    public static ZTL_YoloV8_infer getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static final class InstanceHolder {
        static final ZTL_YoloV8_infer INSTANCE = new ZTL_YoloV8_infer();
    }


    public void init(Context context) {
        appContext = context.getApplicationContext();
        // 设备判断
        String boardModel = getValidBoardInfo("");
        YoloDetector.getInstance().init(appContext,boardModel);
        // The finally block clears detectorBusy even if the listener throws.
        YoloDetector.getInstance().setOnDetectionListener((bitmap, resultMet, bitmapList, createDate) -> {
            try {
                updateFPS();

                if (detectionListener != null) {
                    detectionListener.onDetection(bitmap, resultMet, bitmapList, createDate);
                }
            } finally {
                detectorBusy.set(false);
            }
        });

        // 初始化队列容量参数
        int queueCapacity = 3;
        // 使用带容量的队列，防止帧堆积
        frameQueue = new ArrayBlockingQueue<>(queueCapacity);
        detectorBusy.set(false);

        // Initialize frame dispatch executor
        frameDispatchExecutor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "FrameDispatchThread");
            thread.setPriority(Thread.MAX_PRIORITY);
            return thread;
        });
        // Started after the queue exists, because the task reads frameQueue at once and blocks on
        // take.
        startFrameDispatchThread();
    }

    private void startFrameDispatchThread() {
        frameDispatchExecutor.submit(() -> {
            while (true) {
                try {
                    // take blocks until a frame arrives. The interrupt from release's shutdownNow
                    // lands here and ends the loop.
                    Bitmap frameBitmap = frameQueue.take();
                    if (frameBitmap == null || frameBitmap.isRecycled()) {
                        YoloDetector.getInstance().safeRecycleBitmap(frameBitmap);
                        continue;
                    }
                        if (YoloDetector.getInstance().feedFrame(frameBitmap)) {
                            frameCount++;
                        }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    RvmLogger.w("ZTL_YoloV8_infer帧分发线程被中断，准备退出");
                    break;
                } catch (Exception e) {
                    RvmLogger.e("ZTL_YoloV8_infer帧分发线程异常", e);
                }
            }
        });
    }

    public void addFrame(Bitmap frameBitmap ,long frameTime) {
        if (frameBitmap == null || frameBitmap.isRecycled()) return;
        // Checking capacity before copying avoids making a copy that would only be dropped. Frames
        // are silently ignored before init or while the queue is full.
        if (frameQueue == null || frameQueue.remainingCapacity() <= 0) {
            return;
        }
        Bitmap processedBitmap = null;
        try {
            // 复制一份，防止和回调的Bitmap冲突
            processedBitmap = Bitmap.createScaledBitmap(frameBitmap,frameBitmap.getWidth() ,frameBitmap.getHeight(), true);
            // When the scale call hands back the source object, an explicit copy is made so the
            // queue never holds the caller's bitmap.
            if (processedBitmap == frameBitmap) {
                processedBitmap = frameBitmap.copy(frameBitmap.getConfig(), false);
            }

            // The queue can fill between the capacity check and this offer, so a rejected copy is
            // recycled here.
            if (!frameQueue.offer(processedBitmap)) {
                YoloDetector.getInstance().safeRecycleBitmap(processedBitmap);
            }
        } catch (Exception e) {
            // 异常时回收资源
            if (processedBitmap != null) {
                YoloDetector.getInstance().safeRecycleBitmap(processedBitmap);
            }
            RvmLogger.e("ZTL_YoloV8_infer Could not add frame for detection", e);
        }
    }


    /**
     * Recomputes only after at least 1000 ms. For example, 25 frames over 1250 ms give 20.0, and
     * window values 20, 22 and 24 average to 22.
     */
    private void updateFPS() {
        long currentTime = System.currentTimeMillis();
        long elapsed = currentTime - fpsStartTime;

        if (elapsed >= FPS_UPDATE_INTERVAL) {
            float currentFrameFPS = frameCount / (elapsed / 1000.0f);
            frameCount = 0;
            fpsStartTime = currentTime;
            fpsWindow[fpsWindowIndex] = currentFrameFPS;
            fpsWindowIndex = (fpsWindowIndex + 1) % FPS_WINDOW_SIZE;

            // The flag becomes true when the index wraps to 0 after the tenth sample; before that,
            // only the filled slots are averaged.
            if (!fpsWindowInitialized && fpsWindowIndex == 0) {
                fpsWindowInitialized = true;
            }

            int validSamples = fpsWindowInitialized ? FPS_WINDOW_SIZE : fpsWindowIndex;
            float sum = 0;
            for (int i = 0; i < validSamples; i++) {
                sum += fpsWindow[i];
            }
            currentFPS = sum / validSamples;
        }
    }


    private String getValidBoardInfo(String boardModel) {
        // A non-empty argument wins; otherwise the property lookup is used, which can return null.
        if (boardModel != null && !boardModel.isEmpty()) {return boardModel;}
        return getBoardModel();
    }

    // 主板判断
    private String getBoardModel() {
        String boardModel = null;
        try {
            @SuppressLint("PrivateApi")
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method method = systemProperties.getMethod("get", String.class);
            // 不同主板名称
            boardModel = (String) method.invoke(null, "ro.ztl.model");
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException |
                 InvocationTargetException e) {
            RvmLogger.e("Exception:", e);
        }
        return boardModel;
    }

    /**
     * The thread is stopped first, so it no longer takes from the queue while the queue is
     * drained. After this call, setOnDetectionListener must be called again after init to receive
     * results.
     */
    public void release() {


        // Shutdown executor
        if (frameDispatchExecutor != null) {
            frameDispatchExecutor.shutdownNow();
            try {
                // Waits up to 3 seconds for the dispatch task to exit.
                if (!frameDispatchExecutor.awaitTermination(3, TimeUnit.SECONDS)) {
                    frameDispatchExecutor.shutdownNow();
                }
            } catch (InterruptedException e) {
                frameDispatchExecutor.shutdownNow();
                Thread.currentThread().interrupt();
            }
            frameDispatchExecutor = null;
        }
        // Release resources
        if (frameQueue != null) {
            Bitmap rec;
            while ((rec = frameQueue.poll()) != null) {
                YoloDetector.getInstance().safeRecycleBitmap(rec);
            }
            frameQueue = null;
        }
        // Release detector resources
        YoloDetector.getInstance().release();
        detectionListener = null;
        appContext = null;
        // Reset variables
        frameCount = 0;
        currentFPS = 0.0f;
        fpsWindowIndex = 0;
        fpsWindowInitialized = false;
        detectorBusy.set(false);
    }

    public void setOnDetectionListener(OnDetectionListener listener) {
        detectionListener = listener;
    }

    public float getCurrentFPS() {
        return currentFPS;
    }


    /**
     * frameCount resets with each FPS window, so this is the count since the last window closed.
     */
    public long getTotalFrameCount() {
        return frameCount;
    }

    /**
     * Synchronous detection that bypasses the queue, the listener and the FPS counting.
     */
    public List<com.brametec.rknn_yolov5.YoloDetector.DetectionInfo> detectWithResults(Bitmap bitmap) {
        return  YoloDetector.getInstance().detectWithResults(bitmap);
    }
    public void setStartFaurd(boolean startFaurd) {
        YoloDetector.getInstance().setStartFaurd(startFaurd);
    }
    public interface OnDetectionListener {
        void onDetection(Bitmap drawBitmap, List<com.brametec.rknn_yolov5.YoloDetector.DetectionInfo> detectionInfos, List<Bitmap> bitmapList, Long createDate);
    }

    public int getQueueSize() {
        return frameQueue != null ? frameQueue.size() : 0;
    }

    /**
     * These are fixed values and do not depend on the frames passed in.
     */
    public int getPreviewHeight() {

        return 1080;

    }

    public int getPreviewWidth() {
        return 1920;

    }
}
