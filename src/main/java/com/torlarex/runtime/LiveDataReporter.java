package com.torlarex.runtime;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.torlarex.backend.api.ActiveBackends;
import com.torlarex.backend.api.Backend;
import com.torlarex.backend.api.BackendException;
import com.torlarex.backend.api.LiveDataSink;
import com.torlarex.backend.api.MachineCommand;
import com.torlarex.backend.api.MachineSession;
import com.torlarex.hardware.motor.PlcServo;
import com.torlarex.hardware.motor.ServoDrives;

import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Sends live machine data to one backend while a live-data window is open:
 * drive speed/torque/peak/deviation and phase current for both servo axes,
 * selected drive parameters, and the state of the eyes.
 *
 * <p>Owns the window's state and its countdown. A start opens the window for
 * a number of seconds (or moves the deadline of one already open); the report
 * loop then sends one report per second until the time is up, the backend
 * says stop, or several reports in a row fail.
 *
 * <p>Drive actions (servo fault reset, restart, parameter write) are carried
 * out on the command executor and followed by a single report once the drive
 * has written a new message, unless a window is open and its loop reports
 * anyway.
 */
final class LiveDataReporter {

    /** window length when the command gives none or an invalid one. */
    static final int DEFAULT_SECONDS = 30;

    /** the longest single window. */
    static final int MAX_SECONDS = 120;

    /** reports are one second apart. */
    static final long ROUND_MS = 1000L;

    /** failed reports in a row after which the window closes. */
    static final int MAX_FAILURES = 3;

    /**
     * How long a report after a drive action waits for a new drive message,
     * and how often it looks.
     */
    static final long DRIVE_MESSAGE_WAIT_MS = 3_000L;
    private static final long DRIVE_MESSAGE_POLL_MS = 100L;

    /** Parameters that may be written remotely, per axis. */
    static final PlcServo.DriveParameter[] COMPACTOR_SETTABLE = {
            PlcServo.DriveParameter.FORWARD_TORQUE_LIMIT,
            PlcServo.DriveParameter.OVERLOAD_TIME,
            PlcServo.DriveParameter.MOVING_AVERAGE_TIME,
    };
    static final PlcServo.DriveParameter[] SORTER_SETTABLE = {
            PlcServo.DriveParameter.FORWARD_TORQUE_LIMIT,
            PlcServo.DriveParameter.OVERLOAD_TIME,
            PlcServo.DriveParameter.POSITION_COMMAND_FILTER_TIME,
    };

    /** The active backends: a primary and its mirrors. */
    private final java.util.function.Supplier<ActiveBackends> backends;
    /** Read at every report. */
    private final java.util.function.Supplier<MachineSession> session;
    private final ServoDrives drives;
    private final Eyes eyes;
    /** A deposit is running: a remote drive action is refused. */
    private final BooleanSupplier depositRunning;
    /** runs the report loop. */
    private final Executor loop;
    /** runs drive actions and the reports that follow them. */
    private final Executor commands;
    private final Timing timing;
    private final Consumer<String> log;

    /** guards deadlineMs, running and windowBackend. */
    private final Object lock = new Object();
    /** elapsed-ms instant the open window ends; 0 = closed. */
    private long deadlineMs = 0L;
    /** is the report loop running. */
    private boolean running = false;
    /** the drive parameters are read again at the next report. */
    private volatile boolean parametersStale = true;
    /** last parameter reading of the compactor drive. */
    private volatile JsonObject compactorParameters;
    /** last parameter reading of the sorter drive. */
    private volatile JsonObject sorterParameters;

    /** Key of the backend the open window reports to. */
    private String windowBackend;

    LiveDataReporter(java.util.function.Supplier<ActiveBackends> backends,
                     java.util.function.Supplier<MachineSession> session, ServoDrives drives,
                     Eyes eyes, BooleanSupplier depositRunning, Executor loop,
                     Executor commands, Timing timing, Consumer<String> log) {
        this.backends = backends;
        this.session = session;
        this.drives = drives;
        this.eyes = eyes;
        this.depositRunning = depositRunning;
        this.loop = loop;
        this.commands = commands;
        this.timing = timing;
        this.log = log;
    }

    /**
     * Opens or extends the send window; reports go to the backend whose key
     * is {@code windowBackend}.
     */
    void start(String windowBackend, MachineCommand command) {
        int seconds = durationSeconds(command.param("seconds"));
        synchronized (lock) {
            // The deadline is set from now, not added to the old one, so a second start can
            // shorten an open window as well as lengthen it. With 30 s, the window ends 30 000 ms
            // after this reading.
            deadlineMs = timing.elapsed() + seconds * ROUND_MS;
            this.windowBackend = windowBackend;
            if (running) {
                // The running loop carries on with the new deadline.
                log.accept("[LiveDataReporter.start] window running"
                        + " — set to " + seconds + " s from now");
                return;
            }
            // Claimed before leaving the lock so only one loop runs.
            running = true;
        }
        // A fresh window reads the drive parameters again.
        parametersStale = true;
        log.accept("[LiveDataReporter.start] live data for " + seconds
                + " s to " + windowBackend);
        // The flag was claimed under the lock, so only this call reaches here until the loop
        // clears it again.
        loop.execute(this::run);
    }

    /** Is a window open. */
    boolean running() {
        synchronized (lock) {
            return running;
        }
    }

    /** The window's seconds; missing or bad → the default, capped. */
    static int durationSeconds(String raw) {
        int seconds;
        try {
            seconds = Integer.parseInt(raw == null ? "" : raw.trim());
        } catch (NumberFormatException e) {
            return DEFAULT_SECONDS;
        }
        if (seconds <= 0) {
            return DEFAULT_SECONDS;
        }
        return Math.min(seconds, MAX_SECONDS);
    }

    /** Whole seconds left, rounded up: 29.2 s reads 30. */
    static int remainingSeconds(long deadlineMs, long nowMs) {
        long left = deadlineMs - nowMs;
        if (left <= 0) {
            return 0;
        }
        return (int) ((left + 999L) / 1000L);
    }

    /**
     * The report loop: a round per second until the window runs out, the
     * backend says stop, or too many reports in a row fail.
     */
    private void run() {
        int failures = 0;
        while (true) {
            long roundStart = timing.elapsed();
            int remaining;
            String target;
            synchronized (lock) {
                // The check and the clearing of running happen under one lock. A start that comes
                // in while the loop is ending therefore either sets a deadline this round sees, or
                // finds running false and starts a new loop.
                remaining = remainingSeconds(deadlineMs, roundStart);
                if (remaining == 0) {
                    running = false;
                    log.accept("[LiveDataReporter.run] ended: time is up");
                    return;
                }
                target = windowBackend;
            }
            try {
                boolean stop = send(target, measure(remaining));
                // Only failures in a row count. One good report brings the count back to zero.
                failures = 0;
                if (stop) {
                    end("the backend said stop");
                    return;
                }
            } catch (Exception e) {
                failures++;
                log.accept("[LiveDataReporter.run] report " + failures + " of "
                        + MAX_FAILURES + " failed: " + e.getMessage());
                if (failures >= MAX_FAILURES) {
                    // The text says 3; it matches MAX_FAILURES only while that constant is 3.
                    end("3 failed reports in a row");
                    return;
                }
            }
            // The time taken by the round is taken off the pause. A round of 300 ms sleeps 700 ms,
            // so reports stay about one second apart; a round over 1000 ms goes on with no pause.
            long rest = ROUND_MS - (timing.elapsed() - roundStart);
            if (rest > 0) {
                timing.sleep(rest);
            }
        }
    }

    /** Closes the window: the deadline clears, the flag drops. */
    private void end(String why) {
        synchronized (lock) {
            running = false;
            deadlineMs = 0L;
        }
        log.accept("[LiveDataReporter.run] ended: " + why);
    }

    /**
     * One report to the target through its live-data sink. True means the
     * backend asked to stop. Nowhere to send is an error.
     */
    private boolean send(String target, JsonObject data) throws BackendException {
        Backend b = find(target);
        LiveDataSink sink = (b == null) ? null : b.liveData();
        MachineSession s = session.get();
        // A missing backend, sink or session throws, so it counts toward MAX_FAILURES in the loop,
        // like a failed send.
        if (sink == null || s == null) {
            throw new BackendException("nowhere to send live data for " + target);
        }
        return sink.report(s, data.toString());
    }

    /** The active backend with the given key, primary or mirror, or null. */
    private Backend find(String target) {
        ActiveBackends ab = backends.get();
        if (ab == null || target == null) {
            return null;
        }
        // The primary is compared first, so it wins when a mirror has the same key.
        if (ab.primary.key().equals(target)) {
            return ab.primary;
        }
        for (Backend m : ab.mirrors) {
            if (m.key().equals(target)) {
                return m;
            }
        }
        return null;
    }

    /**
     * The report body. Drive values are read every time; the drive parameters
     * only while they are stale.
     */
    JsonObject measure(int remaining) {
        MachineSession s = session.get();
        boolean supported = drives.supported();
        // Stays stale only if neither axis returned any parameter.
        if (supported && parametersStale) {
            compactorParameters = parameters(PlcServo.Axis.COMPACTOR, COMPACTOR_SETTABLE);
            sorterParameters = parameters(PlcServo.Axis.SORTER, SORTER_SETTABLE);
            // If either axis returned at least one parameter, the reading is kept and not taken
            // again until something marks it stale.
            parametersStale = compactorParameters.size() == 0 && sorterParameters.size() == 0;
        }

        JsonObject data = new JsonObject();
        if (s != null) {
            data.addProperty("serialNumber", s.serialNumber);
        }
        // Epoch seconds.
        data.addProperty("measuredAt", timing.wall() / 1000L);
        long plcVersion = drives.plcFirmware();
        if (plcVersion > 0) {
            data.addProperty("plcVersion", String.valueOf(plcVersion));
        }
        data.addProperty("driveValuesSupported", supported);
        // Drive values and phase current are read independently.
        data.add("compactor", driveValues(supported
                ? drives.sample(PlcServo.Axis.COMPACTOR) : null,
                drives.read(PlcServo.Axis.COMPACTOR, PlcServo.DriveParameter.PHASE_CURRENT)));
        data.add("sorter", driveValues(supported
                ? drives.sample(PlcServo.Axis.SORTER) : null,
                drives.read(PlcServo.Axis.SORTER, PlcServo.DriveParameter.PHASE_CURRENT)));

        if (eyes.available()) {
            JsonArray active = new JsonArray();
            JsonArray activations = new JsonArray();
            // The eyes are numbered 1 to 4, and each array holds them in that order.
            for (int n = 1; n <= 4; n++) {
                active.add(eyes.active(n));
                activations.add(eyes.activations(n));
            }
            data.add("eyes", active);
            data.add("eyeActivations", activations);
        }
        if (supported) {
            if (compactorParameters != null) {
                data.add("compactorParameters", compactorParameters);
            }
            if (sorterParameters != null) {
                data.add("sorterParameters", sorterParameters);
            }
        }
        String note = drives.lastMessage();
        if (note != null) {
            data.addProperty("lastDriveMessage", note);
        }
        // A report after a drive action passes 0 here, because it belongs to no window.
        data.addProperty("remainingSeconds", remaining);
        return data;
    }

    /**
     * Speed, torque, peak torque and position deviation off one sample, plus
     * the separately read phase current. An invalid sample drops the values;
     * the current may still go.
     */
    static JsonObject driveValues(PlcServo.Sample s, Long phaseCurrent) {
        JsonObject node = new JsonObject();
        // A sample that is present but invalid adds nothing. The node may end up empty when there
        // is also no current.
        if (s != null && s.valid) {
            node.addProperty("speed", s.actualSpeed);
            node.addProperty("torque", s.actualTorque);
            node.addProperty("peakTorque", s.peakTorque);
            node.addProperty("positionDeviation", s.deviationPulse);
        }
        if (phaseCurrent != null) {
            node.addProperty("phaseCurrent", phaseCurrent);
        }
        return node;
    }

    /**
     * The settable parameters of an axis plus the reverse torque limit and the
     * permission, keyed by name. Values that could not be read are left out.
     */
    private JsonObject parameters(PlcServo.Axis axis, PlcServo.DriveParameter[] settable) {
        JsonObject node = new JsonObject();
        for (PlcServo.DriveParameter p : settable) {
            // A value that could not be read is null and is left out by put, so the node holds
            // only what was read.
            put(node, parameterKey(p), drives.read(axis, p));
        }
        put(node, parameterKey(PlcServo.DriveParameter.REVERSE_TORQUE_LIMIT),
                drives.read(axis, PlcServo.DriveParameter.REVERSE_TORQUE_LIMIT));
        put(node, parameterKey(PlcServo.DriveParameter.SUPER_PERMISSION),
                drives.read(axis, PlcServo.DriveParameter.SUPER_PERMISSION));
        return node;
    }

    private static void put(JsonObject node, String key, Long value) {
        if (value != null) {
            node.addProperty(key, value);
        }
    }

    /** The JSON key of a parameter in the report. */
    static String parameterKey(PlcServo.DriveParameter p) {
        switch (p) {
            case FORWARD_TORQUE_LIMIT: return "forwardTorqueLimit";
            case REVERSE_TORQUE_LIMIT: return "reverseTorqueLimit";
            case OVERLOAD_TIME: return "overloadTime";
            case MOVING_AVERAGE_TIME: return "movingAverageTime";
            case POSITION_COMMAND_FILTER_TIME: return "positionCommandFilterTime";
            case SUPER_PERMISSION: return "permission";
            // A parameter with no mapping uses its enum name as the key.
            default: return p.name();
        }
    }

    /**
     * One remote drive action: carried out on the command executor, then
     * reported once the drive has written a new message.
     */
    void drive(String target, MachineCommand command) {
        // Taken before the action runs, so the report waits for a message the
        // action writes.
        int before = drives.messageSeq();
        commands.execute(() -> carryOut(command));
        // This is queued after carryOut on the same executor. The report runs after the action
        // only if that executor runs tasks in order.
        reportAfter(target, before, command.name);
    }

    private void carryOut(MachineCommand command) {
        String name = command.name;
        String action = command.param("driveAction");
        // The deposit check is made when the action runs, not when it is queued.
        if (depositRunning.getAsBoolean()) {
            refuse(name, "a deposit is running");
            return;
        }
        if ("RESET_SERVO_FAULT".equals(action)) {
            log.accept("[LiveDataReporter.carryOut] remote servo fault reset");
            drives.resetServoFault();
        } else if ("RESTART".equals(action)) {
            PlcServo.Axis axis = axis(command.param("axis"));
            if (axis == null) {
                refuse(name, "unknown axis " + command.param("axis"));
                return;
            }
            log.accept("[LiveDataReporter.carryOut] remote restart of the " + axis + " drive");
            drives.restart(axis);
        } else if ("SET_PARAMETER".equals(action)) {
            DriveParameterChange change = parseDriveParameter(
                    command.param("axis"), command.param("assignment"));
            if (change.error != null) {
                refuse(name, change.error);
                return;
            }
            log.accept("[LiveDataReporter.carryOut] remote " + change.axis + " "
                    + change.parameter.name() + " = " + change.value);
            drives.setParameter(change.axis, change.parameter, change.value);
            // the next report reads the parameters again
            parametersStale = true;
        } else {
            refuse(name, "unknown drive action " + action);
        }
        // A refusal logs here as well; refuse wrote its note, so this shows the refusal text.
        log.accept("[LiveDataReporter.carryOut] " + name + ": " + drives.lastMessage());
    }

    /**
     * Sends one report after the drive has written a message newer than
     * {@code lastSeq}, or after a bounded wait. Skipped while a window is
     * open, since its own loop reports then.
     */
    void reportAfter(String target, int lastSeq, String name) {
        commands.execute(() -> {
            long waitUntil = timing.elapsed() + DRIVE_MESSAGE_WAIT_MS;
            // The wait ends at the first new message or after 3000 ms, looking every 100 ms. A
            // report is sent either way.
            while (drives.messageSeq() == lastSeq && timing.elapsed() < waitUntil) {
                timing.sleep(DRIVE_MESSAGE_POLL_MS);
            }
            // An open window's loop already sends the new state, so a second report would only
            // repeat it.
            if (running()) {
                return;
            }
            try {
                send(target, measure(0));
                log.accept("[LiveDataReporter.reportAfter] " + name
                        + ": reported \"" + drives.lastMessage() + "\"");
            } catch (Exception e) {
                log.accept("[LiveDataReporter.reportAfter] " + name
                        + ": report failed: " + e.getMessage());
            }
        });
    }

    private void refuse(String name, String why) {
        String message = name + " refused: " + why;
        // becomes the drive's last message, so the report shows it
        drives.note(message);
        log.accept("[LiveDataReporter.refuse] " + message);
    }

    /** The named axis, or null. */
    static PlcServo.Axis axis(String name) {
        if (name == null) {
            return null;
        }
        try {
            return PlcServo.Axis.valueOf(name.trim().toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * A {@code NAME=VALUE} write, validated against the settable parameters
     * of that axis and the parameter's range.
     */
    static DriveParameterChange parseDriveParameter(String axisName, String assignment) {
        PlcServo.Axis axis = axis(axisName);
        if (axis == null) {
            return DriveParameterChange.refused("unknown axis " + axisName);
        }
        int eq = assignment == null ? -1 : assignment.indexOf('=');
        // A missing '=' or one in the first position both give an error, so the parameter name is
        // never empty.
        if (eq <= 0) {
            return DriveParameterChange.refused("expected PARAMETER=VALUE, got " + assignment);
        }
        String name = assignment.substring(0, eq).trim().toUpperCase(java.util.Locale.ROOT);
        PlcServo.DriveParameter parameter = null;
        for (PlcServo.DriveParameter p : axis == PlcServo.Axis.COMPACTOR
                ? COMPACTOR_SETTABLE : SORTER_SETTABLE) {
            // Matching is exact against the enum names after upper-casing, and only among this
            // axis's settable parameters. For example, MOVING_AVERAGE_TIME is refused on the
            // sorter.
            if (p.name().equals(name)) {
                parameter = p;
            }
        }
        if (parameter == null) {
            return DriveParameterChange.refused(name + " cannot be set on the " + axis);
        }
        String raw = assignment.substring(eq + 1).trim();
        int value;
        try {
            // Integer.parseInt accepts a leading sign, so negative values reach the range check.
            value = Integer.parseInt(raw);
        } catch (NumberFormatException e) {
            return DriveParameterChange.refused(name + ": not a number: " + raw);
        }
        if (!parameter.accepts(value)) {
            return DriveParameterChange.refused(name + " = " + value + " outside "
                    + parameter.minValue() + ".." + parameter.maxValue());
        }
        return new DriveParameterChange(axis, parameter, value, null);
    }

    /** A validated write, or the reason it was refused. */
    static final class DriveParameterChange {
        final PlcServo.Axis axis;
        final PlcServo.DriveParameter parameter;
        final int value;
        /** the reason for a refusal; null when the write is valid. */
        final String error;

        private DriveParameterChange(PlcServo.Axis axis, PlcServo.DriveParameter parameter,
                                     int value, String error) {
            this.axis = axis;
            this.parameter = parameter;
            this.value = value;
            this.error = error;
        }

        static DriveParameterChange refused(String error) {
            return new DriveParameterChange(null, null, 0, error);
        }
    }

    /** The clock and the pause. */
    interface Timing {
        /** Monotonic millis. */
        long elapsed();
        /** Wall-clock millis — for the report's timestamp only. */
        long wall();
        /** Pauses for the given millis. */
        void sleep(long ms);
    }

    /** The eyes' readings, numbered from 1. */
    interface Eyes {
        boolean available();
        boolean active(int eye);
        int activations(int eye);
    }
}
