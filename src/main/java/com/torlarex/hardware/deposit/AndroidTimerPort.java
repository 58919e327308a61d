package com.torlarex.hardware.deposit;

import android.os.Handler;
import android.os.Looper;

import com.torlarex.velrabex.algorithm.port.TimerPort;
import com.torlarex.velrabex.events.Event;
import com.torlarex.velrabex.events.InputEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Timers on the main-thread handler.
 *
 * <p>A timer that runs out is delivered to the event stream as an
 * {@code InputEvent.TimerFired} carrying the timer's name.</p>
 */
public final class AndroidTimerPort implements TimerPort {

    private final Handler handler;
    /**
     * Touched only from the main thread in the shown code; the map is not synchronised, so calls
     * from other threads would race.
     */
    private final Map<String, Runnable> pending = new HashMap<>();
    private final Consumer<Event> events;

    public AndroidTimerPort(Consumer<Event> events) {
        this.handler = new Handler(Looper.getMainLooper());
        this.events = events;
    }

    @Override
    public void schedule(String name, long afterMillis) {
        // Scheduling the same name again replaces the earlier timer.
        cancel(name);
        // The task removes its own entry before firing, so a listener that reschedules the same
        // name from the event is not cancelled by this run.
        Runnable task = () -> {
            pending.remove(name);
            events.accept(new InputEvent.TimerFired(name));
        };
        pending.put(name, task);
        handler.postDelayed(task, afterMillis);
    }

    @Override
    public void cancel(String name) {
        Runnable task = pending.remove(name);
        if (task != null) {
            handler.removeCallbacks(task);
        }
    }

    @Override
    public void cancelAll() {
        // Callbacks are removed before the map is cleared; clearing first would lose the handles
        // needed to remove them.
        for (Runnable task : pending.values()) {
            handler.removeCallbacks(task);
        }
        pending.clear();
    }
}
