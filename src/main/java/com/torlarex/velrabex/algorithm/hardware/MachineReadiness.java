package com.torlarex.velrabex.algorithm.hardware;

import com.torlarex.velrabex.algorithm.AlgorithmLog;
import com.torlarex.velrabex.algorithm.EventBus;
import com.torlarex.velrabex.events.Event;
import com.torlarex.velrabex.events.HardwareEvent;
import com.torlarex.velrabex.events.InputEvent;
import com.torlarex.velrabex.events.ReadinessItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers whether the machine is ready for a transaction, and if not, what is in the way.
 *
 * <p>A door with no answer yet is not ready; it is its own line with the detail
 * {@code "no answer yet"} and is named in the blocking list.
 *
 * <p>Door, service state, bin fill, startup fault and keepalive events each update a fact and
 * re-run the calculation. The result is posted as {@link HardwareEvent.ReadinessChanged}, with the
 * per-item breakdown as well as the verdict.
 *
 * <p>Logs and posts only when the verdict, the ready count or the service state changes.
 */
public final class MachineReadiness implements EventBus.Listener {

    private final EventBus bus;

    private boolean doorsReported;
    /**
     * Meaningful only once doorsReported is set; until then door() reports each door as not ready.
     */
    private boolean upperClosed, upperLocked, lowerClosed, lowerLocked, backClosed;

    /**
     * Starts in service, so no inService line appears until a different state is reported.
     */
    private InputEvent.ServiceStateChanged.State serviceState = InputEvent.ServiceStateChanged.State.IN_SERVICE;
    private String                  serviceSource;

    private boolean          startupReported;
    /**
     * Set only when startupReported is true; its null value then means the startup check passed.
     */
    private String           startupDetail;       // null when nothing is outstanding

    /** Set once the first keepalive report arrives. */
    private boolean          keepaliveReported;
    private boolean          keepaliveAlive;
    private String           keepaliveDetail;

    /**
     * Null until the first fill report; until then no bin line is added.
     */
    private InputEvent.BinFillChanged bins;

    /**
     * -1 is never a real count, so the first publishIfChanged always posts.
     */
    private int      lastReadyCount = -1;
    private boolean  lastReady;
    /**
     * Compared separately because a change between two out-of-service states can leave the count
     * and verdict unchanged while the line's detail differs.
     */
    private InputEvent.ServiceStateChanged.State lastServiceState = InputEvent.ServiceStateChanged.State.IN_SERVICE;

    public MachineReadiness(final EventBus bus) {
        this.bus = bus;
        bus.subscribe(this);
    }

    @Override
    public void onEvent(final Event event) {
        if (event instanceof InputEvent.DoorsChanged) {
            InputEvent.DoorsChanged doors = (InputEvent.DoorsChanged) event;
            doorsReported = true;
            upperClosed = doors.upperClosed;
            upperLocked = doors.upperLocked;
            lowerClosed = doors.lowerClosed;
            lowerLocked = doors.lowerLocked;
            backClosed  = doors.backClosed;
            publishIfChanged();
            return;
        }

        if (event instanceof InputEvent.ServiceStateChanged) {
            InputEvent.ServiceStateChanged service = (InputEvent.ServiceStateChanged) event;
            serviceState  = service.state;
            serviceSource = service.source;
            publishIfChanged();
            return;
        }

        if (event instanceof InputEvent.BinFillChanged) {
            bins = (InputEvent.BinFillChanged) event;
            publishIfChanged();
            return;
        }

        if (event instanceof HardwareEvent.StartupFaultsChanged) {
            HardwareEvent.StartupFaultsChanged faults = (HardwareEvent.StartupFaultsChanged) event;
            startupReported = true;
            startupDetail   = faults.outstanding.isEmpty() ? null : describe(faults);
            publishIfChanged();
            return;
        }

        if (event instanceof HardwareEvent.KeepaliveChanged) {
            HardwareEvent.KeepaliveChanged keepalive = (HardwareEvent.KeepaliveChanged) event;
            keepaliveReported = true;
            keepaliveAlive    = keepalive.criticalAlive;
            keepaliveDetail   = keepalive.criticalAlive ? null : "silent: " + keepalive.criticalSilent;
            publishIfChanged();
        }
    }

    /** True only when every item reports and passes. */
    public boolean isReady() { return readyCount() == items().size(); }

    public List<ReadinessItem> items() {
        List<ReadinessItem> items = new ArrayList<>();

        items.add(door("upperDoorClosed", "Upper door closed", upperClosed, "OPEN"));
        items.add(door("upperDoorLocked", "Upper door locked", upperLocked, "UNLOCKED"));
        items.add(door("lowerDoorClosed", "Lower door closed", lowerClosed, "OPEN"));
        items.add(door("lowerDoorLocked", "Lower door locked", lowerLocked, "UNLOCKED"));
        items.add(door("backDoorClosed",  "Back door closed",  backClosed,  "OPEN"));

        // Present only once the hardware has answered.
        if (keepaliveReported) {
            items.add(new ReadinessItem("hardwareAlive", "Hardware responding", keepaliveAlive, keepaliveDetail));
        }

        if (startupReported) {
            items.add(new ReadinessItem("startupCheck", "Startup check", startupDetail == null, startupDetail));
        }

        if (serviceState != InputEvent.ServiceStateChanged.State.IN_SERVICE) {
            items.add(new ReadinessItem("inService", "In service", false,
                    serviceState.name() + (serviceSource == null ? "" : " (" + serviceSource + ")")));
        }

        // Only a full bin adds a line; bins that are not full add nothing, so this item never
        // counts as ready.
        if (bins != null && bins.anyFull()) {
            items.add(new ReadinessItem("binsNotFull", "Bins not full", false,
                    (bins.leftFull  ? "left " + bins.leftPercent  + "%" : "")
                            + (bins.leftFull && bins.rightFull ? ", " : "")
                            + (bins.rightFull ? "right " + bins.rightPercent + "%" : "") + " full"));
        }

        return items;
    }

    /** A door is not ready until the doors have reported; an open door and a silent one get different details. */
    private ReadinessItem door(final String id, final String label, final boolean ok, final String openDetail) {
        if (!doorsReported) return new ReadinessItem(id, label, false, "no answer yet");
        return new ReadinessItem(id, label, ok, ok ? null : openDetail);
    }

    private int readyCount() {
        int count = 0;
        for (ReadinessItem item : items()) if (item.ready) count++;
        return count;
    }

    private void publishIfChanged() {
        List<ReadinessItem> items = items();
        int count = 0;
        for (ReadinessItem item : items) if (item.ready) count++;
        // Items are built once and reused for the count, the log and the event so all three agree.
        boolean ready = count == items.size();

        // Changes only to a detail, such as a different silent list or new fill percentages, are
        // not posted.
        if (count == lastReadyCount && ready == lastReady && serviceState == lastServiceState) return;
        lastReadyCount = count;
        lastReady      = ready;
        lastServiceState = serviceState;

        AlgorithmLog.Holder.get().info("[MachineReadiness.publishIfChanged] " + count + "/" + items.size()
                + (ready ? " — ready for a transaction" : " — blocked by " + blockingLabels(items)));
        bus.post(new HardwareEvent.ReadinessChanged(ready, count, items.size(), items));
    }

    private static String describe(final HardwareEvent.StartupFaultsChanged faults) {
        // Labels, not ids: this is the detail shown for the startup check.
        StringBuilder out = new StringBuilder("failed: ");
        for (int i = 0; i < faults.outstanding.size(); i++) {
            if (i > 0) out.append(", ");
            out.append(faults.outstanding.get(i).label);
        }
        return out
                .append(faults.rechecking.size() == faults.outstanding.size() ? " (rechecking)"
                        : faults.rechecking.isEmpty() ? " (run the hardware check again)" : " (partly rechecking)")
                .toString();
    }

    private static String blockingLabels(final List<ReadinessItem> items) {
        StringBuilder out = new StringBuilder();
        for (ReadinessItem item : items) {
            if (item.ready) continue;
            if (out.length() > 0) out.append(", ");
            out.append(item.label);
        }
        return out.toString();
    }

}
