package com.torlarex.velrabex.algorithm.signal;

import com.torlarex.velrabex.algorithm.AlgorithmLog;
import com.torlarex.velrabex.algorithm.EventBus;
import com.torlarex.velrabex.events.Event;
import com.torlarex.velrabex.events.HardwareEvent;
import com.torlarex.velrabex.events.InputEvent;
import com.torlarex.velrabex.events.OutputEvent;
import com.torlarex.velrabex.events.SignalColour;

/**
 * Drives the entrance status light from the same {@link OutputEvent.DisplayStatusChanged} the
 * screen shows: GREEN when the status allows going ahead, the busy colour (BLUE by default)
 * while busy, RED otherwise, and OFF while the screen is switched off.
 */
public final class EntranceLightPolicy implements EventBus.Listener {

    /** Whatever switches the real light. */
    public interface SignalLight {
        void show(SignalColour colour);
    }

    /**
     * Never GREEN, OFF or null: every path that sets it goes through busyColourOf.
     */
    private SignalColour busyColour = SignalColour.BLUE;
    private OutputEvent.DisplayStatusChanged status;
    private boolean switchedOff;
    private boolean takingNext;
    private boolean initRunning;

    private final SignalLight light;

    /**
     * Last colour sent to the light; null forces the next computed colour to be sent.
     */
    private SignalColour shown;

    public EntranceLightPolicy(EventBus bus, SignalLight light) {
        this.light = light;
        bus.subscribe(this);
    }

    @Override
    public synchronized void onEvent(Event event) {
        if (event instanceof HardwareEvent.InitStarted) {
            initRunning = true;
        } else if (event instanceof HardwareEvent.InitCompleted) {
            initRunning = false;
            // Forget the colour last sent so the next one goes out again.
            shown = null;
        } else if (event instanceof OutputEvent.ScreenSwitched) {
            switchedOff = !((OutputEvent.ScreenSwitched) event).on;
            // The screen switch goes through even if the colour computed matches the one last
            // sent.
            shown = null;
            apply();
        } else if (event instanceof OutputEvent.ReadyForNextContainer) {
            takingNext = true;
            apply();
        } else if (event instanceof OutputEvent.StateChanged) {
            String to = ((OutputEvent.StateChanged) event).to;
            // The machine has moved on from waiting for the next container.
            if (!"WAIT_BARCODE".equals(to) && !"IDLE".equals(to) && takingNext) {
                // Other states only clear the flag and wait for the next display status to
                // repaint.
                takingNext = false;
                // Only re-apply when a container is being returned.
                if ("WAIT_RETURN".equals(to)) {
                    apply();
                }
            }
        } else if (event instanceof OutputEvent.ContainerRejected) {
            // A rejection withdraws the permission to put the next container in.
            takingNext = false;
        } else if (event instanceof InputEvent.DepositStarted
                || event instanceof OutputEvent.DepositEnded) {
            takingNext = false;
        }
        // Checked separately from the chain above, so the latest display status is always stored
        // and applied.
        if (event instanceof OutputEvent.DisplayStatusChanged) {
            status = (OutputEvent.DisplayStatusChanged) event;
            apply();
        }
    }

    /**
     * What colour a status needs. {@code previous} is the configured busy colour.
     *
     * @param switchedOff the front screen is switched off — the light is off as well.
     */
    public static SignalColour colourFor(OutputEvent.DisplayStatusChanged status,
                                         SignalColour previous, boolean switchedOff) {
        return colourFor(status, previous, switchedOff, false);
    }

    /**
     * As {@link #colourFor(OutputEvent.DisplayStatusChanged, SignalColour, boolean)}, with one
     * more fact: whether the next container may already go in.
     */
    public static SignalColour colourFor(OutputEvent.DisplayStatusChanged status,
                                         SignalColour previous, boolean switchedOff,
                                         boolean takingNext) {
        if (switchedOff) {
            return SignalColour.OFF;
        }
        if (status == null) {
            // No status yet means no colour, and apply then sends nothing.
            return null;
        }
        // GREEN while the next container may go in, even though the last one is returned.
        if (takingNext && status.status == OutputEvent.DisplayStatusChanged.Status.RETURNED) {
            return SignalColour.GREEN;
        }
        switch (status.tone()) {
            case GO:
                return SignalColour.GREEN;
            case BUSY:
                // previous is filtered again, so a GREEN or OFF passed in still yields BLUE.
                return busyColourOf(previous);
            default:
                return SignalColour.RED;
        }
    }

    /** Sets the colour shown while busy; GREEN, OFF and null mean BLUE. */
    public synchronized void setBusyColour(SignalColour colour) {
        SignalColour adopted = busyColourOf(colour);
        // Returns early when the colour stays the same, so nothing is re-applied.
        if (adopted == busyColour) {
            return;
        }
        busyColour = adopted;
        apply();
    }

    /** What the light is asked to be showing just now. */
    public synchronized SignalColour colour() {
        return colourFor(status, busyColour, switchedOff, takingNext);
    }

    private static SignalColour busyColourOf(SignalColour declared) {
        // GREEN, OFF and null fall back to blue.
        return declared == null || declared == SignalColour.GREEN
                || declared == SignalColour.OFF ? SignalColour.BLUE : declared;
    }

    private void apply() {
        // Nothing is sent to the light while init runs.
        if (initRunning) {
            return;
        }
        SignalColour colour = colour();
        // Skips a repeat of the colour already shown, so the light is told only of changes.
        if (colour == null || colour == shown) {
            return;
        }
        shown = colour;
        AlgorithmLog.Holder.get().info("[EntranceLightPolicy.apply] entrance light " + colour
                + " (" + (switchedOff ? "switched off at the front"
                          : status.status + (takingNext && status.status
                          == OutputEvent.DisplayStatusChanged.Status.RETURNED
                          ? ", next container may go in" : "")) + ")");
        light.show(colour);
    }

    /** Runs an action after a delay. */
    public interface Delay {
        void after(long millis, Runnable action);
    }
}
