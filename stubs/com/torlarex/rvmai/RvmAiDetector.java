package com.torlarex.rvmai;

import android.graphics.Bitmap;

import com.brametec.rknn_yolov5.YoloDetector;
import com.brametec.rknn_yolov5.YoloV5Detect;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for librvmai's NPU detector (the RVM AI SDK, native, not served). Hands on to the RKNN
 * detector stand-in {@link YoloV5Detect}, which finds objects from the frame's pixels and names
 * them from the label file; its results are carried over as {@link DetectionInfo}.
 */
public class RvmAiDetector {

    private final YoloV5Detect detector = new YoloV5Detect();
    private volatile boolean initialized;
    private static volatile String stageStats = "";

    public boolean init(String modelPath, String labelsPath, boolean useZeroCopy) {
        initialized = detector.init(modelPath, labelsPath, useZeroCopy);
        return initialized;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /** One context: the stand-in runs on the caller's thread. */
    public int getActiveThreads() {
        return initialized ? 1 : 0;
    }

    public List<DetectionInfo> detectWithResults(Bitmap bitmap) {
        long start = System.nanoTime();
        List<DetectionInfo> out = new ArrayList<>();
        for (YoloDetector.DetectionInfo info : detector.detectWithResults(bitmap)) {
            out.add(new DetectionInfo(info.getClassName(), info.getConfidence(), info.getLeft(), info.getTop(),
                    info.getRight(), info.getBottom(), info.getTrackId()));
        }
        stageStats = "detect " + (System.nanoTime() - start) / 1_000_000L + " ms, " + out.size() + " objects";
        return out;
    }

    /** The last detection's timing, once; empty after it was taken. */
    public static String takeStageStats() {
        String stats = stageStats;
        stageStats = "";
        return stats;
    }

    public void release() {
        detector.release();
        initialized = false;
    }
}
