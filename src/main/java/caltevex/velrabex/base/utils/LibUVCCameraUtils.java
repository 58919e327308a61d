/*
 * Resizes an NV21 frame by encoding it to JPEG, decoding it to a Bitmap and scaling it without
 * filtering, then writing only the luma of the scaled pixels into a fresh NV21-sized array.
 */
package caltevex.velrabex.base.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.ByteArrayOutputStream;

public class LibUVCCameraUtils {


    /**
     * Output size is targetWidth*targetHeight*3/2; for 640x480 that is 460800 bytes, of which the
     * first 307200 are Y.
     */
    public byte[] resizeYUV420(byte[] yuvData, int srcWidth, int srcHeight, int targetWidth, int targetHeight) {
        // 创建 YuvImage
        YuvImage yuvImage = new YuvImage(yuvData, ImageFormat.NV21, srcWidth, srcHeight, null);
        // 压缩为 JPEG 作为中间格式
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        // Quality 100 limits the extra loss added by the intermediate JPEG step.
        yuvImage.compressToJpeg(new Rect(0, 0, srcWidth, srcHeight), 100, outStream);
        byte[] jpegData = outStream.toByteArray();
        // JPEG 解码为 Bitmap
        Bitmap srcBitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length);
        // 缩放 Bitmap
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(srcBitmap, targetWidth, targetHeight, false);
        // 转换为 NV21 大小的缓冲区
        return bitmapToNV21(resizedBitmap);
    }

    private byte[] bitmapToNV21(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        // 只写入 Y 平面，VU 区域保持为 0
        byte[] yuv = new byte[width * height * 3 / 2];
        int y = 0;
        for (int j = 0; j < height; ++j) {
            for (int i = 0; i < width; ++i) {
                int color = argb[j * width + i];
                int r = (color >> 16) & 0xFF;
                int g = (color >> 8) & 0xFF;
                int b = color & 0xFF;
                // BT.601 luma weights, truncated by the cast; white (255,255,255) gives 255.
                int Y = (int) (0.299 * r + 0.587 * g + 0.114 * b);
                // Clamping keeps Y within 0..255 before the byte cast, which stores values above
                // 127 as negative bytes.
                yuv[y++] = (byte) (Y < 0 ? 0 : (Y > 255 ? 255 : Y));
            }
        }
        return yuv;
    }
}
