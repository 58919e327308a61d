/*
 * Keeps one process-wide record of the sorter door's commanded position and sends each move
 * through the L88MotorCore singleton, either returning at once or waiting on the blocking Await
 * call. Side moves and resets stop any running scan and clear the current tracking first, and
 * starting a scan also stops the previous one. A return to center from LEFT or RIGHT can start a
 * daemon thread that, while center-return monitoring is on, polls sorter current and fault for up
 * to one second, keeping last and peak current and reporting a fault once. Fields are volatile
 * because that thread writes them while callers read them.
 */
package com.torlarex.hardware.motor;

import java.util.function.Consumer;

public final class SorterDoorHandler {

    /**
     * The scan ends this long after it starts even if monitoring is still true; at the default 100
     * ms poll that is about ten polls.
     */
    private static final long MONITOR_TIMEOUT_MS = 1000L;
    private static final SorterDoorHandler INSTANCE = new SorterDoorHandler();

    /**
     * Not volatile; status copies it to a local so the null check and the call use the same
     * reference.
     */
    private Consumer<String> statusListener;

    /**
     * Re-read on every loop pass, so a change also affects a scan already running.
     */
    private volatile long pollMs = 100;
    /** Enables the observe-only scan after a return to center. Off by default. */
    private volatile boolean monitorCenterReturn = false;

    /**
     * Holds the last commanded target, not a read-back: it is set whether or not the move
     * succeeds.
     */
    private volatile Pos lastPos = Pos.UNKNOWN;
    /**
     * Records which side a center return came from; both reset methods put it back to UNKNOWN.
     */
    private volatile Pos preCenterSide = Pos.UNKNOWN;

    private volatile boolean monitoring = false;
    /**
     * -1 means no reading since the last clear; only a larger reading replaces it.
     */
    private volatile int maxCurrent = -1;
    private volatile int lastCurrent = -1;
    private volatile int pollCycle = 0;
    /**
     * Makes the fault status go out at most once per scan.
     */
    private volatile boolean faultSeen = false;
    private Thread monitorThread;

    private SorterDoorHandler() {}

    public static SorterDoorHandler get() {
        return INSTANCE;
    }

    public void setStatusListener(Consumer<String> listener) {
        this.statusListener = listener;
    }

    public Pos position() {
        return lastPos;
    }

    public boolean isMonitoring() {
        return monitoring;
    }

    public int maxCurrent() {
        return maxCurrent;
    }

    public int lastCurrent() {
        return lastCurrent;
    }

    public int pollCycle() {
        return pollCycle;
    }

    public long pollIntervalMs() {
        return pollMs;
    }

    public void setPollIntervalMs(long ms) {
        // Zero or negative values are ignored and the old interval stays.
        if (ms > 0) this.pollMs = ms;
    }

    private void status(String s) {
        Consumer<String> l = statusListener;
        if (l != null) {
            try {
                // A listener exception is swallowed so it cannot break a move call or end the
                // monitor loop.
                l.accept(s);
            } catch (Throwable t) {
                // listener errors are ignored
            }
        }
    }

    public void moveRight() {
        toSide(Pos.RIGHT, 1);
    }

    public void moveLeft() {
        toSide(Pos.LEFT, 3);
    }

    /** As moveRight(), but wait for the sorter to complete. */
    public boolean moveRightAwait() {
        return toSideAwait(Pos.RIGHT, 1);
    }

    /** As moveLeft(), but wait for the sorter to complete. */
    public boolean moveLeftAwait() {
        return toSideAwait(Pos.LEFT, 3);
    }

    /**
     * Move to center and wait. Coming from LEFT/RIGHT, arms the observe-only
     * return scan.
     */
    public boolean moveCenterAwait() {
        // Must be read before lastPos is overwritten below, or a side-to-center return would never
        // be detected.
        boolean returning = lastPos == Pos.LEFT || lastPos == Pos.RIGHT;
        if (returning) preCenterSide = lastPos;
        boolean ok = L88MotorCore.get().sorterAwait(2);
        lastPos = Pos.CENTER;
        if (returning) {
            status("door -> CENTER, scan current+servo-2 fault @" + pollMs + "ms (observe-only)");
            // startMonitoring itself checks monitorCenterReturn and runs no scan when it is off.
            startMonitoring();
        } else {
            status("door -> CENTER (no scan; not returning from a side)");
        }
        return ok;
    }

    /**
     * Clear the sorter alarm, reset the servo fault and confirm the sorter zero,
     * waiting for each.
     */
    public boolean resetToZeroAwait() {
        // Ends any scan before the tracking is cleared so the old loop stops updating it.
        stopMonitoring();
        maxCurrent = -1;
        lastCurrent = -1;
        preCenterSide = Pos.UNKNOWN;
        // The three steps run in order, each awaited, and a failure does not skip the later ones.
        boolean alarm = L88MotorCore.get().clearSorterAlarmAwait();
        boolean fault = L88MotorCore.get().resetServoFaultAwait();
        boolean zero = L88MotorCore.get().confirmSorterZeroAwait();
        lastPos = Pos.CENTER;
        status(
                "modbus reset -> alarm cleared "
                        + (alarm ? "ok" : "FAILED")
                        + ", servo fault reset "
                        + (fault ? "ok" : "FAILED")
                        + ", return to zero "
                        + (zero ? "ok" : "FAILED"));
        return alarm && fault && zero;
    }

    /** Shared body for moveRightAwait/moveLeftAwait. */
    private boolean toSideAwait(Pos dest, int speed) {
        stopMonitoring();
        maxCurrent = -1;
        lastCurrent = -1;
        // Set before the move starts, so position() reports the destination while the sorter is
        // still travelling.
        lastPos = dest;
        status("door -> " + dest + " (max current cleared)");
        return L88MotorCore.get().sorterAwait(speed);
    }

    /** Shared body for moveRight/moveLeft. */
    private void toSide(Pos dest, int speed) {
        stopMonitoring();
        maxCurrent = -1;
        lastCurrent = -1;
        lastPos = dest;
        status("door -> " + dest + " (max current cleared)");
        L88MotorCore.get().sorter(speed);
    }

    /**
     * Close the door (same call as moveCenterAwait but fire-and-forget) and, only
     * when center-return monitoring is on, arm the observe-only scan.
     */
    public void moveCenter() {
        boolean returning = lastPos == Pos.LEFT || lastPos == Pos.RIGHT;
        if (returning) preCenterSide = lastPos;
        L88MotorCore.get().sorter(2);
        lastPos = Pos.CENTER;
        if (returning && monitorCenterReturn) {
            status("door -> CENTER, scan current+servo-2 fault @" + pollMs + "ms (observe-only, no reset/reopen)");
            startMonitoring();
        } else {
            status("door -> CENTER" + (returning ? "" : " (not returning from a side)"));
        }
    }

    /**
     * Stop any monitor, zero the tracking, reset the servo fault and confirm the
     * sorter zero.
     */
    public void resetToZero() {
        stopMonitoring();
        maxCurrent = -1;
        lastCurrent = -1;
        preCenterSide = Pos.UNKNOWN;
        // Not awaited and results are ignored, unlike resetToZeroAwait.
        L88MotorCore.get().resetServoFault();
        L88MotorCore.get().confirmSorterZero();
        lastPos = Pos.CENTER;
        status("modbus reset -> servo fault reset + sorter return to zero");
    }

    public void setCenterReturnMonitoring(boolean enabled) {
        // Turning this off does not end a scan already running; the loop checks monitoring, not
        // this flag.
        this.monitorCenterReturn = enabled;
        status("center-return scan " + (enabled ? "on" : "off"));
    }

    public boolean isCenterReturnMonitoring() {
        return monitorCenterReturn;
    }

    private void startMonitoring() {
        // No scan unless center-return monitoring is enabled.
        stopMonitoring();
        if (!monitorCenterReturn) return;
        monitoring = true;
        // Cycle count and fault flag restart per scan, but maxCurrent keeps any earlier value.
        pollCycle = 0;
        faultSeen = false;
        final long start = System.currentTimeMillis();
        monitorThread =
                new Thread(
                        () -> {
                            // Stops when stopMonitoring clears the flag or MONITOR_TIMEOUT_MS has
                            // passed since start.
                            while (monitoring && System.currentTimeMillis() - start < MONITOR_TIMEOUT_MS) {
                                pollCycle++;
                                L88MotorCore.get()
                                        .readSorterCurrent(
                                                c -> {
                                                    lastCurrent = c;
                                                    if (c > maxCurrent) maxCurrent = c;
                                                });
                                // Observe-only; reported once per scan.
                                L88MotorCore.get()
                                        .readSorterFault(
                                                f -> {
                                                    if (f && !faultSeen) {
                                                        faultSeen = true;
                                                        status("servo-2 FAULT seen on center-return (observe-only)");
                                                    }
                                                });
                                try {
                                    Thread.sleep(pollMs);
                                } catch (InterruptedException e) {
                                    // An interrupt from stopMonitoring ends the thread at once
                                    // without the final status; monitoring is already false by
                                    // then.
                                    return;
                                }
                            }
                            // Reached on timeout or a cleared flag; reports poll count and peak,
                            // e.g. "stopped after 10 polls, max=...".
                            monitoring = false;
                            status("center-return scan stopped after " + pollCycle + " polls, max=" + maxCurrent);
                        },
                        "SorterDoor-monitor");
        // Daemon so a scan left running does not keep the JVM alive.
        monitorThread.setDaemon(true);
        monitorThread.start();
    }

    private void stopMonitoring() {
        // Clearing the flag before interrupting makes the loop exit even if the interrupt lands
        // outside sleep.
        monitoring = false;
        Thread t = monitorThread;
        if (t != null) t.interrupt();
        monitorThread = null;
    }

    public enum Pos {
        UNKNOWN,
        LEFT,
        CENTER,
        RIGHT
    }
}
