package com.torlarex.domain;

/**
 * Single-shot delayed-callback scheduling port.
 *
 * <p>Domain code schedules and cancels delayed callbacks through this port instead of touching an
 * executor or handler directly.
 */
public interface DelayedScheduler {

    /**
     * Schedules {@code task} to run after {@code delayMs} milliseconds.
     *
     * @param task    work to execute after the delay.
     * @param delayMs delay in milliseconds before {@code task} runs.
     */
    void schedule(Runnable task, long delayMs);

    /**
     * Drops any pending callback.
     */
    void cancel();
}
