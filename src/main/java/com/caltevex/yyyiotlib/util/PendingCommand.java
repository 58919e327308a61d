/*
 * Tracks one sent frame with its send time and retry count. Nothing here updates sendTime or
 * retryCount, so whoever resends must set both; otherwise isTimeout stays true and canRetry never
 * turns false.
 */
package com.caltevex.yyyiotlib.util;

/**
 * 已发送、等待应答的命令：超时后可重发，最多 MAX_RETRY 次。
 */
public class PendingCommand {

    public static final long TIMEOUT_MS = 1000;
    public static final int MAX_RETRY = 3;

    public final byte[] data;
    public final byte funcCode;
    public long sendTime;
    public int retryCount;

    public PendingCommand(byte[] data, byte funcCode) {
        this.data = data;
        this.funcCode = funcCode;
        this.sendTime = System.currentTimeMillis();
    }

    public boolean isTimeout() {
        // Strictly greater: exactly 1000 ms after sending is not yet a timeout.
        return System.currentTimeMillis() - sendTime > TIMEOUT_MS;
    }

    public boolean canRetry() {
        return retryCount < MAX_RETRY;
    }
}
