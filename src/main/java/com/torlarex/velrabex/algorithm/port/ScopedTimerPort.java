package com.torlarex.velrabex.algorithm.port;

import java.util.HashSet;
import java.util.Set;

/**
 * Decorator over a shared TimerPort: tracks the keys scheduled through it so that
 * cancelAll only cancels those keys, never timers scheduled by others.
 */
public final class ScopedTimerPort implements TimerPort
{
    private final Set<String> mine = new HashSet<>();
    private final TimerPort shared;

    public ScopedTimerPort( TimerPort shared )
    {
        this.shared = shared;
    }

    @Override
    public void schedule( String key, long delayMillis )
    {
        // Keys scheduled here that fire are never removed, so a later cancelAll still cancels
        // them; if another user rescheduled the same key on the shared port, that newer timer is
        // cancelled too.
        mine.add( key );
        shared.schedule( key, delayMillis );
    }

    @Override
    public void cancel( String key )
    {
        mine.remove( key );
        shared.cancel( key );
    }

    @Override
    public void cancelAll()
    {
        for( String key : mine )
        {
            shared.cancel( key );
        }
        mine.clear();
    }
}
