/*
 * Holds one detection result as an immutable value that is filled once by the constructor and read
 * through getters. Width and height are not stored; they are worked out from the box edges on each
 * call.
 */
package com.brametec.rknn_yolov5;

/**
 * Types of the RKNN YOLO SDK that its callers share: one detection (DetectionInfo) as
 * YoloV5Detect.detectWithResults returns it.
 */
public class YoloDetector {

    /**
     * One detected object: its class name, confidence 0..1, box in frame pixels (left, top, right,
     * bottom), pose keypoints (x, y pairs, may be empty) and tracker id (0 when untracked).
     */
    public static class DetectionInfo {
        private final String className;
        private final float confidence;
        private final int left;
        private final int top;
        private final int right;
        private final int bottom;
        /**
         * The array passed to the constructor is stored as given and handed back by getKeypoints,
         * so a caller that changes it also changes this detection.
         */
        private final float[] keypoints;
        private final int trackId;

        public DetectionInfo(String className, float confidence, int left, int top, int right, int bottom,
                             float[] keypoints, int trackId) {
            this.className = className;
            this.confidence = confidence;
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.keypoints = keypoints;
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

        /**
         * Example: with left 10 and right 110 the width is 100. Nothing checks the order of the
         * edges, so a right edge smaller than the left one gives a negative width.
         */
        public int getWidth() {
            return right - left;
        }

        /**
         * Example: with top 40 and bottom 240 the height is 200.
         */
        public int getHeight() {
            return bottom - top;
        }

        public float[] getKeypoints() {
            return keypoints;
        }

        public int getTrackId() {
            return trackId;
        }
    }
}
