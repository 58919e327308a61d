package com.torlarex.velrabex.aicamera;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * Host-provided frame/report policy for the AI-camera library. The default implementation
 * disables detection and image upload and does nothing.
 */
public interface AiFramePolicy {

    /** Whether AI detection should run. */
    boolean aiCheckEnabled();

    /** Whether image upload should run. */
    boolean imageUploadEnabled();

    /** New image arrived for the entrance detector. */
    void detectEntranceImage(Bitmap image);

    /** New image arrived for the CCTV detector. */
    void detectCctvImage(Bitmap image);

    /** Persists an entrance image and returns its path. */
    String saveEntranceImage(Bitmap image, int accessType, String barcode);

    /** Persists a sorter image and returns its path. */
    String saveSorterImage(Bitmap image, int slotPosition);

    /** Records that there was no AI result. */
    void noAiResult();

    /** Reports the path of an error image. */
    void reportErrorImagePath(String path);

    /** Stores a camera frame. */
    void storeVideoFrame(ByteBuffer frame);

    /** Submits a camera frame with its timestamp. */
    void submitFrame(ByteBuffer frame, long timestampMillis);

    final class Holder {
        /**
         * Until the host installs a policy, detection and upload stay off and the save methods
         * return null paths.
         */
        private static volatile AiFramePolicy current = new AiFramePolicy() {
            @Override public boolean aiCheckEnabled() { return false; }
            @Override public boolean imageUploadEnabled() { return false; }
            @Override public void detectEntranceImage(Bitmap image) {}
            @Override public void detectCctvImage(Bitmap image) {}
            // Callers must handle a null path, as this default returns one.
            @Override public String saveEntranceImage(Bitmap image, int accessType, String barcode) { return null; }
            @Override public String saveSorterImage(Bitmap image, int slotPosition) { return null; }
            @Override public void noAiResult() {}
            @Override public void reportErrorImagePath(String path) {}
            @Override public void storeVideoFrame(ByteBuffer frame) {}
            @Override public void submitFrame(ByteBuffer frame, long timestampMillis) {}
        };

        private Holder() {}

        public static void install(AiFramePolicy policy) {
            // Null is ignored, so get() never returns null; volatile makes an install visible to
            // camera threads at once.
            if (policy != null) current = policy;
        }

        public static AiFramePolicy get() {
            return current;
        }
    }
}
