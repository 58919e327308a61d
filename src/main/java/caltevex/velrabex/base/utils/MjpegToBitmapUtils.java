package caltevex.velrabex.base.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * MJPEG 视频流转 Bitmap 工具类
 * 核心功能：从 MJPEG 输入流中提取完整 JPEG 帧并解码为 Bitmap
 */
public class MjpegToBitmapUtils {
    // MJPEG 缓冲区大小（4KB，可根据实际情况调整）
    private static final int BUFFER_SIZE = 4096;
    /**
     * The same tag is used for every log line in this class.
     */
    private static final String TAG = "MjpegToBitmapUtils";
    // 单例实例（懒汉式）
    private static MjpegToBitmapUtils instance;
    // 默认 JPEG 帧终止标记（用于识别完整帧的结束）
    private static byte[] JPEG_EOF = {(byte) 0xFF, (byte) 0xD9};
    // Bytes read past the last frame end, kept for the start of the next call.
    private byte[] pendingData = new byte[0];

    // 私有构造函数（防止外部实例化）
    private MjpegToBitmapUtils() {
    }

    /**
     * 获取单例实例
     *
     * @return MjpegToBitmapUtils 实例
     */
    public static MjpegToBitmapUtils getInstance() {
        // Double-checked lazy init: the outer check skips locking once the instance exists, and
        // the inner one stops two threads that both saw null from each creating one.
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
     * 从 MJPEG 输入流中提取当前帧并转换为 Bitmap
     * 注意：调用前需确保输入流已初始化，方法内不关闭流，需调用方手动关闭
     *
     * @param inputStream MJPEG 视频流（不能为 null）
     * @return 解码后的 Bitmap 对象，解码失败返回 null
     */
    public Bitmap convertInputStreamToBitmap(InputStream inputStream) {
        // 空值校验
        if (inputStream == null) {
            Log.e(TAG, "输入流为空，无法转换");
            return null;
        }

        // 帧数据缓冲（用于临时存储未处理的数据）
        ByteArrayOutputStream frameBuffer = new ByteArrayOutputStream();
        frameBuffer.write(pendingData, 0, pendingData.length);
        pendingData = new byte[0];
        byte[] buffer = new byte[BUFFER_SIZE];
        int readLen;
        Bitmap resultBitmap = null;

        // Bytes accumulate across reads until a marker appears, because a frame usually spans
        // several 4 KB reads.
        try {
            // 循环读取流数据，直到找到完整 JPEG 帧
            while ((readLen = inputStream.read(buffer)) != -1) {
                frameBuffer.write(buffer, 0, readLen);
                // The whole accumulated buffer is copied on every read and rescanned from its end.
                byte[] tempData = frameBuffer.toByteArray();

                // 查找 JPEG 帧终止标记
                int eofPos = findFrameEnd(tempData);
                if (eofPos != -1) {
                    // 提取完整 JPEG 帧（从开头到终止标记）
                    byte[] frameData = new byte[eofPos + 1];
                    System.arraycopy(tempData, 0, frameData, 0, frameData.length);

                    // 解码为 Bitmap
                    resultBitmap = BitmapFactory.decodeByteArray(frameData, 0, frameData.length);

                    // 清空缓冲区，保留未处理的数据（可能是下一帧的开头）
                    frameBuffer.reset();
                    // Leftover bytes after the marker are kept in pendingData, so the next call
                    // starts with them.
                    byte[] remainingData = new byte[tempData.length - frameData.length];
                    System.arraycopy(tempData, frameData.length, remainingData, 0, remainingData.length);
                    pendingData = remainingData;

                    return resultBitmap;
                }
            }

            // 循环结束未找到完整帧（流已结束）
            Log.w(TAG, "MJPEG 流结束，未提取到完整 JPEG 帧");
        } catch (IOException e) {
            Log.e(TAG, "读取 MJPEG 流异常：", e);
            // On a read error the caller gets null, the same as for an undecodable frame.
            resultBitmap = null;
        } finally {
            // 关闭缓冲区（不关闭输入流，由调用方处理）
            try {
                frameBuffer.close();
            } catch (IOException e) {
                Log.e(TAG, "关闭帧缓冲区异常：", e);
            }
        }


        return resultBitmap;
    }

    /**
     * 从完整 JPEG 字节数组转换为 Bitmap（适用于独立帧数据）
     *
     * @param jpegData 完整 JPEG 帧字节数组
     * @return 解码后的 Bitmap 对象，解码失败返回 null
     */
    public Bitmap convertBytesToBitmap(byte[] jpegData) {
        if (jpegData == null || jpegData.length == 0) {
            Log.e(TAG, "MJPEG 字节数组为空");
            return null;
        }

        // 查找 JPEG 帧终止标记
        int eofPos = findFrameEnd(jpegData);
        if (eofPos == -1) {
            Log.e(TAG, "MJPEG 字节数组中未找到完整 JPEG 帧");
            return null;
        }

        // 提取完整帧数据并解码
        byte[] frameData = new byte[eofPos + 1];
        // Bytes after the last marker are dropped before decoding.
        System.arraycopy(jpegData, 0, frameData, 0, frameData.length);
        return BitmapFactory.decodeByteArray(frameData, 0, frameData.length);
    }

    /**
     * 从 ByteBuffer 转换为 Bitmap（适用于缓冲区复制场景）
     *
     * @param jpegBuffer 存储完整/部分 JPEG 帧的 ByteBuffer（不能为 null，且 remaining() > 0）
     * @return 解码后的 Bitmap 对象，解码失败返回 null
     */
    public Bitmap convertByteBufferToBitmap(ByteBuffer jpegBuffer) {
        // 空值校验 + 可用字节校验（避免处理空缓冲区）
        if (jpegBuffer == null || jpegBuffer.remaining() <= 0) {
            Log.e(TAG, "ByteBuffer 为空或无可用数据");
            return null;
        }

        byte[] data;
        try {
            // 按可用字节数创建数组
            int remainingBytes = jpegBuffer.remaining();
            // get() advances the buffer's position to its limit, so the caller's buffer reads as
            // empty afterwards.
            data = new byte[remainingBytes];
            // 从 ByteBuffer 读取数据（会消耗 ByteBuffer 的内部位置，但不影响原始 buffer 内容）
            jpegBuffer.get(data);
        } catch (BufferUnderflowException e) {
            // 捕获字节不足异常
            Log.e(TAG, "ByteBuffer 数据不足，读取失败：" + e.getMessage());
            return null;
        } catch (Exception e) {
            // 捕获其他未知异常
            Log.e(TAG, "ByteBuffer 处理异常：" + e.getMessage());
            return null;
        }

        // 校验转换后的字节数组有效性（避免空数组做无效解码）
        if (data.length == 0) {
            Log.e(TAG, "MJPEG 字节数组为空");
            return null;
        }

        // 复用 convertBytesToBitmap 方法
        Bitmap bitmap = null;
        try {
            // Any exception thrown while decoding becomes a null result.
            bitmap = convertBytesToBitmap(data);

        } catch (Exception e) {
            // 捕获字节数组转 Bitmap 过程中的异常
            Log.e(TAG, "MJPEG 字节数组转 Bitmap 失败：" + e.getMessage());
            return null;
        }

        return bitmap;
    }

    /**
     * 查找 JPEG 帧终止标记的索引（0xFF 0xD9）
     *
     * @param data JPEG 字节数组
     * @return 终止标记第二个字节（0xD9）的索引，未找到返回 -1
     */
    private int findFrameEnd(byte[] data) {
        byte[] eof = JPEG_EOF;
        if (data.length < eof.length) {
            return -1;
        }
        // 从后往前遍历，减少循环次数（终止标记通常在帧末尾）
        for (int i = data.length - eof.length; i >= 0; i--) {
            // Every byte of JPEG_EOF is compared.
            if (matchesAt(data, i, eof)) {
                return i + eof.length - 1; // 返回 0xD9 的索引
            }
        }
        return -1;
    }

    private static boolean matchesAt(byte[] data, int offset, byte[] marker) {
        for (int j = 0; j < marker.length; j++) {
            if (data[offset + j] != marker[j]) {
                return false;
            }
        }
        return true;
    }

    /**
     * 自定义 MJPEG 帧分隔符（适配非标准 MJPEG 流）
     *
     * @param boundary 自定义分隔符字符串（如 "--myboundary"）
     */
    public void setCustomBoundary(String boundary) {
        if (boundary != null && !boundary.isEmpty()) {
            // JPEG_EOF is static, so this changes the marker for every caller. Null or empty input
            // leaves it unchanged.
            JPEG_EOF = boundary.getBytes(StandardCharsets.US_ASCII);
            Log.i(TAG, "已设置自定义 MJPEG 分隔符：" + boundary);
        }
    }
}
