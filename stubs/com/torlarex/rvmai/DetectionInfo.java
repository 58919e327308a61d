package com.torlarex.rvmai;

/**
 * Stand-in for librvmai's detection result (the RVM AI SDK, native, not served): one object's
 * class, confidence, box in frame pixels and track id.
 */
public class DetectionInfo {
    private final String className;
    private final float confidence;
    private final int left;
    private final int top;
    private final int right;
    private final int bottom;
    private final int trackId;

    public DetectionInfo(String className, float confidence, int left, int top, int right, int bottom, int trackId) {
        this.className = className;
        this.confidence = confidence;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.trackId = trackId;
    }

    public String getClassName() {
        return className;
    }

    public float getConfidence() {
        return confidence;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getRight() {
        return right;
    }

    public int getBottom() {
        return bottom;
    }

    public int getTrackId() {
        return trackId;
    }
}
