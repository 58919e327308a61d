/*
 * Runs one-shot timers on a single daemon thread and reports each expiry as an
 * InputEvent.TimerFired, so the event consumer runs on that timer thread. The pending map ties
 * each key to its future so that cancel and rescheduling can find it.
 */
package com.torlarex.velrabex.algorithm.host;

import com.torlarex.velrabex.algorithm.port.TimerPort;
import com.torlarex.velrabex.events.Event;
import com.torlarex.velrabex.events.InputEvent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Realtime TimerPort: scheduled timers deliver TimerFired events to the event consumer.
 * Scheduling a key again replaces its pending timer.
 */
public final class SchedulerTimerPort implements TimerPort
{
    /**
     * The thread is a daemon so that pending timers do not keep the JVM alive.
     */
    private final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor(
                    runnable -> { Thread thread = new Thread( runnable, "rvm-timer" );
                                  thread.setDaemon( true );
                                  return thread; } );
    private final Map<String, ScheduledFuture<?>> pending = new ConcurrentHashMap<>();
    private final Consumer<Event> events;

    public SchedulerTimerPort( Consumer<Event> events )
    {
        this.events = events;
    }

    @Override
    public void schedule( String key, long delayMillis )
    {
        // Cancels any earlier timer under the same key first, so scheduling "x" at 500 ms and then
        // at 200 ms fires once, after 200 ms.
        cancel( key );
        pending.put( key, scheduler.schedule(
                () -> { pending.remove( key );
                        events.accept( new InputEvent.TimerFired( key ) ); },
                delayMillis, TimeUnit.MILLISECONDS ) );
    }

    @Override
    public void cancel( String key )
    {
        ScheduledFuture<?> future = pending.remove( key );
        if( future != null )
        {
            // false lets a timer that is already delivering its event finish instead of
            // interrupting it.
            future.cancel( false );
        }
    }

    @Override
    public void cancelAll()
    {
        pending.values().forEach( f -> f.cancel( false ) );
        pending.clear();
    }
}
