/*
 * Turns door switch readings from the sensor adapter into DoorsChanged events for a single
 * consumer. start installs onDoors as the adapter's door listener and then starts a daemon thread.
 * That thread waits in one-second slices for the board's first status and emits the current doors
 * once. stop clears the running flag and removes the listener. Both the first report and every
 * pushed change end in onDoors.
 */
package com.torlarex.hardware.init;

import com.torlarex.domain.hardware.DoorState;
import com.torlarex.hardware.l88.L88SensorAdapter;
import com.torlarex.hardware.log.HwLog;
import com.torlarex.velrabex.events.Event;
import com.torlarex.velrabex.events.InputEvent;

import java.util.function.Consumer;

/**
 * Reports the L88 door switches: the doors as they are once the control board has spoken, then
 * each change the control board pushes, as a {@link InputEvent.DoorsChanged}.
 */
public final class L88DoorMonitor {

    private final Consumer<Event> events;
    /**
     * It is volatile because the waiting thread reads it while stop writes it from another thread.
     * The wait loop tests it between waits, and no first report is sent once it is false.
     */
    private volatile boolean running;

    public L88DoorMonitor(Consumer<Event> events) {
        this.events = events;
    }

    public void start() {
        // The listener is installed before the first-status wait starts, so a change pushed while
        // the thread waits is also reported.
        L88SensorAdapter sensors = L88SensorAdapter.get();
        sensors.setDoorListener(this::onDoors);
        running = true;
        // The adapter reports changes only; the doors as they are come from the board's first status.
        Thread first = new Thread(() -> {
            while (running && !sensors.awaitFirstStatus(1_000L)) {
                // the board has not spoken yet
            }
            if (running) {
                onDoors(new DoorState(sensors.isUpperDoorClosed(), sensors.isUpperDoorLocked(),
                        sensors.isLowerDoorClosed(), sensors.isLowerDoorLocked(), sensors.isBackDoorStatus(),
                        sensors.isCompactorPlaced()));
            }
        }, "l88-doors-first");
        first.setDaemon(true);
        first.start();
        HwLog.get().i("[L88DoorMonitor.start] door switches are now events");
    }

    public void stop() {
        running = false;
        L88SensorAdapter.get().setDoorListener(null);
    }

    private void onDoors(DoorState state) {
        // The DoorState's compactor flag is not passed on; only the five door fields reach the
        // event.
        events.accept(new InputEvent.DoorsChanged(state.upperClosed, state.upperLocked,
                state.lowerClosed, state.lowerLocked, state.backClosed));
    }
}
