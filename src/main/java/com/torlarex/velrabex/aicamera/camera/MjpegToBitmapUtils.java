/*
 * Extracts one JPEG image from MJPEG data and decodes it into an Android Bitmap. The data can come
 * from a stream, a byte array or a ByteBuffer. Each entry point finds the frame end with
 * findFrameEnd, keeps the bytes from index 0 through that end, and passes them to BitmapFactory.
 * The end marker is a static array shared by every caller. setCustomBoundary replaces it, which
 * affects all later conversions through the single instance.
 */
package com.torlarex.velrabex.aicamera.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class MjpegToBitmapUtils {
    private static final String TAG = "MjpegToBitmapUtils";
    private static final int BUFFER_SIZE = 4096;
    // 默认JPEG结束标记（未设置自定义边界值时使用）
    private static byte[] JPEG_EOF = new byte[]{(byte) 0xFF, (byte) 0xD9};
    private static MjpegToBitmapUtils instance;
    private MjpegToBitmapUtils() {}
    /**
     * Creates the instance lazily; the second null check inside the lock keeps two threads that
     * both passed the first check from each creating one.
     */
    public static MjpegToBitmapUtils getInstance() {
        if (instance == null) {
            synchronized (MjpegToBitmapUtils.class) {
                if (instance == null) {
                    instance = new MjpegToBitmapUtils();
                }
            }
        }
        return instance;
    }



    /**
     * 从输入流中转换MJPEG数据为Bitmap
     * @param inputStream MJPEG流
     * @return 成功返回Bitmap，失败/无有效帧返回null
     */
    public Bitmap convertInputStreamToBitmap(InputStream inputStream) {
        if (inputStream == null) {
            Log.e(TAG, "input stream is null, cannot convert");
            return null;
        }

        ByteArrayOutputStream frameBuffer = new ByteArrayOutputStream();
        byte[] streamBuffer = new byte[BUFFER_SIZE];
        int bytesRead;

        try {
            // 循环读取流，拼接字节并查找完整JPEG帧
            while ((bytesRead = inputStream.read(streamBuffer)) != -1) {
                frameBuffer.write(streamBuffer, 0, bytesRead);

                // 检查缓冲区是否包含完整JPEG帧
                byte[] currentBuffer = frameBuffer.toByteArray();
                int eofIndex = findFrameEnd(currentBuffer);

                if (eofIndex != -1) {
                    // 提取完整JPEG字节
                    byte[] jpegBytes = new byte[eofIndex + 1];
                    System.arraycopy(currentBuffer, 0, jpegBytes, 0, jpegBytes.length);

                    // 转换为Bitmap
                    Bitmap bitmap = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length);

                    // 清理缓冲区，保留剩余字节
                    int remainderLength = currentBuffer.length - jpegBytes.length;
                    byte[] remainderBytes = new byte[remainderLength];
                    System.arraycopy(currentBuffer, jpegBytes.length, remainderBytes, 0, remainderLength);

                    frameBuffer.reset();
                    frameBuffer.write(remainderBytes);

                    return bitmap;
                }
            }

            Log.w(TAG, "MJPEG stream ended, no complete JPEG frame extracted");
            return null;

        } catch (IOException e) {
            Log.e(TAG, "error reading MJPEG stream: ", e);
            return null;
        } finally {
            // 确保输出流被关闭
            try {
                frameBuffer.close();
            } catch (IOException e) {
                Log.e(TAG, "error closing frame buffer: ", e);
            }
        }
    }

    /**
     * 从MJPEG字节数组转换为Bitmap
     * @param mjpegBytes 包含MJPEG数据的字节数组
     * @return 成功返回Bitmap，失败返回null
     */
    public Bitmap convertBytesToBitmap(byte[] mjpegBytes) {
        if (mjpegBytes == null || mjpegBytes.length == 0) {
            Log.e(TAG, "MJPEG byte array is empty");
            return null;
        }

        int eofIndex = findFrameEnd(mjpegBytes);
        if (eofIndex == -1) {
            Log.e(TAG, "no complete JPEG frame found in MJPEG byte array");
            return null;
        }

        byte[] jpegBytes = new byte[eofIndex + 1];
        System.arraycopy(mjpegBytes, 0, jpegBytes, 0, jpegBytes.length);

        return BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length);
    }

    /**
     * 从ByteBuffer转换为Bitmap
     * @param mjpegBuffer 包含MJPEG数据的ByteBuffer
     * @return 成功返回Bitmap，失败返回null
     */
    public Bitmap convertByteBufferToBitmap(ByteBuffer mjpegBuffer) {
        // 1. 基础校验：ByteBuffer非空 + 有可用数据
        if (mjpegBuffer == null || !mjpegBuffer.hasRemaining()) {
            Log.e(TAG, "ByteBuffer is null or has no available data");
            return null;
        }

        // 2. 将ByteBuffer转为byte[]（复用原有字节数组逻辑）
        byte[] mjpegBytes;
        try {
            // 获取ByteBuffer的剩余数据长度（有效数据）
            int dataLength = mjpegBuffer.remaining();
            mjpegBytes = new byte[dataLength];
            // 将ByteBuffer剩余数据读取到字节数组（会推进ByteBuffer的position）
            mjpegBuffer.get(mjpegBytes);
        } catch (BufferUnderflowException e) {
            Log.e(TAG, "ByteBuffer insufficient data, read failed: " + e.getMessage());
            return null;
        } catch (Exception e) {
            Log.e(TAG, "ByteBuffer processing error: " + e.getMessage());
            return null;
        }

        // 3. 调用原有字节数组转Bitmap逻辑
        if (mjpegBytes.length == 0) {
            Log.e(TAG, "MJPEG byte array is empty");
            return null;
        }
        // Runtime exceptions from decoding are caught here and become a null result, like the
        // other failures.
        try {
            return convertBytesToBitmap(mjpegBytes);
        } catch (Exception e) {
            Log.e(TAG, "MJPEG byte array to Bitmap conversion failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * 查找缓冲区中JPEG帧的结束索引
     */
    private int findFrameEnd(byte[] buffer) {
        byte[] marker = JPEG_EOF;
        // A buffer shorter than the marker cannot hold it; an empty buffer also ends here with -1.
        if (buffer.length < marker.length) {
            return -1;
        }

        // 从后向前查找结束标记
        for (int i = buffer.length - marker.length; i >= 0; i--) {
            int j = 0;
            while (j < marker.length && buffer[i + j] == marker[j]) {
                j++;
            }
            if (j == marker.length) {
                return i + marker.length - 1; // 返回EOF的结束索引
            }
        }

        return -1;
    }

    /**
     * 设置自定义边界值（替换默认的结束标记）
     * @param boundary 边界字符串
     */
    public void setCustomBoundary(String boundary) {
        // A null or empty boundary is ignored, leaving the current marker in place.
        if (boundary == null || boundary.isEmpty()) {
            return;
        }
        // 将边界值转为ASCII字节
        JPEG_EOF = boundary.getBytes(StandardCharsets.US_ASCII);
        Log.i(TAG, "custom MJPEG boundary set: " + boundary);
    }
}
