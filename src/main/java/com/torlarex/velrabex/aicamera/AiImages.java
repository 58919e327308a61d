package com.torlarex.velrabex.aicamera;

import android.graphics.Bitmap;

import com.torlarex.velrabex.aicamera.camera.MjpegToBitmapUtils;

import java.nio.ByteBuffer;

/**
 * Host-provided image boundary for the local AI path. The default implementation decodes MJPEG
 * frames and stores nothing.
 */
public interface AiImages {

    /** Converts a camera frame to a bitmap, or {@code null}. */
    Bitmap toBitmap(ByteBuffer frame, int width, int height);

    /** Resolves the directory for an image domain. */
    String resolveImageDir(String domain);

    /** Persists a bitmap to a path. */
    void saveBitmap(String path, Bitmap bitmap);

    final class Holder {
        private static volatile AiImages current = new AiImages() {
            @Override
            public Bitmap toBitmap(ByteBuffer frame, int width, int height) {
                // A null frame yields null rather than an exception.
                if (frame == null) return null;
                try {
                    // The default decodes the frame as MJPEG and ignores width and height; NV21
                    // frames need a host implementation.
                    return MjpegToBitmapUtils.getInstance().convertByteBufferToBitmap(frame);
                } catch (Throwable t) {
                    // Conversion failures are logged and turned into null, so one bad frame does
                    // not stop the stream.
                    AiLog.get().e("[AiImages] default MJPEG conversion failed", t);
                    return null;
                }
            }

            // Returns null, so nothing is stored until the host installs its own images.
            @Override public String resolveImageDir(String domain) { return null; }
            @Override public void saveBitmap(String path, Bitmap bitmap) {}
        };

        private Holder() {}

        public static void install(AiImages images) {
            // Null is ignored so the MJPEG default stays in place.
            if (images != null) current = images;
        }

        public static AiImages get() {
            return current;
        }
    }
}
