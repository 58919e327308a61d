package com.torlarex.hardware.deposit;

import android.os.Handler;
import android.os.Looper;

import com.torlarex.hardware.init.L88ManualControls;
import com.torlarex.hardware.l88.L88SensorAdapter;
import com.torlarex.hardware.log.HwLog;
import com.torlarex.hardware.motor.BeltSettings;
import com.torlarex.hardware.motor.L88MotorCore;
import com.torlarex.hardware.motor.SorterDoorHandler;
import com.torlarex.velrabex.algorithm.port.CompactorPort;
import com.torlarex.velrabex.algorithm.port.ConveyorPort;
import com.torlarex.velrabex.algorithm.port.DoorPort;
import com.torlarex.velrabex.algorithm.port.LightPort;
import com.torlarex.velrabex.algorithm.port.MetalDetectorPort;
import com.torlarex.velrabex.algorithm.port.Ports;
import com.torlarex.velrabex.algorithm.port.ScalePort;
import com.torlarex.velrabex.algorithm.port.ScannerPort;
import com.torlarex.velrabex.algorithm.port.SorterPort;
import com.torlarex.velrabex.algorithm.port.TimerPort;
import com.torlarex.velrabex.algorithm.port.VisionPort;
import com.torlarex.velrabex.events.Event;
import com.torlarex.velrabex.events.InputEvent;

import java.util.function.Consumer;

/**
 * The hardware ports of the algorithm driver: belt, compactor, flap, sorter,
 * scale, metal detector, light and scanners backed by the L88 motor controllers.
 */
public final class L88DepositPorts {

    /** How long the belt runs at the kick stage before switching to full speed. */
    private static final long KICK_MILLIS = 100L;

    /** Added to the duration of every measured run. */
    private static final long EXIT_BUFFER_MILLIS = 150L;

    /** Speed-profile stage for full belt speed. */
    private static final int FULL_STAGE = 1;
    /** What the belt kick and the creep use — the same profile entry. */
    private static final int KICK_STAGE = 4;

    /**
     * Equal to KICK_STAGE, so the creep and the kick share one speed-profile entry and the run
     * pricing below reads that entry as the kick speed.
     */
    private static final int CREEP_STAGE = 4;

    /** Delay between starting a metal measurement and reading the board. */
    private static final long METAL_SAMPLE_MILLIS = 300L;

    /** How recently the metal board must have answered to be trusted. */
    private static final long METAL_ALIVE_MILLIS = 2000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Consumer<Event> events;
    private final L88ScaleBridge scale;
    private final int plasticBin;
    private final int aluminiumBin;

    /**
     * Volatile because toBin may be called off the handler thread while open reads it; the other
     * belt and flap fields are only safe on the main thread.
     */
    private volatile Side target = Side.RIGHT;

    /**
     * Last commanded belt action; a belt already running forward is not kicked
     * again. -1 until the first command.
     */
    private int lastBeltAction = -1;
    /**
     * Non-null only between the kick command and the switch to full speed; it doubles as "belt is
     * spinning up forward".
     */
    private Runnable kick;

    /** Stops the belt once a measured run is over. */
    private Runnable timedStop;

    /** The delayed flap close. */
    private Runnable pendingClose;

    /** Flap side: LEFT for the aluminium bin, RIGHT for the plastic bin. */
    private enum Side { LEFT, RIGHT }

    public L88DepositPorts(Consumer<Event> events, int plasticBin, int aluminiumBin) {
        this.events = events;
        this.scale = new L88ScaleBridge(events);
        this.plasticBin = plasticBin;
        this.aluminiumBin = aluminiumBin;
    }

    /** Build the algorithm driver's port set over the live L88 hardware. */
    public Ports ports(VisionPort vision, TimerPort timer) {
        return new Ports(conveyor(), compactor(), door(), sorter(), scalePort(),
                vision, metalDetector(), light(), scanner(), timer);
    }

    // ---------------------------------------------------------------- belt

    private ConveyorPort conveyor() {
        return new ConveyorPort() {
            @Override
            public void forward() {
                cancelTimedStop();
                forwardWithKick();
            }

            @Override
            public void forwardDistance(int millimetres) {
                cancelTimedStop();
                // A belt already running forward needs no spin-up time in the
                // run horizon.
                boolean alreadyForward = kick == null && lastBeltAction == BeltSettings.forward(FULL_STAGE);
                forwardWithKick();
                long millis = runMillisFor(millimetres, alreadyForward);
                // A zero horizon comes from a non-positive distance or a speed configured to zero;
                // the belt then keeps running forward with no timed stop.
                if (millis <= 0) {
                    return; // nothing to wait for; the belt runs until the next command
                }
                HwLog.get().i("[L88DepositPorts.forwardDistance] "
                        + millimetres + " mm ≈ " + millis + " ms at the configured belt speed, then the belt stops");
                timedStop = () -> {
                    timedStop = null;
                    HwLog.get().i("[L88DepositPorts.forwardDistance] the measured run is over — belt stops");
                    // The kick is cancelled first so a pending switch to full speed cannot restart
                    // the belt after this stop.
                    stopKick();
                    drive("stop (measured run over)", 0);
                };
                handler.postDelayed(timedStop, millis);
            }

            @Override
            public void creepDistance(int millimetres) {
                cancelTimedStop();
                // Without stopping the kick, its pending full-speed switch would override the
                // creep 100 ms later.
                stopKick();
                drive("forward (creep)", BeltSettings.forward(CREEP_STAGE));
                long millis = creepMillisFor(millimetres);
                if (millis <= 0) {
                    return; // no horizon; the belt creeps until the next command
                }
                HwLog.get().i("[L88DepositPorts.creepDistance] creeping "
                        + millimetres + " mm ≈ " + millis + " ms, then the belt stops");
                timedStop = () -> {
                    timedStop = null;
                    drive("stop (crept far enough)", 0);
                    HwLog.get().i("[L88DepositPorts.creepDistance] the measured creep is over — belt stops");
                    // report the finished creep to the algorithm
                    events.accept(new InputEvent.BeltRunFinished());
                };
                handler.postDelayed(timedStop, millis);
            }

            @Override
            public void forwardSlow() {
                // A timed stop from an earlier run must not stop the belt
                // behind this command's back.
                cancelTimedStop();
                stopKick();
                drive("forward (creep)", BeltSettings.forward(CREEP_STAGE));
            }

            @Override
            public void reverse() {
                cancelTimedStop();
                stopKick();
                drive("reverse", BeltSettings.reverse(CREEP_STAGE));
            }

            @Override
            public void stop() {
                cancelTimedStop();
                stopKick();
                drive("stop", 0);
            }
        };
    }

    /**
     * The time the belt needs to creep {@code millimetres} at the creep speed.
     */
    private long creepMillisFor(int millimetres) {
        if (millimetres <= 0) {
            return 0;
        }
        float[] profile = BeltSettings.speedProfile();
        // Stages are 1-based; the index is clamped so a profile shorter than the stage uses its
        // last entry, e.g. a 2-entry profile gives index 1 for stage 4. An empty profile makes the
        // index -1 and throws.
        float creepMmPerSecond = profile[Math.min(profile.length, CREEP_STAGE) - 1];
        if (creepMmPerSecond <= 0f) {
            return 0; // no creep speed, no horizon to price the distance in
        }
        // Example: 30 mm at 60 mm/s gives 500 ms. No exit buffer is added here, unlike a measured
        // run.
        return Math.round(millimetres / creepMmPerSecond * 1000f);
    }

    /**
     * The time a measured run needs to cover {@code millimetres}.
     * {@code alreadyRunning} means the belt is at full speed already, so the
     * whole distance is priced at full speed; otherwise the first tenth of a
     * second is priced at the kick speed.
     */
    private long runMillisFor(int millimetres, boolean alreadyRunning) {
        if (millimetres <= 0) {
            return 0;
        }
        float[] profile = BeltSettings.speedProfile();
        float creepMmPerSecond = profile[Math.min(profile.length, CREEP_STAGE) - 1];
        float fullMmPerSecond = profile[Math.min(profile.length, FULL_STAGE) - 1];
        if (creepMmPerSecond <= 0f || fullMmPerSecond <= 0f) {
            return 0; // a configured-away speed has no horizon to price speed in
        }
        long millis;
        if (alreadyRunning) {
            millis = Math.round(millimetres / fullMmPerSecond * 1000f);
        } else {
            // A short run fits entirely into the first tenth of a second at
            // the kick speed.
            boolean fitsRamp = creepMmPerSecond * 0.1d >= millimetres;
            if (fitsRamp) {
                millis = Math.round(millimetres / creepMmPerSecond * 1000f);
            } else {
                // Example: 100 mm with kick 60 mm/s and full 200 mm/s gives (100 - 6) / 200 = 470
                // ms, plus 100 ms of kick is 570 ms, plus the 150 ms buffer is 720 ms.
                long acceleration = Math.round(
                        (millimetres - creepMmPerSecond * 0.1d) / fullMmPerSecond * 1000d);
                millis = acceleration + KICK_MILLIS;
            }
        }
        // The buffer is added to every positive horizon, including the already-running and
        // short-run cases.
        return millis + EXIT_BUFFER_MILLIS;
    }

    private void cancelTimedStop() {
        if (timedStop == null) {
            return;
        }
        handler.removeCallbacks(timedStop);
        timedStop = null;
    }

    /** Forward onto the belt, starting at the kick stage before full speed. */
    private void forwardWithKick() {
        // A belt already running forward is not kicked again.
        if (kick != null || lastBeltAction == BeltSettings.forward(FULL_STAGE)) {
            HwLog.get().d("[L88DepositPorts.forwardWithKick] the belt is already running forward");
            return;
        }
        stopKick();
        drive("forward (kick)", BeltSettings.forward(KICK_STAGE));
        kick = () -> {
            kick = null;
            drive("forward", BeltSettings.forward(FULL_STAGE));
        };
        handler.postDelayed(kick, KICK_MILLIS);
    }

    private void stopKick() {
        if (kick == null) {
            return;
        }
        handler.removeCallbacks(kick);
        kick = null;
    }

    /** Send a belt action to the motor core and remember it. */
    private void drive(String what, int action) {
        HwLog.get().d("[L88DepositPorts.drive] belt " + what + " → action " + action);
        // Recorded even when the motor core rejects the action, so the kick check follows the last
        // command, not the motor state.
        lastBeltAction = action;
        if (!L88MotorCore.get().conveyor(action)) {
            HwLog.get().w("[L88DepositPorts.drive] belt " + what + " was not accepted");
        }
    }

    // ----------------------------------------------------------- compactor

    private CompactorPort compactor() {
        return new CompactorPort() {
            @Override
            public void start() {
                // 1 starts and 0 stops the compactor as passed to the motor core; no timing or
                // state is kept here.
                L88MotorCore.get().compactor(1);
            }

            @Override
            public void stop() {
                L88MotorCore.get().compactor(0);
            }
        };
    }

    // --------------------------------------------------------------- door

    /**
     * The sorter keeps its target side until the flap opens: the configured
     * aluminium bin is the left side, the plastic bin the right one; any other
     * bin keeps the current side.
     */
    private SorterPort sorter() {
        return new SorterPort() {
            @Override
            public void toBin(int binNumber) {
                // The aluminium bin is checked first, so when both configured numbers are equal
                // that bin goes to the left side.
                if (binNumber == aluminiumBin) {
                    target = Side.LEFT;
                } else if (binNumber == plasticBin) {
                    target = Side.RIGHT;
                } else {
                    HwLog.get().w("[L88DepositPorts.toBin] unknown bin "
                            + binNumber + ", keeping " + target);
                    return;
                }
                HwLog.get().d("[L88DepositPorts.toBin] bin " + binNumber + " → " + target);
            }

            @Override
            public void toCenter() {
                // Moves the flap at once, unlike toBin, which only chooses the side used by the
                // next open.
                SorterDoorHandler.get().moveCenter();
            }
        };
    }

    private DoorPort door() {
        return new DoorPort() {
            @Override
            public void open() {
                // A close still pending from earlier must not shut this opening.
                cancelPendingClose();
                HwLog.get().i("[L88DepositPorts.open] flap to " + target);
                // Only LEFT goes left; RIGHT, the initial value, sends every other opening to the
                // right side.
                if (target == Side.LEFT) SorterDoorHandler.get().moveLeft();
                else SorterDoorHandler.get().moveRight();
            }

            @Override
            public void close() {
                cancelPendingClose();
                HwLog.get().i("[L88DepositPorts.close] flap back to centre");
                SorterDoorHandler.get().moveCenter();
            }

            @Override
            public void closeAfter(long millis) {
                cancelPendingClose();
                // A zero or negative delay closes at once rather than posting a zero-delay task.
                if (millis <= 0) {
                    SorterDoorHandler.get().moveCenter();
                    return;
                }
                HwLog.get().d("[L88DepositPorts.closeAfter] holding the flap open for " + millis + " ms");
                pendingClose = () -> {
                    pendingClose = null;
                    SorterDoorHandler.get().moveCenter();
                };
                handler.postDelayed(pendingClose, millis);
            }
        };
    }

    private void cancelPendingClose() {
        if (pendingClose == null) return;
        handler.removeCallbacks(pendingClose);
        pendingClose = null;
    }

    // ------------------------------------------------------------- scale

    private ScalePort scalePort() {
        return new ScalePort() {
            @Override
            public void zero() {
                // Qualified because the anonymous ScalePort's own methods share the names zero and
                // the like with the bridge.
                L88DepositPorts.this.scale.zero();
            }

            @Override
            public void startWeighing() {
                L88DepositPorts.this.scale.startWeighing();
            }

            @Override
            public void stopWeighing() {
                L88DepositPorts.this.scale.stopWeighing();
            }
        };
    }

    // -------------------------------------------------------------- metal

    private MetalDetectorPort metalDetector() {
        return new MetalDetectorPort() {
            @Override
            public void startMeasurement() {
                // Taken before the delay so the reading covers metal seen from the command on, not
                // only from the read 300 ms later.
                long commandedAt = System.currentTimeMillis();
                // Give the board time to report before reading.
                handler.postDelayed(() -> {
                    // Checks that the board answered within the last 2000 ms; only a live board's
                    // zero is sent as "no metal".
                    if (!L88SensorAdapter.get().isMetalBoardAlive(METAL_ALIVE_MILLIS)) {
                        // Board silence is not "no metal": no reading is sent.
                        HwLog.get().w("[L88DepositPorts.startMeasurement] metal board silent, no reading sent");
                        return;
                    }
                    int signal = L88SensorAdapter.get().metalDetectedSince(commandedAt);
                    HwLog.get().i("[L88DepositPorts.startMeasurement] metal "
                            + (signal == 0 ? "not detected" : "detected (" + signal + ")"));
                    events.accept(new InputEvent.MetalMeasured(signal));
                }, METAL_SAMPLE_MILLIS);
            }
        };
    }

    // -------------------------------------------------------------- light

    /** The inside lamp and the barcode readers, switched through the manual controls. */
    private LightPort light() {
        return new LightPort() {
            @Override
            public void set(boolean on) {
                // Through the manual controls; per the class comment this switch also concerns the
                // barcode readers, while scanner() switches those readers separately.
                L88ManualControls.light(on);
                HwLog.get().i("[L88DepositPorts.light] inside lamp " + (on ? "on" : "off"));
            }
        };
    }

    private ScannerPort scanner() {
        return new ScannerPort() {
            @Override
            public void setEnabled(boolean on) {
                L88ManualControls.scanners(on);
                HwLog.get().i("[L88DepositPorts.scanner] barcode readers " + (on ? "on" : "off"));
            }
        };
    }
}
