package com.torlarex.velrabex.algorithm.port;

/** One-shot software timers identified by key. */
public interface TimerPort
{
    /**
     * Scheduling an existing key replaces its timer in SchedulerTimerPort.
     */
    void schedule( String key, long delayMillis );
    void cancel( String key );
    void cancelAll();
}
