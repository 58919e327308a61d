package caltevex.velrabex.base.utils;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * Camera frames as bitmaps.
 */
public class ImageUtil {

    /**
     * @param buffer an RGBA (RGBX) frame of width x height pixels, from its position
     */
    public static Bitmap byteBufferToBitmap(ByteBuffer buffer, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(buffer);
        return bitmap;
    }
}
