/*
 * Immutable event objects that describe hardware readiness: checks of single parameters during
 * initialisation (start, success, failure, later recovery or a raw report), overall readiness and
 * keepalive summaries, single keepalive readings, firmware versions and the set of outstanding
 * startup faults. Each nested class implements Event and keeps any data in public final fields set
 * once by its constructor. Apart from toString for logging, the only behaviour is a filter over
 * the item list in the two summary events. Every list passed in is wrapped with
 * Collections.unmodifiableList, which is a read-only view and not a copy, so later changes to the
 * caller's list show through and a null list throws NullPointerException at construction.
 */
package com.torlarex.velrabex.events;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Hardware-readiness events. */
public final class HardwareEvent {

    /**
     * Private so the class is never instantiated; it only groups the nested event types.
     */
    private HardwareEvent() {
    }

    /** A parameter that had failed reported a value again. */
    public static final class ParameterRecovered implements Event {
        /**
         * toString reads this parameter's id, so a null parameter makes toString throw.
         */
        public final HardwareParameter parameter;
        public final String value;

        public ParameterRecovered(HardwareParameter parameter, String value) {
            this.parameter = parameter;
            this.value = value;
        }

        @Override
        public String toString() {
            return "ParameterRecovered[" + parameter.id + " " + value + "]";
        }
    }

    /** A parameter check started. */
    public static final class ParameterStarted implements Event {
        public final HardwareParameter parameter;
        /**
         * Position of this check in the run and the size of the run, as the sender gives them; the
         * constructor does not validate the pair.
         */
        public final int index;
        public final int total;

        public ParameterStarted(HardwareParameter parameter, int index, int total) {
            this.parameter = parameter;
            this.index = index;
            this.total = total;
        }

        @Override
        public String toString() {
            // For index 3, total 12 and a parameter labelled "Door lock" this prints
            // ParameterStarted[3/12 Door lock].
            return "ParameterStarted[" + index + "/" + total + " " + parameter.label + "]";
        }
    }

    /** A parameter responded. */
    public static final class ParameterOk implements Event {
        public final HardwareParameter parameter;
        public final int index;
        public final int total;
        /**
         * Carried for receivers only; toString shows the label alone, not this value.
         */
        public final String value;

        public ParameterOk(HardwareParameter parameter, int index, int total, String value) {
            this.parameter = parameter;
            this.index = index;
            this.total = total;
            this.value = value;
        }

        @Override
        public String toString() {
            return "ParameterOk[" + parameter.label + "]";
        }
    }

    /** A parameter check failed. */
    public static final class ParameterFailed implements Event {
        public final HardwareParameter parameter;
        public final int index;
        public final int total;
        /**
         * Printed after the label, so a reason of "timeout" gives ParameterFailed[<label>:
         * timeout].
         */
        public final String reason;

        public ParameterFailed(HardwareParameter parameter, int index, int total, String reason) {
            this.parameter = parameter;
            this.index = index;
            this.total = total;
            this.reason = reason;
        }

        @Override
        public String toString() {
            return "ParameterFailed[" + parameter.label + ": " + reason + "]";
        }
    }

    /** The readiness state changed. */
    public static final class ReadinessChanged implements Event {
        /**
         * ready and readyCount come from the sender and are not derived from items, so they match
         * the list only if the caller computed them from it.
         */
        public final boolean ready;
        public final int readyCount;
        public final int total;
        public final List<ReadinessItem> items;

        public ReadinessChanged(boolean ready, int readyCount, int total, List<ReadinessItem> items) {
            this.ready = ready;
            this.readyCount = readyCount;
            this.total = total;
            // Read-only view over the caller's list: later changes to that list show through here,
            // and a null list throws.
            this.items = Collections.unmodifiableList(items);
        }

        /** The items that are not ready. */
        public List<ReadinessItem> blocking() {
            // Builds a new mutable list on each call and keeps, in their original order, the items
            // whose ready flag is false; with three items where only the second is down, the
            // result holds just that one.
            List<ReadinessItem> down = new ArrayList<>();
            for (ReadinessItem item : items) {
                if (!item.ready) {
                    down.add(item);
                }
            }
            return down;
        }

        @Override
        public String toString() {
            // With readyCount 7, total 9 and ready false this prints ReadinessChanged[7/9 NOT
            // ready].
            return "ReadinessChanged[" + readyCount + "/" + total + (ready ? " READY" : " NOT ready") + "]";
        }
    }

    /** Initialisation started. */
    public static final class InitStarted implements Event {
        public final int total;

        public InitStarted(int total) {
            this.total = total;
        }

        @Override
        public String toString() {
            return "InitStarted[" + total + " parameters]";
        }
    }

    /** Initialisation finished. */
    public static final class InitCompleted implements Event {
        public final boolean ready;
        /**
         * Parameters that failed during initialisation; toString shows only how many there are.
         */
        public final List<HardwareParameter> failed;

        public InitCompleted(boolean ready, List<HardwareParameter> failed) {
            this.ready = ready;
            this.failed = Collections.unmodifiableList(failed);
        }

        @Override
        public String toString() {
            return "InitCompleted[" + (ready ? "READY" : "NOT READY") + " failed=" + failed.size() + "]";
        }
    }

    /** Firmware versions of the boards. */
    public static final class FirmwareReported implements Event {
        public final String controlBoard;
        public final String scanBoardA;
        public final String scanBoardB;

        public FirmwareReported(String controlBoard, String scanBoardA, String scanBoardB) {
            this.controlBoard = controlBoard;
            this.scanBoardA = scanBoardA;
            this.scanBoardB = scanBoardB;
        }

        @Override
        public String toString() {
            return "FirmwareReported[control=" + controlBoard + " scanA=" + scanBoardA
                    + " scanB=" + scanBoardB + "]";
        }
    }

    /** Keepalive state changed. */
    public static final class KeepaliveChanged implements Event {
        /**
         * allAlive and criticalAlive are separate flags from the sender and are not computed from
         * items; criticalSilent is not printed by toString.
         */
        public final boolean allAlive;
        public final boolean criticalAlive;
        public final int aliveCount;
        public final int total;
        public final List<ReadinessItem> items;
        public final String criticalSilent;

        public KeepaliveChanged(boolean allAlive, boolean criticalAlive, int aliveCount, int total,
                                List<ReadinessItem> items, String criticalSilent) {
            this.allAlive = allAlive;
            this.criticalAlive = criticalAlive;
            this.aliveCount = aliveCount;
            this.total = total;
            this.items = Collections.unmodifiableList(items);
            this.criticalSilent = criticalSilent;
        }

        /** The items that are not alive. */
        public List<ReadinessItem> dead() {
            // Same filter as blocking in ReadinessChanged: items whose ready flag is false count
            // as not alive and are returned in a fresh list, in input order.
            List<ReadinessItem> silent = new ArrayList<>();
            for (ReadinessItem item : items) {
                if (!item.ready) {
                    silent.add(item);
                }
            }
            return silent;
        }

        @Override
        public String toString() {
            return "KeepaliveChanged[" + aliveCount + "/" + total
                    + (allAlive ? " all alive" : " DEAD checks") + "]";
        }
    }

    /** One reading of a keepalive check. */
    public static final class LiveReading implements Event {
        public final KeepaliveCheck check;
        public final boolean ok;
        public final String value;
        /**
         * Time of the reading in milliseconds, as the sender gives it; this class neither reads
         * the clock nor compares it with the check's stale age.
         */
        public final long timestampMillis;

        public LiveReading(KeepaliveCheck check, boolean ok, String value, long timestampMillis) {
            this.check = check;
            this.ok = ok;
            this.value = value;
            this.timestampMillis = timestampMillis;
        }

        @Override
        public String toString() {
            // A reading that is not ok gets the prefix STALE, so check id temp with value 21
            // prints LiveReading[temp STALE 21]; an ok reading has no prefix.
            return "LiveReading[" + check.id + " " + (ok ? "" : "STALE ") + value + "]";
        }
    }

    /** The set of outstanding and rechecking startup faults changed. */
    public static final class StartupFaultsChanged implements Event {
        /**
         * Both lists are wrapped as read-only views, and the constructor does not compare them, so
         * a parameter may appear in both.
         */
        public final List<HardwareParameter> outstanding;
        public final List<HardwareParameter> rechecking;

        public StartupFaultsChanged(List<HardwareParameter> outstanding,
                                    List<HardwareParameter> rechecking) {
            this.outstanding = Collections.unmodifiableList(outstanding);
            this.rechecking = Collections.unmodifiableList(rechecking);
        }

        @Override
        public String toString() {
            return "StartupFaultsChanged[" + outstanding.size() + " outstanding, "
                    + rechecking.size() + " rechecking]";
        }
    }

    /** A parameter result as reported by the hardware. */
    public static final class ParameterReported implements Event {
        /**
         * Identifies the parameter only by its id string, unlike the other parameter events, which
         * carry the HardwareParameter itself.
         */
        public final String parameterId;
        public final boolean ok;
        public final String value;

        public ParameterReported(String parameterId, boolean ok, String value) {
            this.parameterId = parameterId;
            this.ok = ok;
            this.value = value;
        }

        @Override
        public String toString() {
            // A null value is left out, so a failed report without a value prints
            // ParameterReported[<id> FAILED].
            return "ParameterReported[" + parameterId + " " + (ok ? "ok" : "FAILED")
                    + (value == null ? "" : " " + value) + "]";
        }
    }

    /** Initialisation was requested. */
    public static final class InitRequested implements Event {
        /**
         * Has no fields; the type alone is the request.
         */
        @Override
        public String toString() {
            return "InitRequested";
        }
    }
}
