/*
 * Fixed-size circular byte buffer that tracks writePos and readPos within one array. readSpans and
 * writeSpans split the used and free regions into the stretch up to the array end and the stretch
 * from index 0. read, readAll and write copy along those stretches and then move their position
 * modulo the length. One slot is always left free so that writePos equal to readPos means empty,
 * which gives a capacity of size minus one.
 */
package com.pax.usbhost;

import java.util.Locale;

/**
 * 环形缓冲区
 */
class RingBuffer {

    private static final String TAG = "UsbHost";
    private final byte[] buffer;

    private int writePos = 0;           // 数据写入位置（即：数据即将要存储到buf中的位置）
    private int readPos = 0;            // 数据读取位置（即：数据即将要从buf中读取处的位置）

    public RingBuffer(int size) {
        buffer = new byte[size];
    }

    /**
     * 返回当前缓存中还有多少可读数据
     */
    public synchronized int available() {
        int[] spans = readSpans();
        return spans[0];
    }

    /**
     * 从后面读取指定数量的数据
     *
     * @param buf       用于读取数据
     * @param offset    buf中开始存储数据的偏移位置
     * @param len       需要读取的数据长度
     * @return          返回真正读取到的数据长度（数据不足时返回值比实际要小）
     */
    public synchronized int read(byte[] buf, int offset, int len) {
        int[] spans = readSpans();
        // Asking for more than is buffered returns only what is there, and an empty buffer returns
        // 0.
        if (len > spans[0]) len = spans[0];

        // 未跨边界
        if (len <= spans[1]) {
            System.arraycopy(buffer, readPos, buf, offset, len);
            readPos = (readPos + len) % buffer.length;
        }
        // 跨边界
        else {
            System.arraycopy(buffer, readPos, buf, offset, spans[1]);
            System.arraycopy(buffer, 0, buf, offset + spans[1], Math.min(len - spans[1], spans[2]));
            // Because len was clamped to spans[0], len - spans[1] never exceeds spans[2], so
            // readPos lands just past the bytes taken from the front.
            readPos = Math.min(len - spans[1], spans[2]);
        }

        return len;
    }

    public synchronized byte[] readAll() {
        int[] spans = readSpans();

        byte[] buf = new byte[spans[0]];
        int offset;

        // 未跨边界
        System.arraycopy(buffer, readPos, buf, 0, spans[1]);
        offset = spans[1];
        // The modulo matters when the data wraps, because readPos reaches buffer.length and
        // becomes 0 before spans[2] is added. With length 8, readPos 6 and writePos 2, bytes 6 and
        // 7 are copied and readPos becomes 0. Bytes 0 and 1 follow, leaving readPos at 2, equal to
        // writePos, so the buffer is empty.
        readPos = (readPos + offset) % buffer.length;

        // 跨边界
        System.arraycopy(buffer, 0, buf, offset, spans[2]);
        readPos = readPos + spans[2];

        return buf;
    }

    /**
     * 从前面写入指定数量的数据
     *
     * @param buf       需要写入的数据
     * @param len       需要写入的数据长度
     * @return          返回真正写入到的数据长度（缓存中可写空间不足时，返回值比实际需要小）
     */
    public synchronized int write(byte[] buf, int len) {
        int[] spans = writeSpans();

        // Excess bytes are dropped after logging rather than queued, and the return value reports
        // how many were kept.
        if (len > spans[0]) {
            UsbHostLog.logError(TAG, String.format(Locale.getDefault(),
                    "len %d too long, free space %d not enough, only %d will be saved!",
                    len, spans[0], spans[0]));
            len = spans[0];
        }

        // 未跨边界
        if (len <= spans[1]) {
            System.arraycopy(buf, 0, buffer, writePos, len);
            writePos = (writePos + len) % buffer.length;
        }
        // 跨边界
        else {
            System.arraycopy(buf, 0, buffer, writePos, spans[1]);
            System.arraycopy(buf, spans[1], buffer, 0, len - spans[1]);
            // With length 8, readPos 3, writePos 5 and len 5, three bytes fill slots 5 to 7 and
            // two fill 0 and 1. writePos becomes 2, leaving one gap before readPos.
            writePos = len - spans[1];
        }

        return len;
    }

    public synchronized void clear() {
        writePos = 0;
        readPos = 0;
    }

    /**
     * 返回值返回包含3个元素的数组：
     * <ul>
     *     <li>数组中第一个元素：当前缓存中可读字节总数</li>
     *     <li>数组中第二个元素：buf[readPos]后面可读取的连续字节</li>
     *     <li>数组中第三个元素：buf[0]起始的可读取的连续字节</li>
     * </ul>
     */
    private synchronized int[] readSpans() {
        int[] spans = new int[3];

        if (writePos >= readPos) {
            // 未跨边界（没有绕回到头部）
            spans[1] = writePos - readPos;
            spans[2] = 0;
        }
        else {
            // 跨边界（绕回到头部）
            // 此种情况有可能缓冲区被填满了，需要注意：只要确保再次写入之前，有至少1个空闲字节来区分是写满还是自由
            spans[1] = buffer.length - readPos;
            spans[2] = writePos;
        }

        spans[0] = spans[1] + spans[2];
        return spans;
    }

    /**
     * 返回值返回包含3个元素的数组：
     * <ul>
     *     <li>数组中第一个元素：当前缓存中可写字节总数（保留1个字节作为空位用于区分写入快满的情况）</li>
     *     <li>数组中第二个元素：buf[writePos]后面可写入的连续字节（保留1个字节作为空位用于区分写入快满的情况）</li>
     *     <li>数组中第三个元素：buf[0]起始的可写入的连续字节（保留1个字节作为空位用于区分写入快满的情况）</li>
     * </ul>
     */
    private synchronized int[] writeSpans() {
        int[] spans = new int[3];

        if (writePos >= readPos) {
            // 未跨边界（没有绕回到头部）
            spans[1] = buffer.length - writePos;
            // With readPos at 0, filling to the array end would wrap writePos to 0 and look empty,
            // so the last slot is held back. Otherwise the held slot is the one just before
            // readPos. With length 8 and both positions at 0, 7 bytes are writable.
            if (readPos == 0) spans[1] -= 1;        // 至少保留1个空位

            spans[2] = readPos;
            if (readPos > 0) spans[2] -= 1;         // 至少保留1个空位
        }
        else {
            // 跨边界（绕回到头部）
            spans[1] = readPos - writePos - 1;      // 至少保留1个空位
            spans[2] = 0;
        }

        spans[0] = spans[1] + spans[2];
        return spans;
    }

}
