package com.torlarex.backend.runtime;

import com.caltevex.velrabex.ClientConstant;
import com.torlarex.backend.api.FaultReport;
import com.torlarex.backend.api.MachineStatusReport;
import com.torlarex.velrabex.events.Event;
import com.torlarex.velrabex.events.HardwareEvent;
import com.torlarex.velrabex.events.HardwareParameter;
import com.torlarex.velrabex.events.InputEvent;
import com.torlarex.velrabex.events.Material;
import com.torlarex.velrabex.events.OutputEvent;
import com.torlarex.velrabex.events.ReadinessItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/**
 * Derives the backend status report from the event stream alone: which faults
 * the machine has, its {@code availability}, the {@code phase} of the current
 * deposit, and the attempt counts of the current transaction with its last
 * attempt.
 *
 * <p>Events arrive via {@link #accept}; a change of the report's fingerprint
 * runs the owner's {@code changed} callback.
 */
public final class StatusCollector implements Consumer<Event> {

    /** Parameter / readiness id → {@code ClientConstant.FaultCode}. */
    static final Map<String, ClientConstant.FaultCode> FAULTS = new HashMap<>();
    static {
        // Several ids share one code; faults() keeps only the first detail per code.
        FAULTS.put("network", ClientConstant.FaultCode.Network_Connection_Failed);
        FAULTS.put("server", ClientConstant.FaultCode.Server_Not_Connected);
        FAULTS.put("machineLogin", ClientConstant.FaultCode.Server_Not_Connected);
        FAULTS.put("machineTemplate", ClientConstant.FaultCode.Template_Updated_Failed);
        FAULTS.put("machineConfig", ClientConstant.FaultCode.CONFIG_GET_FAILED);
        FAULTS.put("controlBoard", ClientConstant.FaultCode.MOTHERBOARD_CONNECTION_FAILED);
        FAULTS.put("plc", ClientConstant.FaultCode.PLC_CONNECTION_FAILED);
        FAULTS.put("plcModel", ClientConstant.FaultCode.PLC_CONNECTION_FAILED);
        FAULTS.put("plcServo", ClientConstant.FaultCode.PLC_FAILED);
        FAULTS.put("upperDoorClosed", ClientConstant.FaultCode.UPPER_DOOR_NOT_CLOSED);
        FAULTS.put("upperDoorLocked", ClientConstant.FaultCode.UPPER_NOT_LOCKED);
        FAULTS.put("lowerDoorClosed", ClientConstant.FaultCode.LOWER_DOOR_NOT_CLOSED);
        FAULTS.put("lowerDoorLocked", ClientConstant.FaultCode.LOWER_NOT_LOCKED);
        FAULTS.put("backDoorClosed", ClientConstant.FaultCode.BACK_DOOR_NOT_CLOSED);
        FAULTS.put("leftFillSensor", ClientConstant.FaultCode.Distance_left_sensor_Failed);
        FAULTS.put("leftFillLevel", ClientConstant.FaultCode.Distance_left_sensor_Failed);
        FAULTS.put("rightFillSensor", ClientConstant.FaultCode.Distance_right_sensor_Failed);
        FAULTS.put("rightFillLevel", ClientConstant.FaultCode.Distance_right_sensor_Failed);
        FAULTS.put("loadCell", ClientConstant.FaultCode.WEIGHT_Failed);
        FAULTS.put("weight", ClientConstant.FaultCode.WEIGHT_Failed);
        FAULTS.put("metalDetector", ClientConstant.FaultCode.METAL_BOARD_CONNECTION_FAILED);
        FAULTS.put("scanBoardA", ClientConstant.FaultCode.SCAN_A_BOARD_CONNECTION_FAILED);
        FAULTS.put("scanBoardB", ClientConstant.FaultCode.SCAN_B_BOARD_CONNECTION_FAILED);
        FAULTS.put("printer", ClientConstant.FaultCode.PRINTER_FAILED);
        FAULTS.put("compactorSwitch", ClientConstant.FaultCode.COMPACTOR_MICRO_SWITCH);
        FAULTS.put("eye1", ClientConstant.FaultCode.DIFFUSE_SENSOR_1_FAILED);
        FAULTS.put("eye2", ClientConstant.FaultCode.DIFFUSE_SENSOR_2_FAILED);
        FAULTS.put("eye3", ClientConstant.FaultCode.DIFFUSE_SENSOR_3_FAILED);
        FAULTS.put("eye4", ClientConstant.FaultCode.DIFFUSE_SENSOR_4_FAILED);
        FAULTS.put("statusLight", ClientConstant.FaultCode.TURN_ON_THE_LIGHT_FAILED);
        FAULTS.put("paymentTerminal", ClientConstant.FaultCode.PAYMENT_TERMINAL_CONNECTION_FAILED);
        FAULTS.put("barcodeDatabase", ClientConstant.FaultCode.Barcode_Database_Update_Failed);
        FAULTS.put("aiCamera", ClientConstant.FaultCode.CAMERA_CONNECTION_FAILED);
        FAULTS.put("binsNotFull", ClientConstant.FaultCode.FULL);
        // The server-held service modes keep their own wording.
        FAULTS.put("inService.MAINTENANCE", ClientConstant.FaultCode.MACHINE_MAINTENANCE);
        FAULTS.put("inService.DISABLED", ClientConstant.FaultCode.MACHINE_DISABLE);
    }

    /** The error code of a fault id; 0 for {@code inService} and unmapped ids. */
    public static int codeFor(String id) {
        // The bare inService id maps to 0 because only its MAINTENANCE and DISABLED forms are in
        // FAULTS.
        return "inService".equals(id)
                ? 0
                : (FAULTS.get(id) == null ? 0 : FAULTS.get(id).getErrorCode());
    }

    /**
     * The runtime's own health aggregates — not reported as faults; the
     * underlying parameters are reported instead.
     */
    private static final Set<String> AGGREGATES = new LinkedHashSet<>();
    static {
        AGGREGATES.add("hardwareAlive");
        AGGREGATES.add("startupCheck");
    }

    private final LongSupplier clock;
    private final Runnable changed;

    private boolean initFinished;
    private boolean ready;
    private boolean doorBlocked;
    private List<String> initFailed = Collections.emptyList();
    private List<String> notReady = Collections.emptyList();
    /**
     * Startup faults still outstanding, per the last startup-faults notice. Once
     * set, consulted instead of {@link #initFailed}.
     */
    private List<String> startupOutstanding = null;
    /** Items reported as not ready by the keepalive check. */
    private List<String> silent = Collections.emptyList();
    /** id → human label, remembered from the parameter and readiness events. */
    private final Map<String, String> labels = new HashMap<>();

    private MachineStatusReport.Phase phase = MachineStatusReport.Phase.IDLE;

    private final Map<Integer, OutputEvent.AttemptChanged> attempts = new TreeMap<>();
    private OutputEvent.AttemptChanged last;
    private String transactionId;

    /** When each fault code was first seen while it stays active. */
    private final Map<Integer, Long> since = new HashMap<>();

    /** The last pushed fingerprint. */
    private String fingerprint = "";

    public StatusCollector(LongSupplier clock, Runnable changed) {
        this.clock = clock;
        this.changed = changed;
    }

    /**
     * Bus subscriber. The state is updated under the collector's lock; the
     * {@code changed} callback runs outside it, and only when the report's
     * fingerprint changed.
     */
    @Override
    public void accept(Event event) {
        boolean changedState;
        synchronized (this) {
            // Only apply runs under the lock; fingerprintChanged takes it itself, and the callback
            // runs outside it so it can call snapshot without deadlock.
            changedState = apply(event);
        }
        if (changedState && fingerprintChanged()) {
            changed.run();
        }
    }

    /** Fold one event into the state; reports whether a push check is due. */
    private boolean apply(Event event) {
        if (event instanceof HardwareEvent.InitCompleted) {
            HardwareEvent.InitCompleted init = (HardwareEvent.InitCompleted) event;
            initFinished = true;
            ready = init.ready;
            initFailed = ids(init.failed);
            return true;
        }
        if (event instanceof HardwareEvent.StartupFaultsChanged) {
            // Only blocking parameters are kept, the same as for init failures.
            startupOutstanding = ids(((HardwareEvent.StartupFaultsChanged) event).outstanding);
            return true;
        }
        if (event instanceof HardwareEvent.ReadinessChanged) {
            HardwareEvent.ReadinessChanged readiness = (HardwareEvent.ReadinessChanged) event;
            ready = readiness.ready;
            notReady = notReady(readiness.items);
            return true;
        }
        if (event instanceof HardwareEvent.KeepaliveChanged) {
            silent = notReady(((HardwareEvent.KeepaliveChanged) event).items);
            return true;
        }
        if (event instanceof OutputEvent.DoorBlocked) {
            doorBlocked = ((OutputEvent.DoorBlocked) event).blocked;
            return true;
        }
        if (event instanceof InputEvent.DepositStarted) {
            // A new deposit clears the previous transaction's counts, last attempt and id.
            phase = MachineStatusReport.Phase.PROCESSING;
            transactionId = null;
            attempts.clear();
            last = null;
            return true;
        }
        if (event instanceof OutputEvent.AttemptChanged) {
            OutputEvent.AttemptChanged attempt = (OutputEvent.AttemptChanged) event;
            if (attempt.outcome == OutputEvent.AttemptChanged.Outcome.PENDING) {
                // Pending attempts are not counted; only settled outcomes are recorded.
                return false;
            }
            // Keyed by attempt number, so a later update to the same attempt replaces the earlier
            // one, not adds to it.
            attempts.put(attempt.number, attempt);
            last = attempt;
            return false; // attempt counts don't change the fingerprint
        }
        if (event instanceof OutputEvent.DepositEnded) {
            // A deposit that ended without any attempt goes straight back to idle.
            phase = attempts.isEmpty() ? MachineStatusReport.Phase.IDLE : MachineStatusReport.Phase.FINISHING;
            return true;
        }
        if (event instanceof OutputEvent.PayoutRequested) {
            phase = MachineStatusReport.Phase.IDLE;
            return true;
        }
        return false;
    }

    /** Sets the id of the current transaction. */
    public synchronized void transactionId(String value) {
        transactionId = value;
    }

    /** The current report over the internal state — fresh timestamp and faults. */
    public synchronized MachineStatusReport.Builder snapshot() {
        long now = clock.getAsLong();
        List<FaultReport> faults = faults(now);

        // Accepting needs init done, readiness, an unblocked door and zero faults; any fault makes
        // it NOT_ACCEPTING.
        MachineStatusReport.Availability availability = initFinished && ready && !doorBlocked
                && faults.isEmpty() ? MachineStatusReport.Availability.ACCEPTING
                : MachineStatusReport.Availability.NOT_ACCEPTING;

        int bottles = 0;
        int cans = 0;
        int rejects = 0;
        // Any accepted attempt that is not aluminium counts as a bottle, including one with no
        // material at all.
        for (OutputEvent.AttemptChanged attempt : attempts.values()) {
            if (attempt.outcome == OutputEvent.AttemptChanged.Outcome.REJECTED) {
                rejects++;
            } else if (material(attempt) == Material.ALUMINIUM) {
                cans++;
            } else {
                bottles++;
            }
        }
        String lastType = null;
        String lastReason = null;
        if (last != null) {
            if (last.outcome == OutputEvent.AttemptChanged.Outcome.REJECTED) {
                lastType = "REJECT";
                lastReason = last.rejectReason == null ? null : last.rejectReason.name();
            } else {
                lastType = material(last) == Material.ALUMINIUM ? "CAN" : "BOTTLE";
            }
        }
        return MachineStatusReport.builder()
                .timestamp(now)
                .availability(availability)
                .faults(faults)
                .phase(phase)
                .transaction(transactionId, null, bottles, cans, rejects)
                .lastAttempt(lastType, lastReason);
    }

    /**
     * Derive the faults list at a single point in time, one report per error
     * code, ordered by code.
     */
    private List<FaultReport> faults(long now) {
        // A TreeMap orders the report by error code, so the fingerprint doesn't depend on the
        // order ids arrived.
        Map<Integer, FaultReport> byCode = new TreeMap<>();
        // The order here decides which detail wins a shared code: readiness first, then keepalive,
        // then startup.
        List<String> currentIds = new ArrayList<>(notReady);
        currentIds.addAll(silent);
        // Outstanding startup faults replace the init failures once known.
        currentIds.addAll(startupOutstanding != null ? startupOutstanding : initFailed);
        for (String id : currentIds) {
            ClientConstant.FaultCode code = FAULTS.get(id);
            if (code == null) {
                code = ClientConstant.FaultCode.UNKNOWN_STATUS;
            }
            // Unmapped ids are all folded into one UNKNOWN_STATUS report, carrying the first such
            // id's label.
            String detail = code == ClientConstant.FaultCode.UNKNOWN_STATUS
                    ? labels.getOrDefault(id, id) + " failed"
                    : code.getErrorMsgEn().replace("%1$s", labels.getOrDefault(id, id));
            add(byCode, code, detail, now);
        }
        if (doorBlocked) {
            add(byCode, ClientConstant.FaultCode.DOOR_BLOCKED, ClientConstant.FaultCode.DOOR_BLOCKED.getErrorMsgEn(), now);
        }
        // Forgets the start time of every code no longer active.
        since.keySet().retainAll(byCode.keySet());
        return new ArrayList<>(byCode.values());
    }

    private void add(Map<Integer, FaultReport> out, ClientConstant.FaultCode code, String detail, long now) {
        // Skipped before since is touched, so a duplicate code cannot reset the first-seen time.
        if (out.containsKey(code.getErrorCode())) {
            return; // first detail for a code wins
        }
        Long first = since.get(code.getErrorCode());
        if (first == null) {
            first = now;
            since.put(code.getErrorCode(), now);
        }
        // Module: the catalogue's module, else its flag, else "software".
        String module = code.getFromModule() != null ? code.getFromModule()
                : code.getFlag() != null ? code.getFlag() : "software";
        out.put(code.getErrorCode(), new FaultReport(code.getErrorCode(), code.name(), detail, module, first));
    }

    /** Availability, phase and fault codes — changing any of them triggers the report. */
    private boolean fingerprintChanged() {
        // snapshot takes the lock itself; the comparison below runs in its own lock, so two events
        // can interleave between them.
        MachineStatusReport report = snapshot().build();
        // Example: "ACCEPTING|IDLE" with no faults, or "NOT_ACCEPTING|PROCESSING|12" with one.
        // Detail and timestamps are left out, so they don't trigger a push.
        StringBuilder current = new StringBuilder(report.availability.name())
                .append('|').append(report.phase.name());
        for (FaultReport fault : report.faults) {
            current.append('|').append(fault.code);
        }
        synchronized (this) {
            if (current.toString().equals(fingerprint)) {
                return false;
            }
            fingerprint = current.toString();
            return true;
        }
    }

    /** The ids of the non-ready items, skipping aggregates. */
    private List<String> notReady(List<ReadinessItem> items) {
        List<String> result = new ArrayList<>();
        for (ReadinessItem item : items) {
            if (!item.ready && !AGGREGATES.contains(item.id)) {
                if ("inService".equals(item.id)) {
                    // Two operator states share one id, told apart by the detail's prefix.
                    result.add(item.detail != null && item.detail.startsWith("MAINTENANCE")
                            ? "inService.MAINTENANCE" : "inService.DISABLED");
                    continue;
                }
                result.add(item.id);
                // The inService ids store no label, so their detail uses the catalogue wording.
                labels.put(item.id, item.label);
            }
        }
        return result;
    }

    /** The ids of the blocking parameters. */
    private List<String> ids(List<HardwareParameter> parameters) {
        List<String> result = new ArrayList<>();
        for (HardwareParameter parameter : parameters) {
            if (!parameter.blocking) {
                continue;
            }
            result.add(parameter.id);
            labels.put(parameter.id, parameter.label);
        }
        return result;
    }

    private static Material material(OutputEvent.AttemptChanged attempt) {
        // The observed material wins; the expected one is the fallback when nothing was observed.
        return attempt.observedMaterial != null ? attempt.observedMaterial : attempt.expectedMaterial;
    }
}
