/*
 * Lets the host replace how diagnostic frames are saved by installing its own implementation in a
 * shared static holder, which the rest of the library reads through get.
 */
package com.torlarex.velrabex.aicamera;

import android.graphics.Bitmap;

/**
 * Host-provided hooks for saving diagnostic frames. The default implementation does nothing.
 */
public interface AiDebugImages {

    void saveFrame(Bitmap bitmap, String filePath);

    void saveErrorFrame(Bitmap bitmap, String filePath);

    final class Holder {
        private static volatile AiDebugImages current = new AiDebugImages() {
            @Override public void saveFrame(Bitmap bitmap, String filePath) {}
            @Override public void saveErrorFrame(Bitmap bitmap, String filePath) {}
        };

        private Holder() {}

        public static void install(AiDebugImages images) {
            // A null argument keeps the current implementation, so get can never return null.
            if (images != null) current = images;
        }

        public static AiDebugImages get() {
            return current;
        }
    }
}
