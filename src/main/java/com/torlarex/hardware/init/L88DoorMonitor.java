package com.torlarex.hardware.init;

import com.torlarex.domain.hardware.DoorState;
import com.torlarex.hardware.l88.L88SensorAdapter;
import com.torlarex.hardware.log.HwLog;
import com.torlarex.velrabex.events.Event;
import com.torlarex.velrabex.events.InputEvent;

import java.util.function.Consumer;

/** Reports the L88 door switches: each change the control board pushes becomes a {@link InputEvent.DoorsChanged}. */
public final class L88DoorMonitor {

    private final Consumer<Event> events;

    public L88DoorMonitor(Consumer<Event> events) {
        this.events = events;
    }

    public void start() {
        L88SensorAdapter.get().setDoorListener(this::onDoors);
        HwLog.get().i("[L88DoorMonitor.start] door switches are now events");
    }

    public void stop() {
        L88SensorAdapter.get().setDoorListener(null);
    }

    private void onDoors(DoorState state) {
        events.accept(new InputEvent.DoorsChanged(state.upperClosed, state.upperLocked,
                state.lowerClosed, state.lowerLocked, state.backClosed));
    }
}
