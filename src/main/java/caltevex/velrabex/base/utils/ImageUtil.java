/*
 * Decodes one JPEG camera frame from a ByteBuffer into a Bitmap and scales it to the requested
 * size when needed.
 */
package caltevex.velrabex.base.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.nio.ByteBuffer;

/**
 * Camera frames as bitmaps.
 */
public class ImageUtil {

    /**
     * @param buffer a camera frame as the camera delivers it (MJPEG: one JPEG image), from its
     *               position; the buffer's position is left as it is
     * @return the frame at width x height, or null when it does not decode
     */
    public static Bitmap byteBufferToBitmap(ByteBuffer buffer, int width, int height) {
        // Reading through a duplicate copies the bytes from position to limit, while the caller's
        // buffer keeps its own position.
        ByteBuffer frame = buffer.duplicate();
        byte[] jpeg = new byte[frame.remaining()];
        frame.get(jpeg);
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // A frame that fails to decode gives null, and one already at the right size is returned
        // as decoded; only others are scaled, with filtering.
        if (bitmap == null || (bitmap.getWidth() == width && bitmap.getHeight() == height)) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
