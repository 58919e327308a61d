/*
 * Bridges the sensor adapter's light-barrier callback to the event consumer. start installs onEyes
 * as the listener, and stop removes it. Each state is read eye by eye, 1 to 4, into one
 * PhotoEyesChanged. No initial state is sent, so events begin with the first change the adapter
 * pushes.
 */
package com.torlarex.hardware.init;

import com.torlarex.domain.hardware.LightBarrierState;
import com.torlarex.hardware.l88.L88SensorAdapter;
import com.torlarex.hardware.log.HwLog;
import com.torlarex.velrabex.events.Event;
import com.torlarex.velrabex.events.InputEvent;

import java.util.function.Consumer;

/** Reports the board's four photo eyes: each change becomes a {@link InputEvent.PhotoEyesChanged}. */
public final class L88PhotoEyeMonitor {

    private final Consumer<Event> events;

    public L88PhotoEyeMonitor(Consumer<Event> events) {
        this.events = events;
    }

    public void start() {
        L88SensorAdapter.get().setLightBarrierListener(this::onEyes);
        HwLog.get().i("[L88PhotoEyeMonitor.start] photo eyes are now events");
    }

    public void stop() {
        L88SensorAdapter.get().setLightBarrierListener(null);
    }

    private void onEyes(LightBarrierState state) {
        events.accept(new InputEvent.PhotoEyesChanged(state.isActive(1), state.isActive(2),
                state.isActive(3), state.isActive(4)));
    }
}
