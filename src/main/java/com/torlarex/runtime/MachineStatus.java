package com.torlarex.runtime;

import com.torlarex.velrabex.algorithm.EventBus;
import com.torlarex.velrabex.events.Event;
import com.torlarex.velrabex.events.HardwareEvent;
import com.torlarex.velrabex.events.HardwareParameter;
import com.torlarex.velrabex.events.OutputEvent;
import com.torlarex.velrabex.events.ReadinessItem;

import eu.velrabex.base.logging.RvmLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * What the machine currently is, as one small set of facts the home screen and the support
 * channel both read.
 *
 * It is rebuilt from the events the algorithm publishes ({@code InitCompleted},
 * {@code StartupFaultsChanged}, {@code ReadinessChanged}, {@code KeepaliveChanged},
 * {@code DoorBlocked} and the deposit events) and injects no events itself.
 *
 * It holds no presentation. {@link #lines()} is a list of facts a screen renders and can equally
 * log, and {@link #report(Consumer)} hands the whole of it as text to a consumer.
 */
public final class MachineStatus implements EventBus.Listener {

    /** The build version. */
    private final String appVersion;

    /**
     * Whether hardware init has finished, what it found, and which parameters failed at start.
     */
    private volatile boolean initFinished;
    /**
     * It is only meaningful once initFinished is true.
     */
    private volatile boolean initReady;
    private volatile List<HardwareParameter> initFailed = Collections.emptyList();

    /**
     * The start-time failures still broken now, from the last {@code StartupFaultsChanged}.
     * {@code null} means no re-probe recorded since init completed.
     */
    private volatile List<HardwareParameter> startupOutstanding;

    /**
     * Readiness as the algorithm reports it, and whether the critical boards answer.
     */
    private volatile boolean ready;
    private volatile int readyCount;
    private volatile int readyTotal;
    private volatile List<ReadinessItem> readiness = Collections.emptyList();
    /**
     * It starts true, so no fault is shown before the first keepalive report.
     */
    private volatile boolean keepaliveCritical = true;
    private volatile List<ReadinessItem> keepalive = Collections.emptyList();

    /**
     * Whether something blocks the doorway, and for how long.
     */
    private volatile boolean doorBlocked;
    private volatile long doorBlockedMillis;

    /**
     * What the last deposit came to.
     */
    private volatile int accepted;
    private volatile int returned;
    /**
     * The deposit counts are not atomic, so they assume the events arrive from one thread.
     */
    private volatile String lastTransaction = "none yet";

    MachineStatus(String appVersion) {
        this.appVersion = appVersion;
    }

    /**
     * Software version.
     */
    public String appVersion() {
        return appVersion;
    }

    @Override
    public void onEvent(Event event) {
        if (event instanceof HardwareEvent.InitCompleted) {
            HardwareEvent.InitCompleted e = (HardwareEvent.InitCompleted) event;
            initFinished = true;
            initReady = e.ready;
            initFailed = e.failed;
            // A re-probe from before this init must not mark the new start as recovered or
            // failing.
            startupOutstanding = null;                 // InitCompleted is authoritative for start state
            return;
        }
        if (event instanceof HardwareEvent.StartupFaultsChanged) {
            startupOutstanding = ((HardwareEvent.StartupFaultsChanged) event).outstanding;
            return;
        }
        if (event instanceof HardwareEvent.ReadinessChanged) {
            HardwareEvent.ReadinessChanged e = (HardwareEvent.ReadinessChanged) event;
            ready = e.ready;
            readyCount = e.readyCount;
            readyTotal = e.total;
            readiness = e.items;
            return;
        }
        if (event instanceof HardwareEvent.KeepaliveChanged) {
            HardwareEvent.KeepaliveChanged e = (HardwareEvent.KeepaliveChanged) event;
            keepaliveCritical = e.criticalAlive;
            keepalive = e.items;
            return;
        }
        if (event instanceof OutputEvent.DoorBlocked) {
            OutputEvent.DoorBlocked e = (OutputEvent.DoorBlocked) event;
            doorBlocked = e.blocked;
            doorBlockedMillis = e.millisBlocked;
            RvmLogger.w("[MachineStatus.onEvent] "
                    + (e.blocked
                    ? "the doorway is blocked — the machine cannot take containers until it is cleared"
                    : "the doorway is clear again after " + e.millisBlocked + " ms"));
            return;
        }
        // Counts of the current deposit, summed up when it ends.
        if (event instanceof OutputEvent.ContainerAccepted) {
            // The counts grow until DepositEnded sums them into lastTransaction and sets them back
            // to zero.
            accepted++;
        } else if (event instanceof OutputEvent.ContainerRejected) {
            returned++;
        } else if (event instanceof OutputEvent.DepositEnded) {
            lastTransaction = accepted + " accepted, " + returned + " returned";
            accepted = 0;
            returned = 0;
        }
    }

    /**
     * True when the algorithm reports the machine ready for a transaction.
     */
    public boolean isReady() {
        return ready;
    }

    /**
     * True while something blocks the doorway.
     */
    public boolean isDoorBlocked() {
        return doorBlocked;
    }

    /**
     * The state in one sentence.
     */
    public String summary() {
        // Startup comes first, then a blocked doorway, so a blockage is shown even when readiness
        // says ready.
        if (!initFinished) {
            return "starting up…";
        }
        if (doorBlocked) {
            return "NOT ready — something is stuck in the doorway";
        }
        return ready
                ? "ready — " + readyCount + "/" + readyTotal
                : "NOT ready — " + readyCount + "/" + readyTotal;
    }

    /**
     * The state as a list of facts.
     */
    public List<Line> lines() {
        List<Line> l = new ArrayList<>();

        l.add(new Line("Software", true, appVersion));
        // A start-time failure whose re-probe came back empty counts as recovered.
        List<HardwareParameter> outstanding = this.startupOutstanding;
        // This takes one snapshot of the volatile field, so the checks below all see the same
        // list.
        boolean recovered = !initReady && outstanding != null && outstanding.isEmpty();
        // The machine counts as recovered only when init was not ready, a re-probe has arrived,
        // and that re-probe found nothing outstanding.
        boolean hardwareOk = initReady || recovered;
        // Once init has run, the detail reads "all passed", then "recovered", then the outstanding
        // list from the re-probe, and last the failure list from init.
        l.add(new Line("Hardware check", hardwareOk, !initFinished ? "still running"
                : initFailed.isEmpty() ? "all parameters passed"
                : recovered ? names(initFailed) + " failed at start, recovered since"
                : outstanding != null ? names(outstanding) + " still failing"
                : names(initFailed) + " failed"));
        l.add(new Line("Ready for a transaction", ready, readyCount + "/" + readyTotal));
        l.add(new Line("Boards answering", keepaliveCritical,
                keepaliveCritical ? "all critical boards" : silentNames()));
        if (doorBlocked) {
            l.add(new Line("Doorway", false,
                    "blocked for " + doorBlockedMillis + " ms — take the container out of the flap"));
        }
        // Each part of readiness.
        for (ReadinessItem readinessItem : readiness) {
            l.add(new Line(readinessItem.label, readinessItem.ready, readinessItem.detail));
        }
        // This line is always good, because it only reports the count.
        l.add(new Line("Last transaction", true, lastTransaction));
        return l;
    }

    private static String names(List<HardwareParameter> failed) {
        StringBuilder b = new StringBuilder();
        for (HardwareParameter hardwareParameter : failed) {
            if (b.length() > 0) {
                b.append(", ");
            }
            b.append(hardwareParameter.label);
        }
        // An empty list is written as "none", so the line is never left blank.
        return b.length() == 0 ? "none" : b.toString();
    }

    private String silentNames() {
        StringBuilder b = new StringBuilder();
        for (ReadinessItem readinessItem : keepalive) {
            if (readinessItem.ready) {
                continue;
            }
            if (b.length() > 0) {
                b.append(", ");
            }
            b.append(readinessItem.label);
        }
        return b.length() == 0 ? "one is silent" : "silent: " + b;
    }

    /**
     * The whole of it as text, for whatever cannot be handed a list of lines.
     */
    public String asText() {
        StringBuilder b = new StringBuilder(summary()).append('\n');
        for (Line line : lines()) {
            b.append(line).append('\n');
        }
        return b.toString();
    }

    /**
     * Hands the whole of it as text to the given consumer.
     */
    public void report(Consumer<String> publish) {
        publish.accept(asText());
    }

    /**
     * One fact: what it is called, whether it is good, and the human words.
     */
    public static final class Line {
        public final String label;
        public final boolean good;
        public final String detail;

        Line(String label, boolean good, String detail) {
            this.label = label;
            this.good = good;
            this.detail = detail;
        }

        @Override
        public String toString() {
            // "OK   " and "FAIL " have the same width, so the labels line up in the text output.
            return (good ? "OK   " : "FAIL ") + label + (detail == null ? "" : " — " + detail);
        }
    }
}
